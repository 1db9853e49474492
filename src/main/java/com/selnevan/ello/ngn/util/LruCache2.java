package com.selnevan.ello.ngn.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * A map kept in insertion order (the session, member and message registries) whose observers are
 * told of each change when notify is set. getAt reads by position.
 */
public class LruCache2<K, V> extends Observable {
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();
	private final boolean notify;

	public LruCache2(boolean notify) {
		this.notify = notify;
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public V put(K key, V value) {
		V previous;
		synchronized (this) {
			previous = map.put(key, value);
		}
		changed(value);
		return previous;
	}

	public V remove(K key) {
		V removed;
		synchronized (this) {
			removed = map.remove(key);
		}
		if (removed != null) {
			changed(removed);
		}
		return removed;
	}

	public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized int getMemberCount() {
		return map.size();
	}

	/** The values, live: removing from this removes from the map. */
	public synchronized Collection<V> values() {
		return map.values();
	}

	/** A snapshot of the values in insertion order. */
	public synchronized List<V> getSessionList() {
		return new ArrayList<V>(map.values());
	}

	/** The entries, live: clear() on them empties the map. */
	public synchronized Set<Map.Entry<K, V>> entries() {
		return map.entrySet();
	}

	public Set<Map.Entry<K, V>> getEntries() {
		return entries();
	}

	/** The value at the given position in insertion order, or null past the end. */
	public synchronized V getAt(int position) {
		if (position < 0 || position >= map.size()) {
			return null;
		}
		int index = 0;
		for (V value : map.values()) {
			if (index++ == position) {
				return value;
			}
		}
		return null;
	}

	private void changed(Object data) {
		if (notify) {
			setChanged();
			notifyObservers(data);
		}
	}
}
