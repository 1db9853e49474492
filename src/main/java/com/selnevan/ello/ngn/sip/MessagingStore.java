/*
 * Implements the messaging service with ContentResolver calls on the app provider's tables and the
 * system SMS and MMS stores. Incoming multipart SMS parts collect in the multipartsms table until
 * they are joined into one system inbox message. Blocked numbers are matched on a normalized form
 * of the number, and the spam list is trimmed to a size set in preferences. The conversation list
 * merges system SMS, system MMS and the app's drafts per thread. Writes that change the list end
 * in refreshRecents, which sends ConversationCache's broadcast. The only state held here is the
 * receiving flag.
 */
package com.selnevan.ello.ngn.sip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.messaging.store.MessagingService;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ContactRow;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.PhoneDataItem;
import com.selnevan.ello.ngn.util.IdentityUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.SmsSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The message store over the app provider's tables (multipartsms, blocked_number_list,
 * spam_message_list, wifi_events, msgid_mapping, the unread counts) and the system SMS store, and
 * the conversation cache.
 */
public class MessagingStore extends ConversationCache implements MessagingService {
	/**
	 * Base URIs of the system stores; a message id or a sub-path such as "part" or "<id>/addr" is
	 * appended to reach single rows.
	 */
	private static final Uri SYSTEM_SMS = Uri.parse("content://sms/");
	private static final Uri SYSTEM_MMS = Uri.parse("content://mms/");

	/**
	 * volatile so a value set by one thread is seen by a read on another; it is only ever set
	 * through setReceiving.
	 */
	private volatile boolean receiving;

	private ContentResolver resolver() {
		return AppContext.getContext().getContentResolver();
	}

	/**
	 * A null cursor counts as 0 rows, so an unavailable provider reads as empty; a null selection
	 * with no args counts every row.
	 */
	private int count(Uri uri, String selection, String... args) {
		Cursor cursor = resolver().query(uri, null, selection, args, null);
		try {
			return cursor == null ? 0 : cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public boolean hasPendingParts(String address, int refId) {
		// A number and a refid together identify one multipart message.
		return count(ProviderUris.MultipartSmsUris.CONTENT_URI, "number = ? AND refid = ?", address,
				String.valueOf(refId)) > 0;
	}

	@Override
	public boolean isReceiving() {
		return receiving;
	}

	@Override
	public void setReceiving(boolean receiving) {
		this.receiving = receiving;
	}

	@Override
	public void saveMessagePart(String address, String body, long timestamp, int partId, int numParts, int refId,
			int portNo) {
		// One row per received part; part_id later orders the parts when they are joined.
		ContentValues values = new ContentValues();
		values.put("number", address);
		values.put("sms_text", body);
		values.put("timestamp", timestamp);
		values.put("part_id", partId);
		values.put("num_parts", numParts);
		values.put("refid", refId);
		values.put("mmsportno", portNo);
		resolver().insert(ProviderUris.MultipartSmsUris.CONTENT_URI, values);
	}

	@Override
	public boolean allPartsReceived(String address, int numParts) {
		// Counts every stored part of the address whatever its refid: two parts with refid 5 and
		// one with refid 6 from one number satisfy numParts 3.
		return count(ProviderUris.MultipartSmsUris.CONTENT_URI, "number = ?", address) >= numParts;
	}

	@Override
	public boolean isMultiPartSmsTableEmpty() {
		return count(ProviderUris.MultipartSmsUris.CONTENT_URI, null) == 0;
	}

	@Override
	public void concatenateAndUpdateMultiPartSMSRecords(boolean incompleteToo) {
		// Parts are grouped per message under the key "number|refid". The map keeps the order in
		// which messages are first seen, and because the query sorts on part_id, each list holds
		// its parts in ascending part_id order.
		LinkedHashMap<String, List<String[]>> messages = new LinkedHashMap<String, List<String[]>>();
		Cursor cursor = resolver().query(ProviderUris.MultipartSmsUris.CONTENT_URI,
				new String[] { "number", "refid", "num_parts", "sms_text", "timestamp" }, null, null, "part_id ASC");
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String key = cursor.getString(0) + "|" + cursor.getInt(1);
				List<String[]> parts = messages.get(key);
				if (parts == null) {
					parts = new ArrayList<String[]>();
					messages.put(key, parts);
				}
				// Each part is kept as strings: number, refid, num_parts, text and timestamp,
				// indexed 0 to 4.
				parts.add(new String[] { cursor.getString(0), String.valueOf(cursor.getInt(1)),
						String.valueOf(cursor.getInt(2)), cursor.getString(3), String.valueOf(cursor.getLong(4)) });
			}
		} finally {
			cursor.close();
		}
		for (List<String[]> parts : messages.values()) {
			// The lowest part_id supplies the address, the expected part count and the timestamp
			// of the joined message.
			String[] first = parts.get(0);
			// An incomplete message is skipped unless incompleteToo is set: with num_parts 3 and
			// two parts stored it waits, and with incompleteToo it is joined from its two parts.
			if (!incompleteToo && parts.size() < Integer.parseInt(first[2])) {
				continue;
			}
			StringBuilder body = new StringBuilder();
			for (String[] part : parts) {
				// A part with null text adds nothing to the body.
				body.append(part[3] == null ? "" : part[3]);
			}
			ContentValues values = new ContentValues();
			values.put("address", first[0]);
			values.put("body", body.toString());
			values.put("date", Long.parseLong(first[4]));
			// The joined message is written as an unread inbox message (type 1).
			values.put("read", 0);
			values.put("type", 1);
			resolver().insert(SYSTEM_SMS, values);
			// Only the joined message's parts are deleted, after its insert, so skipped incomplete
			// messages keep theirs.
			resolver().delete(ProviderUris.MultipartSmsUris.CONTENT_URI, "number = ? AND refid = ?",
					new String[] { first[0], first[1] });
		}
		// One broadcast for the whole batch.
		refreshRecents();
	}

	@Override
	public void updateMessage(int messageId, int seen, int status) {
		ContentValues values = new ContentValues();
		values.put("seen", seen);
		values.put("status", status);
		// Targets one system SMS row by appending its id to the URI.
		resolver().update(Uri.withAppendedPath(SYSTEM_SMS, String.valueOf(messageId)), values, null, null);
	}

	@Override
	public void updateErrorCode(int messageId, int errorCode) {
		ContentValues values = new ContentValues();
		values.put("error_code", errorCode);
		resolver().update(Uri.withAppendedPath(SYSTEM_SMS, String.valueOf(messageId)), values, null, null);
	}

	@Override
	public boolean isBlockedNumber(String number) {
		return isNumberBlocked(number);
	}

	@Override
	public boolean isNumberBlocked(String number) {
		// A null number is never blocked; both the stored and the queried numbers go through e164,
		// so formatting differences do not matter.
		return number != null
				&& count(ProviderUris.BlockedNumberListUris.CONTENT_URI, "e164Number = ?", e164(number)) > 0;
	}

	/**
	 * The form the e164Number column holds, so that a number as typed ("+1 555-123-0002") and as a
	 * sender gives it ("+15551230002") compare equal: E.164 in the SIM's country where
	 * libphonenumber parses it, else the number in digits.
	 */
	private static String e164(String number) {
		// The region comes from PhoneUtils.getCountryIso(0), upper-cased to match libphonenumber's
		// region codes; with a null region only numbers that start with "+" parse.
		String region = com.selnevan.ello.registration.PhoneUtils.getCountryIso(0);
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			return util.format(util.parse(number, region == null ? null : region.toUpperCase()),
					PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			// When parsing fails, the number is normalized by the platform instead, which drops
			// separators such as spaces and dashes.
			return android.telephony.PhoneNumberUtils.normalizeNumber(number);
		}
	}

	@Override
	public void blockNumber(String number) {
		// A number that is already blocked adds no second row and sends no broadcast.
		if (isNumberBlocked(number)) {
			return;
		}
		ContentValues values = new ContentValues();
		// The number as given is kept for display (getBlockedNumbers returns it), and e164Number
		// is used for matching.
		values.put("number", number);
		values.put("e164Number", e164(number));
		resolver().insert(ProviderUris.BlockedNumberListUris.CONTENT_URI, values);
		AppContext.getContext().sendBroadcast(new android.content.Intent(com.selnevan.ello.intents.IntentActions.blockedNumberListUpdateAction));
	}

	@Override
	public void unblockNumber(String number) {
		// Every row whose normalized form matches is deleted, so "+1 555-123-0002" unblocks a row
		// stored from "+15551230002"; the broadcast is sent even when nothing matched.
		resolver().delete(ProviderUris.BlockedNumberListUris.CONTENT_URI, "e164Number = ?", new String[] { e164(number) });
		AppContext.getContext().sendBroadcast(new android.content.Intent(com.selnevan.ello.intents.IntentActions.blockedNumberListUpdateAction));
	}

	@Override
	public List<String> getBlockedNumbers() {
		// Returns the numbers as they were stored, not their normalized form.
		List<String> numbers = new ArrayList<String>();
		Cursor cursor = resolver().query(ProviderUris.BlockedNumberListUris.CONTENT_URI, new String[] { "number" },
				null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					numbers.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
		return numbers;
	}

	@Override
	public void insertSpamMessage(ContentValues values) {
		resolver().insert(ProviderUris.SpamMessageListUris.CONTENT_URI, values);
		// The list keeps the newest messages up to the "Maximum blocked messages" setting.
		int max = SmartChatEngine.getInstance().getPreferences().getInt("MAX_BLOCKED_MESSAGES_SIZE",
				NgnConfig.MAX_BLOCKED_MESSAGES_DEFAULT);
		// Newest first, with equal timestamps ordered by the higher _id first, so the rows trimmed
		// are the oldest.
		Cursor cursor = resolver().query(ProviderUris.SpamMessageListUris.CONTENT_URI, new String[] { "_id" }, null,
				null, "timestamp DESC, _id DESC");
		if (cursor != null) {
			try {
				// the rows past the newest max go
				for (boolean more = cursor.moveToPosition(max); more; more = cursor.moveToNext()) {
					// With max 100 and 103 rows, moveToPosition(100) lands on the 101st row and
					// three rows go; with max at or above the row count the move fails and nothing
					// is deleted.
					resolver().delete(ProviderUris.SpamMessageListUris.CONTENT_URI, "_id = ?",
							new String[] { cursor.getString(0) });
				}
			} finally {
				cursor.close();
			}
		}
	}

	@Override
	public boolean isSpamListEmpty() {
		return count(ProviderUris.SpamMessageListUris.CONTENT_URI, null) == 0;
	}

	@Override
	public void insertWifiEventToSCDB(int eventId, int isGroup, int status) {
		ContentValues values = new ContentValues();
		values.put("event_id", eventId);
		values.put("is_group", isGroup);
		values.put("status", status);
		resolver().insert(ProviderUris.WifiEventsUris.CONTENT_URI, values);
	}

	@Override
	public void updateWifiEventToSCDB(int eventId, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Updates every row of the event_id, not just one.
		resolver().update(ProviderUris.WifiEventsUris.CONTENT_URI, values, "event_id = ?",
				new String[] { String.valueOf(eventId) });
	}

	@Override
	public void insertIntoSmsMessageIdMappingTable(HashMap<Integer, ArrayList<SmsSender.BroadcastSmsEntry>> map,
			int recipients) {
		// One mapping row is written per recipient entry, each carrying the group's key as msg_id.
		for (java.util.Map.Entry<Integer, ArrayList<SmsSender.BroadcastSmsEntry>> group : map.entrySet()) {
			for (SmsSender.BroadcastSmsEntry entry : group.getValue()) {
				ContentValues values = new ContentValues();
				values.put("msg_id", group.getKey());
				values.put("map_messageid", entry.msgId);
				values.put("_contactnumber", entry.address);
				// The state is stored as a string; updateSmsStatusInMsgIdMap writes the same form
				// for every row of a msg_id at once.
				values.put("_state", String.valueOf(entry.state));
				values.put("locked", 0);
				values.put("thread_id", entry.threadId);
				resolver().insert(ProviderUris.MsgidMappingUris.CONTENT_URI, values);
			}
		}
	}

	@Override
	public void insertFailedBroadcastMessage(String address, int msgId) {
		// Reads the body and thread of the original system message, so the failed copy lands in
		// the same thread.
		Cursor cursor = resolver().query(Uri.withAppendedPath(SYSTEM_SMS, String.valueOf(msgId)),
				new String[] { "body", "thread_id" }, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("address", address);
				values.put("body", cursor.getString(0));
				values.put("thread_id", cursor.getInt(1));
				values.put("date", System.currentTimeMillis());
				values.put("read", 1);
				// Written as a read message of type 5 (failed) with the current time.
				values.put("type", 5);
				resolver().insert(SYSTEM_SMS, values);
			}
		} finally {
			cursor.close();
		}
		// The broadcast is sent even when the original row was not found; it is skipped only when
		// the query returns no cursor.
		refreshRecents();
	}

	@Override
	public void updateSmsStatusInMsgIdMap(int msgId, int state) {
		ContentValues values = new ContentValues();
		values.put("_state", String.valueOf(state));
		resolver().update(ProviderUris.MsgidMappingUris.CONTENT_URI, values, "msg_id = ?",
				new String[] { String.valueOf(msgId) });
	}

	@Override
	public void lockUnlock(int nativeId, int nativeType, boolean lock) {
		// Written before the caller's update broadcast makes the thread reload (as delete does).
		com.selnevan.ello.provider.ProviderUtil.lockUnlockMessage(AppContext.getContext(), nativeId, nativeType, lock, true);
	}

	@Override
	public boolean delete(int nativeId, int nativeType) {
		// The app's row of the message goes too (the writer maps the native id to it).
		Bundle data = new Bundle();
		// The call store gets the id with isSendingNativeEventId set and groupId -1, and this is
		// posted before the system row is deleted.
		data.putInt("deleteEventId", nativeId);
		data.putInt("deleteEventType", nativeType);
		data.putInt("groupId", -1);
		data.putBoolean("isSendingNativeEventId", true);
		SmartChatEngine.getInstance().getCallStore().post(115, data);
		// nativeType 3 selects the MMS store and any other value the SMS store; the result reports
		// only whether the system row was deleted.
		Uri store = nativeType == 3 ? SYSTEM_MMS : SYSTEM_SMS;
		return resolver().delete(Uri.withAppendedPath(store, String.valueOf(nativeId)), null, null) > 0;
	}

	@Override
	public boolean threadExists(int threadId) {
		String thread = String.valueOf(threadId);
		// The MMS store is queried only when the SMS store has no row in the thread.
		return count(SYSTEM_SMS, "thread_id = ?", thread) > 0 || count(SYSTEM_MMS, "thread_id = ?", thread) > 0;
	}

	@Override
	public boolean isGroupThread(int threadId) {
		return count(ProviderUris.GroupInfoUris.CONTENT_URI, "thread_id = ?", String.valueOf(threadId)) > 0;
	}

	@Override
	public String getDefaultCallNumber(int threadId) {
		// The address of the thread's newest SMS, or null when it has none; MMS rows are not
		// consulted.
		Cursor cursor = resolver().query(SYSTEM_SMS, new String[] { "address" }, "thread_id = ?",
				new String[] { String.valueOf(threadId) }, "date DESC");
		try {
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public boolean hasThreads() {
		return count(SYSTEM_SMS, null) > 0 || count(SYSTEM_MMS, null) > 0;
	}

	@Override
	public void markAllAsRead() {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Only rows with read 0 are updated, in all six stores.
		for (Uri uri : new Uri[] { SYSTEM_SMS, SYSTEM_MMS, ProviderUris.SmsUris.CONTENT_URI,
				ProviderUris.MmsUris.CONTENT_URI, ProviderUris.ChatUris.CONTENT_URI,
				ProviderUris.LongChatUris.CONTENT_URI }) {
			resolver().update(uri, values, "read = ?", new String[] { "0" });
		}
		refreshRecents();
	}

	@Override
	public int markAsRead(int contactId, String number, int threadId) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		String[] args = { String.valueOf(threadId), "0" };
		// The same thread id and unread value serve as arguments for both system stores.
		int changed = resolver().update(SYSTEM_SMS, values, "thread_id = ? AND read = ?", args)
				+ resolver().update(SYSTEM_MMS, values, "thread_id = ? AND read = ?", args);
		// The app's events of the contact or number are marked read too (they give the unread total).
		Bundle data = new Bundle();
		// Event 125 is posted whether or not any system row changed, and the refresh below happens
		// only when one did.
		data.putString("number", number);
		data.putInt("contactId", contactId);
		SmartChatEngine.getInstance().getCallStore().post(125, data);
		if (changed > 0) {
			refreshRecents();
		}
		return changed;
	}

	@Override
	public int getMissedCallCount() {
		// Counts missed calls still flagged as new in the system call log.
		return count(android.provider.CallLog.Calls.CONTENT_URI, "type = ? AND new = ?",
				String.valueOf(android.provider.CallLog.Calls.MISSED_TYPE), "1");
	}

	@Override
	public void refreshRecents() {
		changed();
	}

	@Override
	public boolean deleteAllConversations(boolean includeLocked) {
		// With includeLocked every row of both system stores is deleted; otherwise only rows with
		// locked 0.
		String selection = includeLocked ? null : "locked = ?";
		String[] args = includeLocked ? null : new String[] { "0" };
		int deleted = resolver().delete(SYSTEM_SMS, selection, args) + resolver().delete(SYSTEM_MMS, selection, args);
		refreshRecents();
		return deleted > 0;
	}

	@Override
	public void insertMmsMessage(ContentValues values) {
		resolver().insert(ProviderUris.MmsUris.CONTENT_URI, values);
	}

	@Override
	public int getTotalMessageCount() {
		// the phone's SMS store holds what SMS over IMS receives
		return count(SYSTEM_SMS, "read = ?", "0")
				+ count(ProviderUris.SmsUris.CONTENT_URI, "read = ?", "0")
				+ count(ProviderUris.MmsUris.CONTENT_URI, "read = ?", "0")
				+ count(ProviderUris.ChatUris.CONTENT_URI, "read = ?", "0")
				+ count(ProviderUris.LongChatUris.CONTENT_URI, "read = ?", "0");
	}

	@Override
	public void updateNotificationSettings() {
		// The notification is redrawn only when an unread notification is already showing.
		if (AppLibBridge.appInterface.isUnreadNotificationShowing()) {
			AppLibBridge.appInterface.showNotification(AppContext.getContext(), false, false);
		}
	}

	/**
	 * toSpamItem reads these columns by index in this order; timestamp (index 2) is used only for
	 * sorting.
	 */
	private static final String[] SPAM_COLUMNS = { "_id", "number", "timestamp", "body", "message_type", "exp_time",
			"message_size", "display_time" };

	private PhoneDataItem toSpamItem(Cursor cursor) {
		PhoneDataItem item = new PhoneDataItem();
		// The spam list reads these fields: dataId the event id, phoneNumber the sender, sortKey the
		// sender's name, photoId the contact id, displayLabel the body, lookupKey the display time.
		item.dataId = cursor.getInt(0);
		item.phoneNumber = cursor.getString(1);
		item.displayLabel = cursor.getString(3);
		item.messageType = cursor.getInt(4);
		item.expiryTime = cursor.getString(5);
		item.messageSize = cursor.getInt(6);
		item.lookupKey = cursor.getString(7);
		NgnContact contact = SmartChatEngine.getInstance().getContactStore().findContactByNumber(item.phoneNumber);
		// Without a matching contact, the number serves as the name and photoId is -1.
		item.sortKey = contact == null ? item.phoneNumber : contact.getDisplayNameByOrder();
		item.photoId = contact == null ? -1 : contact.getContactId();
		return item;
	}

	@Override
	public ArrayList<PhoneDataItem> getSpamMessages() {
		ArrayList<PhoneDataItem> messages = new ArrayList<PhoneDataItem>();
		// Newest first, as the spam list shows them.
		Cursor cursor = resolver().query(ProviderUris.SpamMessageListUris.CONTENT_URI, SPAM_COLUMNS, null, null,
				"timestamp DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					messages.add(toSpamItem(cursor));
				}
			} finally {
				cursor.close();
			}
		}
		return messages;
	}

	@Override
	public PhoneDataItem getMessageById(int id) {
		Cursor cursor = resolver().query(ProviderUris.SpamMessageListUris.CONTENT_URI, SPAM_COLUMNS, "_id = ?",
				new String[] { String.valueOf(id) }, null);
		try {
			return cursor != null && cursor.moveToFirst() ? toSpamItem(cursor) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void deleteSpamMessages(HashSet<PhoneDataItem> messages) {
		for (PhoneDataItem message : messages) {
			resolver().delete(ProviderUris.SpamMessageListUris.CONTENT_URI, "_id = ?",
					new String[] { String.valueOf(message.dataId) });
		}
	}

	@Override
	public void restoreSpamMessages(HashSet<PhoneDataItem> messages) {
		for (PhoneDataItem message : messages) {
			Cursor cursor = resolver().query(ProviderUris.SpamMessageListUris.CONTENT_URI,
					new String[] { "number", "timestamp", "body" }, "_id = ?",
					new String[] { String.valueOf(message.dataId) }, null);
			if (cursor == null) {
				continue;
			}
			try {
				if (cursor.moveToFirst()) {
					// Each message comes back as a read inbox SMS with its original timestamp; ids
					// with no row are skipped.
					ContentValues values = new ContentValues();
					values.put("address", cursor.getString(0));
					values.put("date", cursor.getLong(1));
					values.put("body", cursor.getString(2));
					values.put("read", 1);
					values.put("type", 1);
					resolver().insert(SYSTEM_SMS, values);
				}
			} finally {
				cursor.close();
			}
		}
		// Every given message is deleted from the spam list, including those that had no row to
		// restore.
		deleteSpamMessages(messages);
		refreshRecents();
	}

	private int deleteThread(int threadId, boolean deleteLocked) {
		// Unless deleteLocked is set, only rows with locked 0 match, so locked messages survive.
		String selection = deleteLocked ? "thread_id = ?" : "thread_id = ? AND locked = ?";
		String[] args = deleteLocked ? new String[] { String.valueOf(threadId) }
				: new String[] { String.valueOf(threadId), "0" };
		return resolver().delete(SYSTEM_SMS, selection, args) + resolver().delete(SYSTEM_MMS, selection, args);
	}

	@Override
	public boolean deleteMessages(HashSet<ConversationDetail> selected, int threadId, boolean deleteLocked,
			boolean group) {
		// The whole thread is deleted (locked rows only with deleteLocked), whatever the selected
		// set holds.
		boolean deleted = deleteThread(threadId, deleteLocked) > 0;
		refreshRecents();
		return deleted;
	}

	@Override
	public boolean deleteMessages(HashSet<ConversationDetail> selected, boolean group, boolean deleteLocked,
			String maxTimeStamp) {
		// A null maxTimeStamp puts no upper limit on the deletion; a non-numeric value makes
		// parseLong throw.
		long max = maxTimeStamp == null ? Long.MAX_VALUE : Long.parseLong(maxTimeStamp);
		boolean deleted = false;
		for (ConversationDetail detail : selected) {
			// && binds tighter than ||: a message is skipped when it is locked and deleteLocked is
			// off, or when it is newer than max. A locked message at 500 with max 1000 and
			// deleteLocked set is deleted.
			if ((detail.locked == 1 || detail.lockState == 1) && !deleteLocked || detail.timestamp > max) {
				continue;
			}
			// Each delete also posts event 115, so the app's row goes with the system row.
			deleted |= delete(detail.nativeEventId, detail.nativeEventType);
		}
		refreshRecents();
		return deleted;
	}

	@Override
	public boolean deleteConversations(HashSet<ContactItem> conversations, boolean deleteLocked) {
		int deleted = 0;
		for (ContactItem conversation : conversations) {
			deleted += deleteThread(conversation.threadId, deleteLocked);
		}
		refreshRecents();
		return deleted > 0;
	}

	@Override
	public boolean hasLockedMessages(HashSet<ContactItem> conversations) {
		for (ContactItem conversation : conversations) {
			// The check stops at the first conversation with a locked row in either system store.
			String[] args = { String.valueOf(conversation.threadId), "1" };
			if (count(SYSTEM_SMS, "thread_id = ? AND locked = ?", args) > 0
					|| count(SYSTEM_MMS, "thread_id = ? AND locked = ?", args) > 0) {
				return true;
			}
		}
		return false;
	}

	/** The threads of the system SMS and MMS stores, newest first; onlyUnread keeps threads with unread messages. */
	private ArrayList<ContactRow> readThreads(boolean onlyUnread) {
		// Rows are keyed by thread id. Because the SMS query runs newest first, the first SMS seen
		// for a thread supplies its number, snippet and timestamp.
		LinkedHashMap<Integer, ContactRow> rows = new LinkedHashMap<Integer, ContactRow>();
		Cursor cursor = resolver().query(SYSTEM_SMS, new String[] { "thread_id", "address", "body", "date", "read" },
				null, null, "date DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					int threadId = cursor.getInt(0);
					ContactRow row = rows.get(threadId);
					if (row == null) {
						row = new ContactRow();
						row.threadId = threadId;
						row.number = cursor.getString(1);
						row.snippet = cursor.getString(2);
						row.timestamp = cursor.getLong(3);
						row.eventType = 1;
						row.members = new LinkedHashSet<NgnPhoneNumber>();
						rows.put(threadId, row);
					}
					// members collects each distinct SMS address of the thread, skipping null
					// addresses.
					if (cursor.getString(1) != null) {
						row.members.add(new NgnPhoneNumber(cursor.getString(1)));
					}
					row.messageCount++;
					if (cursor.getInt(4) == 0) {
						row.unreadCount++;
					}
				}
			} finally {
				cursor.close();
			}
		}
		// The MMS (not the delivery and read reports) join their thread's row, or make one of their own with the
		// sender (addr type 137) of a received one or the recipient (151) of a sent one, and the members from its
		// addr rows (this phone's own number left out) as a group thread of SMS has; subject, else text, as snippet.
		String selfNumber = AppContext.selfNumber != null ? AppContext.selfNumber : IdentityUtils.getSelfNumber();
		// Newest first, with report types 134 and 136 left out.
		cursor = resolver().query(SYSTEM_MMS, new String[] { "thread_id", "_id", "date", "read", "msg_box", "sub" },
				"m_type NOT IN (?, ?)", new String[] { "134", "136" }, "date DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// A thread with no SMS gets its own row, numbered with the sender of a
					// received MMS (msg_box 1) or the recipient of any other.
					ContactRow row = rows.containsKey(cursor.getInt(0)) ? rows.get(cursor.getInt(0))
							: newRow(rows, cursor.getInt(0), mmsAddress(cursor.getInt(1), cursor.getInt(4) == 1 ? 137 : 151));
					// members is null only on rows made by newRow, so an MMS joining an SMS thread
					// keeps the SMS members.
					if (row.members == null) {
						row.members = MessagingUtil.getMmsAddresses(cursor.getInt(1), AppContext.getContext(), cursor.getInt(4) == 1 ? 2 : 1, selfNumber);
					}
					// the MMS store keeps seconds where the SMS store keeps milliseconds
					if (cursor.getLong(2) * 1000 > row.timestamp) {
						// An MMS date of 5 becomes 5000, so it can be compared with SMS
						// milliseconds.
						row.timestamp = cursor.getLong(2) * 1000;
						// Uses the subject when it is non-empty; otherwise the text read from the
						// message's parts.
						row.snippet = cursor.getString(5) != null && !cursor.getString(5).isEmpty() ? cursor.getString(5)
								: MessagingUtil.getMmsParts(Uri.withAppendedPath(SYSTEM_MMS, "part"), cursor.getInt(1)).subject;
						// eventType 3 marks a row whose newest message is an MMS.
						row.eventType = 3;
					}
					row.messageCount++;
					if (cursor.getInt(3) == 0) {
						row.unreadCount++;
					}
				}
			} finally {
				cursor.close();
			}
		}
		// A draft (the app's row of status 7, its thread in group_id) shows in its thread's row, or as one of its own.
		cursor = resolver().query(ProviderUris.SmsUris.CONTENT_URI, new String[] { "group_id", "number", "sms_text", "timestamp" },
				"status = ?", new String[] { "7" }, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// The draft's group_id serves as the thread key.
					ContactRow row = rows.containsKey(cursor.getInt(0)) ? rows.get(cursor.getInt(0))
							: newRow(rows, cursor.getInt(0), cursor.getString(1));
					// A draft always replaces the snippet, even an older one, while the timestamp
					// only moves forward.
					row.snippet = cursor.getString(2);
					row.timestamp = Math.max(row.timestamp, cursor.getLong(3));
				}
			} finally {
				cursor.close();
			}
		}
		ArrayList<ContactRow> result = new ArrayList<ContactRow>();
		for (ContactRow row : rows.values()) {
			// With onlyUnread set, rows made only of drafts or read messages drop out, since their
			// unreadCount is 0.
			if (!onlyUnread || row.unreadCount > 0) {
				result.add(row);
			}
		}
		// Sorted again because MMS and drafts can raise a row's timestamp after its insertion
		// order was fixed.
		Collections.sort(result, (first, second) -> Long.compare(second.timestamp, first.timestamp));
		return result;
	}

	/** A thread's row of its own (not one of the SMS store's), with the number, in rows. */
	private static ContactRow newRow(LinkedHashMap<Integer, ContactRow> rows, int threadId, String number) {
		// members stays null here so the MMS branch fills it; a row made for a draft keeps null
		// members.
		ContactRow row = new ContactRow();
		row.threadId = threadId;
		row.number = number;
		row.eventType = 1;
		rows.put(threadId, row);
		return row;
	}

	/** The first address of the given type of the phone's MMS msgId (its addr rows), null if none. */
	private String mmsAddress(int msgId, int type) {
		Cursor cursor = resolver().query(Uri.withAppendedPath(SYSTEM_MMS, msgId + "/addr"), new String[] { "address" },
				"type = ?", new String[] { String.valueOf(type) }, null);
		try {
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public ArrayList<ContactRow> getContactRows() {
		return readThreads(false);
	}

	@Override
	public ArrayList<ContactRow> getUnreadEvents() {
		return readThreads(true);
	}

	@Override
	public ArrayList<ConversationDetail> getConversationDetail(int contactId, NgnPhoneNumber number, int groupId) {
		// A null number gives an empty list.
		if (number == null) {
			return new ArrayList<ConversationDetail>();
		}
		// groupId is also used as the thread id of the MMS query in readMmsDetails.
		return readDetails("address = ?", number.getNumber(), groupId);
	}

	@Override
	public ArrayList<ConversationDetail> getGroupConversationDetail(ArrayList<NgnPhoneNumber> numbers, int threadId) {
		ArrayList<ConversationDetail> details = readDetails("thread_id = ?", String.valueOf(threadId), threadId);
		// A message sent to the group is a row for each member: the mapping table keys the copies on
		// the first row, which stands for them all.
		details.removeIf(detail -> detail.nativeEventType == 1 && count(ProviderUris.MsgidMappingUris.CONTENT_URI,
				"map_messageid = ? AND msg_id != ?", String.valueOf(detail.id), String.valueOf(detail.id)) > 0);
		// For a send to three members stored as ids 10, 11 and 12 with msg_id 10, ids 11 and 12
		// are dropped and 10 stays, because its own mapping row has msg_id equal to its id. Each
		// SMS row costs one count query.
		return details;
	}

	private ArrayList<ConversationDetail> readDetails(String selection, String argument, int groupId) {
		ArrayList<ConversationDetail> details = new ArrayList<ConversationDetail>();
		// SMS rows are read oldest first; MMS rows are then appended and the two are merged by the
		// sort below.
		Cursor cursor = resolver().query(SYSTEM_SMS,
				new String[] { "_id", "date", "body", "address", "type", "status", "locked", "read", "thread_id" },
				selection, new String[] { argument }, "date ASC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					ConversationDetail detail = new ConversationDetail();
					detail.id = cursor.getInt(0);
					detail.nativeEventId = detail.id;
					detail.nativeEventType = 1;
					detail.eventType = 1;
					detail.timestamp = cursor.getLong(1);
					detail.body = cursor.getString(2);
					detail.number = cursor.getString(3);
					detail.messageType = cursor.getInt(4);
					// direction (1 out, 2 in) and the app's status codes, as the SMS reader maps the box
					NgnEventSMS event = MessagingUtil.createSmsEvent(cursor, false);
					// Without a parsed event, direction falls back to 0 and status to the raw
					// status column.
					detail.direction = event == null ? 0 : event.eventType;
					detail.status = event == null ? cursor.getInt(5) : event.status;
					detail.conversationDetailEventType = 1;
					detail.locked = cursor.getInt(6);
					detail.lockState = detail.locked;
					detail.groupId = groupId;
					details.add(detail);
				}
			} finally {
				cursor.close();
			}
		}
		// MMS are read with groupId as the thread id, so the list mixes both stores in timestamp
		// order.
		readMmsDetails(details, groupId);
		Collections.sort(details, MessagingUtil.TIMESTAMP_COMPARATOR);
		return details;
	}

	/**
	 * The MMS of the thread as the detail screens draw them: status 7 for a notification not yet
	 * downloaded (m_type 130), else the m_type, where the screens keep 7 and 8 (downloading).
	 */
	private void readMmsDetails(ArrayList<ConversationDetail> details, int threadId) {
		Cursor cursor = resolver().query(SYSTEM_MMS,
				new String[] { "_id", "date", "msg_box", "m_type", "m_size", "exp", "sub", "locked" },
				"thread_id = ? AND m_type NOT IN (?, ?)", new String[] { String.valueOf(threadId), "134", "136" }, "date ASC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					ConversationDetail detail = new ConversationDetail();
					detail.id = cursor.getInt(0);
					detail.nativeEventId = detail.id;
					detail.mmsId = detail.id;
					detail.messageId = detail.id;
					detail.pduId = detail.id;
					detail.nativeEventType = 3;
					detail.conversationDetailEventType = 3;
					detail.eventType = 3;
					detail.messageType = 3;
					// the MMS store keeps seconds where the SMS store keeps milliseconds
					detail.timestamp = cursor.getLong(1) * 1000;
					int box = cursor.getInt(2);
					// msg_box 1 gives direction 2 (in), 3 gives 0, and any other box gives 1
					// (out).
					detail.direction = box == 1 ? 2 : box == 3 ? 0 : 1;
					// An m_type of 130 becomes status 7; any other m_type is kept as it is.
					detail.status = cursor.getInt(3) == 130 ? 7 : cursor.getInt(3);
					detail.size = cursor.getInt(4);
					// Expiry is converted from seconds to milliseconds, like the date.
					detail.expiry = cursor.getLong(5) * 1000;
					detail.subject = cursor.getString(6);
					detail.locked = cursor.getInt(7);
					detail.lockState = detail.locked;
					detail.contentUri = Uri.withAppendedPath(SYSTEM_MMS, "part");
					// the group thread's adapter reads the parts through partUri and a received one's sender as number
					detail.partUri = detail.contentUri;
					// Only received MMS get a number, looked up from their addr rows.
					detail.number = box == 1 ? mmsAddress(detail.id, 137) : null;
					detail.groupId = threadId;
					details.add(detail);
				}
			} finally {
				cursor.close();
			}
		}
	}

	@Override
	public NgnEventMms getMmsEvent(Context context, int msgId) {
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(SYSTEM_MMS, String.valueOf(msgId)),
				new String[] { "sub", "date", "msg_box", "m_size", "read", "exp" }, null, null, null);
		try {
			// Returns null when the query returns no cursor or the message has no row.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			NgnEventMms mms = new NgnEventMms();
			mms.subject = cursor.getString(0);
			mms.timestamp = cursor.getLong(1) * 1000;
			// The MMS box (msg_box) is stored in messageType.
			mms.messageType = cursor.getInt(2);
			mms.messageSize = cursor.getInt(3);
			mms.readStatus = cursor.getInt(4);
			mms.expiry = cursor.getLong(5) * 1000;
			mms.contentUri = Uri.withAppendedPath(SYSTEM_MMS, String.valueOf(msgId));
			// the thread screens show a just-sent MMS with its text
			mms.bodyText = MessagingUtil.getMmsParts(Uri.withAppendedPath(SYSTEM_MMS, "part"), msgId).subject;
			return mms;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public List<ContactItem> getRecentConversations() {
		List<ContactItem> conversations = new ArrayList<ContactItem>();
		// One item per thread, newest first, from the full thread list.
		for (ContactRow row : readThreads(false)) {
			ContactItem item = new ContactItem();
			NgnContact contact = SmartChatEngine.getInstance().getContactStore().findContactByNumber(row.number);
			// a group thread is named after its members, as the group screen's title
			item.displayName = row.members != null && row.members.size() > 1 ? AppLibBridge.appInterface.buildRecipientList(row.members)
					: contact == null ? row.number : contact.getDisplayNameByOrder();
			item.threadId = row.threadId;
			// drafts and the list's selection are keyed on the thread as groupId
			item.groupId = row.threadId;
			// a group thread's members, so that the list opens it as a group
			item.phoneNumbers = row.members != null ? row.members : new LinkedHashSet<NgnPhoneNumber>();
			// phoneNumbers is the row's own members set, not a copy, so the thread's number is
			// added to that set.
			item.phoneNumbers.add(new NgnPhoneNumber(row.number));
			item.unreadCount = row.unreadCount;
			item.timestamp = row.timestamp;
			item.content = row.snippet;
			item.remoteParty = row.number;
			ConversationEvent event = new ConversationEvent();
			event.address = row.number;
			event.snippet = row.snippet;
			event.timestamp = row.timestamp;
			event.threadId = row.threadId;
			event.unreadCount = row.unreadCount;
			event.messageCount = row.messageCount;
			event.eventType = row.eventType;
			// A single event per item, keyed by the thread's number.
			item.conversationEvents = new HashMap<NgnPhoneNumber, ConversationEvent>();
			item.conversationEvents.put(new NgnPhoneNumber(row.number), event);
			conversations.add(item);
		}
		return conversations;
	}
}
