package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.services.EventListener;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ui.model.AttachmentInfo;
import java.util.ArrayList;
import java.util.List;

public class ProviderUtil {

	private static String unknownSsid = "unknown ssid";

	public static boolean enabled;
	public static int pendingCount = 0;
	static int count = 0;

	public static void insertSmsEvent(Context context, NgnEventSMS eventSms, String number) {
		boolean markAsRead;
		boolean bReallyShow;
		Log2.info("SmartChat:ProviderUtil","Enter insertSmsEvent number: "+ number + " eventSms.groupId : "+eventSms.groupId);

		String normalizedNumber = normalizePhoneNumber(number);

		// A positive groupId routes the message to group handling. Otherwise the conversation is
		// looked up by the event's own phoneNumber, not the normalized one.
		if(eventSms.groupId > 0){
			bReallyShow = PhoneUtils.shouldRefreshGroup(eventSms.groupId);
			markAsRead = PhoneUtils.isGroupConversationOpen(eventSms.groupId);
		} else {
			bReallyShow = PhoneUtils.shouldRefreshAddress(eventSms.phoneNumber);
			markAsRead = PhoneUtils.isAddressConversationOpen(eventSms.phoneNumber);
		}
		// An incoming unread SMS is stored as read when its conversation is open; every other SMS is stored as read
		int isRead;
		if(eventSms.direction == 2 && eventSms.readStatus == 0) {
			if(markAsRead) {
				eventSms.readStatus = 1;
				isRead = 1;
			} else {
				eventSms.readStatus = 0;
				isRead = 0;
			}
		} else {
			eventSms.readStatus = 1;
			isRead = 0;
		}
		ConversationEvent eventConversation = new ConversationEvent();
		String snippet = eventSms.content;
		eventConversation.type = 1;
		// Path 2 maps to detail type 10 and everything else to 1. getLastConversationForGroup uses
		// the same mapping, and getLastConversationForUser treats both values as SMS.
		if(eventSms.path == 2)
			eventConversation.detailType = 10;
		else
			eventConversation.detailType = 1;

		// The id returned here is used as the thread id for both the conversation row and the
		// update broadcast below, so this insert has to run before either of them.
		int thread_id = insertSmsRecordId(context, eventSms);

		eventConversation.timestamp = eventSms.timestamp;
		eventConversation.address = snippet;

		int priorityTag = eventSms.priority;
		eventConversation.priority = priorityTag;

		// subscriptionId carries the direction here: 1 for direction 1, 2 for anything else.
		if(eventSms.direction == 1)
			eventConversation.subscriptionId = 1;
		else
			eventConversation.subscriptionId = 2;

		if(eventSms.groupId > 0){
			insertGroupConversation(context, eventSms.groupId, eventConversation);
		} else {
			insertConversationEventToDB(context, thread_id, normalizedNumber, eventConversation);
		}
		// readStatus was rewritten above, so this is true only for an incoming SMS whose
		// conversation is not open. Such messages raise a notification. All others skip it.
		if(eventSms.direction == 2 && eventSms.readStatus == 0){
			// The tone/vibrate setting only decides the first flag of the notification broadcast.
			if(SmartChatEngine.getInstance().getSettings().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfig.DEFAULT_PLAYTONE_VIBRATE_SMSMMS)){
				MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
			} else {
				MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
			}
		} else {
			// isRead is 1 only for an incoming unread SMS whose conversation was open. Only then
			// is the matching native SMS row (_id = eventSms.id) marked read, so both stores
			// agree.
			if(isRead == 1){
				Log2.info("SmartChat:ProviderUtil", "SMS is inserted to our DB as Read hence send Read update to native");
				StringBuffer sb = new StringBuffer();
				if(sb.length() > 0)
					sb.append(" OR ");
				ContentValues values = new ContentValues();
				sb.append("_id").append(" = ").append(eventSms.id);
				values.put("read", isRead);
				context.getContentResolver().update(Uri.parse("content://sms"), values, sb.toString(), null);
			}
		}
		// The DB update broadcast is sent only when PhoneUtils reports that the group or address
		// view should refresh.
		if(bReallyShow){
			Log2.info("SmartChat:ProviderUtil", "Sending ACTION_SMART_CHAT_DB_UPDATE from method : insertSmsEventToDB");
			sendDbUpdateBroadcast(true, false, eventSms.groupId > 0, thread_id, eventConversation.detailType, DatabaseOperation.INSERT);
		}
		EventListener eventListener = SmartChatEngine.getInstance().getEventListener();
		Log2.debug("SmartChat:ProviderUtil", "NgnEventSMS print "+ 
				" eventDirection:"+eventSms.direction + 
				" snippet:"+ eventSms.content + 
				" timestamp:"+eventConversation.timestamp + 
				" conversationDetailType:"+eventConversation.detailType + 
				" unreadCount:"+eventConversation.unreadCount + 
				" eventSms.read:"+eventSms.readStatus);

		// The listener is told last, after the stored rows and broadcasts are in place, and it
		// receives the normalized number.
		eventListener.addSms(eventSms, normalizedNumber);
	}


	/**
	 * Returns 1 only when a row with this message_id exists and its read flag differed and was
	 * rewritten. Returns 0 when there is no row or the flag already matches. Only the first row is
	 * compared.
	 */
	public static int updateSmsRead(Context context, NgnEventSMS eventSms){
		int result = 0;
		Log2.debug("SmartChat:ProviderUtil", "Enter updateSmsReadEvent");
		Cursor c = null;
		try{
			c = context.getContentResolver().query(ProviderUris.SmsUris.uri, new String[]{"read"}, "message_id = ?", new String[]{""+eventSms.id}, null);
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				if(eventSms.readStatus != c.getInt(c.getColumnIndex("read"))){
					ContentValues value = new ContentValues();
					value.put("read", eventSms.readStatus);
					context.getContentResolver().update(ProviderUris.SmsUris.uri, value, "message_id = ?", new String[]{""+eventSms.id});
					result = 1;
				}
			}

		} finally {
			if(c != null){
				c.close();
			}
		}
		return result;
	}

	/**
	 * Same contract as updateSmsRead. Rows are matched on pdu_id using eventMms.status.
	 */
	public static int updateMmsRead(Context context, NgnEventMms eventMms){
		int result = 0;
		Log2.debug("SmartChat:ProviderUtil", "Enter updateMmsReadEvent");
		Cursor c = null;
		try{
			c = context.getContentResolver().query(ProviderUris.MmsUris.uri, new String[]{"read"}, "pdu_id = ?", new String[]{""+eventMms.status}, null);
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				if(eventMms.readStatus != c.getInt(c.getColumnIndex("read"))){
					ContentValues value = new ContentValues();
					value.put("read", eventMms.readStatus);
					context.getContentResolver().update(ProviderUris.MmsUris.uri, value, "pdu_id = ?", new String[]{""+eventMms.status});
					result = 1;
				}
			}
		} finally {
			if(c != null){
				c.close();
			}
		}

		return result;
	}

	/**
	 * Returns the _id of the last row found for the address. When the query returns null or no
	 * rows, a new conversation is created and its id returned.
	 */
	private static int updateSingleConversation(Context context, int userId, ConversationEvent event){
		Log2.debug("SmartChat:ProviderUtil", "Enter updateSingleConversation");
		int conversationId = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.uri, new String[]{"_id", "timestamp"}, "address_id = ?", new String[]{""+userId}, null);
			if(cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					conversationId = cursor.getInt(cursor.getColumnIndex("_id"));
					long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
					// A row is rewritten only when it is older than the event and the event type
					// is 1, so a late or older event never replaces a newer snippet.
					if(timestamp < event.timestamp && event.type == 1) {
						ContentValues value = new ContentValues();
						value.put("attachment_type", event.errorType);
						value.put("event_direction", event.subscriptionId);
						value.put("event_type", event.type);
						value.put("snippet", event.address);
						value.put("timestamp", event.timestamp);
						context.getContentResolver().update(ProviderUris.ConversationDetailUris.uri, value, "_id = ?", new String[]{""+conversationId});
						}
				}
			} else {
				conversationId = createConversationForSingleAddress(context, userId, event);
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return conversationId;
	}

	/**
	 * Returns each distinct event type once, or an empty list when the conversation has no rows.
	 */
	private static List<Integer> getEventTypesForConversation(Context context, int coversationId){
		Log2.info("SmartChat:ProviderUtil", "Enter getEventTypesForConversation conversationId: "+ coversationId);
		List<Integer> listOfEventTypes = new ArrayList<Integer>();
		Cursor cursor = context.getContentResolver().query(ProviderUris.ConversationUris.uri, new String[] {"distinct event_type"}, "conversation_id = ?",new String[] { coversationId + " " }, null);
		try {
			if(cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					listOfEventTypes.add(cursor.getInt(cursor.getColumnIndex("event_type")));
				}
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return listOfEventTypes;
	}

	/**
	 * Collects the message_id of every local SMS row in the matching conversation details and
	 * marks those native SMS rows as read in one OR-joined update.
	 */
	private static void markSmsReadForConversation(Context context, int event_id, int event_type){

		ContentValues values = new ContentValues();
		values.put("read", 1);
		StringBuffer sb = new StringBuffer();
		String[] newNectedSelectionArgs1 = { "" + event_type, ""+event_id };
		Cursor cursor = context.getContentResolver().query(ProviderUris.SmsUris.uri, null, "_id in (select event_id from conversation_detail cd where cd.event_type = ? and cd.conversation_id = ?)", newNectedSelectionArgs1, null);
		try {
			if(cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					int sms_message_id = cursor.getInt(cursor.getColumnIndex("message_id"));
					if(sb.length() > 0)
						sb.append(" OR ");
					sb.append("_id").append(" = ").append(sms_message_id);
				}
				// This update is reached only when at least one row was found, so the where clause
				// is never empty. An empty clause would mark every native SMS as read.
				context.getContentResolver().update(Uri.parse("content://sms"), values, sb.toString(), null);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}

		}
	}

	/**
	 * Builds the group's summary from the newest chat, long chat, MMS and SMS rows. With no rows
	 * at all it returns timestamp 0, an empty snippet and detail type 0. type is always 1.
	 */
	public static ConversationEvent getLastConversationForGroup(Context context, int groupId) {
		Log2.info("SmartChat:ProviderUtil", "Enter getLastConversationForGroup : "+groupId);
		ConversationEvent eventconversation = new ConversationEvent();
		Cursor cursor = null;
		String snippet = "";
		long timestamp = 0;
		int conversationDetailType = 0;

		int subscription = 0;
		try {
			cursor = context.getContentResolver().query(ProviderUris.ChatUris.uri, null, "group_id = ?", new String[] { "" + groupId }, "timestamp DESC");
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				long ch_timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				if(timestamp < ch_timestamp ) {
					timestamp = ch_timestamp;
					snippet = cursor.getString(cursor.getColumnIndex("chat_text"));
					int sub = cursor.getInt(cursor.getColumnIndex("chat_type"));
					// chat_type 1 maps to subscription 1 and any other value to 2. The same
					// mapping is used for every source below.
					if(sub == 1)
						subscription = 1;
					else
						subscription = 2;
					// 4 - direction 1 as IN and 2 as out
					conversationDetailType = 4;
				}
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		cursor = null;
		try {
			int attachmentType = 0;
			cursor = context.getContentResolver().query(ProviderUris.LongChatUris.uri, null, "group_id = ?", new String[] { "" + groupId }, "timestamp DESC");
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				long lc_timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				if(timestamp < lc_timestamp) {
					timestamp = lc_timestamp;
					snippet = cursor.getString(cursor.getColumnIndex("chat_text"));
					int sub = cursor.getInt(cursor.getColumnIndex("chat_type"));
					if(sub == 1)
						subscription = 1;
					else
						subscription = 2;
					conversationDetailType = 7;
					String contentType = cursor.getString(cursor.getColumnIndex("content_type"));
					attachmentType = AttachmentInfo.getAttachmentType(contentType);
				}
			}
			// This runs even when the long chat is not the newest, which resets errorType to 0. A
			// newer MMS sets it again, and a newer SMS sets it back to 0.
			eventconversation.errorType = attachmentType;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		cursor = null;
		try {
			cursor = context.getContentResolver().query(ProviderUris.MmsUris.uri, null, "group_id = ?", new String[] { "" + groupId }, "timestamp DESC");
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				long mms_timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				if(timestamp < mms_timestamp) {
					timestamp = mms_timestamp;
					snippet = cursor.getString(cursor.getColumnIndex("mms_text"));
					int sub = cursor.getInt(cursor.getColumnIndex("mms_type"));
					if(sub == 1)
						subscription = 1;
					else
						subscription = 2;
					// 3 - direction 1 as IN and 2 as out
					conversationDetailType = 3;
					int attachmentType = 0;
					String contentType = cursor.getString(cursor.getColumnIndex("attachment_ct"));
					attachmentType = AttachmentInfo.getAttachmentType(contentType);
					eventconversation.errorType = attachmentType;
				}
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		cursor = null;
		try {
			cursor = context.getContentResolver().query(ProviderUris.SmsUris.uri, null, "group_id = ?", new String[] { "" + groupId }, "timestamp DESC");
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				long sms_timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				// Each source replaces the current pick only when it is strictly newer. On a tie,
				// the source queried earlier wins: chat, then long chat, then MMS, then SMS. For
				// example, a chat at 5000 and an SMS at 5000 give the chat snippet.
				if(timestamp < sms_timestamp) {
					timestamp = sms_timestamp;
					snippet = cursor.getString(cursor.getColumnIndex("sms_text"));
					int sub = cursor.getInt(cursor.getColumnIndex("sms_type"));
					if(sub == 1)
						subscription = 1;
					else
						subscription = 2;
					int path = cursor.getInt(cursor.getColumnIndex("sms_path"));
					if(path == 2)
						conversationDetailType = 10;
					else
						conversationDetailType = 1;
					eventconversation.errorType = 0;
				}
			}

		} finally {
			if(cursor != null)
				cursor.close();
			cursor = null;
		}
		eventconversation.subscriptionId = subscription;
		eventconversation.type = 1;
		eventconversation.detailType = conversationDetailType;
		eventconversation.address = snippet;
		eventconversation.timestamp = timestamp;
		return eventconversation;
	}

	/**
	 * Only the newest conversation row for the user is read. Its event_type picks the table that
	 * event_id refers to. Types 1 and 10 are SMS, 3 MMS, 7 long chat and 4 chat. Any other type,
	 * or no rows, leaves detailType -1, timestamp -1 and an empty snippet.
	 */
	public static ConversationEvent getLastConversationForUser(Context context, int userId) {
		Log2.info("SmartChat:ProviderUtil", "Enter getLastConversationForUser : "+userId);
		ConversationEvent eventconversation = new ConversationEvent();
		Cursor cursor = null;
		int conversationDetailType = -1;
		int subscription = 0;
		int attachmentType = 0;
		// Starting at -1 lets any stored timestamp, including 0, pass the "newer" checks below.
		long timestamp = -1;
		String snippet ="";
		try {
			cursor = context.getContentResolver().query(ProviderUris.ConversationUris.uri, null, "user_id = ?", new String[] { "" + userId }, "timestamp DESC");
			if(cursor != null && cursor.getCount() > 0) {
				Log2.debug("SmartChat:ProviderUtil", "Update conversation");
				cursor.moveToNext();
				int ev_type = cursor.getInt(cursor.getColumnIndex("event_type"));
				switch(ev_type) {
					case 1 :
					case 10 :
						Log2.debug("SmartChat:ProviderUtil", "getLastConversationForUser SMS");
						// 1 means SMS;
						int sms_id = cursor.getInt(cursor.getColumnIndex("event_id"));
						Cursor sms_cursor = context.getContentResolver().query(ProviderUris.SmsUris.uri, new String[] {"timestamp","sms_text", "sms_type"}, "_id = ?", new String[] { "" + sms_id }, "timestamp DESC");
						try{
							if(sms_cursor != null && sms_cursor.getCount() > 0) {

								sms_cursor.moveToNext();
								long sms_timestamp = sms_cursor.getLong(sms_cursor.getColumnIndex("timestamp"));
								if(timestamp < sms_timestamp) {
									timestamp = sms_timestamp;
									snippet = sms_cursor.getString(sms_cursor.getColumnIndex("sms_text"));
									int _sub = sms_cursor.getInt(sms_cursor.getColumnIndex("sms_type"));
									if(_sub == 1)
										subscription = 1;
									else
										subscription = 2;
									conversationDetailType = ev_type;
								}
							}
						} finally {
							if(sms_cursor != null)
								sms_cursor.close();
						}
						break;
					case 3 :
						Log2.debug("SmartChat:ProviderUtil", "getLastConversationForUser MMS");
						// 3 means MMS;
						int mms_id = cursor.getInt(cursor.getColumnIndex("event_id"));
						Cursor c = context.getContentResolver().query(ProviderUris.MmsUris.uri, new String[] {"timestamp","mms_sub","mms_text", "mms_type","attachment_ct"}, "_id = ?", new String[] { "" + mms_id }, "timestamp DESC");
						try {
							if(c != null && c.getCount() > 0) {
								c.moveToNext();
								long mms_timestamp = c.getLong(c.getColumnIndex("timestamp"));
								if(timestamp < mms_timestamp) {
									timestamp = mms_timestamp;
									// The MMS subject is shown first. The body text is used when
									// the subject is null or empty.
									snippet = c.getString(c.getColumnIndex("mms_sub"));
									String txtMessage = c.getString(c.getColumnIndex("mms_text"));
									if(snippet == null || snippet.isEmpty()) {
										snippet = txtMessage;
									}
									String ct = c.getString(c.getColumnIndex("attachment_ct"));
									attachmentType = AttachmentInfo.getAttachmentType(ct);
									int _sub = c.getInt(c.getColumnIndex("mms_type"));
									if(_sub == 1)
										subscription = 1;
									else
										subscription = 2;
									conversationDetailType = 3;
								}
							}
						} finally {
							if(c != null)
								c.close();
						}
						break;
					case 7 :
						Log2.debug("SmartChat:ProviderUtil", "getLastConversationForUser LONG CHAT");
						// 7 means LONG CHAT;
						int lc_id = cursor.getInt(cursor.getColumnIndex("event_id"));
						Cursor lcCur = context.getContentResolver().query(ProviderUris.LongChatUris.uri, new String[] {"timestamp","chat_type", "chat_text", "content_type"}, "_id = ?", new String[] { "" + lc_id }, "timestamp DESC");
						try {
							if(lcCur != null && lcCur.getCount() > 0) {
								lcCur.moveToNext();
								long lc_timestamp = lcCur.getLong(lcCur.getColumnIndex("timestamp"));
								if(timestamp < lc_timestamp) {
									timestamp = lc_timestamp;

									snippet = lcCur.getString(lcCur.getColumnIndex("chat_text"));
									int _sub = lcCur.getInt(lcCur.getColumnIndex("chat_type"));
									if(_sub == 1)
										subscription = 1;
									else
										subscription = 2;
									conversationDetailType = 7;

									String ct = lcCur.getString(lcCur.getColumnIndex("content_type"));
									attachmentType = AttachmentInfo.getAttachmentType(ct);
								}
							}
						} finally {
							if(lcCur != null)
								lcCur.close();
						}
						break;
					case 4 :
						Log2.debug("SmartChat:ProviderUtil", "getLastConversationForUser CHAT");
						// 4 means CHAT;
						int ch_id = cursor.getInt(cursor.getColumnIndex("event_id"));
						Cursor chcur = context.getContentResolver().query(ProviderUris.ChatUris.uri, new String[] {"timestamp","chat_type", "chat_text"}, "_id = ?", new String[] { "" + ch_id }, "timestamp DESC");
						try {
							if(chcur != null && chcur.getCount() > 0) {
								chcur.moveToNext();
								long ch_timestamp = chcur.getLong(chcur.getColumnIndex("timestamp"));
								if(timestamp < ch_timestamp) {
									timestamp = ch_timestamp;
									snippet = chcur.getString(chcur.getColumnIndex("chat_text"));
									int _sub = chcur.getInt(chcur.getColumnIndex("chat_type"));
									if(_sub == 1)
										subscription = 1;
									else
										subscription = 2;
									conversationDetailType = 4;
								}
							}
						} finally {
							if(chcur != null)
								chcur.close();
						}
						break;
					default :
						break;
				}
				eventconversation.errorType = attachmentType;
				eventconversation.subscriptionId = subscription;
				// Here type carries the detail type, unlike getLastConversationForGroup, which
				// sets type to 1 and fills detailType.
				eventconversation.type = conversationDetailType;
				eventconversation.address = snippet;
				eventconversation.timestamp = timestamp;
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return eventconversation;
	}

}
