package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.model.CallEntry;
import com.selnevan.ello.ngn.model.Conversation;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;

public interface CallStore extends BaseService {
	int getCallCount(int id, NgnPhoneNumber number, int value);

	CallEntry getCallEntryForNumber(int id, NgnPhoneNumber number);

	Conversation getConversation(String value);

	void addCall(NgnEventCall call);

	void addVoiceChat(NgnEventVoiceChat voiceChat);

	/**
	 * CallLogObserver passes calls only in its memory list as toAdd and provider-only ids as
	 * toRemove. Calls whose read flag differs go in toUpdate.
	 */
	void applyCallDeltas(HashMap<Integer, NgnEventCall> toAdd, HashMap<Integer, NgnEventCall> toRemove, ArrayList<NgnEventCall> toUpdate);

	Conversation findConversation(String value);

	CallEntry getCallEntry(int id);

	Conversation loadConversation(String value);

	Conversation createConversation(String value);
}
