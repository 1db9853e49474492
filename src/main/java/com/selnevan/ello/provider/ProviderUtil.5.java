package com.selnevan.ello.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ui.model.AttachmentInfo;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Static helpers that read and write the app's provider tables through the ContentResolver and
 * raise conversation-change notifications for synced numbers and groups.
 */
public class ProviderUtil {

	private static final String TAG = "SmartChat:ProviderUtil";

	public static int pendingCount;
	public static boolean enabled;

	private static String unknownSsid = "unknown ssid";

	static int eventCount;

	/**
	 * Writes eventMms.messageSize into the status column and matches the MMS row by pdu_id, using
	 * eventMms.status as that id.
	 */
	public static void updateMmsEvent(Context context, NgnEventMms eventMms) {
		Logger.debug(TAG, "updateMmsEvent : eventMms.status : "
				+ eventMms.messageSize);
		ContentValues values = new ContentValues();
		values.put("status", eventMms.messageSize);
		values.put("locked", eventMms.direction);
		values.put("read", eventMms.readStatus);

		// Both blocks below apply only when the status written is 9. If an attachment is present,
		// its block writes mms_text and timestamp again, so the subject is then stored even when
		// it is null or empty.
		if (eventMms.messageSize == 9) {
			if (eventMms.subject != null && !eventMms.subject.isEmpty()) {
				values.put("mms_text", eventMms.subject);
				values.put("timestamp", eventMms.timestamp);
			}
		}
		if (eventMms.messageSize == 9) {
			// A non-null attachment must carry a model with a URI, or this check throws. An empty
			// URI string skips the block.
			if (eventMms.attachment != null
					&& !eventMms.attachment.model.getUri().toString().isEmpty()) {
				values.put("attachment_ct",
						eventMms.attachment.contentType);
				values.put("attachment_uri",
						eventMms.attachment.model.getUri().toString());
				values.put("mms_sub", eventMms.contentType);
				values.put("content_loc",
						eventMms.bodyText);
				values.put("mms_text", eventMms.subject);
				values.put("timestamp", eventMms.timestamp);
				values.put("size", eventMms.seen);
			}
		}

		String where = "number" + " = ? " + " AND "
				+ "pdu_id" + " = ?";

		// Only pdu_id restricts the update, so every row with that pdu_id is changed whatever its
		// number.
		int cnt = context.getContentResolver().update(ProviderUris.MmsUris.CONTENT_URI,
				values, "pdu_id" + " = ?",
				new String[] { "" + eventMms.status });
		Logger.debug(TAG, "updatecnt : " + cnt);

		boolean isGroup = false;
		// A positive deliveryReport is read as a group id. Otherwise transactionId is checked as a
		// number.
		if (eventMms.deliveryReport > 0)
			isGroup = PhoneUtils.isGroupSynced(eventMms.deliveryReport);
		else
			isGroup = PhoneUtils.isNumberSynced(eventMms.transactionId);

		// The conversation id is looked up for every call, but it is only used when the number or
		// group is synced.
		int conversationId = getConversationId(context,
				eventMms.status, 3);
		if (isGroup)
			notifyConversationChange(false, true, eventMms.deliveryReport > 0,
					conversationId, 3,
					DatabaseOperation.UPDATE);
	}

	/**
	 * Rows are matched on the E.164 form of the number, so differently formatted copies of one
	 * number reach the same users. With no match, address, user and conversation rows are created
	 * first.
	 */
	public static void insertConversationEventToDB(Context context,
			int eventId, String number, ConversationEvent obj) {
		Logger.debug(TAG, "Enter insertConversationEventToDB eventId: "
				+ eventId + " number: " + number);
		final NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(number);

		final String e164Number = ngnPhoneNumber.getNumber();
		Cursor c1 = null;
		try {
			c1 = context
					.getContentResolver()
					.query(ProviderUris.UserInfoUris.CONTENT_URI,
							new String[] { "_id",
									"address_id" },
							"e164_number = ? ", new String[] { e164Number }, null);

			HashMap<Integer, HashSet<Integer>> contactsMap = new HashMap<Integer, HashSet<Integer>>();
			HashSet<Integer> addrIdSet = new HashSet<Integer>();

			if (c1 != null && c1.getCount() > 0) {
				Logger.debug(TAG, "cursor.getCount(): " + c1.getCount());
				while (c1.moveToNext()) {
					int addId = c1.getInt(c1
							.getColumnIndex("address_id"));
					int usrId = c1.getInt(c1
							.getColumnIndex("_id"));
					addrIdSet.add(addId);
					HashSet<Integer> usrIdSet = contactsMap.get(addId);
					if (usrIdSet == null) {
						usrIdSet = new HashSet<Integer>();
					}
					usrIdSet.add(usrId);
					contactsMap.put(addId, usrIdSet);
				}

				// For Multiple contacts with same number
				if (addrIdSet.size() > 1) {
					Logger.info(TAG, "Multiple contacts with same number ");
					StringBuffer addIdStr = new StringBuffer();
					for (int addId : addrIdSet) {
						if (addIdStr.length() > 0) {
							addIdStr.append(",");
						}
						addIdStr.append(addId);
					}
					int multiConversationId = updateMultiConversation(context,
							addIdStr.toString(), obj);
					Logger.debug(TAG, "multiConversationId : "
							+ multiConversationId);
				}

				Logger.info(TAG,
						"Update conversation and add conversation detail for event");
				Integer addId, usrId;
				for (Iterator iterator = contactsMap.keySet().iterator(); iterator
						.hasNext();) {
					addId = (Integer) iterator.next();
					HashSet<Integer> userIdSet = contactsMap.get(addId);
					// One detail row is written per user id. updateSingleConversation runs once
					// per user, so an address with two users is updated twice.
					for (Iterator userIdIterator = userIdSet.iterator(); userIdIterator
							.hasNext();) {
						usrId = (Integer) userIdIterator.next();
						int conversationId = updateSingleConversation(context,
								addId, obj);
						Logger.verbose(TAG, "conversationId : " + conversationId
								+ " addId:" + addId + " usrId:" + usrId);
						Logger.verbose(TAG, "Update conversation detail");
						ContactItem contactItem = new ContactItem();
						contactItem.weakHashCode = obj.readFlag;
						contactItem.photoID = obj.subscriptionId;
						contactItem.rawId = conversationId;
						contactItem.state = eventId;
						contactItem.userInfoID = obj.timestamp;
						contactItem.number = obj.address;
						contactItem.severity = obj.errorType;
						insertConversationDetail(context,
								contactItem, usrId, obj.priority);
					}
				}
			} else {
				Logger.info(TAG, "No user for this number");
				ContentValues cv1 = new ContentValues();
				cv1.put("contact_id", -1);

				Uri addressUri = context.getContentResolver().insert(
						ProviderUris.AddressUris.CONTENT_URI, cv1);
				int addressId = Integer.parseInt(addressUri.getLastPathSegment());

				ContentValues cv2 = new ContentValues();
				cv2.put("address_id", addressId);
				cv2.put("number", number);
				cv2.put("e164_number", e164Number);
				cv2.put("type", 2);

				Uri userUri = context.getContentResolver().insert(
						ProviderUris.UserInfoUris.CONTENT_URI, cv2);
				int userId = Integer.parseInt(userUri.getLastPathSegment());
				int conversationId = createConversationForSingleAddress(context,
						addressId,
						obj);

				ContactItem contactItem = new ContactItem();
				// Only this path sets totalRead and borderId on the item.
				contactItem.totalRead = addressId;
				contactItem.borderId = obj.type;
				contactItem.weakHashCode = obj.readFlag;
				contactItem.photoID = obj.subscriptionId;
				contactItem.rawId = conversationId;
				contactItem.state = eventId;
				contactItem.userInfoID = obj.timestamp;
				contactItem.number = obj.address;
				contactItem.severity = obj.errorType;
				insertConversationDetail(context,
						contactItem, userId, obj.priority);
			}
		} finally {
			if (c1 != null)
				c1.close();
		}
	}

	public static boolean messageIdExistsInMmsTable(Context context,
			int messageId, String number) {
		final NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(number);

		number = ngnPhoneNumber.getNumber();
		// Both the pdu_id and the normalized number must match for a row to count.
		String wherestring = "pdu_id" + "='"
				+ messageId
				+ "'";
		wherestring += " AND " + "number" + "=?";

		Logger.debug(TAG, "MessageIdExistsInMmsTable: wherestring: "
				+ wherestring.toString());
		Cursor c = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI,
				new String[] { "pdu_id" }, wherestring.toString(),
				new String[] { number }, "timestamp ASC");
		boolean exists = false;
		try {
			if (c != null && c.getCount() > 0) {
				exists = true;
				Logger.debug(TAG, "messageId already exists in DB");
			}
		} finally {
			if (c != null)
				c.close();
		}
		return exists;
	}

	// return value 0 - message id doesn't exist, 1 - message id exists but
	// status is different, 2 - message id exists and sms status is the same
	// as param status or is 1 or 4
	public static int messageIdExistsInSmsTable(Context context,
			int messageId, String number, int status) {
		Logger.debug(TAG, "Enter messageIdExistsInSmsTable : messageId: "
				+ messageId + " status:" + status);

		StringBuilder wherestring = new StringBuilder();
		wherestring.append("message_id" + " = " + messageId);

		Logger.debug(TAG, "MessageIdExistsInChatTable: wherestring: "
				+ wherestring.toString());
		Cursor c = context.getContentResolver().query(
				ProviderUris.SmsUris.CONTENT_URI,
				new String[] { "status",
						"sms_type" },
				wherestring.toString(), null,
				"timestamp ASC");
		try {
			// Only the first row decides the result, and rows come back in ascending timestamp
			// order, so the oldest one is used.
			if (c != null && c.getCount() > 0) {
				c.moveToNext();
				int getStatus = c.getInt(c
						.getColumnIndex("status"));
				Logger
						.info(TAG, "messageId already exists in DB getStatus: "
								+ getStatus
								+ " type: "
								+ c.getInt(c
										.getColumnIndex("sms_type")));

				if (getStatus == status || getStatus == 1 || getStatus == 4) {
					return 2;
				} else {
					return 1;
				}

			}
		} finally {
			if (c != null)
				c.close();
		}
		return 0;
	}

	/**
	 * With removeGroup, every row for the group goes, and the returned event stays empty.
	 * Otherwise only unlocked rows (locked = 0) are deleted and the conversation is rebuilt from
	 * what is left.
	 */
	public static ConversationEvent eraseGroupHistory(Context context,
			int threadId, boolean removeGroup) {
		Logger.debug(TAG, "Enter eraseGroupHistory for groupId : "
				+ threadId + ", isDelGroup :" + removeGroup);
		// Group references are removed before any event rows, in both branches.
		removeGroupReferences(context,
				threadId, removeGroup);
		ConversationEvent event = new ConversationEvent();
		int rowDeleted = 0;
		if (removeGroup) {
			// Delete everything including the group conversation
			rowDeleted = context.getContentResolver().delete(
					ProviderUris.ChatUris.CONTENT_URI,
					"group_id" + " = ?",
					new String[] { "" + threadId });

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.LongChatUris.CONTENT_URI,
					"group_id" + "= ?",
					new String[] { "" + threadId });

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.MmsUris.CONTENT_URI,
					"group_id" + " = ?",
					new String[] { "" + threadId });

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.SmsUris.CONTENT_URI,
					"group_id" + " = ?",
					new String[] { "" + threadId });

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.GroupDeliveryUris.CONTENT_URI,
					"group_id" + "= ?",
					new String[] { "" + threadId });

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.ConversationUris.CONTENT_URI,
					"_id" + " = ?",
					new String[] { "" + threadId });

			rowDeleted = context
					.getContentResolver()
					.delete(ProviderUris.GroupEventUris.CONTENT_URI,
							"group_id" + " = ?",
							new String[] { "" + threadId });

		} else {
			// Delete only unlocked events, then rebuild the conversation
			rowDeleted = context.getContentResolver().delete(
					ProviderUris.ChatUris.CONTENT_URI,
					"group_id" + " = ? AND "
							+ "locked" + " = ? ",
					new String[] { "" + threadId, 0 + "" });

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.LongChatUris.CONTENT_URI,
					"group_id" + " = ? AND "
							+ "locked" + " = ? ",
					new String[] { "" + threadId, 0 + "" });

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.ConversationUris.CONTENT_URI,
					"_id" + " = ?",
					new String[] { "" + threadId });

			rowDeleted = context
					.getContentResolver()
					.delete(ProviderUris.GroupEventUris.CONTENT_URI,
							"group_id" + " = ?",
							new String[] { "" + threadId });

			// Native MMS deletion reads the unlocked local rows to find their ids, so it must run
			// before those rows are deleted below.
			eraseGroupHistoryMmsFromNative(context,
					threadId);

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.MmsUris.CONTENT_URI,
					"group_id" + " = ? AND "
							+ "locked" + " = ? ",
					new String[] { "" + threadId, 0 + "" });

			// Same ordering as above: the local SMS rows supply the native message ids, so they
			// are deleted only after this call.
			eraseGroupHistorySmsFromNative(context, threadId);

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.SmsUris.CONTENT_URI,
					"group_id" + " = ? AND "
							+ "locked" + " = ? ",
					new String[] { "" + threadId, 0 + "" });

			// The conversation row was deleted above, so this rebuilds it from the locked events
			// that remain.
			event = updateConversationForGroup(context, threadId);
		}

		// Conversation and row ids are -1 here because the change covers many rows at once.
		if (PhoneUtils.isGroupSynced(threadId))
			notifyConversationChange(false, true, true, -1, -1,
					DatabaseOperation.BULK);

		return event;
	}

	/**
	 * For each unlocked SMS row, deletes the native message with that message_id and every native
	 * message mapped to it. A null or non-numeric id makes Long.parseLong throw.
	 */
	private static void eraseGroupHistorySmsFromNative(Context context, int groupId) {

		Cursor smsCursor = context.getContentResolver().query(
				ProviderUris.SmsUris.CONTENT_URI,
				null,
				"group_id" + " = ? AND "
						+ "locked" + " = ? ",
				new String[] { "" + groupId, 0 + "" }, null);
		try {
			if (smsCursor != null && smsCursor.getCount() > 0) {
				Logger
						.debug(TAG,
								"eraseGroupHistorySMSfromNative smsCursor.getCount(): "
										+ smsCursor.getCount());
				while (smsCursor.moveToNext()) {
					final String mesageId = smsCursor
							.getString(smsCursor
									.getColumnIndex("message_id"));
					Logger.debug(TAG,
							"eraseGroupHistorySMSfromNative mesageId: "
									+ mesageId);
					Uri uri = Uri.parse("content://sms");
					uri = ContentUris.withAppendedId(uri,
							Long.parseLong(mesageId));
					int rowDeletedNativeParent = context.getContentResolver()
							.delete(uri, null, null);
					Logger.debug(TAG,
							"eraseGroupHistorySMSfromNative rowDeletedNativeParent: "
									+ rowDeletedNativeParent);

					Cursor smsMapCursor = null;
					try {
						smsMapCursor = AppContext
								.getContext()
								.getContentResolver()
								.query(ProviderUris.MmsMapUris.CONTENT_URI, null,
										"msg_id" + " = ?",
										new String[] { "" + mesageId }, null);
						if (smsMapCursor != null && smsMapCursor.getCount() > 0) {
							while (smsMapCursor.moveToNext()) {
								final String mappedMsgId = smsMapCursor
										.getString(smsMapCursor
												.getColumnIndex("map_messageid"));
								Logger.debug(TAG,
										"eraseGroupHistorySMSfromNative mappedMsgId : "
												+ mappedMsgId);

								uri = Uri.parse("content://sms");
								uri = ContentUris.withAppendedId(uri, Long
										.parseLong(mappedMsgId));
								int rowDeletedNative = context
										.getContentResolver()
										.delete(uri, null, null);

								Logger.debug(TAG,
										"eraseGroupHistorySMSfromNative rowDeletedNative: "
												+ rowDeletedNative);

								// All map rows for this msg_id are removed in one call, so later
								// passes of this loop delete nothing.
								int rowDeletedMappedMsg = context
										.getContentResolver()
										.delete(ProviderUris.MmsMapUris.CONTENT_URI,
												"msg_id"
														+ " = ?",
												new String[] { "" + mesageId });

								Logger
										.debug(TAG,
												"eraseGroupHistorySMSfromNative rowDeletedMappedMsg: "
														+ rowDeletedMappedMsg);
							}
						}
					} finally {
						if (smsMapCursor != null) {
							smsMapCursor.close();
						}
					}
				}
			}
		} finally {
			if (smsCursor != null)
				smsCursor.close();
		}
	}

	public static void insertLongChatEventToDB(Context context,
			NgnEventLongChat eventLongChat, boolean updateDb) {
		Logger.debug(TAG, "Enter insertLongChatEventToDB number : "
				+ eventLongChat.number + ", updateReference : " + updateDb + " group ID:"+ eventLongChat.groupId);
		eventLongChat.number = normalizePhoneNumber(eventLongChat.number);

		boolean isGroup = false;
		boolean isNotifyEnabled = true;
		if (eventLongChat.groupId > 0) {
			isGroup = PhoneUtils.isGroupSynced(eventLongChat.groupId);
			isNotifyEnabled = PhoneUtils
					.isGroupNotificationEnabled(eventLongChat.groupId);
		} else {
			isGroup = PhoneUtils.isNumberSynced(eventLongChat.number);
			isNotifyEnabled = PhoneUtils.isNumberNotificationEnabled(eventLongChat.number);
		}

		// Outgoing events (direction 1) are always marked notify = 1. Incoming ones follow the
		// group or number notification setting.
		if (isNotifyEnabled
				|| eventLongChat.direction == 1) {
			eventLongChat.notify = 1;
		} else
			eventLongChat.notify = 0;

		// The sender's timestamp is kept before it is replaced with the local receive time, which
		// is then used for the conversation event.
		eventLongChat.previousTimestamp = eventLongChat.timestamp;
		eventLongChat.timestamp = System.currentTimeMillis();

		int conversationId = insertLongChatEvent(context, eventLongChat);

		ConversationEvent event = new ConversationEvent();

		if (eventLongChat.contentType != null)
			event.errorType = AttachmentInfo
					.parse(eventLongChat.contentType);
		event.readFlag = 7;
		event.timestamp = eventLongChat.timestamp;
		// Direction 1 maps to subscriptionId 1 and any other direction to 2. Only subscriptionId 1
		// with a group id gets a group delivery-status row.
		event.subscriptionId = eventLongChat.direction == 1 ? 1
				: 2;
		event.type = 1;
		event.address = eventLongChat.address;
		event.snippet = eventLongChat.text;

		if (1 == event.subscriptionId
				&& eventLongChat.groupId > 0) {
			Logger
					.info(TAG,
							"Event Type is MO update into group delivery status table");
			insertGroupMessageDeliveryStatus(context, eventLongChat.groupId,
					event);
		} else {
			Logger
					.info(TAG,
							"Event Type is MT do not update into group delivery status table");
		}

		// Without updateDb, the event row and delivery status are still written, but the
		// conversation tables are not touched and notifications are not refreshed.
		if (!updateDb) {
			SmartChatEngine.getInstance().getEventNotifier()
					.onLongChatEvent(eventLongChat, eventLongChat.number);

			if (isGroup) {
				notifyConversationChange(true, false,
						(eventLongChat.groupId > 0), conversationId,
						7,
						DatabaseOperation.INSERT);
			}

			return;
		}

		if (eventLongChat.groupId > 0) {
			insertGroupConversation(context, eventLongChat.groupId, event);
		} else
			insertConversationEventToDB(context, conversationId,
					eventLongChat.number, event);

		if (isGroup) {
			notifyConversationChange(true, false, (eventLongChat.groupId > 0),
					conversationId, 7,
					DatabaseOperation.INSERT);
		}

		// An incoming event with notifications disabled still refreshes the existing
		// notifications.
		final boolean incomingNotifyDisabled = eventLongChat.direction == 2
				&& eventLongChat.notify == 0;

		if (incomingNotifyDisabled) {
			MessagingUtil.updateNotifications(true, true, true);
		}

		SmartChatEngine.getInstance().getEventNotifier()
				.onLongChatEvent(eventLongChat, eventLongChat.number);
	}

}
