package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import java.util.ArrayList;

/**
 * A class Work as a database helper (Content resolver)
 * <p>
 * The purpose of this class is to encapsulate all the CRUD operations
 * with the database.
 * </p>
 */
public class ProviderUtil {

	public static int pendingCount;
	public static boolean enabled;
	private static String wifiSsid = "unknown ssid";

	/**
	 * Result of getChatMessageInfo; in this file only isContact gates a broadcast, and group and
	 * count are passed along with it.
	 */
	static class ChatMessageInfo {
		boolean group;
		boolean isContact;
		int count;

		ChatMessageInfo(boolean group, boolean isContact, int count) {
			this.group = group;
			this.isContact = isContact;
			this.count = count;
		}
	}

	/**
	 * groupID is only logged; the rows come from the native storage service, filtered by numbers
	 * and typeFilter. numbers must not be null, since its size is logged first.
	 */
	public static ArrayList<ConversationDetail> getGroupConversationDetail(int groupID,
			ArrayList<NgnPhoneNumber> numbers, int typeFilter) {
		Logger2.info("SmartChat:ProviderUtil", "Enter getGroupConversationDetail : groupId : "
				+ groupID + " number.size() : " + numbers.size() + " threadId : "
				+ typeFilter);
		Logger2
				.info("SmartChat:ProviderUtil",
						"Kit-Kat and Above read group conversation detail from Native DB");
		return SmartChatEngine.getInstance().getNativeStorageService().getGroupConversationDetail(numbers, typeFilter);
	}

	/**
	 * Only the first address row of the contact is used; with no address nothing is changed. One
	 * flag is cleared on every user-info row of that address: the messaging default when
	 * isDefaultMessagingNumber is true, otherwise the call default.
	 */
	public static void removeDefaultNumberForContact(Context context, String sNumber, int contactId,
			boolean isDefaultMessagingNumber) {
		Logger2.debug("SmartChat:ProviderUtil", "Enter removeDefaultNumberForContact number:"
				+ sNumber + " & contactId: " + contactId
				+ " isDefaultMessagingNumber : " + isDefaultMessagingNumber);
		int addressId = -1;
		Cursor addressCursor = null;
		try {
			addressCursor = context.getContentResolver().query(ProviderUris.Address.CONTENT_URI, null, "contact_id = ?",
					new String[] { "" + contactId }, null);
			if (addressCursor != null && addressCursor.getCount() > 0) {
				addressCursor.moveToNext();
				addressId = addressCursor.getInt(addressCursor.getColumnIndex("_id"));
			}
		} finally {
			if (addressCursor != null) {
				addressCursor.close();
			}
		}

		if (-1 != addressId) {
			ContentValues updateUserInfo = new ContentValues();
			if (isDefaultMessagingNumber) {
				updateUserInfo.put("is_default_msg_num", 0);
			} else {
				updateUserInfo.put("is_default_call_num", 0);
			}
			context.getContentResolver().update(ProviderUris.UserInfo.CONTENT_URI, updateUserInfo,
					"address_id = ?", new String[] { "" + addressId });
		}

	}

	/**
	 * Tries four member selections in turn with the same from and messageId and never stops early,
	 * so one call can mark up to four delivery rows and send up to four broadcasts; each selection
	 * uses only its first matching member.
	 */
	public static void updateGroupDeliveryMessageStatus(Context context, String messageId,
			String from) {
		Logger2.debug("SmartChat:ProviderUtil", "Enter updateGroupDeliveryMessageStatus messageId : "
				+ messageId + " and fromUri : " + from);
		Cursor memberIdCursor = context.getContentResolver().query(ProviderUris.GroupMember.CONTENT_URI,
				new String[] { "_id" }, ProviderUris.GroupMessageDelivery.MEMBER_SELECTION_CHAT,
				new String[] { "" + from, "" + messageId }, null);
		if (memberIdCursor != null) {
			try {
				if (memberIdCursor.getCount() > 0) {
					memberIdCursor.moveToNext();
					int memberId = memberIdCursor.getInt(memberIdCursor
							.getColumnIndex("_id"));
					Logger2.debug("SmartChat:ProviderUtil", "memberId : " + memberId);
					ContentValues updateValues = new ContentValues();
					updateValues.put("delivery_status", 1);
					int count = context.getContentResolver().update(ProviderUris.GroupMessageDelivery.CONTENT_URI, updateValues,
							"member_id = ? AND message_id = ?",
							new String[] { "" + memberId, "" + messageId });
					if(count > 0){
						sendGroupDeliveryStatusUpdateBroadcast(messageId);
					}else{
						Logger2.error("SmartChat:ProviderUtil",
								"no member id ROW in DB matches for chat messageId : "
										+ messageId);
					}
				}
			} finally {
				if (memberIdCursor != null) {
					memberIdCursor.close();
				}
			}
		}
		
		Cursor cursor=  context.getContentResolver().query(ProviderUris.GroupMember.CONTENT_URI,
				new String[] { "_id" }, ProviderUris.GroupMessageDelivery.MEMBER_SELECTION_LONG_CHAT, new String[] { "" + from,
						"" + messageId }, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToNext();
					int memberId = cursor.getInt(cursor
							.getColumnIndex("_id"));
					Logger2.debug("SmartChat:ProviderUtil", "memberId : " + memberId);
					ContentValues updateValues = new ContentValues();
					updateValues.put("delivery_status", 1);
					int count =context.getContentResolver().update(ProviderUris.GroupMessageDelivery.CONTENT_URI, updateValues,
							"member_id = ? AND message_id = ?",
							new String[] { "" + memberId, "" + messageId });
					if(count > 0){
						sendGroupDeliveryStatusUpdateBroadcast(messageId);
					}else{
						Logger2.error("SmartChat:ProviderUtil",
								"no member id ROW in DB matches for long chat messageId : "
										+ messageId);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} 
		
		Cursor linkUridCursor= context.getContentResolver().query(ProviderUris.GroupMember.CONTENT_URI,
				new String[] { "_id" }, ProviderUris.GroupMessageDelivery.MEMBER_SELECTION_LINK_URI, new String[] { "" + from,
						"" + messageId }, null);
		if (linkUridCursor != null) {
			try {
				if (linkUridCursor.getCount() > 0) {
					linkUridCursor.moveToNext();
					int memberId = linkUridCursor.getInt(linkUridCursor
							.getColumnIndex("_id"));
					Logger2.debug("SmartChat:ProviderUtil", "memberId : " + memberId);
					ContentValues updateValues = new ContentValues();
					updateValues.put("delivery_status", 1);
					int count =context.getContentResolver().update(ProviderUris.GroupMessageDelivery.CONTENT_URI, updateValues,
							"member_id = ? AND message_id = ?",
							new String[] { "" + memberId, "" + messageId });
					if(count > 0){
						sendGroupDeliveryStatusUpdateBroadcast(messageId);
					}else{
						Logger2.error("SmartChat:ProviderUtil",
								"no member id ROW in DB matches for long chat messageId : "
										+ messageId);
					}
				}
			} finally {
				if (linkUridCursor != null) {
					linkUridCursor.close();
				}
			}
		} 
		
		Cursor linkidCursor=  context.getContentResolver().query(ProviderUris.GroupMember.CONTENT_URI,
				new String[] { "_id" }, ProviderUris.GroupMessageDelivery.MEMBER_SELECTION_LINK_ID, new String[] { "" + from,
						"" + messageId }, null);
		if (linkidCursor != null) {
			try {
				if (linkidCursor.getCount() > 0) {
					linkidCursor.moveToNext();
					int memberId = linkidCursor.getInt(linkidCursor
							.getColumnIndex("_id"));
					Logger2.debug("SmartChat:ProviderUtil", "memberId : " + memberId);
					ContentValues updateValues = new ContentValues();
					updateValues.put("delivery_status", 1);
				int count = context.getContentResolver().update(ProviderUris.GroupMessageDelivery.CONTENT_URI, updateValues,
							"member_id = ? AND message_id = ?",
							new String[] { "" + memberId, "" + messageId });
					
					if(count > 0){
						sendGroupDeliveryStatusUpdateBroadcast(messageId);
					}else{
						Logger2.error("SmartChat:ProviderUtil",
								"no member id ROW in DB matches for long chat messageId : "
										+ messageId);
					}
					
				}
			} finally {
				if (linkidCursor != null) {
					linkidCursor.close();
				}
			}
		}
		Logger2.info("SmartChat:ProviderUtil", "Exit updateGroupDeliveryMessageStatus");
	}

	public static void updateChatMessageStatus(Context context, String messageId,
			int tempStatus, int retryCount) {
		Logger2.debug("SmartChat:ProviderUtil", "Enter updateChatMessageStatus messageId: "
				+ messageId + " and chatStatus : " + tempStatus + " and retryCnt : "
				+ retryCount);
		ContentValues updatesProperty = new ContentValues();
		// Only status 1 reads the current status first; any other status overwrites
		// unconditionally, even a delivered or displayed one.
		if (1 == tempStatus) {
			Cursor cursor = context.getContentResolver().query(ProviderUris.ChatMessage.CONTENT_URI,
					new String[] { "status" }, "message_id = ?",
					new String[] { "" + messageId }, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						int currentStatus = cursor.getInt(cursor
								.getColumnIndex("status"));
						// a delivered or displayed message keeps its status
						if (currentStatus != 4
								&& currentStatus != 5) {
							updatesProperty.put("status", tempStatus);
							updatesProperty.put("retrycnt", retryCount);
						} else {
							Logger2.info("SmartChat:ProviderUtil",
									"Chat status is Delivered or Displayed");
							return;
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} else {
			updatesProperty.put("status", tempStatus);
			updatesProperty.put("retrycnt", retryCount);
		}
		// The status read above matches on message_id alone, while this write also requires
		// chat_type 1.
		int count = context.getContentResolver().update(ProviderUris.ChatMessage.CONTENT_URI, updatesProperty,
				"message_id = ? AND chat_type = ?",
				new String[] { messageId, "1" });
		if(count > 0) {
			ChatMessageInfo chatInfo = getChatMessageInfo(context, messageId, false);
			// The refresh broadcast goes out only when the message belongs to a contact; group and
			// count come from the same lookup.
			if (chatInfo.isContact) {
				sendDbUpdateBroadcast(false, true, chatInfo.group, chatInfo.count, 4,
						DatabaseOperation.UPDATE);
			}
		}else{
			Logger2.debug("SmartChat:ProviderUtil",
					"no Chat Message ROW in DB matches for messageId : " + messageId);
		}
		Logger2.info("SmartChat:ProviderUtil", "Exit updateChatMessageStatus");
	}

	/**
	 * Stores chatStatus in delivery_sent or displayed_sent, as deliverNotification selects, with
	 * no status guard and no broadcast; a missing row is only logged.
	 */
	public static void updateChatNotificationStatus(Context context, String messageId,
			boolean deliverNotification, int chatStatus) {
		Logger2.debug("SmartChat:ProviderUtil", "Enter updateChatNotificationStatus messageId : "
				+ messageId
				+ " and chatStatus: "+chatStatus
				+" isDeliveredStatus : "+deliverNotification);
		ContentValues updateNotify = new ContentValues();
		if (deliverNotification) {
			updateNotify.put("delivery_sent", chatStatus);
		} else {
			updateNotify.put("displayed_sent", chatStatus);
		}
		int count = context.getContentResolver().update(ProviderUris.ChatMessage.CONTENT_URI,
				updateNotify, "message_id = ?", new String[] { messageId });
		if(count <= 0){
			Logger2.debug("SmartChat:ProviderUtil", "no Chat Message ROW in DB matches for messageId"
					+ messageId);
		}
		Logger2.info("SmartChat:ProviderUtil", "Exit updateChatNotificationStatus");
	}

	public static void insertMmsEventToDB(Context context, NgnEventMms eventMms, String sNumber) {

		Logger2.debug("SmartChat:ProviderUtil", "Enter insertMmsEventToDB number: " + sNumber
				+ " eventMms.pduId : " + eventMms.pduId + " eventMms.read : "
				+ eventMms.read + " eventMms.groupId : " + eventMms.groupId);
		int threadId = -1;
		// non-zero when the MMS is stored as read and the native store must be told
		int readStatusFlag;
		// The same normalized number is used for the duplicate check, the conversation event and
		// the service callback.
		String normalizedNumber = normalizePhoneNumber(sNumber);
		// Duplicates are keyed on pduId plus the normalized number; an existing row is rewritten
		// only when its stored status differs, and no conversation event, broadcast or service
		// callback follows.
		if (messageIdExistsInMmsTable(context, eventMms.pduId, normalizedNumber)) {
			if (!mmsMessageExistsWithStatus(context, eventMms.pduId, normalizedNumber, eventMms.status))
				updateMmsEvent(context, eventMms);
			Logger2.debug("SmartChat:ProviderUtil",
					"insertMmsEventToDB event already inserted for pduId = "
							+ eventMms.pduId);

			return;
		}
		boolean isActiveNumber = false;
		boolean isVisible = false;
		// A positive groupId routes the MMS to the group conversation and group state; otherwise
		// the sender number decides.
		if(eventMms.groupId > 0) {
			isActiveNumber = PhoneUtils.isGroupActive(eventMms.groupId);
			isVisible = PhoneUtils.isGroupVisible(eventMms.groupId);
			} else {
				isActiveNumber = PhoneUtils.isNumberActive(eventMms.number);
				isVisible = PhoneUtils.isNumberVisible(eventMms.number);
			}		
		// Reads and changes eventMms.read before the insert: an unread incoming MMS (mmsType 2) is
		// stored as read only when its conversation is visible, and only then is the native store
		// flagged; every other MMS is stored as read with no native update.
		if (2 == eventMms.mmsType && 0 == eventMms.read) {
			if (isVisible) {
				eventMms.read = 1;
				readStatusFlag = 1;
			} else {
				eventMms.read = 0;
				readStatusFlag = 0;
			}
		} else {
			eventMms.read = 1;
			readStatusFlag = 0;
		}

		threadId = insertMmsEvent(context, eventMms);

		ConversationEvent event = new ConversationEvent();
		String aSubject = eventMms.text;

		event.conversationType = 1;
		event.eventType = 3;
		// mmsType 1 maps to direction 1 and every other type to 2.
		event.direction = ((1 == eventMms.mmsType) ? 1
				: 2);
		event.timestamp = eventMms.timestamp;
		event.content = aSubject;
		if (null != eventMms.attachment) {
			event.attachmentType = AttachmentInfo.getAttachmentType(eventMms.attachment.contentType);
		} else {
			// Without an attachment the event gets attachment type 6, and the attachment columns
			// below are left unset.
			event.attachmentType = 6;
		}
	    if(eventMms.groupId > 0) {
			insertGroupConversation(context, eventMms.groupId, event);
		} else {
			insertConversationEventToDB(context, threadId, normalizedNumber, event);
	    }
		Logger2.info("SmartChat:ProviderUtil", "eventMms.mmsType: " + eventMms.mmsType
				+ " eventMms.read : " + eventMms.read);
		// This re-checks read after it was changed above, so the tone or vibrate notification
		// fires only for an incoming MMS left unread because its conversation was not visible.
		if (2 == eventMms.mmsType && 0 == eventMms.read) {
			if (SmartChatEngine.getInstance().getConfigurationService().getBoolean(
					"NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
					NgnConfig.DEFAULT_NOTIFICATION_PLAYTONE_VIBRATE_SMSMMS)) {
				Logger2
						.debug("SmartChat:ProviderUtil",
								"sendBroadcastUpdateNotification with playtone");
				MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
			} else {
				Logger2
						.debug("SmartChat:ProviderUtil",
								"sendBroadcastUpdateNotification without playtone");
				MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
			}
		} else if (readStatusFlag != 0) {
			Logger2
					.debug("SmartChat:ProviderUtil",
							"MMS is inserted to our DB as Read hence send Read update to native");
			StringBuffer selectionClause = new StringBuffer();
			if (selectionClause.length() > 0) {
				selectionClause.append(" OR ");
			}
			// The native row is matched by its _id, which equals the pduId; pduId 42 gives the
			// clause "_id = 42".
			selectionClause.append(BaseColumns._ID + " = " + eventMms.pduId);
			ContentValues values = new ContentValues();
			values.put("read", 1);
			// Writes read = 1 on the platform MMS provider so it agrees with the row stored here
			// as read.
			context.getContentResolver().update(Uri.parse("content://mms"), values, selectionClause.toString(), null);
		}

		// Only an active number or group triggers the refresh broadcast; it carries the thread id
		// returned by the insert.
		if (isActiveNumber) {
			sendDbUpdateBroadcast(true, false, eventMms.groupId > 0, threadId, 3,
					DatabaseOperation.INSERT);
		}
		// The messaging service is told of every new insert, whether or not the number or group is
		// active.
		SmartChatEngine.getInstance().getMessagingService().onMmsEventInserted(eventMms, normalizedNumber);
	}

	/**
	 * Writes the MMS row with the read value already settled by the caller and returns the thread
	 * id from the inserted URI.
	 */
	private static int insertMmsEvent(Context context, NgnEventMms eventMms) {
		Logger2.info("SmartChat:ProviderUtil", "Enter insertMmsEvent : PDU_ID : " + eventMms.pduId
				+ " STATUS: " + eventMms.status + " read :" + eventMms.read + "  groupId : " + eventMms.groupId);
		ContentValues values = new ContentValues();
		values.put("mms_text", eventMms.text);
		values.put("mms_sub", eventMms.subject);
		values.put("pdu_id", eventMms.pduId);
		values.put("mms_type", eventMms.mmsType);
		values.put("timestamp", eventMms.timestamp);
		values.put("locked", eventMms.locked);
		NgnPhoneNumber phoneNumber = new NgnPhoneNumber(eventMms.number);
		values.put("number", phoneNumber.getNumber());
		values.put("size", eventMms.size);
		values.put("exp_time", eventMms.expTime);
		values.put("content_loc", eventMms.contentLocation);
		values.put("group_id", eventMms.groupId);
		if (null != eventMms.attachment) {
			values.put("attachment_ct", eventMms.attachment.contentType);
			values.put("attachment_uri", eventMms.attachment.media.getUri()
					.toString());
		}
		values.put("status", eventMms.status);
		values.put("read", eventMms.read);
		String threadId = context.getContentResolver()
				.insert(ProviderUris.MmsEvent.CONTENT_URI, values)
				.getLastPathSegment();
		// The thread id is the numeric last path segment of the inserted URI, so a URI ending in
		// /17 yields 17; a null insert result throws NullPointerException and a non-numeric
		// segment throws NumberFormatException.
		return Integer.parseInt(threadId);
	}

}
