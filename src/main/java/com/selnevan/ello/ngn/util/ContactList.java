package com.selnevan.ello.ngn.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;

/**
 * A list the contact and call views observe: observers are told when its contents change. With
 * notify false, changes are made without telling the observers.
 */
public class ContactList<T> extends Observable {
	private final List<T> items = new ArrayList<T>();
	private final boolean notify;

	public ContactList(boolean notify) {
		this.notify = notify;
	}

	/** A snapshot of the current contents. */
	public synchronized List<T> getList() {
		return new ArrayList<T>(items);
	}

	public synchronized List<T> getItems() {
		return getList();
	}

	public void add(T item) {
		synchronized (this) {
			items.add(item);
		}
		changed();
	}

	public void addAll(Collection<? extends T> collection) {
		synchronized (this) {
			items.addAll(collection);
		}
		changed();
	}

	public void clear() {
		synchronized (this) {
			items.clear();
		}
		changed();
	}

	public synchronized int size() {
		return items.size();
	}

	private void changed() {
		if (notify) {
			setChanged();
			notifyObservers();
		}
	}
}
