package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.HashMap;

/**
 * The conversation cache as the app database writer tells it of changes; the calls are the
 * MessageService calls under the writer's names.
 */
public interface EventListener extends MessageService {

	default void addPhoneNumber(NgnPhoneNumber number) {
		updateUnread(number);
	}

	default void addPhoneNumbers(HashMap<NgnPhoneNumber, Integer> counts) {
		updateUnreadCounts(counts);
	}

	default void removeCall(int groupId, ConversationEvent conversation) {
		removeEntry(groupId, conversation);
	}

	default void updateCall(int groupId, ConversationEvent conversation) {
		addEntry(groupId, conversation);
	}

	default void removeCallNumber(int contactId, String number) {
		removeEntryFor(contactId, number);
	}

	default void setCallNumber(int contactId, String number) {
		addEntryFor(contactId, number);
	}

	default void onLongChatEvent(NgnEventLongChat event, String number) {
		addLongChat(event, number);
	}
}
