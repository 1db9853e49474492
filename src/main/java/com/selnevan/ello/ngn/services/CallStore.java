package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;

public interface CallStore extends BaseService {
	int countCalls(int contactId, NgnPhoneNumber number, int groupId);

	ConversationDetail getCallRecord(int contactId, NgnPhoneNumber number);

	ConversationEvent findCall(String number);

	void addCall(NgnEventCall call);

	void addVoiceChat(NgnEventVoiceChat voiceChat);

	/**
	 * CallLogObserver passes calls only in its memory list as toAdd and provider-only ids as
	 * toRemove. Calls whose read flag differs go in toUpdate.
	 */
	void applyCallDeltas(HashMap<Integer, NgnEventCall> toAdd, HashMap<Integer, NgnEventCall> toRemove, ArrayList<NgnEventCall> toUpdate);

	ConversationEvent getCallByName(String number);

	ConversationDetail getRecordById(int id);

	ConversationEvent getLastMmsEventForNumber(String number);

	ConversationEvent findCallByKey(String number);

	/** Queues a write for the database writer thread under one of its message codes (102-135). */
	void post(int what, android.os.Bundle data);

	/** Deletes the draft of the conversation (countCalls does it) and returns the rows deleted. */
	default int deleteDraftEvent(int contactId, NgnPhoneNumber number, int groupId) {
		return countCalls(contactId, number, groupId);
	}

	/** The draft of a one-to-one conversation (getCallRecord reads it). */
	default ConversationDetail getDraftConversationDetail(int contactId, NgnPhoneNumber number) {
		return getCallRecord(contactId, number);
	}

	/** The draft of a group conversation (getRecordById reads it). */
	default ConversationDetail getDraftConversationDetailForGroup(int groupId) {
		return getRecordById(groupId);
	}
}
