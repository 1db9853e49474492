package com.selnevan.ello.messaging.store;

import android.content.ContentValues;

import android.content.Context;

import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ContactRow;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.PhoneDataItem;
import com.selnevan.ello.ngn.services.EventListener;

import com.selnevan.ello.registration.SmsSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The app's message store as the engine serves it: multipart SMS reassembly, blocked numbers and
 * spam, Wi-Fi message states, unread totals, and the conversation cache it keeps up to date.
 */
public interface MessagingService extends EventListener {

	/** Whether parts of the multipart SMS refId from address are still waiting for the rest. */
	boolean hasPendingParts(String address, int refId);

	boolean isReceiving();

	void setReceiving(boolean receiving);

	void saveMessagePart(String address, String body, long timestamp, int partId, int numParts, int refId, int portNo);

	/** Whether all numParts parts from address are stored. */
	boolean allPartsReceived(String address, int numParts);

	boolean isMultiPartSmsTableEmpty();

	/**
	 * Joins the stored parts of each multipart SMS, in part order, into one inbox message and drops
	 * the parts; with incompleteToo, messages still missing parts are written with what arrived.
	 */
	void concatenateAndUpdateMultiPartSMSRecords(boolean incompleteToo);

	/** Marks a message just written to the system SMS store as seen (or not) with its status. */
	void updateMessage(int messageId, int seen, int status);

	/** Sets the error code of a message of the system SMS store (-1 none). */
	void updateErrorCode(int messageId, int errorCode);

	boolean isBlockedNumber(String number);

	boolean isNumberBlocked(String number);

	void blockNumber(String number);

	void unblockNumber(String number);

	List<String> getBlockedNumbers();

	void insertSpamMessage(ContentValues values);

	boolean isSpamListEmpty();

	/** Records the Wi-Fi send state of an SMS (32 sending, 64 sent, 128 failed). */
	void insertWifiEventToSCDB(int eventId, int isGroup, int status);

	void updateWifiEventToSCDB(int eventId, int status);

	/**
	 * Records the per-recipient messages of group sends: each group message id (the key) with the
	 * message, number, thread and state of every recipient.
	 */
	void insertIntoSmsMessageIdMappingTable(HashMap<Integer, ArrayList<SmsSender.BroadcastSmsEntry>> map, int recipients);

	/** Records, as a failed outgoing message to address, the group message msgId that failed. */
	void insertFailedBroadcastMessage(String address, int msgId);

	default void updateNotification(String address, int msgId) {
		insertFailedBroadcastMessage(address, msgId);
	}

	default void updateMessageStatus(int msgId, int state) {
		updateSmsStatusInMsgIdMap(msgId, state);
	}

	default boolean deleteMessage(int nativeId, int nativeType) {
		return delete(nativeId, nativeType);
	}

	/** Sets the state of a message of a group send in the message-id map. */
	void updateSmsStatusInMsgIdMap(int msgId, int state);

	/** Locks or unlocks a message of the system store (type 1 or 10 SMS, 3 MMS) by its native id. */
	void lockUnlock(int nativeId, int nativeType, boolean lock);

	/** Deletes a message of the system store (type 1 or 10 SMS, 3 MMS) by its native id. */
	boolean delete(int nativeId, int nativeType);

	/** Whether the system store holds messages of the thread. */
	boolean threadExists(int threadId);

	/** Whether the thread belongs to a group conversation. */
	boolean isGroupThread(int threadId);

	/** The number of the thread's newest message in the system store, or null. */
	String getDefaultCallNumber(int threadId);

	default String getMessagingNumber(int threadId) {
		return getDefaultCallNumber(threadId);
	}

	default boolean hasThread(int threadId) {
		return threadExists(threadId);
	}

	/** Whether the system store holds any message. */
	boolean hasThreads();

	default boolean hasMessages() {
		return hasThreads();
	}

	/** Marks every message read, in the system store and the app's. */
	void markAllAsRead();

	/** Marks the messages of the thread read and returns how many changed. */
	int markAsRead(int contactId, String number, int threadId);

	/** Missed calls not yet seen, from the call log. */
	int getMissedCallCount();

	default boolean hasUnreadMessages() {
		return getTotalMessageCount() > 0;
	}

	default boolean hasUnreadCount() {
		return hasUnreadMessages();
	}

	/** Tells the conversation list to reload. */
	void refreshRecents();

	/** Deletes every conversation of the system store, locked messages too when asked. */
	boolean deleteAllConversations(boolean includeLocked);

	void insertMmsMessage(ContentValues values);

	/** The spam messages, newest first (fields as the spam list reads them). */
	ArrayList<PhoneDataItem> getSpamMessages();

	/** The spam message with the given id, or null. */
	PhoneDataItem getMessageById(int id);

	void deleteSpamMessages(HashSet<PhoneDataItem> messages);

	/** Moves the spam messages back into the inbox. */
	void restoreSpamMessages(HashSet<PhoneDataItem> messages);

	default boolean deleteMessages(HashSet<PhoneDataItem> messages) {
		deleteSpamMessages(messages);
		return true;
	}

	default boolean restoreMessages(HashSet<PhoneDataItem> messages) {
		restoreSpamMessages(messages);
		return true;
	}

	/** Deletes a whole thread (select all), locked messages too when asked. */
	boolean deleteMessages(HashSet<ConversationDetail> selected, int threadId, boolean deleteLocked, boolean group);

	/** Deletes the selected messages up to maxTimeStamp, locked ones too when asked. */
	boolean deleteMessages(HashSet<ConversationDetail> selected, boolean group, boolean deleteLocked, String maxTimeStamp);

	default boolean deleteByThread(HashSet<ConversationDetail> selected, int threadId, boolean deleteLocked, boolean group) {
		return deleteMessages(selected, threadId, deleteLocked, group);
	}

	default boolean deleteByFilter(HashSet<ConversationDetail> selected, boolean group, boolean deleteLocked, String maxMessageId) {
		return deleteMessages(selected, group, deleteLocked, null);
	}

	/** Deletes the conversations' threads, locked messages too when asked. */
	boolean deleteConversations(HashSet<ContactItem> conversations, boolean deleteLocked);

	/** Whether any of the conversations holds a locked message. */
	boolean hasLockedMessages(HashSet<ContactItem> conversations);

	/** One row per thread of the system store, newest first. */
	ArrayList<ContactRow> getContactRows();

	/** One row per thread with unread messages, newest first. */
	ArrayList<ContactRow> getUnreadEvents();

	/** The messages of a one-to-one conversation, oldest first. */
	ArrayList<ConversationDetail> getConversationDetail(int contactId, NgnPhoneNumber number, int groupId);

	/** The messages of a group conversation's thread, oldest first. */
	ArrayList<ConversationDetail> getGroupConversationDetail(ArrayList<NgnPhoneNumber> numbers, int threadId);

	/** An MMS of the system store by its id, or null. */
	NgnEventMms getMmsEvent(Context context, int msgId);

	/** The conversations for the conversation list, newest first. */
	List<ContactItem> getRecentConversations();

	/** Unread messages of all kinds, for the unread notification. */
	int getTotalMessageCount();

	/** The notification settings changed: the unread notification is shown again with them. */
	void updateNotificationSettings();

	default void onChatEvent(NgnEventChat event, String number) {
		addChat(event, number);
	}

	default void onMmsEventInserted(NgnEventMms event, String number) {
		addMms(event, number);
	}

	default ConversationEvent getGroupInfo(int groupId) {
		return getMessage(groupId);
	}
}
