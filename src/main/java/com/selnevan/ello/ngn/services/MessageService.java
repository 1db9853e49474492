/*
 * Declares the message service contract: adding conversation events by int id or by string value,
 * typed add methods for chat, long chat, MMS and SMS events each paired with a string, unread
 * updates for one number or a map of per-number counts, the matching removals, and lookups of a
 * message by id and of contacts.
 */
package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.HashMap;
import java.util.List;

public interface MessageService extends BaseService {
	void addEntry(int id, ConversationEvent conversation);

	void addEntryFor(int id, String value);

	void addChat(NgnEventChat event, String value);

	void addLongChat(NgnEventLongChat event, String value);

	void addMms(NgnEventMms event, String value);

	void addSms(NgnEventSMS event, String value);

	void updateUnread(NgnPhoneNumber number);

	void updateUnreadCounts(HashMap<NgnPhoneNumber, Integer> counts);

	void removeEntry(int id, ConversationEvent conversation);

	void removeEntryFor(int id, String value);

	ConversationEvent getMessage(int id);

	List<NgnContact> getContacts();
}
