/*
 * Holds in memory the latest event of each group conversation and a count of new messages per
 * number. Each mutator changes the maps under the object's lock and then broadcasts after leaving
 * it, so receivers never wait on the lock. getContacts turns the number keys into contacts through
 * the contact store. stop empties both maps without broadcasting.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Intent;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversation cache: the latest event of each group conversation and the numbers whose
 * conversations changed, as the database writer reports them. Every change is broadcast with
 * IntentActions.conversationCacheUpdateAction, on which the conversation list reloads.
 */
public class ConversationCache implements EventListener {
	private static final String TAG = "SmartChat:ConversationCache";

	/**
	 * Insertion-ordered, so entries keep the order in which groups first appeared.
	 */
	private final Map<Integer, ConversationEvent> groups = new LinkedHashMap<Integer, ConversationEvent>();
	/**
	 * Number to new-message count; a count of 0 still marks the number as changed for getContacts.
	 */
	private final Map<String, Integer> numbers = new LinkedHashMap<String, Integer>();

	@Override
	public boolean start() {
		Log2.Logger2.info(TAG, "starting...");
		return true;
	}

	@Override
	public boolean stop() {
		synchronized (this) {
			groups.clear();
			numbers.clear();
		}
		return true;
	}

	@Override
	public void addEntry(int groupId, ConversationEvent conversation) {
		synchronized (this) {
			// A null event drops the group's entry; removeEntry routes here, so both calls behave
			// the same.
			if (conversation == null) {
				groups.remove(groupId);
			} else {
				groups.put(groupId, conversation);
			}
		}
		// Broadcast after leaving the lock, so receivers that read the cache back do not block on
		// it.
		changed();
	}

	@Override
	public void removeEntry(int groupId, ConversationEvent conversation) {
		addEntry(groupId, conversation);
	}

	@Override
	public void addEntryFor(int contactId, String number) {
		synchronized (this) {
			// The entry is keyed on the number alone, and its count is reset to 0.
			numbers.put(number, 0);
		}
		changed();
	}

	@Override
	public void removeEntryFor(int contactId, String number) {
		synchronized (this) {
			numbers.remove(number);
		}
		changed();
	}

	@Override
	public void addChat(NgnEventChat event, String number) {
		addMessage(number);
	}

	@Override
	public void addLongChat(NgnEventLongChat event, String number) {
		addMessage(number);
	}

	@Override
	public void addMms(NgnEventMms event, String number) {
		addMessage(number);
	}

	@Override
	public void addSms(NgnEventSMS event, String number) {
		addMessage(number);
	}

	private void addMessage(String number) {
		synchronized (this) {
			Integer count = numbers.get(number);
			// An absent number starts at 1, and an existing count of 2 becomes 3.
			numbers.put(number, count == null ? 1 : count + 1);
		}
		changed();
	}

	@Override
	public void updateUnread(NgnPhoneNumber number) {
		synchronized (this) {
			// Reset to 0 rather than removed, so the number still appears in getContacts.
			numbers.put(number.getNumber(), 0);
		}
		changed();
	}

	@Override
	public void updateUnreadCounts(HashMap<NgnPhoneNumber, Integer> counts) {
		synchronized (this) {
			for (Map.Entry<NgnPhoneNumber, Integer> entry : counts.entrySet()) {
				// The caller's counts overwrite the stored ones; numbers missing from the map keep
				// their old values.
				numbers.put(entry.getKey().getNumber(), entry.getValue());
			}
		}
		changed();
	}

	/** The latest event of the group conversation, or null. */
	@Override
	public synchronized ConversationEvent getMessage(int groupId) {
		return groups.get(groupId);
	}

	/** The phone contacts of the numbers whose conversations changed. */
	@Override
	public List<NgnContact> getContacts() {
		List<String> changedNumbers;
		synchronized (this) {
			// The keys are copied under the lock and looked up outside it, so contact-store
			// queries do not hold the cache.
			changedNumbers = new ArrayList<String>(numbers.keySet());
		}
		List<NgnContact> contacts = new ArrayList<NgnContact>();
		for (String number : changedNumbers) {
			NgnContact contact = SmartChatEngine.getInstance().getContactStore().findContactByNumber(number);
			// Two numbers of the same contact yield one entry, by NgnContact's equals; numbers
			// without a contact are left out.
			if (contact != null && !contacts.contains(contact)) {
				contacts.add(contact);
			}
		}
		return contacts;
	}

	protected void changed() {
		AppContext.getContext().sendBroadcast(new Intent(IntentActions.conversationCacheUpdateAction));
	}
}
