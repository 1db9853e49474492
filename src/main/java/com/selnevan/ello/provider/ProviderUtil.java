/*
 * Reads and writes the app's messaging provider tables through ProviderUris and mirrors selected
 * changes into the platform SMS, MMS and call log providers. An insert writes the typed event row,
 * turns it into a ConversationEvent, and hands that to insertConversationEventToDB or
 * insertGroupConversation, which update or create conversation summary rows and add
 * conversation_detail links; an update broadcast follows for conversations that are active.
 * Deletes remove the event and its detail rows, then updateConversation, updateConversations2 or
 * updateConversationForGroup rebuild each summary from the newest remaining event or drop it. The
 * static fields enabled, count and pendingCount carry state between calls.
 */
package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.AnalyticsReporter;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventDeferred;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Tracker;
import com.selnevan.ello.ngn.model.WifiNetworkConfig;
import com.selnevan.ello.ngn.services.EventListener;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUris.ChatUris;
import com.selnevan.ello.provider.ProviderUris.LongChatUris;
import com.selnevan.ello.provider.ProviderUris.SsidUris;
import com.selnevan.ello.provider.ProviderUris.TrackerUris;
import com.selnevan.ello.registration.AccessPointItem;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance state: its methods are static and take a Context or fall back to
 * AppContext.getContext(), and callers share the static fields below. Event kinds are passed
 * around as small integers; the code's own comments name 1 and 10 as SMS, 2 and 8 as calls, 3 as
 * MMS, 4 as chat and 7 as long chat, and 5 is read from the voice chat table.
 */
public class ProviderUtil {

	/**
	 * Log tag used by the methods in the lower part of the class; the earlier methods pass the
	 * same text as a literal.
	 */
	private static final String TAG = "SmartChat:ProviderUtil";

	/**
	 * isValidSsid rejects any SSID whose lower-cased text contains this value, so the value has to
	 * stay lower case for that match to work.
	 */
	private static String unknownSsid = "unknown ssid";

	// Set while the remembered access point list is being synchronised.
	public static boolean enabled = false;
	/**
	 * Incremented by insertCallEventToDb for each inserted call row with call path 2 and call type
	 * 3; when the new value is exactly 1 the caller's number is passed to
	 * updateMissedCallNotification, and for any higher value null is passed instead.
	 */
	public static int pendingCount = 0;
	// Cached index of the call log raw_contact_id column: 0 = not checked yet, -1 = not available
	static int count = 0;
	public static int value;
	static int eventCount;

	/**
	 * Stores one SMS in the app provider, links it into its conversation and notifies. The read
	 * flags are settled before the private insertSmsEvent writes the row, because that row stores
	 * eventSms.readStatus; the returned row id then serves as the conversation_detail event id and
	 * the broadcast event id. The listener is told last, after the provider and broadcasts are
	 * done.
	 */
	public static void insertSmsEvent(Context context, NgnEventSMS eventSms, String number) {
		boolean markAsRead;
		boolean bReallyShow;
		Log2.info("SmartChat:ProviderUtil","Enter insertSmsEvent number: "+ number + " eventSms.groupId : "+eventSms.groupId);

		// The normalised number is used for conversation linking and for the listener call, while
		// the active and visible checks below are made on eventSms.number as received.
		String normalizedNumber = normalizePhoneNumber(number);

		// A positive groupId selects the group conversation checks; zero or a negative value
		// treats the SMS as a one-to-one message keyed by its number.
		if(eventSms.groupId > 0){
			bReallyShow = PhoneUtils.isGroupIdFromActiveGCdv(eventSms.groupId);
			markAsRead = PhoneUtils.isGroupIdFromVisibleGCdv(eventSms.groupId);
		} else {
			bReallyShow = PhoneUtils.isNumberFromActiveCdv(eventSms.number);
			markAsRead = PhoneUtils.isNumberFromVisibleCdv(eventSms.number);
		}
		// An incoming unread SMS is stored as read when its conversation is open; every other SMS is stored as read
		int isRead;
		// Example: direction 2 with readStatus 0 in a visible conversation gives readStatus 1 and
		// isRead 1, which later pushes read=1 to the platform SMS row; the same message in a
		// hidden conversation stays 0 and 0 and raises a notification; an outgoing SMS gets
		// readStatus 1 but isRead 0, so no platform update is made.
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
		// ConversationEvent fields carry summary data under other names: type is the summary kind
		// (1 for messages), readFlag the conversation_detail event type, address the snippet text,
		// subscriptionId the direction value and priority is passed through to
		// insertConversationDetail.
		ConversationEvent eventConversation = new ConversationEvent();
		String snippet = eventSms.body;
		eventConversation.type = 1;
		// smsPath 2 marks the message as conversation_detail type 10 rather than 1; the readers
		// getLastConversationForUser and updateConversation treat both types as SMS and read the
		// same table.
		if(eventSms.smsPath == 2)
			eventConversation.readFlag = 10;
		else
			eventConversation.readFlag = 1;

		// Despite the name thread_id, the value is the new app SMS row _id parsed from the
		// inserted URI, later stored as the conversation_detail event_id and sent as the broadcast
		// event id.
		int thread_id = insertSmsEvent(context, eventSms);

		eventConversation.timestamp = eventSms.timestamp;
		// The body is placed in address because the conversation writers store address in the
		// snippet column.
		eventConversation.address = snippet;

		int priorityTag = eventSms.priority;
		eventConversation.priority = priorityTag;

		// Direction 1 maps to 1 and every other value to 2; the chat inserters treat
		// subscriptionId 1 as the sending (MO) side when deciding on group delivery rows.
		if(eventSms.direction == 1)
			eventConversation.subscriptionId = 1;
		else
			eventConversation.subscriptionId = 2;

		// Group messages update only the group summary row and get no conversation_detail row;
		// one-to-one messages go through insertConversationEventToDB, which adds detail links per
		// user.
		if(eventSms.groupId > 0){
			insertGroupConversation(context, eventSms.groupId, eventConversation);
		} else {
			insertConversationEventToDB(context, thread_id, normalizedNumber, eventConversation);
		}
		// Reads eventSms.readStatus as settled above, so only an incoming SMS that stayed unread
		// raises a notification update; the stored SMS/MMS tone-and-vibrate setting picks whether
		// the first flag is true.
		if(eventSms.direction == 2 && eventSms.readStatus == 0){
			if(SmartChatEngine.getInstance().getSettings().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfig.DEFAULT_PLAYTONE_VIBRATE_SMSMMS)){
				MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
			} else {
				MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
			}
		} else {
			// isRead is 1 only in the incoming, unread, visible case, so the platform SMS row
			// whose _id equals eventSms.id is marked read to keep the platform store in step with
			// the app row just written as read.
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
		// The broadcast carries the app row id and the detail type (1 or 10) and asks receivers to
		// refresh, and is sent only when the conversation is the active one.
		if(bReallyShow){
			Log2.info("SmartChat:ProviderUtil", "Sending ACTION_SMART_CHAT_DB_UPDATE from method : insertSmsEventToDB");
			sendDbUpdateBroadcast(true, false, eventSms.groupId > 0, thread_id, eventConversation.readFlag, DatabaseOperation.INSERT);
		}
		// The listener receives the normalised number and the event with its updated readStatus.
		EventListener eventListener = SmartChatEngine.getInstance().getEventListener();
		Log2.debug("SmartChat:ProviderUtil", "NgnEventSMS print "+ 
				" eventDirection:"+eventSms.direction + 
				" snippet:"+ eventSms.body + 
				" timestamp:"+eventConversation.timestamp + 
				" conversationDetailType:"+eventConversation.readFlag + 
				" unreadCount:"+eventConversation.unreadCount + 
				" eventSms.read:"+eventSms.readStatus);

		eventListener.addSms(eventSms, normalizedNumber);
	}


	/**
	 * Copies eventSms.readStatus onto the app SMS row whose message_id equals eventSms.id, the
	 * platform id, and returns 1 only when the stored value differed and an update was issued. A
	 * missing row or an unchanged value returns 0. Only the first matching row is compared, while
	 * the update covers every row with that message_id.
	 */
	public static int updateSmsRead(Context context, NgnEventSMS eventSms){
		int result = 0;
		Log2.debug("SmartChat:ProviderUtil", "Enter updateSmsReadEvent");
		Cursor c = null;
		try{
			c = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, new String[]{"read"}, "message_id = ?", new String[]{""+eventSms.id}, null);
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				if(eventSms.readStatus != c.getInt(c.getColumnIndex("read"))){
					ContentValues value = new ContentValues();
					value.put("read", eventSms.readStatus);
					context.getContentResolver().update(ProviderUris.SmsUris.CONTENT_URI, value, "message_id = ?", new String[]{""+eventSms.id});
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
	 * Same as updateSmsRead for MMS: eventMms.status is the pdu_id that both the lookup and the
	 * update match on, and 1 is returned only when the read flag actually changed.
	 */
	public static int updateMmsRead(Context context, NgnEventMms eventMms){
		int result = 0;
		Log2.debug("SmartChat:ProviderUtil", "Enter updateMmsReadEvent");
		Cursor c = null;
		try{
			c = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, new String[]{"read"}, "pdu_id = ?", new String[]{""+eventMms.status}, null);
			if(c != null && c.getCount() > 0){
				c.moveToFirst();
				if(eventMms.readStatus != c.getInt(c.getColumnIndex("read"))){
					ContentValues value = new ContentValues();
					value.put("read", eventMms.readStatus);
					context.getContentResolver().update(ProviderUris.MmsUris.CONTENT_URI, value, "pdu_id = ?", new String[]{""+eventMms.status});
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
	 * Refreshes the conversation row keyed by address_id with the event when the event is newer;
	 * with no row, createConversationForSingleAddress makes one. The returned id is the last row
	 * visited, whether or not it was updated, or the id of the created row, which is -1 when the
	 * event type is not 1.
	 */
	private static int updateSingleConversation(Context context, int userId, ConversationEvent event){
		Log2.debug("SmartChat:ProviderUtil", "Enter updateSingleConversation");
		int conversationId = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ProviderUris.ConversationsUris.CONTENT_URI, new String[]{"_id", "timestamp"}, "address_id = ?", new String[]{""+userId}, null);
			if(cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					conversationId = cursor.getInt(cursor.getColumnIndex("_id"));
					long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
					// Only events with type 1 overwrite an existing summary, and only when
					// strictly newer. Example: stored 1000 and a type 1 event at 2000 updates the
					// row; a call event with type 2 at 2000 leaves it untouched, as does a type 1
					// event at 1000.
					if(timestamp < event.timestamp && event.type == 1) {
						ContentValues value = new ContentValues();
						value.put("attachment_type", event.errorType);
						value.put("event_direction", event.subscriptionId);
						value.put("event_type", event.type);
						value.put("snippet", event.address);
						value.put("timestamp", event.timestamp);
						context.getContentResolver().update(ProviderUris.ConversationsUris.CONTENT_URI, value, "_id = ?", new String[]{""+conversationId});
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
	 * Lists each event_type present in conversation_detail for the conversation; DISTINCT in the
	 * projection collapses repeats, so a conversation holding SMS and chat rows yields the two
	 * types once each. An empty list means no detail rows matched.
	 */
	private static List<Integer> getEventTypesForConversation(Context context, int coversationId){
		Log2.info("SmartChat:ProviderUtil", "Enter getEventTypesForConversation conversationId: "+ coversationId);
		List<Integer> listOfEventTypes = new ArrayList<Integer>();
		Cursor cursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI, new String[] {"distinct event_type"}, "conversation_id = ?",new String[] { coversationId + " " }, null);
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
	 * Despite its name, event_id receives the conversation id from markAllAsRead and is bound to
	 * cd.conversation_id. The message_id of each matching app SMS row, which is the platform SMS
	 * id, is collected into one OR-joined selection, and those platform rows are marked read in a
	 * single update. No update is issued when no app row matches.
	 */
	private static void markSmsReadForConversation(Context context, int event_id, int event_type){

		ContentValues values = new ContentValues();
		values.put("read", 1);
		StringBuffer sb = new StringBuffer();
		String[] newNectedSelectionArgs1 = { "" + event_type, ""+event_id };
		Cursor cursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null, "_id in (select event_id from conversation_detail cd where cd.event_type = ? and cd.conversation_id = ?)", newNectedSelectionArgs1, null);
		try {
			if(cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					int sms_message_id = cursor.getInt(cursor.getColumnIndex("message_id"));
					if(sb.length() > 0)
						sb.append(" OR ");
					sb.append("_id").append(" = ").append(sms_message_id);
				}
				context.getContentResolver().update(Uri.parse("content://sms"), values, sb.toString(), null);
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}

		}
	}

	/**
	 * Builds a group's summary from the newest row of each table, checked in the order chat, long
	 * chat, MMS, SMS. A later table wins only with a strictly greater timestamp, so on a tie the
	 * earlier table is kept: chat at 500 and SMS at 500 keeps the chat text, SMS at 501 replaces
	 * it. With no rows in any table the timestamp stays 0, which callers read as an empty group.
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
			cursor = context.getContentResolver().query(ProviderUris.ChatUris.CONTENT_URI, null, "group_id = ?", new String[] { "" + groupId }, "timestamp DESC");
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				// Each query is sorted by timestamp descending, so the first row is that table's
				// newest group event.
				long ch_timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				if(timestamp < ch_timestamp ) {
					timestamp = ch_timestamp;
					// Chat rows yield detail type 4, long chat 7, MMS 3, and SMS 1 or 10 depending
					// on sms_path, mirroring the types written by the inserters.
					snippet = cursor.getString(cursor.getColumnIndex("chat_text"));
					int sub = cursor.getInt(cursor.getColumnIndex("chat_type"));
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
			cursor = context.getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI, null, "group_id = ?", new String[] { "" + groupId }, "timestamp DESC");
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
			// Assigned whether or not the long chat row won, so errorType falls back to 0 when
			// chat stays newest; the MMS and SMS steps below overwrite it only when they win.
			eventconversation.errorType = attachmentType;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		cursor = null;
		try {
			cursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null, "group_id = ?", new String[] { "" + groupId }, "timestamp DESC");
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				long mms_timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				if(timestamp < mms_timestamp) {
					timestamp = mms_timestamp;
					// For MMS the snippet is the mms_text column with no fallback to the subject,
					// unlike getLastConversationForUser.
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
			cursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null, "group_id = ?", new String[] { "" + groupId }, "timestamp DESC");
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				long sms_timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				if(timestamp < sms_timestamp) {
					timestamp = sms_timestamp;
					snippet = cursor.getString(cursor.getColumnIndex("sms_text"));
					int sub = cursor.getInt(cursor.getColumnIndex("sms_type"));
					if(sub == 1)
						subscription = 1;
					else
						subscription = 2;
					// sms_path 2 gives detail type 10, anything else 1, the same rule
					// insertSmsEvent applies when storing the detail type.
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
		// type is fixed at 1 and the winning detail type is kept in readFlag;
		// getLastConversationForUser differs by placing the detail type in type.
		eventconversation.subscriptionId = subscription;
		eventconversation.type = 1;
		eventconversation.readFlag = conversationDetailType;
		eventconversation.address = snippet;
		eventconversation.timestamp = timestamp;
		return eventconversation;
	}

	/**
	 * Takes the user's newest conversation_detail row and reads only that event from its own
	 * table, so no comparison is made across tables. The detail type (1, 10, 3, 7 or 4) becomes
	 * type. With no detail rows the event keeps its defaults; a call or voice chat detail, or a
	 * missing event row, gives type -1, timestamp -1 and an empty snippet.
	 */
	public static ConversationEvent getLastConversationForUser(Context context, int userId) {
		Log2.info("SmartChat:ProviderUtil", "Enter getLastConversationForUser : "+userId);
		ConversationEvent eventconversation = new ConversationEvent();
		Cursor cursor = null;
		int conversationDetailType = -1;
		int subscription = 0;
		int attachmentType = 0;
		long timestamp = -1;
		String snippet ="";
		try {
			cursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI, null, "user_id = ?", new String[] { "" + userId }, "timestamp DESC");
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
						Cursor sms_cursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, new String[] {"timestamp","sms_text", "sms_type"}, "_id = ?", new String[] { "" + sms_id }, "timestamp DESC");
						try{
							if(sms_cursor != null && sms_cursor.getCount() > 0) {

								sms_cursor.moveToNext();
								long sms_timestamp = sms_cursor.getLong(sms_cursor.getColumnIndex("timestamp"));
								// timestamp starts at -1, so any stored timestamp of 0 or more is
								// accepted by this comparison.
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
						Cursor c = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, new String[] {"timestamp","mms_sub","mms_text", "mms_type","attachment_ct"}, "_id = ?", new String[] { "" + mms_id }, "timestamp DESC");
						try {
							if(c != null && c.getCount() > 0) {
								c.moveToNext();
								long mms_timestamp = c.getLong(c.getColumnIndex("timestamp"));
								if(timestamp < mms_timestamp) {
									timestamp = mms_timestamp;
									// The mms_sub column is preferred as the snippet; when it is
									// null or empty the message text stands in.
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
						Cursor lcCur = context.getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI, new String[] {"timestamp","chat_type", "chat_text", "content_type"}, "_id = ?", new String[] { "" + lc_id }, "timestamp DESC");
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
						Cursor chcur = context.getContentResolver().query(ProviderUris.ChatUris.CONTENT_URI, new String[] {"timestamp","chat_type", "chat_text"}, "_id = ?", new String[] { "" + ch_id }, "timestamp DESC");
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
				// These assignments run for every detail type, including ones not handled by the
				// switch, which is how the -1 defaults reach the caller.
				eventconversation.errorType = attachmentType;
				eventconversation.subscriptionId = subscription;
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

    /**
     * Sets read=1 on every chat, long chat, MMS and SMS row of the group in the app provider;
     * platform stores are not touched here. The selection is built by concatenation, giving
     * "group_id= 7" for group 7.
     */
    public static void markAllEventForGrpAsRead(Context context, int groupId) {
        Log2.info("SmartChat:ProviderUtil", "Enter markAllEventForGrpAsRead grpId: " + groupId);

        StringBuffer where = new StringBuffer();
        where.append("group_id");
        where.append("= ");
        where.append(groupId);

        ContentValues chatValues = new ContentValues();
        chatValues.put("read", Integer.valueOf(1));

        context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI, chatValues, where.toString(), null);

        ContentValues longChatValues = new ContentValues();
        longChatValues.put("read", Integer.valueOf(1));

        context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, longChatValues, where.toString(), null);

        ContentValues mmsValues = new ContentValues();
        mmsValues.put("read", Integer.valueOf(1));

        context.getContentResolver().update(ProviderUris.MmsUris.CONTENT_URI, mmsValues, where.toString(), null);

        ContentValues smsValues = new ContentValues();
        smsValues.put("read", Integer.valueOf(1));

        context.getContentResolver().update(ProviderUris.SmsUris.CONTENT_URI, smsValues, where.toString(), null);

        Log2.info("SmartChat:ProviderUtil", "Exit markAllEventForGrpAsRead grpId");
    }

    /**
     * Finds the app MMS rows linked to the conversation through detail type 3, collects their
     * pdu_id values and marks the platform MMS rows with those _id values read in one OR-joined
     * update. No update is sent when nothing matches.
     */
    private static void markMmsAsReadForConversation(Context context, int conversationId) {
        ContentValues mmsValues = new ContentValues();
        mmsValues.put("read", Integer.valueOf(1));

        String where = "_id in (select event_id from conversation_detail cd where cd.event_type = 3 and cd.conversation_id = ?)";
        Cursor mmsCursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null, where, new String[]{"" + conversationId}, null);
        if (mmsCursor != null) {
            try {
                if (mmsCursor.getCount() > 0) {

                    StringBuffer update_where = new StringBuffer();
                    while (mmsCursor.moveToNext()) {
                        int pduId = mmsCursor.getInt(mmsCursor.getColumnIndex("pdu_id"));
                        if (update_where.length() > 0) {
                            update_where.append(" OR ");
                        }
                        update_where.append("_id = ").append(pduId);
                    }
                    context.getContentResolver().update(Uri.parse("content://mms"), mmsValues, update_where.toString(), null);
                }
            } finally {
                if (mmsCursor != null) {
                    mmsCursor.close();
                    mmsCursor = null;
                }
            }
        }
    }

    /**
     * Rebuilds one conversation summary from its newest conversation_detail row by reading that
     * event's own row. A conversation with no detail rows is deleted. Event types handled are SMS
     * (1, 10), chat (4), MMS (3) and long chat (7); for any other newest type, or a missing event
     * row, the summary is blanked to event_type -1 and timestamp -1 but the conversation row is
     * kept.
     */
    public static void updateConversation(Context context, int conversationId) {
        Log2.info("SmartChat:ProviderUtil", "Enter updateConversation on conversationId : " + conversationId);
        Cursor cursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI, null, "conversation_id = ?", new String[]{new StringBuilder().append("").append(conversationId).toString()}, "timestamp DESC");
        try {
            if (cursor != null && cursor.getCount() > 0) {
                Log2.debug("SmartChat:ProviderUtil", "Update conversation");

                cursor.moveToNext();
                // Only the first row of the descending sort is used, so the summary reflects the
                // single newest linked event.
                int eventType = cursor.getInt(cursor.getColumnIndex("event_type"));

                long timestamp = -1;
                String text = "";
                int attachmentType = 0;
                int direction = 0;
                // Set once the latest event's own row was found with a valid timestamp
                boolean found = false;

                // Each case looks up the event row by its app _id; found turns true only when that
                // row exists with a timestamp above -1.
                switch (eventType) {
                    case 1:
                    case 10:

                        Cursor smsCursor = null;
                        try {
                            int eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
                            String[] SMS_projection = new String[3];
                            SMS_projection[0] = "timestamp";
                            SMS_projection[1] = "sms_text";
                            SMS_projection[2] = "sms_type";
                            String where = "_id = ?";
                            smsCursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, SMS_projection, where, new String[]{"" + eventId}, "timestamp DESC");
                            if (smsCursor != null && smsCursor.getCount() > 0) {
                                smsCursor.moveToNext();
                                timestamp = smsCursor.getLong(smsCursor.getColumnIndex("timestamp"));

                                if (timestamp > -1L) {
                                    text = smsCursor.getString(smsCursor.getColumnIndex("sms_text"));


                                    // sms_type 1 gives direction 1 and any other value 2, the same
                                    // mapping the inserters use for event_direction.
                                    if (smsCursor.getInt(smsCursor.getColumnIndex("sms_type")) == 1) {
                                        direction = 1;
                                    } else {
                                        direction = 2;
                                    }
                                    found = true;
                                }
                            }
                        } finally {
                            if (smsCursor != null) {
                                smsCursor.close();
                            }
                        }


                        break;
                    case 4:

                        Cursor chatCursor = null;

                        try {
                            int eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
                            String[] RCS_projection = new String[3];
                            RCS_projection[0] = "timestamp";
                            RCS_projection[1] = "chat_type";
                            RCS_projection[2] = "chat_text";
                            String where = "_id = ?";
                            chatCursor = context.getContentResolver().query(ProviderUris.ChatUris.CONTENT_URI, RCS_projection, where, new String[]{"" + eventId}, "timestamp DESC");
                            if (chatCursor != null && chatCursor.getCount() > 0) {
                                chatCursor.moveToNext();
                                timestamp = chatCursor.getLong(chatCursor.getColumnIndex("timestamp"));

                                if (timestamp > -1L) {
                                    text = chatCursor.getString(chatCursor.getColumnIndex("chat_text"));


                                    if (chatCursor.getInt(chatCursor.getColumnIndex("chat_type")) == 1) {
                                        direction = 1;
                                    } else {
                                        direction = 2;
                                    }
                                    found = true;
                                }
                            }
                        } finally {
                            if (chatCursor != null) {
                                chatCursor.close();
                            }
                        }
                        break;
                    case 3:

                        Cursor mmsCursor = null;

                        try {
                            int eventId = cursor.getInt(cursor.getColumnIndex("event_id"));

                            String[] RCS_projection = new String[5];
                            RCS_projection[0] = "timestamp";
                            RCS_projection[1] = "mms_sub";
                            RCS_projection[2] = "mms_text";
                            RCS_projection[3] = "mms_type";
                            RCS_projection[4] = "attachment_ct";

                            String where = "_id = ?";
                            mmsCursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, RCS_projection, where, new String[]{"" + eventId}, "timestamp DESC");
                            if (mmsCursor != null && mmsCursor.getCount() > 0) {
                                mmsCursor.moveToNext();
                                timestamp = mmsCursor.getLong(mmsCursor.getColumnIndex("timestamp"));

                                if (timestamp > -1L) {
                                    String mmsSubject = mmsCursor.getString(mmsCursor.getColumnIndex("mms_sub"));
                                    text = mmsCursor.getString(mmsCursor.getColumnIndex("mms_text"));

                                    // A non-empty subject replaces the message text as the
                                    // snippet.
                                    if (mmsSubject != null && !mmsSubject.isEmpty()) {
                                        text = mmsSubject;
                                    }

                                    String mimeType = mmsCursor.getString(mmsCursor.getColumnIndex("attachment_ct"));

                                    // getAttachmentType turns the stored MIME type into the
                                    // attachment_type value shown with the summary.
                                    attachmentType = AttachmentInfo.getAttachmentType(mimeType);

                                    int mmsType = mmsCursor.getInt(mmsCursor.getColumnIndex("mms_type"));

                                    if (mmsType == 1) {
                                        direction = 1;
                                    } else {
                                        direction = 2;
                                    }
                                    found = true;
                                }
                            }
                        } finally {
                            if (mmsCursor != null) {
                                mmsCursor.close();
                            }
                        }
                        break;
                    case 7:

                        Cursor longChatCursor = null;
                        try {
                            int eventId = cursor.getInt(cursor.getColumnIndex("event_id"));
                            String[] longChatProjection = new String[4];
                            longChatProjection[0] = "timestamp";
                            longChatProjection[1] = "chat_type";
                            longChatProjection[2] = "content_type";
                            longChatProjection[3] = "chat_text";

                            String where = "_id = ?";
                            longChatCursor = context.getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI, longChatProjection, where, new String[]{"" + eventId}, "timestamp DESC");
                            if (longChatCursor != null && longChatCursor.getCount() > 0) {
                                longChatCursor.moveToNext();
                                timestamp = longChatCursor.getLong(longChatCursor.getColumnIndex("timestamp"));

                                if (timestamp > -1L) {
                                    text = longChatCursor.getString(longChatCursor.getColumnIndex("chat_text"));


                                    if (longChatCursor.getInt(longChatCursor.getColumnIndex("chat_type")) == 1) {
                                        direction = 1;
                                    } else {
                                        direction = 2;
                                    }

                                    String mimeType = longChatCursor.getString(longChatCursor.getColumnIndex("content_type"));

                                    attachmentType = AttachmentInfo.getAttachmentType(mimeType);
                                    found = true;
                                }
                            }
                        } finally {
                            if (longChatCursor != null) {
                                longChatCursor.close();
                            }
                        }
                        break;
                }

                // Reached when the newest detail points at a missing row or an unhandled type; the
                // row stays because a detail row still refers to it.
                if (!found) {
                    text = "";
                    attachmentType = 0;
                    eventType = -1;
                    timestamp = -1;
                    direction = 0;
                }

                ContentValues values = new ContentValues();


                values.put("attachment_type", Integer.valueOf(attachmentType));
                values.put("event_type", Integer.valueOf(eventType));
                values.put("timestamp", Long.valueOf(timestamp));
                values.put("snippet", text);
                values.put("event_direction", Integer.valueOf(direction));
                // Matched by conversation _id, so only this one summary row changes.
                context.getContentResolver().update(ProviderUris.ConversationsUris.CONTENT_URI, values, "_id = ?", new String[]{"" + conversationId});
            } else {
                Log2.debug("SmartChat:ProviderUtil", "No conversation detail, delete entire conversation");
                // Deleting when no detail row exists keeps conversations from surviving with
                // nothing linked to them.
                context.getContentResolver().delete(ProviderUris.ConversationsUris.CONTENT_URI, "_id = ?", new String[]{"" + conversationId});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Recomputes the group summary with getLastConversationForGroup and writes it to each
     * conversation row carrying that group_id. A timestamp of 0 or less means the group has no
     * chat, long chat, MMS or SMS rows left, so its conversation rows are deleted instead. The
     * computed event is returned in both cases.
     */
    public static ConversationEvent updateConversationForGroup(Context context, int groupId) {
        Log2.info("SmartChat:ProviderUtil", "Enter updateConversationForGroup : " + groupId);
        ConversationEvent event = getLastConversationForGroup(context, groupId);
        if (event.timestamp > 0L) {
            ContentValues values = new ContentValues();

            values.put("attachment_type", Integer.valueOf(event.errorType));
            // event.type is 1 from getLastConversationForGroup, so group summaries store
            // event_type 1 whatever kind of event is newest.
            values.put("event_type", Integer.valueOf(event.type));
            values.put("timestamp", Long.valueOf(event.timestamp));
            values.put("snippet", event.address);
            values.put("event_direction", Integer.valueOf(event.subscriptionId));
            context.getContentResolver().update(ProviderUris.ConversationsUris.CONTENT_URI, values, "group_id = ?", new String[]{"" + groupId});
        } else {
            context.getContentResolver().delete(ProviderUris.ConversationsUris.CONTENT_URI, "group_id = ?", new String[]{"" + groupId});
        }
        return event;
    }

    /**
     * Collects call_id, the platform call log id, of each app call row linked to the conversation
     * with this event type, and clears the platform call log new flag on those rows in one
     * OR-joined update. No update is sent when no row matches.
     */
    private static void markNativeCallAsRead(Context context, int conversationId, int eventType) {
        Log2.info("SmartChat:ProviderUtil", "Enter markNativeCallAsRead conversationId: " + conversationId);

        ContentValues missed_call_values = new ContentValues();
        missed_call_values.put("new", Integer.valueOf(0));
        String missed_call_where = "_id in (select event_id from conversation_detail cd where cd.event_type = ? and cd.conversation_id = ?)";
        String[] missed_call_selectionArgs = {"" + eventType, "" + conversationId};

        Cursor cursor = context.getContentResolver().query(ProviderUris.CallUris.CONTENT_URI, null, missed_call_where, missed_call_selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    StringBuffer update_where = new StringBuffer();
                    while (cursor.moveToNext()) {
                        int native_id = cursor.getInt(cursor.getColumnIndex("call_id"));
                        if (update_where.length() > 0) {
                            update_where.append(" OR ");
                        }
                        update_where.append("_id").append(" = ").append(native_id);
                    }

                    context.getContentResolver().update(CallLog.Calls.CONTENT_URI, missed_call_values, update_where.toString(), null);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }

    /**
     * Writes the event into the group's conversation row when it is strictly newer than the stored
     * timestamp; older or equal events leave the row as it is, with no event.type check. With no
     * row, one is inserted with address_id -1 and the group id. No conversation_detail row is
     * written for group events.
     */
    public static void insertGroupConversation(Context context, int groupId, ConversationEvent event) {
        Log2.info("SmartChat:ProviderUtil", "Enter insertGroupConversationToDB groupId : " + groupId);
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(ProviderUris.ConversationsUris.CONTENT_URI, new String[]{"_id", "timestamp"}, "group_id = ?", new String[]{new StringBuilder().append("").append(groupId).toString()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                    // Example: stored 2000 and an event at 2000 leaves the row; an event at 2001
                    // replaces snippet, type, direction, attachment type and timestamp.
                    if (timestamp < event.timestamp) {
                        ContentValues values = new ContentValues();
                        values.put("attachment_type", Integer.valueOf(event.errorType));
                        values.put("event_direction", Integer.valueOf(event.subscriptionId));
                        values.put("event_type", Integer.valueOf(event.type));
                        values.put("snippet", event.address);
                        values.put("timestamp", Long.valueOf(event.timestamp));

                        context.getContentResolver().update(ProviderUris.ConversationsUris.CONTENT_URI, values, "_id = ?", new String[]{"" + id});

                    }
                }

            } else {
                ContentValues values = new ContentValues();
                values.put("address_id", Integer.valueOf(-1));
                values.put("group_id", Integer.valueOf(groupId));
                values.put("attachment_type", Integer.valueOf(event.errorType));
                values.put("event_direction", Integer.valueOf(event.subscriptionId));
                values.put("event_type", Integer.valueOf(event.type));
                values.put("snippet", event.address);
                values.put("timestamp", Long.valueOf(event.timestamp));

                context.getContentResolver().insert(ProviderUris.ConversationsUris.CONTENT_URI, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Inserts one delivery_status row per group member, each with status 0 and message_id taken
     * from event.snippet, which the chat and long chat inserters fill with the message id. A group
     * with no member rows gets none.
     */
    public static void insertGroupMessageDeliveryStatus(Context context, int groupId, ConversationEvent event) {
        Log2.debug("SmartChat:ProviderUtil", "insertGroupMessageDeliveryStatus");
        ContentValues values = new ContentValues();

        Cursor groupMemberCursor = null;

        try {
            groupMemberCursor = context.getContentResolver().query(ProviderUris.GroupMembersUris.CONTENT_URI, new String[]{"_id"}, "group_id = ?", new String[]{new StringBuilder().append("").append(groupId).toString()}, null);

            if (groupMemberCursor != null) {
                Log2.debug("SmartChat:ProviderUtil", "groupMemberCursor.getCount() : " + groupMemberCursor.getCount());
            }

            if (groupMemberCursor != null && groupMemberCursor.getCount() > 0) {
                while (groupMemberCursor.moveToNext()) {
                    int member_id = groupMemberCursor.getInt(groupMemberCursor.getColumnIndex("_id"));
                    Log2.info("SmartChat:ProviderUtil", "memberId : " + member_id + " event.snippet : " + event.snippet);

                    // One ContentValues object is reused; each put replaces the previous member's
                    // values before the next insert.
                    values.put("message_id", event.snippet);
                    values.put("delivery_status", Integer.valueOf(0));
                    values.put("member_id", Integer.valueOf(member_id));
                    context.getContentResolver().insert(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, values);
                }
            }
        } finally {
            if (groupMemberCursor != null) {
                groupMemberCursor.close();
                groupMemberCursor = null;
            }
        }
    }

    /**
     * Returns a thumbnail only when the group_info row has a non-empty _data value; the image is
     * then loaded through the provider URI ending in the group id rather than from the path
     * directly. Returns null when the row or the value is missing.
     */
    public static Bitmap getGroupPhotoById(Context context, int groupId) {
        Log2.debug("SmartChat:ProviderUtil", "Enter  getGroupPhotoById: groupId: " + groupId);
        Cursor cursor = context.getContentResolver().query(ProviderUris.GroupInfoUris.CONTENT_URI, null, "_id = ?", new String[]{"" + groupId}, null);
        Bitmap bitmap = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    String data = cursor.getString(cursor.getColumnIndex("_data"));
                    if (data != null && !data.isEmpty()) {
                        Uri uri = Uri.withAppendedPath(ProviderUris.GroupInfoUris.CONTENT_URI, "" + groupId);
                        bitmap = new ImageAttachmentModel(context, uri, true).getThumbnail();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns the _id of the first conversation row for the address, or -1 when none exists; group
     * and ambiguous rows have address_id -1 and are not matched by a positive addressId.
     */
    public static int getConversationIdForAddress(Context context, int addressId) {
        Log2.info("SmartChat:ProviderUtil", "Enter getConversationIdForAddress addressId: " + addressId);
        Cursor cursor = context.getContentResolver().query(ProviderUris.ConversationsUris.CONTENT_URI, new String[]{"_id"}, "address_id = ?", new String[]{"" + addressId}, null);
        int conversationId = -1;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    conversationId = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        Log2.info("SmartChat:ProviderUtil", "conversationId: " + conversationId);
        return conversationId;
    }

    /**
     * Delegates with a null number, so a contactId of 0 or less finds nothing and returns -1.
     */
    public static int getAddressIdForContact(Context context, int contactId) {
        Log2.info("SmartChat:ProviderUtil", "Enter getAddressIdForContact : " + contactId);
        return getAddressId(context, null, contactId);
    }

    /**
     * Looks through every address of the contact; for each one takes either its first number
     * or, when {@code defaultOnly} is set, its default messaging number. A later address
     * overrides an earlier match.
     */
    public static String getDefaultNumberForContact(Context context, int contactId, boolean defaultOnly) {
        Log2.info("SmartChat:ProviderUtil", "Enter getDefaultgNumberForContact contactId: " + contactId);
        String number = null;
        Cursor addressCursor = null;
        try {
            addressCursor = context.getContentResolver().query(ProviderUris.AddressUris.CONTENT_URI, null, "contact_id = ?", new String[]{"" + contactId}, null);
            if (addressCursor != null && addressCursor.getCount() > 0) {
                Log2.info("SmartChat:ProviderUtil", "addressCursor.getCount() : " + addressCursor.getCount());
                while (addressCursor.moveToNext()) {
                    int addressId = addressCursor.getInt(addressCursor.getColumnIndex("_id"));
                    Log2.info("SmartChat:ProviderUtil", "addressId : " + addressId);
                    Cursor numberCursor = null;
                    try {
                        numberCursor = context.getContentResolver().query(ProviderUris.UserInfoUris.CONTENT_URI, null, "address_id = ? ", new String[]{"" + addressId}, null);
                        if (numberCursor != null && numberCursor.getCount() > 0) {
                            while (numberCursor.moveToNext()) {
                                // Without defaultOnly the first number row of each address is
                                // taken; with it, rows are scanned until one has
                                // is_default_msg_num 1. Each address that yields a number
                                // overwrites an earlier one, and one that yields none leaves the
                                // previous value in place.
                                if (!defaultOnly) {
                                    number = numberCursor.getString(numberCursor.getColumnIndex("number"));
                                    break;
                                }
                                if (numberCursor.getInt(numberCursor.getColumnIndex("is_default_msg_num")) == 1) {
                                    number = numberCursor.getString(numberCursor.getColumnIndex("number"));
                                    break;
                                }
                            }
                        }
                    } finally {
                        if (numberCursor != null) {
                            numberCursor.close();
                        }
                    }
                }
            }
        } finally {
            if (addressCursor != null) {
                addressCursor.close();
            }
        }
        return number;
    }

    /**
     * Maps an app event to the e164_number of the user_info row its first conversation_detail row
     * names. When the event is linked to several users, as with a number shared by contacts, only
     * the first detail row is used. Returns null when the detail row or the user row is missing.
     */
    public static String getNumberByEventId(Context context, int eventId, int conversationDetailType) {
        Log2.info("SmartChat:ProviderUtil", "Enter getNumberByEventId smartChatEventId: " + eventId + " conversationDetailType : " + conversationDetailType);
        Cursor cursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI, null, "event_id = ? AND event_type = ?", new String[]{"" + eventId, "" + conversationDetailType}, null);
        String number = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    int detailCount = cursor.getCount();
                    boolean moveToNext = cursor.moveToNext();
                    int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                    Log2.info("SmartChat:ProviderUtil", "userId=" + userId + " moveNext=" + moveToNext + " cdCount=" + detailCount);
                    Cursor numberCursor = context.getContentResolver().query(ProviderUris.UserInfoUris.CONTENT_URI, null, "_id = ?", new String[]{"" + userId}, null);
                    if (numberCursor != null) {
                        try {
                            if (numberCursor.getCount() > 0) {
                                numberCursor.moveToNext();
                                number = numberCursor.getString(numberCursor.getColumnIndex("e164_number"));
                            }
                        } finally {
                            numberCursor.close();
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        Log2.info("SmartChat:ProviderUtil", "Exit getNumberByEventId number: " + number);
        return number;
    }


    // A stored conversation matches when its address set equals the given comma separated addresses.
    private static int updateMultiContactConversation(Context context, String multipleContactAddress, ConversationEvent event) {
        // Returns the id of the matched or newly created ambiguous conversation, so
        // insertConversationEventToDB always ends with one ambiguous row for the address set.
        Logger2.info("SmartChat:ProviderUtil", "Enter updateMultiContactConversation");
        int conId = 0;
        Cursor cursor = null;
        boolean matchFound = false;
        try {
            // Ambiguous conversations are stored with both address_id and group_id set to -1 and
            // list their address ids in multi_con_addrs.
            cursor = context.getContentResolver().query(ProviderUris.ConversationsUris.CONTENT_URI, null, "address_id = ? AND group_id = ?", new String[]{"-1", "-1"}, null);
            if (cursor == null || cursor.getCount() <= 0) {
                Logger2.info("SmartChat:ProviderUtil", "No conversation exists for multiple contact scenario");
                conId = createConversationForMultipleContact(context, multipleContactAddress, event);
            } else {
                Logger2.debug("SmartChat:ProviderUtil", "cursor.getCount(): " + cursor.getCount());
                while (true) {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    conId = cursor.getInt(cursor.getColumnIndex("_id"));
                    boolean notEqual = false;
                    // Set equality is tested by removing each matched id from cAddrList: every
                    // requested id must match a stored one and the list must end empty. Example:
                    // stored "3,5" and requested "5,3" match; requested "3" leaves 5 behind and
                    // fails; requested "3,9" fails at 9.
                    String[] conAddrs = cursor.getString(cursor.getColumnIndex("multi_con_addrs")).split(",");
                    List<Integer> cAddrList = new ArrayList<>();
                    for (String contactAddressFromCursor : conAddrs) {
                        cAddrList.add(Integer.valueOf(Integer.parseInt(contactAddressFromCursor)));
                    }
                    String[] split = multipleContactAddress.split(",");
                    int length = split.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            break;
                        }
                        String multiContactAddress = split[i];
                        int length2 = conAddrs.length;
                        int i2 = 0;
                        boolean matchFoundWrapper = false;
                        while (true) {
                            if (i2 >= length2) {
                                break;
                            }
                            String conAddr = conAddrs[i2];
                            if (Integer.parseInt(multiContactAddress) == Integer.parseInt(conAddr)) {
                                matchFoundWrapper = true;
                                cAddrList.remove(Integer.valueOf(conAddr));
                                break;
                            } else {
                                i2++;
                            }
                        }
                        if (!matchFoundWrapper) {
                            notEqual = true;
                            break;
                        }
                        i++;
                    }
                    // On a match the summary is updated only when the event is strictly newer; the
                    // loop ends at the first matching conversation and conId keeps its id.
                    if (!notEqual && cAddrList.size() <= 0) {
                        matchFound = true;
                        if (cursor.getLong(cursor.getColumnIndex("timestamp")) < event.timestamp) {
                            ContentValues conversation = new ContentValues();
                            conversation.put("attachment_type", Integer.valueOf(event.errorType));
                            conversation.put("event_direction", Integer.valueOf(event.subscriptionId));
                            conversation.put("event_type", Integer.valueOf(event.type));
                            conversation.put("snippet", event.address);
                            conversation.put("timestamp", Long.valueOf(event.timestamp));
                            context.getContentResolver().update(ProviderUris.ConversationsUris.CONTENT_URI, conversation, "_id = ?", new String[]{"" + conId});
                        }
                        break;
                    }
                }
                // Without a match conId still holds the last row examined, so it is replaced by
                // the id of the newly created row.
                if (!matchFound) {
                    conId = createConversationForMultipleContact(context, multipleContactAddress, event);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger2.debug("SmartChat:ProviderUtil", "conversationId returned = " + conId);
        return conId;
    }

    /**
     * Writes the app SMS row: message_id holds the platform id eventSMS.id, sms_type the
     * direction, and number the NgnPhoneNumber.getNumber() form. A path 2 SMS inserted with status
     * 2 starts with retrycnt 1, matching the queued-to-sending rule in updateSmsEvent. The new row
     * id is parsed from the last path segment of the inserted URI.
     */
    private static int insertSmsEvent(Context context, NgnEventSMS eventSMS) {
        Logger2.info("SmartChat:ProviderUtil", "Enter insertSmsEvent  groupId : " + eventSMS.groupId);
        ContentValues values = new ContentValues();
        values.put("sms_text", eventSMS.body);
        values.put("message_id", Integer.valueOf(eventSMS.id));
        values.put("sms_type", Integer.valueOf(eventSMS.direction));
        values.put("timestamp", Long.valueOf(eventSMS.timestamp));
        values.put("status", Integer.valueOf(eventSMS.status));
        values.put("locked", Integer.valueOf(eventSMS.locked));
        values.put("sms_path", Integer.valueOf(eventSMS.smsPath));
        values.put("read", Integer.valueOf(eventSMS.readStatus));
        values.put("group_id", Integer.valueOf(eventSMS.groupId));
        NgnPhoneNumber phoneNumber = new NgnPhoneNumber(eventSMS.number);
        values.put("number", phoneNumber.getNumber());
        if (eventSMS.status == 2 && eventSMS.smsPath == 2) {
            Logger2.debug("SmartChat:ProviderUtil", "insertSmsEvent New Wi-FI SMS is inserted with state SENDING set retry count as 1 ");
            values.put("retrycnt", 1);
        }
        return Integer.parseInt(context.getContentResolver().insert(ProviderUris.SmsUris.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Translates an app row id into the platform id stored in that row: message_id for types 1 and
     * 10, call_id for 2 and 8, pdu_id for 3. Any other type, or a missing row, returns the input
     * id unchanged, so a miss looks the same as an identical id.
     */
    public static int getNativeIdFromSmartChatEventId(Context old, int smartChatEventId, int eventType) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter getNativeIdFromSmartChatEventId " + "smartChatEventId: " + smartChatEventId + " eventType: " + eventType);
        int nativeId = smartChatEventId;
        Cursor cursor = null;
        if (eventType == 1 || eventType == 10) {
            try {
                cursor = old.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, new String[]{"message_id"}, "_id = ?", new String[]{"" + smartChatEventId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nativeId = cursor.getInt(cursor.getColumnIndex("message_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (eventType == 2 || eventType == 8) {
            try {
                cursor = old.getContentResolver().query(ProviderUris.CallUris.CONTENT_URI, new String[]{"call_id"}, "_id = ?", new String[]{"" + smartChatEventId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nativeId = cursor.getInt(cursor.getColumnIndex("call_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (eventType == 3) {
            try {
                cursor = old.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, new String[]{"pdu_id"}, "_id = ?", new String[]{"" + smartChatEventId}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    nativeId = cursor.getInt(cursor.getColumnIndex("pdu_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return nativeId;
    }


    public static void updateRememberedApListInDb(Context context) {
        // The enabled flag skips a second sync started while one is running and is cleared when
        // the work ends.
        if (!enabled) {
            Logger2.debug("SmartChat:ProviderUtil", "Enter updateRemberedAPListInDb");
            enabled = true;
            WifiManager wifiMgr = (WifiManager) AppContext.getContext().getSystemService("wifi");
            List<WifiConfiguration> wifiConfigList = wifiMgr.getConfiguredNetworks();
            if (wifiConfigList != null) {
                try {
                    // A null or empty configured list leaves the SSID table untouched.
                    if (wifiConfigList.size() > 0) {
                        Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "Valid wifiConfigList");
                        ArrayList<AccessPointItem> items = getApListFromDb(context);
                        // Stored SSIDs the device no longer remembers are removed, then the
                        // device's networks are added.
                        if (items != null && items.size() > 0) {
                            Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "Valid items " + items);
                            for (AccessPointItem dbItem : items) {
                                boolean isFound = false;
                                Iterator<WifiConfiguration> it = wifiConfigList.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        break;
                                    }
                                    WifiConfiguration wifiConfig = it.next();
                                    if (wifiConfig != null) {
                                        Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "Valid wifiConfigLoopCount");
                                        // Stored SSIDs are compared to configured SSIDs with the
                                        // surrounding double quotes removed, since
                                        // WifiConfiguration.SSID carries them for text names.
                                        if (FeaturesUtil.removeDoubleQuotes(wifiConfig.SSID).equals(dbItem.getAccessPointName())) {
                                            Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "isFound = true");
                                            isFound = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isFound) {
                                    Logger2.debug("SmartChat:ProviderUtil", "updateRemberedAPListInDb : " + "!isFound");
                                    // Matched by exact SSID text, so every stored row with that
                                    // name is removed.
                                    context.getContentResolver().delete(ProviderUris.SsidUris.CONTENT_URI, "ssid = ?", new String[]{dbItem.getAccessPointName()});
                                }
                            }
                        }
                        // addAllNetworks goes through addNewAp, which skips SSIDs already stored,
                        // so surviving rows keep their state.
                        addAllNetworks(wifiConfigList);
                        Logger2.debug("SmartChat:ProviderUtil", "Exit updateRemberedAPListInDb");
                    }
                } catch (Exception e) {
                    Logger2.error("SmartChat:ProviderUtil", "Exception:updateRemberedAPListInDb() " + e.toString());
                }
            }
            enabled = false;
        }
    }


    /**
     * Stores one chat message and, when isBroadcastEnabled is true, links it into a conversation.
     * An event for a group the messaging manager does not know is dropped before anything is
     * written. The received timestamp moves to networkTimestamp and timestamp becomes the local
     * clock, so provider ordering follows arrival time.
     */
    public static void insertChatEventToDB(Context context, NgnEventChat eventChat, boolean isBroadcastEnabled) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter insertChatEventToDB number: " + eventChat.number + ", updateReference: " + isBroadcastEnabled + " group ID:" + eventChat.groupId);
        eventChat.number = normalizePhoneNumber(eventChat.number);
        boolean isActiveCdv = false;
        boolean isVisibleCdv = false;
        if (eventChat.groupId > 0) {
            if (SmartChatEngine.getInstance().getMessagingManager().getGroupInfo(eventChat.groupId) == null) {
                Logger2.warn("SmartChat:ProviderUtil", "groupInfo == null, return from here, and dropping this event");
                return;
            }
            isActiveCdv = PhoneUtils.isGroupIdFromActiveGCdv(eventChat.groupId);
            isVisibleCdv = PhoneUtils.isGroupIdFromVisibleGCdv(eventChat.groupId);
        } else {
            isActiveCdv = PhoneUtils.isNumberFromActiveCdv(eventChat.number);
            isVisibleCdv = PhoneUtils.isNumberFromVisibleCdv(eventChat.number);
        }
        // The message is unread only when the conversation is not visible and the direction is not
        // 1. Example: an incoming message to a hidden conversation gets 0; the same message with
        // the conversation open, or any outgoing message, gets 1.
        if (!isVisibleCdv && eventChat.direction != 1) {
            eventChat.readStatus = 0;
        } else {
            eventChat.readStatus = 1;
        }
        Logger2.debug("SmartChat:ProviderUtil", "Enter eventChat.readStatus: " + eventChat.readStatus);
        eventChat.networkTimestamp = eventChat.timestamp;
        eventChat.timestamp = System.currentTimeMillis();
        // The returned value is the new app chat row id, used below as the detail event id and the
        // broadcast event id.
        int nativeId = insertChatEvent(context, eventChat);
        ConversationEvent conversationEvent = new ConversationEvent();
        String address = eventChat.body;
        conversationEvent.type = 1;
        conversationEvent.readFlag = 4;
        conversationEvent.subscriptionId = eventChat.direction == 1 ? 1 : 2;
        conversationEvent.timestamp = eventChat.timestamp;
        conversationEvent.address = address;
        // The message id travels in snippet so insertGroupMessageDeliveryStatus can key delivery
        // rows by it.
        conversationEvent.snippet = String.valueOf(eventChat.messageId);
        // Only group messages with subscriptionId 1 get per-member delivery rows; incoming and
        // one-to-one messages do not.
        if (1 == conversationEvent.subscriptionId && eventChat.groupId > 0) {
            Logger2.info("SmartChat:ProviderUtil", "Event Type is MO update into group delivery status table");
            insertGroupMessageDeliveryStatus(context, eventChat.groupId, conversationEvent);
        } else {
            Logger2.info("SmartChat:ProviderUtil", "Event Type is MT do not update into group delivery status table");
        }
        // With isBroadcastEnabled false the row and delivery rows are kept and the messaging
        // manager is told, but no conversation summary, detail row or notification update is
        // produced.
        if (!isBroadcastEnabled) {
            SmartChatEngine.getInstance().getMessagingManager().onChatEvent(eventChat, eventChat.number);
            if (isActiveCdv) {
                sendDbUpdateBroadcast(true, false, eventChat.groupId > 0, nativeId, 4, DatabaseOperation.INSERT);
            }
            return;
        }
        if (eventChat.groupId > 0) {
            insertGroupConversation(context, eventChat.groupId, conversationEvent);
        } else {
            insertConversationEventToDB(context, nativeId, eventChat.number, conversationEvent);
        }
        if (isActiveCdv) {
            sendDbUpdateBroadcast(true, false, eventChat.groupId > 0, nativeId, 4, DatabaseOperation.INSERT);
        }
        // A notification update is raised only for an incoming message that stayed unread.
        if (eventChat.direction == 2 && eventChat.readStatus == 0) {
            MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
        }
        SmartChatEngine.getInstance().getMessagingManager().onChatEvent(eventChat, eventChat.number);
    }

    /**
     * Marks every event of one single-address conversation read in the app tables, and for SMS,
     * calls and MMS also in the platform stores. The address comes from contactId when positive,
     * otherwise from the number's E.164 form; when several address ids share that number, the last
     * one yielded by the HashSet is used. Nothing is changed when no address or no events are
     * found.
     */
    public static void markAllAsRead(Context context, String contact, int contactId) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter markAllAsRead number: " + contact + " contactId: " + contactId);
        int addressId = 0;
        contact = new NgnPhoneNumber(contact).getNumber();
        if (contactId > 0) {
            addressId = getAddressIdForContact(context, contactId);
        } else if (contact != null) {
            for (Integer id : getAddressIdsForNumber(context, new NgnPhoneNumber(contact).getE164Number())) {
                addressId = id;
            }
        }
        if (addressId > 0) {
            int conId = getConversationIdForAddress(context, addressId);
            Logger2.debug("SmartChat:ProviderUtil", "conversationId: " + conId);
            List<Integer> eventTypes = getEventTypesForConversation(context, conId);
            if (eventTypes.size() > 0) {
                for (Integer eventType : eventTypes) {
                    ContentValues values = new ContentValues();
                    // SMS, call and voice chat cases bind the looked-up type as the argument,
                    // while MMS, chat and long chat bind a literal; continue and break both move
                    // on to the next type because nothing follows the switch.
                    switch (eventType) {
                        case 1:
                        case 10:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.SmsUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"" + eventType, "" + conId});
                            // The app rows are updated first and markSmsReadForConversation then
                            // mirrors the same set of messages into the platform SMS store.
                            markSmsReadForConversation(context, conId, eventType.intValue());
                            continue;
                        case 2:
                        case 8:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.CallUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"" + eventType, "" + conId});
                            // markNativeCallAsRead clears the platform call log new flag for the
                            // same conversation and call type.
                            markNativeCallAsRead(context, conId, eventType.intValue());
                            continue;
                        case 3:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.MmsUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"3", "" + conId});
                            markMmsAsReadForConversation(context, conId);
                            break;
                        case 4:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"4", "" + conId});
                            break;
                        case 7:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"7", "" + conId});
                            break;
                        case 5:
                            values.put("read", 1);
                            context.getContentResolver().update(ProviderUris.VoiceChatUris.CONTENT_URI, values, "_id in ( select event_id from conversation_detail cd where     cd.event_type = ? and cd.conversation_id = ?)", new String[]{"" + eventType, "" + conId});
                            continue;
                    }
                }
            } else {
                Logger2.debug("SmartChat:ProviderUtil", "No events found for address");
            }
        } else {
            Logger2.info("SmartChat:ProviderUtil", "address id is <=0");
        }
    }

    /**
     * Updates the state column of the stored SSID and broadcasts the AP list change only when at
     * least one row changed; any exception is logged and the method returns normally.
     */
    public static void updateApState(Context context, String ssid, int state) {
        Logger2.debug("SmartChat:ProviderUtil", " Enter updateAPState");
        ContentValues values = new ContentValues(1);
        values.put("state", Integer.valueOf(state));
        try {
            int updated = context.getContentResolver().update(ProviderUris.SsidUris.CONTENT_URI, values, "ssid = ?", new String[]{ssid});
            Logger2.debug("SmartChat:ProviderUtil", "AP state of " + ssid + " updated : " + updated);
            if (updated > 0) {
                Logger2.debug("SmartChat:ProviderUtil", "refresh AP list in WiFiCallingSettingsScreen");
                Intent broadcastIntent = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
                broadcastIntent.putExtra("ssid", ssid);
                broadcastIntent.putExtra("state", state);
                context.sendBroadcast(broadcastIntent);
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:ProviderUtil", "Exception: updateAPState " + e.toString());
        }
        Logger2.debug("SmartChat:ProviderUtil", "Exit updateAPState");
    }

    /**
     * Sets the locked flag on one app event row, first converting a platform id to an app row id
     * when isNativeId is set. getEventIdByNativeId2 knows types 1, 10, 2, 8 and 3, so for other
     * types that conversion gives -1 and no row matches. The event is read before the update so
     * its group id and number decide whether an update broadcast is sent.
     */
    public static void updateLockUnlockToEvent(Context context, int eventId, int type, boolean isLocked, boolean isNativeId) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter updateLockUnlockToEvent : eventId : " + eventId + " eventType : " + type);
        int eventIdSecond = eventId;
        if (isNativeId) {
            eventIdSecond = getEventIdByNativeId2(context, eventId, type);
        }
        ConversationDetail detail = getEventById(context, type, eventIdSecond);
        ContentValues conversation = new ContentValues();
        switch (type) {
            case 1:
            case 10:
                ContentValues values = new ContentValues();
                values.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                int updateCnt = context.getContentResolver().update(ProviderUris.SmsUris.CONTENT_URI, values, "_id = ? ", new String[]{"" + eventIdSecond});
                Logger2.debug("SmartChat:ProviderUtil", "updateCnt : " + updateCnt);
                break;
            case 2:
            case 8:
                ContentValues values2 = new ContentValues();
                values2.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.CallUris.CONTENT_URI, values2, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
            case 3:
                ContentValues values3 = new ContentValues();
                values3.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.MmsUris.CONTENT_URI, values3, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
            case 4:
                ContentValues values4 = new ContentValues();
                values4.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI, values4, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
            case 7:
                ContentValues values5 = new ContentValues();
                values5.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, values5, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
            case 5:
                ContentValues values6 = new ContentValues();
                values6.put("locked", Integer.valueOf(isLocked ? 1 : 0));
                context.getContentResolver().update(ProviderUris.VoiceChatUris.CONTENT_URI, values6, "_id = ? ", new String[]{"" + eventIdSecond});
                break;
        }
        boolean isActiveCdvNumber = false;
        if (detail.groupId > 0) {
            isActiveCdvNumber = PhoneUtils.isGroupIdFromActiveGCdv(detail.groupId);
        } else {
            isActiveCdvNumber = PhoneUtils.isNumberFromActiveCdv(detail.number);
        }
        // The broadcast asks receivers not to refresh fully and carries the app row id and the
        // type that was passed in.
        if (isActiveCdvNumber) {
            sendDbUpdateBroadcast(false, true, detail.groupId > 0, eventIdSecond, type, DatabaseOperation.UPDATE);
        }
    }

    /**
     * Returns true when at least one SSID row matches exactly; no rows, a null cursor or an
     * exception give false.
     */
    public static boolean isSsidSavedInDb(Context context, String ssid) {
        Logger2.debug("SmartChat:ProviderUtil", "Enter isSSIDSavedInDB ");
        boolean isSaved = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ProviderUris.SsidUris.CONTENT_URI, null, "ssid = ?", new String[]{ssid}, null);
            if (c == null || c.getCount() == 0) {
                if (c != null) {
                    c.close();
                }
            } else {
                isSaved = true;
                if (c != null) {
                    c.close();
                }
            }
            return isSaved;
        } catch (Exception e) {
            Logger2.error("SmartChat:ProviderUtil", "Exception:isSSIDSavedInDB " + e.toString());
            if (c != null) {
                c.close();
                return false;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

// Provider helpers: call-log updates after a handover, address and SSID lookups,
// and writing chat, SMS and long-chat events to the provider.

    static class ChatMessageInfo {
        /**
         * True when the matched message row has a positive group_id.
         */
        boolean group;
        /**
         * Holds the result of PhoneUtils' active-conversation check, not a contact lookup; callers
         * broadcast only when it is true.
         */
        boolean isContact;
        /**
         * Carries the matched row's _id, or -1 when nothing matched, and callers send it as the
         * broadcast event id.
         */
        int count;

        ChatMessageInfo(boolean group, boolean isContact, int count) {
            this.group = group;
            this.isContact = isContact;
            this.count = count;
        }
    }

    /**
     * Adds the stored Wi-Fi part of a handed-over call to the newest platform call log row, and
     * rewrites its type from the stored direction. Example: a stored 90500 ms becomes 90 s, and a
     * row with duration "30" ends at 120. The stored call state is cleared afterwards even when
     * the call log is empty, but not when an exception stops the steps before it.
     */
    public static void updateRecentCallLog(){
        Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO called");
        Preferences prefernces = SmartChatEngine.getInstance().getPreferences();
        ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        long wifiDurationHo = 0l;
        Cursor cursor = null;

        try {

            /**
             * update native call history
             */
            wifiDurationHo = prefernces.getLong2("CALL_DURATION", 0L);
            boolean isMTCall = prefernces.getBoolean("CALL_DIRECTION", NgnConfig.DEFAULT_CALL_DIRECTION);
            String stnRemoteNumber = prefernces.getString("CALL_STN_REMOTENUMBER", NgnConfig.DEFAULT_STN_REMOTE_NUMBER);
            // Converting #wifiDuration from millisecond to second
            wifiDurationHo = (wifiDurationHo == 0) ? 0 : (wifiDurationHo / 1000);

            Log2.Logger2.debug("SmartChat:ProviderUtil", "wifiDurationHo : " + wifiDurationHo + " isMTCall: " + isMTCall + " stnRemoteNumber: " + stnRemoteNumber);

            // The LIMIT is appended to the sort order so the query returns just the newest row
            // under the call log's default order.
            cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 1");

            if(cursor != null && cursor.getCount()>0) {
                cursor.moveToNext();
                String durationFromDB = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
                int idOfRowToUpdate = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO durationFromDB: " + durationFromDB + " idOfRowToUpdate: " + idOfRowToUpdate + " number: " + cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));

                // The stored duration is read as text and parsed; a value that is not a number
                // throws, is caught below, and leaves the row and the stored state unchanged.
                long totalDuration = Long.parseLong(durationFromDB) + wifiDurationHo;

                Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO totalDuration: " + totalDuration);

                ContentValues cv = new ContentValues();
                cv.put(CallLog.Calls.DURATION, totalDuration);
                // A stored incoming direction (true) writes INCOMING_TYPE, otherwise
                // OUTGOING_TYPE, whatever type the row had.
                cv.put(CallLog.Calls.TYPE, isMTCall ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
                String privateNumber = AppLibBridge.appInterface.getPrivateNumber();
                // The number is rewritten only when the remote number matches the private number,
                // ignoring case. The presentation column is written only when
                // PhoneUtils.isKitKatOrHigher() holds.
                if (stnRemoteNumber.equalsIgnoreCase(privateNumber)) {
                    Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO adding private number to native call log");
                    cv.put(CallLog.Calls.NUMBER, privateNumber);
                    if (PhoneUtils.isKitKatOrHigher()) {
                        cv.put(CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PRESENTATION_RESTRICTED);
                    }
                }

                // The update targets the single row by its _id appended to the call log URI, so no
                // selection is needed.
                Uri uri = Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, Long.toString(idOfRowToUpdate));
                int updated = contentResolver.update(uri, cv, null, null);
                Log2.Logger2.debug("SmartChat:ProviderUtil", "updateRecentCallLogAfterHO updated rows=" + updated + "  for _ID=" + idOfRowToUpdate);
            }
            // Clearing only after a successful pass keeps the duration stored if reading or
            // updating the call log throws.
            clearCallDurationState();

        }catch(Exception e){
            Log2.Logger2.error("SmartChat:ProviderUtil","updateRecentCallLogAfterHO Exception: "+e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }

        }
    }

    /**
     * returns addressId of given contact or number
     * @param context
     * @param msisdn
     * @param contactId
     * @return
     */
    public static int getAddressId(Context context, String msisdn, int contactId) {
        // A positive contactId takes priority and returns the _id of the contact's first address
        // row. Otherwise the number, in NgnPhoneNumber.getNumber() form, is matched against
        // e164_number and the first row's address_id is returned. Both paths give -1 when nothing
        // is found.
        Log2.Logger2.debug("SmartChat:ProviderUtil", "Enter getAddressId for " + "contactId: " + contactId + " msisdn : " + msisdn);
        int addressId = -1;
        Cursor cursor = null;
        if (contactId > 0) {
            cursor = context.getContentResolver().query(ProviderUris.AddressUris.CONTENT_URI, null,
                    "contact_id = ?",
                    new String[]{"" + contactId},
                    null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    addressId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                }
            } finally {
                if (cursor != null) {
                    cursor.close(); // Close the cursor
                }
            }
        } else if (msisdn != null) {
            Log2.Logger2.debug("SmartChat:ProviderUtil", "isGlobalPhoneNumber: " + PhoneNumberUtils.isGlobalPhoneNumber(msisdn));

            cursor = context.getContentResolver().query(ProviderUris.UserInfoUris.CONTENT_URI, null,
                    "e164_number = ? ",
                    new String[]{new NgnPhoneNumber(msisdn).getNumber()},
                    null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    addressId = cursor.getInt(cursor.getColumnIndexOrThrow("address_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close(); // Close the cursor
                }
            }
        }

        Log2.Logger2.debug("SmartChat:ProviderUtil", "addressId : " + addressId);
        return addressId;
    }

    /**
     * insert a chat event in provider
     * @param context
     * @param chatEvent
     * @return
     */
    private static int insertChatEvent(Context context, NgnEventChat chatEvent) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter insertChatEvent");
        ContentValues values = new ContentValues();
        values.put("message_id", chatEvent.messageId);
        values.put("chat_text", chatEvent.body);
        values.put("chat_type", chatEvent.direction);
        values.put("group_id", chatEvent.groupId);
        values.put("status", chatEvent.status);
        values.put("number", chatEvent.number);
        values.put("timestamp", chatEvent.timestamp);
        values.put("timestamp_network", chatEvent.networkTimestamp);
        values.put("delivery_required", (chatEvent.deliveryRequired));
        values.put("delivery_sent", (chatEvent.deliverySent));
        values.put("displayed_required", (chatEvent.displayedRequired));
        values.put("displayed_sent", (chatEvent.displayedSent));
        values.put("read", (chatEvent.readStatus));
        values.put("retrycnt", (chatEvent.retryCount));
        Uri insertURI = context.getContentResolver().insert(ProviderUris.ChatUris.CONTENT_URI, values);
        Log2.Logger2.info("SmartChat:ProviderUtil", "insertChatEvent insertURI: " + insertURI);
        // The new row id is parsed from the inserted URI; the caller uses it as the
        // conversation_detail event id and the broadcast event id.
        int messageId = Integer.parseInt(insertURI.getLastPathSegment());
        return messageId;
    }

    /**
     * Moves every chat and long chat row still in the sending state to failed, across all
     * conversations; SMS and MMS rows are not touched. The same ContentValues object serves both
     * updates.
     */
    public static void markAllSendingMessagesAsFailed(Context context) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter markAllSendingMessagesAsFailed");
        ContentValues values = new ContentValues();

        // status 2 is sending, status 3 is failed
        values.put("status", 3);
        context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI, values,
                "status = ?", new String[]{"2"});

        values.put("status", 3);
        context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, values,
                "status = ?", new String[]{"2"});
        Log2.Logger2.info("SmartChat:ProviderUtil", "Exit markAllSendingMessagesAsFailed");
    }

    /**
     * Receivers get the message id as a string extra; updateGroupDeliveryMessageStatus sends this
     * after each delivery status update that changed a row.
     */
    private static void sendGroupDeliveryStatusUpdateBroadcast(String messageId) {
        Log2.Logger2.debug("SmartChat:ProviderUtil", "sendGroupDeliveryStatusUpdateBroadcast for messageId : " + messageId);

        Intent intent = new Intent("com.selnevan.ello.GROUP_DELIVERY_STATUS_UPDATE");
        intent.putExtra("message_id", messageId);
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * Gets the state of ssid
     * @param context
     * @param ssid
     * @return
     */
    public static boolean getStateOfSSID(Context context, String ssid) {
        // Returns true only when a stored row exists with state 1; an empty SSID, "0x" in either
        // case, a missing row or an exception gives false. With several matching rows the first is
        // used.
        Log2.Logger2.debug("SmartChat:ProviderUtil", "Enter getStateOfSSID ");
        if (TextUtils.isEmpty(ssid) ||
                ssid.equalsIgnoreCase("0x") ||
                ssid.equalsIgnoreCase("0X")) {
            return false;
        }
        int state = 0;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(ProviderUris.SsidUris.CONTENT_URI, null, "ssid = ?",
                    new String[]{ssid}, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                state = cursor.getInt(cursor.getColumnIndex("state"));
            } else {
                return false;
            }
        } catch (Exception e) {
            Log2.Logger2.error("SmartChat:ProviderUtil", "Exception:getStateOfSSID " + e.toString());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (state == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates to the messaging store; the groupId is logged under the label threadId.
     */
    public static ArrayList<ConversationDetail> getConversationDetail(int contactId, NgnPhoneNumber number, int groupId) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter getConversationDetail : contactId : " + contactId + " number : " + number + " threadId : " + groupId);
        return SmartChatEngine.getInstance().getMessagingStore().getConversationDetail(contactId, number, groupId);
    }

    public static List<ContactItem> getRecentConversations() {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter getRecentConversations");
        return SmartChatEngine.getInstance().getMessagingStore().getRecentConversations();
    }


    /**
     * Across every address of the contact, sets the chosen default flag (messaging or call, picked
     * by defaultMessagingNumber) to 1 on user_info rows whose number column equals the given
     * number and to 0 on the others; the other flag is untouched. Matching is plain string
     * equality on the stored number, so the same number written with other formatting counts as
     * different. A null number or a contact with no addresses returns with no change.
     */
    public static void updateDefaultNumberForContact(Context context, String number, int contactId, boolean defaultMessagingNumber) {
        Log2.Logger2.debug("SmartChat:ProviderUtil", "Enter updateDefaultNumberForContact number:" + number + " & contactId: " + contactId
                + " isDefaultMessagingNumber : " + defaultMessagingNumber);
        if (number == null) {
            return;
        }

        Cursor cursor = null;
        Cursor userDetailCursor = null;
        try {
            cursor = context.getContentResolver().query(ProviderUris.AddressUris.CONTENT_URI, null, "contact_id = ?",
                    new String[]{"" + contactId},
                    null);
            if (cursor == null || cursor.getCount() <= 0) {
                return;
            }
            Log2.Logger2.debug("SmartChat:ProviderUtil", "addressCursor.getCount() : " + cursor.getCount());
            while (cursor.moveToNext()) {
                int userId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                Log2.Logger2.debug("SmartChat:ProviderUtil", "addressId : " + userId);

                userDetailCursor = context.getContentResolver().query(ProviderUris.UserInfoUris.CONTENT_URI, null,
                        "address_id = ? ",
                        new String[]{"" + userId},
                        null);

                // An address with no user_info rows is skipped; its cursor is closed here because
                // the shared variable is reused on the next address.
                if (userDetailCursor == null || userDetailCursor.getCount() <= 0) {
                    if (userDetailCursor != null) {
                        userDetailCursor.close();
                        userDetailCursor = null;
                    }
                    continue;
                }
                Log2.Logger2.debug("SmartChat:ProviderUtil", "userInfoCursor.getCount() : " + userDetailCursor.getCount());
                while (userDetailCursor.moveToNext()) {
                    String tempNumber = userDetailCursor.getString(userDetailCursor.getColumnIndex("number"));
                    Log2.Logger2.debug("SmartChat:ProviderUtil", "tempnum :" + tempNumber);
                    int userDetailId = userDetailCursor.getInt(userDetailCursor.getColumnIndex(BaseColumns._ID));
                    ContentValues values = new ContentValues();
                    if (tempNumber.equals(number)) {
                        if (defaultMessagingNumber) {
                            values.put("is_default_msg_num", 1);
                        } else {
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "UserInfo.IS_DEFAULT_CALL_NUMBER, 1");
                            values.put("is_default_call_num", 1);
                        }

                        context.getContentResolver().update(ProviderUris.UserInfoUris.CONTENT_URI, values,
                                "_id = ?",
                                new String[]{"" + userDetailId});
                        continue;
                    }

                    if (defaultMessagingNumber) {
                        values.put("is_default_msg_num", 0);
                    } else {
                        Log2.Logger2.debug("SmartChat:ProviderUtil", "UserInfo.IS_DEFAULT_CALL_NUMBER, 0");
                        values.put("is_default_call_num", 0);
                    }

                    context.getContentResolver().update(ProviderUris.UserInfoUris.CONTENT_URI, values,
                            "_id = ?",
                            new String[]{"" + userDetailId});
                }
                // Closed and cleared after each address so the finally block does not close it a
                // second time.
                userDetailCursor.close();
                userDetailCursor = null;
            }
        } finally {
            if (userDetailCursor != null) {
                userDetailCursor.close(); // Close the cursor
            }
            if (cursor != null) {
                cursor.close(); // Close the cursor
            }
        }
    }

    /**
     * Updates the status of an SMS event in the provider and notifies listeners
     * when the number or group is active.
     * @param context
     * @param ngnEvent
     * @param messageFailed
     */
    public static void updateSmsEvent(Context context, NgnEventSMS ngnEvent, boolean messageFailed) {
        // Finds the app row through the platform id ngnEvent.id to read its path, stored status
        // and number, then updates every row with that message_id. With messageFailed set only the
        // status (and, for status 7, draft text) is written, so locked and read are kept.
        // isDraftMessageExists treats status 7 as an SMS draft, which is why a non-empty body also
        // replaces the text and timestamp.
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter updateSmsEvent : message ID: " + ngnEvent.id + " status :" + ngnEvent.status);
        ContentValues values = new ContentValues();
        boolean isActive = false;
        int smsPath = 0;
        values.put("status", (ngnEvent.status));
        if (!messageFailed) {
            values.put("locked", ngnEvent.locked);
            values.put("read", ngnEvent.readStatus);
        }

        if (7 == ngnEvent.status) {
            if (ngnEvent.body != null && !ngnEvent.body.isEmpty()) {
                values.put("sms_text", ngnEvent.body);
                values.put("timestamp", ngnEvent.timestamp);
            }
        }
        int eventId = getEventIdByNativeId2(context, ngnEvent.id, 1);

        Log2.Logger2.info("SmartChat:ProviderUtil", "EventId: " + eventId);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI,
                    new String[]{"sms_path", "status", "number"},
                    "_id = ?",
                    new String[]{"" + eventId}, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                smsPath = (cursor.getInt(cursor.getColumnIndex("sms_path")));
                // ngnEvent.number is overwritten with the stored number before the active check,
                // so the caller's event object changes as a side effect.
                ngnEvent.number = (cursor.getString(cursor.getColumnIndex("number")));

                if (ngnEvent.groupId > 0) {
                    isActive = PhoneUtils.isGroupIdFromActiveGCdv(ngnEvent.groupId);
                } else {
                    isActive = PhoneUtils.isNumberFromActiveCdv(ngnEvent.number);
                }

                // Wi-Fi path (2) message going from queued (6) to sending (2)
                if ((2 == smsPath) &&
                        (6 == cursor.getInt(cursor.getColumnIndex("status"))) &&
                        (2 == ngnEvent.status)) {
                    Log2.Logger2.info("SmartChat:ProviderUtil", " updateSmsEvent Set the retry count as 1, Wi-Fi message is changed from QUEUED -> SENDING");
                    values.put("retrycnt", 1);
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        int updatecnt = context.getContentResolver().update(ProviderUris.SmsUris.CONTENT_URI, values,
                "message_id = ?",
                new String[]{"" + ngnEvent.id});
        Log2.Logger2.info("SmartChat:ProviderUtil", " updateSmsEvent updatecnt : " + updatecnt);
        if (isActive) {
            // Path 2 rows are broadcast as detail type 10 and others as type 1, mirroring how the
            // row was linked at insert time.
            if (2 == smsPath) {
                sendDbUpdateBroadcast(false, true, ngnEvent.groupId > 0, eventId, 10, DatabaseOperation.UPDATE);
            } else {
                sendDbUpdateBroadcast(false, true, ngnEvent.groupId > 0, eventId, 1, DatabaseOperation.UPDATE);
            }
        }


    }


    /**
     * Resets the stored call duration, call direction and STN remote number.
     */
    public static void clearCallDurationState() {
        // updateRecentCallLog calls this after using the stored values, so the next handover
        // starts from a zero duration and the default direction and number.
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        preferences.putLong("CALL_DURATION", 0l);
        preferences.putBool("CALL_DIRECTION", NgnConfig.DEFAULT_CALL_DIRECTION);
        preferences.putStr("CALL_STN_REMOTENUMBER", NgnConfig.DEFAULT_STN_REMOTE_NUMBER);
        preferences.commit();
    }


    /**
     * update the Long chat new status to the provider
     * @param context
     * @param messageId
     * @param messageStatus
     * @param retryCount
     */
    public static void updateLongChatMessageStatus(Context context, String messageId, int messageStatus, int retryCount) {
        Log2.Logger2.debug("SmartChat:ProviderUtil", "Enter updateLongChatMessageStatus messageId : " + messageId + " and chatStatus : " + messageStatus + "retrycnt : " + retryCount);

        ContentValues values = new ContentValues();

        // A status 1 request is ignored when the row is already 4 or 5, so a late status cannot
        // move a delivered or displayed message backwards; other statuses are written
        // unconditionally.
        if (1 == messageStatus) {
            Cursor cursor = context.getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI,
                    new String[]{"status"}, "message_id = ?", new String[]{"" + messageId}, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int status = cursor.getInt(cursor.getColumnIndex("status"));
                        // 4 is delivered, 5 is displayed
                        if (4 == status || 5 == status) {
                            Log2.Logger2.info("SmartChat:ProviderUtil", " Long Chat status is Delivered or Displayed");
                            return;
                        }

                        values.put("status", (messageStatus));
                        values.put("retrycnt", (retryCount));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

        } else {

            values.put("status", (messageStatus));
            values.put("retrycnt", (retryCount));
        }
        context.getContentResolver().update(ProviderUris.LongChatUris.CONTENT_URI, values,
                "message_id = ?",
                new String[]{messageId});

        // getChatMessageInfo finds the row again to decide on the broadcast; the last matching
        // row's id is sent as the event id.
        ChatMessageInfo chatMessageInfo = getChatMessageInfo(context, messageId, true);
        if (chatMessageInfo.isContact) {
            sendDbUpdateBroadcast(false, true, chatMessageInfo.group, chatMessageInfo.count,
                    7, DatabaseOperation.UPDATE);
        }

        Log2.Logger2.info("SmartChat:ProviderUtil", "Exit updateLongChatMessageStatus");
    }

    private static int insertLongChatEvent(Context context, NgnEventLongChat chatItem) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter insertLongChatEvent");
        ContentValues values = new ContentValues();
        values.put("message_id", chatItem.messageId);
        values.put("chat_type", chatItem.direction);
        values.put("content_type", chatItem.contentType);
        // The file path is stored in the MediaStore _data column; deleteConversationDetail reads
        // it to remove the file and getEventById exposes it as attachmentUri.
        values.put(MediaStore.MediaColumns.DATA, chatItem.dataPath);
        values.put("group_id", chatItem.groupId);
        values.put("status", (chatItem.status));
        values.put("number", chatItem.number);
        values.put("chat_text", chatItem.body);
        values.put("timestamp", chatItem.timestamp);
        values.put("timestamp_network", chatItem.networkTimestamp);
        values.put("delivery_required", (chatItem.deliveryRequired));
        values.put("delivery_sent", (chatItem.deliverySent));
        values.put("displayed_required", (chatItem.displayedRequired));
        values.put("displayed_sent", (chatItem.displayedSent));
        values.put("read", (chatItem.readStatus));
        values.put("retrycnt", (chatItem.retryCount));
        Uri inserturi = context.getContentResolver().insert(ProviderUris.LongChatUris.CONTENT_URI, values);
        Log2.Logger2.info("SmartChat:ProviderUtil", "insertLongChatEvent insertURI: " + inserturi);
        int messageId = Integer.parseInt(inserturi.getLastPathSegment());
        return messageId;
    }


	/**
	 * NgnEventMms fields are stored under other columns, as in insertMmsEvent: messageSize is the
	 * status, direction the locked flag, status the pdu_id matched on, deliveryReport the group id
	 * and transactionId the number. Status 9, which getMmsDraftPduId treats as a draft, also
	 * rewrites text and timestamp when a subject exists, and the attachment columns when an
	 * attachment URI is set.
	 */
	public static void updateMmsEvent(Context context, NgnEventMms eventMms) {
		Logger.debug(TAG, "updateMmsEvent : eventMms.status : "
				+ eventMms.messageSize);
		ContentValues values = new ContentValues();
		values.put("status", eventMms.messageSize);
		values.put("locked", eventMms.direction);
		values.put("read", eventMms.readStatus);

		if (eventMms.messageSize == 9) {
			if (eventMms.subject != null && !eventMms.subject.isEmpty()) {
				values.put("mms_text", eventMms.subject);
				values.put("timestamp", eventMms.timestamp);
			}
		}
		if (eventMms.messageSize == 9) {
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

		// Rows are matched by pdu_id alone, so every app MMS row with that pdu id is updated.
		int cnt = context.getContentResolver().update(ProviderUris.MmsUris.CONTENT_URI,
				values, "pdu_id" + " = ?",
				new String[] { "" + eventMms.status });
		Logger.debug(TAG, "updatecnt : " + cnt);

		boolean isGroup = false;
		// A positive deliveryReport is treated as a group id for the active check; otherwise the
		// number held in transactionId is checked.
		if (eventMms.deliveryReport > 0)
			isGroup = PhoneUtils.isGroupIdFromActiveGCdv(eventMms.deliveryReport);
		else
			isGroup = PhoneUtils.isNumberFromActiveCdv(eventMms.transactionId);

		// The value is the app MMS row id found from the pdu id, or -1 when none exists, and is
		// sent as the broadcast event id.
		int conversationId = getEventIdByNativeId2(context,
				eventMms.status, 3);
		if (isGroup)
			sendDbUpdateBroadcast(false, true, eventMms.deliveryReport > 0,
					conversationId, 3,
					DatabaseOperation.UPDATE);
	}

	/**
	 * Links an event to every conversation for its number. User_info rows whose e164_number equals
	 * the number's getNumber() form are grouped by address_id. When more than one address matches,
	 * an ambiguous conversation over those addresses is updated or created first. Each address's
	 * own conversation is then refreshed and one detail row is written per user row. With no
	 * match, a new address, user row and conversation are created.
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

			// contactsMap maps each address id to its user_info ids, and addrIdSet keeps the
			// distinct address ids for the ambiguous case.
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
					// The joined string follows HashSet order, which has no fixed order;
					// updateMultiContactConversation compares address ids as sets, so the order
					// does not affect matching.
					for (int addId : addrIdSet) {
						if (addIdStr.length() > 0) {
							addIdStr.append(",");
						}
						addIdStr.append(addId);
					}
					int multiConversationId = updateMultiContactConversation(context,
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
					for (Iterator userIdIterator = userIdSet.iterator(); userIdIterator
							.hasNext();) {
						usrId = (Integer) userIdIterator.next();
						// Called once per user row, not once per address. Example: address 3 with
						// users 10 and 11 plus address 5 with user 12 gives three calls and three
						// detail rows, two of them on the conversation of address 3.
						int conversationId = updateSingleConversation(context,
								addId, obj);
						Logger.verbose(TAG, "conversationId : " + conversationId
								+ " addId:" + addId + " usrId:" + usrId);
						Logger.verbose(TAG, "Update conversation detail");
						ContactItem contactItem = new ContactItem();
						// ContactItem carries the detail values: rank is the detail event type,
						// rawId the conversation id, position the event id and lastContacted the
						// timestamp, exactly the fields insertConversationDetail reads.
						contactItem.rank = obj.readFlag;
						contactItem.rawId = conversationId;
						contactItem.position = eventId;
						contactItem.lastContacted = obj.timestamp;
						insertConversationDetail(context,
								contactItem, usrId, obj.priority);
					}
				}
			} else {
				Logger.info(TAG, "No user for this number");
				ContentValues cv1 = new ContentValues();
				// contact_id -1 marks an address that belongs to no contact.
				cv1.put("contact_id", -1);

				Uri addressUri = context.getContentResolver().insert(
						ProviderUris.AddressUris.CONTENT_URI, cv1);
				int addressId = Integer.parseInt(addressUri.getLastPathSegment());

				ContentValues cv2 = new ContentValues();
				cv2.put("address_id", addressId);
				// The number column keeps the caller's form while e164_number holds the
				// getNumber() form used for later lookups.
				cv2.put("number", number);
				cv2.put("e164_number", e164Number);
				cv2.put("type", 2);

				Uri userUri = context.getContentResolver().insert(
						ProviderUris.UserInfoUris.CONTENT_URI, cv2);
				int userId = Integer.parseInt(userUri.getLastPathSegment());
				// For an event whose type is not 1 the returned id is -1, and that value is stored
				// as the detail row's conversation_id.
				int conversationId = createConversationForSingleAddress(context,
						addressId,
						obj);

				ContactItem contactItem = new ContactItem();
				contactItem.rank = obj.readFlag;
				contactItem.rawId = conversationId;
				contactItem.position = eventId;
				contactItem.lastContacted = obj.timestamp;
				insertConversationDetail(context,
						contactItem, userId, obj.priority);
			}
		} finally {
			if (c1 != null)
				c1.close();
		}
	}

	/**
	 * Returns true when an app MMS row has this pdu_id and the number in
	 * NgnPhoneNumber.getNumber() form; the pdu id is placed in the selection as quoted text and
	 * the number is bound.
	 */
	public static boolean messageIdExistsInMmsTable(Context context,
			int messageId, String number) {
		final NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(number);

		number = ngnPhoneNumber.getNumber();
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
		// Only message_id is matched, so a row is found regardless of its number.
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

				// Example: stored status 2 with status 2 requested returns 2; stored 3 with 2
				// requested returns 1; stored 1 or 4 returns 2 whatever was requested; no row
				// returns 0.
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
	 * With removeGroup, every event of the group in the four tables, its delivery rows and its
	 * conversation are deleted, and an empty ConversationEvent is returned. Without it, only
	 * unlocked rows go, together with their platform MMS and SMS copies, and the conversation is
	 * rebuilt from the locked rows left. Delivery rows are cleared first because they are found
	 * through the event rows that are deleted next.
	 */
	public static ConversationEvent eraseGroupHistory(Context context,
			int threadId, boolean removeGroup) {
		Logger.debug(TAG, "Enter eraseGroupHistory for groupId : "
				+ threadId + ", isDelGroup :" + removeGroup);
		deleteGroupMessageDeliveryStatus(context,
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
					ProviderUris.GroupDeliveryStatusUris.CONTENT_URI,
					"message_id IN (SELECT message_id FROM chat WHERE group_id = ?1 UNION SELECT message_id FROM long_chat WHERE group_id = ?1)",
					new String[] { "" + threadId });

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.ConversationsUris.CONTENT_URI,
					"group_id" + " = ?",
					new String[] { "" + threadId });

			rowDeleted = context
					.getContentResolver()
					.delete(ProviderUris.ConversationsUris.CONTENT_URI,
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

			// The conversation row is removed here and recreated below from whatever locked rows
			// remain.
			rowDeleted = context.getContentResolver().delete(
					ProviderUris.ConversationsUris.CONTENT_URI,
					"group_id" + " = ?",
					new String[] { "" + threadId });

			rowDeleted = context
					.getContentResolver()
					.delete(ProviderUris.ConversationsUris.CONTENT_URI,
							"group_id" + " = ?",
							new String[] { "" + threadId });

			// Runs before the unlocked app MMS rows are deleted, because it reads their pdu_id
			// values to find the platform rows.
			eraseGroupMms(context,
					threadId);

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.MmsUris.CONTENT_URI,
					"group_id" + " = ? AND "
							+ "locked" + " = ? ",
					new String[] { "" + threadId, 0 + "" });

			// Runs before the unlocked app SMS rows are deleted, because it reads their message_id
			// values to find the platform rows.
			eraseGroupHistorySmsFromNative(context, threadId);

			rowDeleted = context.getContentResolver().delete(
					ProviderUris.SmsUris.CONTENT_URI,
					"group_id" + " = ? AND "
							+ "locked" + " = ? ",
					new String[] { "" + threadId, 0 + "" });

			// A new conversation row is inserted only when something remains, shown by a timestamp
			// above 0.
			event = getLastConversationForGroup(context, threadId);
			if (event.timestamp > 0L)
				insertGroupConversation(context, threadId, event);
		}

		// The bulk broadcast carries -1 ids because many rows changed at once, and is sent only
		// for the active group.
		if (PhoneUtils.isGroupIdFromActiveGCdv(threadId))
			sendDbUpdateBroadcast(false, true, true, -1, -1,
					DatabaseOperation.BULK);

		return event;
	}

	/**
	 * For each unlocked group SMS row, deletes the platform SMS whose _id is its message_id, then
	 * every platform SMS listed for it in the msgid mapping table, then the mapping rows.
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
								.query(ProviderUris.MsgidMappingUris.CONTENT_URI, null,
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

								int rowDeletedMappedMsg = context
										.getContentResolver()
										.delete(ProviderUris.MsgidMappingUris.CONTENT_URI,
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

	/**
	 * Stores one long chat message and, when updateDb is true, links it into a conversation. The
	 * read state is 1 when the conversation is visible or the message is outgoing. The received
	 * timestamp moves to networkTimestamp and the local clock becomes timestamp. With updateDb
	 * false, the row and any group delivery rows are written and the notifier told, with no
	 * conversation summary or notification update.
	 */
	public static void insertLongChatEventToDB(Context context,
			NgnEventLongChat eventLongChat, boolean updateDb) {
		Logger.debug(TAG, "Enter insertLongChatEventToDB number : "
				+ eventLongChat.number + ", updateReference : " + updateDb + " group ID:"+ eventLongChat.groupId);
		eventLongChat.number = normalizePhoneNumber(eventLongChat.number);

		boolean isGroup = false;
		boolean isNotifyEnabled = true;
		if (eventLongChat.groupId > 0) {
			isGroup = PhoneUtils.isGroupIdFromActiveGCdv(eventLongChat.groupId);
			isNotifyEnabled = PhoneUtils
					.isGroupIdFromVisibleGCdv(eventLongChat.groupId);
		} else {
			isGroup = PhoneUtils.isNumberFromActiveCdv(eventLongChat.number);
			isNotifyEnabled = PhoneUtils.isNumberFromVisibleCdv(eventLongChat.number);
		}

		if (isNotifyEnabled
				|| eventLongChat.direction == 1) {
			eventLongChat.readStatus = 1;
		} else
			eventLongChat.readStatus = 0;

		eventLongChat.networkTimestamp = eventLongChat.timestamp;
		eventLongChat.timestamp = System.currentTimeMillis();

		// The value is the new long chat row id, used as the detail event id and the broadcast
		// event id.
		int conversationId = insertLongChatEvent(context, eventLongChat);

		ConversationEvent event = new ConversationEvent();

		// errorType is set only when a content type is present; otherwise it keeps the
		// ConversationEvent default.
		if (eventLongChat.contentType != null)
			event.errorType = AttachmentInfo
					.getAttachmentType(eventLongChat.contentType);
		event.readFlag = 7;
		event.timestamp = eventLongChat.timestamp;
		event.subscriptionId = eventLongChat.direction == 1 ? 1
				: 2;
		event.type = 1;
		event.address = eventLongChat.body;
		// The message id travels in snippet so insertGroupMessageDeliveryStatus can key delivery
		// rows by it.
		event.snippet = String.valueOf(eventLongChat.messageId);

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

		if (!updateDb) {
			SmartChatEngine.getInstance().getEventNotifier()
					.onLongChatEvent(eventLongChat, eventLongChat.number);

			if (isGroup) {
				sendDbUpdateBroadcast(true, false,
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
			sendDbUpdateBroadcast(true, false, (eventLongChat.groupId > 0),
					conversationId, 7,
					DatabaseOperation.INSERT);
		}

		// True for an incoming message that stayed unread because its conversation is not visible;
		// only that case raises a notification update.
		final boolean incomingNotifyDisabled = eventLongChat.direction == 2
				&& eventLongChat.readStatus == 0;

		if (incomingNotifyDisabled) {
			MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
		}

		SmartChatEngine.getInstance().getEventNotifier()
				.onLongChatEvent(eventLongChat, eventLongChat.number);
	}

	// delete SMS group case from app DB as well as native DB
	public static ConversationEvent deleteGroupEvent(Context context, int groupId, int eventId, int eventType)
	{
		// Deletes one group event of type 1 or 10, 3, 4 or 7 unless its row is locked, removing
		// its delivery rows and, for SMS and MMS, the platform copies. When it is not locked,
		// group_info and group_members are removed once the group has no MMS and no SMS rows left
		// (chat rows are not counted), and the rebuilt summary is returned. A locked event returns
		// null with nothing changed; a missing row counts as unlocked.
		Log2.debug(TAG, "Enter deleteGroupEventFromDB for groupId : "+groupId + " eventId : " + eventId + " eventType : " + eventType);
		
		boolean isLocked = false;
		Cursor smsCursor = null;
		Cursor mmsCursor = null;
		Cursor mappedMsgCursor = null;
		
		ArrayList<String> messageIdList = new ArrayList<String>();
		Uri deleteUri = null;
		
		// SMS events (types 1 and 10)
		if(eventType == 1 || eventType == 10)
			{
				Log2.debug(TAG, "deleteGroupEventFromDB SMS case eventId : " + eventId);
				String mesageId = "";
				
				smsCursor = context
						.getContentResolver()
						.query(ProviderUris.SmsUris.CONTENT_URI,
								null,
								"_id = ?",				
								new String[] { "" + eventId }, null);
				
				try {
					if (smsCursor != null)
						Log2.debug(TAG, "deleteGroupEventFromDB SMS smsCursor.getCount() : " + smsCursor.getCount());
					if (smsCursor != null && smsCursor.getCount() > 0) {
						smsCursor.moveToFirst();
						mesageId = smsCursor
								.getString(smsCursor.getColumnIndex("message_id"));
						Log2.debug(TAG, "deleteGroupEventFromDB SMS mesageId : " + mesageId);
						isLocked = (smsCursor.getInt(smsCursor
								.getColumnIndex("locked")) == 0) ? false : true;

						Log2.debug(TAG, "isLocked : " + isLocked);
						if (!isLocked) {
								// The SMS's own platform id leads the list and mapped platform ids
								// for the same message follow, so one platform delete covers every
								// copy.
								messageIdList.add(mesageId);
								// delete the same message from GroupDeliveryStatus DB
								int GroupDeliveryStatusCount = context.getContentResolver().delete(
										ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, "message_id = ?",
										new String[] { "" + mesageId });
								
								Log2.debug(TAG, "count deleted from GroupDeliveryStatus = : "+ GroupDeliveryStatusCount);
								// Get Mapped message DB mappedMsgId
								mappedMsgCursor = AppContext.getContext().getContentResolver().query(ProviderUris.MsgidMappingUris.CONTENT_URI,
										null, "msg_id = ?", new String[] { "" + mesageId }, null);

								if (mappedMsgCursor != null && mappedMsgCursor.getCount() > 0) {
									while (mappedMsgCursor.moveToNext()) {
										String mappedMsgId = mappedMsgCursor.getString(mappedMsgCursor
												.getColumnIndex("map_messageid"));
										Log2.debug(TAG, "deleteGroupEventFromDB mappedMsgId : " + mappedMsgId);
										// Add mappedMsgId
										messageIdList.add(mappedMsgId);
									}
								}
								
								// The mapping rows are deleted after their ids were read into
								// messageIdList.
								int rowDeletedMappedMsg = context
										.getContentResolver()
										.delete(ProviderUris.MsgidMappingUris.CONTENT_URI,
												"msg_id = ?",
												new String[] { "" + mesageId });
								
								Log2.debug(TAG, "deleteGroupEventFromDB rowDeletedMappedMsg: " + rowDeletedMappedMsg);
								
								// Build framework level delete
								StringBuffer smsMessageId = new StringBuffer();
								// Builds "(_id = ? OR _id = ?)" with one placeholder per id;
								// messageIdsCount counts down so no OR follows the last term.
								// Example: ids 12 and 40 give "(_id = ? OR _id = ?)" with
								// arguments {"12", "40"}.
								int messageIdsCount = messageIdList.size();
								String[] msgIdToDelete = new String[messageIdsCount];
								int i = 0;
								for (String msgId : messageIdList) {
									if (smsMessageId.length() == 0)
										smsMessageId.append("(");

									smsMessageId.append("_id")
											.append(" = ?");

									msgIdToDelete[i++] = msgId;

									if (messageIdsCount > 1) {
										smsMessageId.append(" OR ");
									}
									messageIdsCount = messageIdsCount - 1;

								}
								// Close Brackets
								if (smsMessageId.length() > 0)
									smsMessageId.append(")");
								
								if(msgIdToDelete.length > 0 ){
									for(int j = 0 ; j<msgIdToDelete.length; j++){
										Log2.debug(TAG, "deleteGroupEventFromDB msgIdToDelete: " + msgIdToDelete[j]);
									}
								}
								
								Log2.debug(TAG, "deleteGroupEventFromDB: msgIdsWhere String :" + smsMessageId);
								
								// The collected ids are bound as selection arguments rather than
								// placed in the text.
								int rowDeletedNativeMsg = context
										.getContentResolver()
										.delete(Uri.parse("content://sms"), smsMessageId.toString(),
												msgIdToDelete);
								Log2.debug(TAG, "deleteGroupEventFromDB rowDeletedNativeMsg: " + rowDeletedNativeMsg);
						} 
					}
				} finally {
					if (smsCursor != null)
						smsCursor.close();
					if(mappedMsgCursor != null)
						mappedMsgCursor.close();
				}
				Log2.debug(TAG, "eventId : " + eventId);
				if (!isLocked) {

					// The app row is deleted after its platform copies, whose ids were read from
					// it.
					context.getContentResolver().delete(
							ProviderUris.SmsUris.CONTENT_URI, "_id = ?",
							new String[] { "" + eventId });
				} 	
			} 
			else if (eventType == 3)
			{

				String pduId = "";
				deleteUri = ProviderUris.MmsUris.CONTENT_URI;
				mmsCursor = context.getContentResolver().query(deleteUri, null,"_id = ?", new String[] { "" + eventId }, null);	
				
				try {
					if (mmsCursor != null && mmsCursor.getCount() > 0) {
						mmsCursor.moveToFirst();
						pduId = mmsCursor.getString(mmsCursor.getColumnIndex("pdu_id"));
						Log2.debug(TAG, "mesageId : " + pduId);
						isLocked = (mmsCursor.getInt(mmsCursor.getColumnIndex("locked")) == 0) ? false : true;
						Log2.debug(TAG, "isLocked : " + isLocked);
						if (!isLocked) {
							context.getContentResolver().delete(
									ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, "message_id = ?",
									new String[] { "" + pduId });
							
							// Delete for framework message
							Uri deleteNativeMmsUri = ContentUris.withAppendedId(Uri.parse("content://mms"),Long.parseLong(pduId));
							context.getContentResolver().delete(deleteNativeMmsUri, null, null);
					}
					}
				} finally {
					if (mmsCursor != null)
						mmsCursor.close();
				
				}
				Log2.debug(TAG, "eventId : " + eventId);
				if (!isLocked) {
					context.getContentResolver().delete(
							ProviderUris.MmsUris.CONTENT_URI, "_id = ?",
							new String[] { "" + eventId });
		        
				}
			}
			else if (eventType == 4)
			{
				
				String mesageId = "";
				deleteUri = ProviderUris.ChatUris.CONTENT_URI;
				smsCursor = context.getContentResolver().query(deleteUri, null,"_id = ?", new String[] { "" + eventId }, null);	
				
				try {
					if (smsCursor != null && smsCursor.getCount() > 0) {
						smsCursor.moveToFirst();
						mesageId = smsCursor.getString(smsCursor.getColumnIndex("message_id"));
						Log2.debug(TAG, "mesageId : " + mesageId);
						isLocked = (smsCursor.getInt(smsCursor.getColumnIndex("locked")) == 0) ? false : true;							
						Log2.debug(TAG, "isLocked : " + isLocked);
						if(!isLocked) {
							context
									.getContentResolver()
									.delete(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI,
											"message_id = ?",
											new String[] { "" + mesageId });
							
						}
					}
				} finally {
					if (smsCursor != null)
						smsCursor.close();
				
				}
				if(!isLocked) {
					context.getContentResolver().delete(
							ProviderUris.ChatUris.CONTENT_URI, "_id = ?",
							new String[] { "" + eventId });	        	
				}
			}
			else if (eventType == 7)
			{
				
				String mesageId = "";
				deleteUri = ProviderUris.LongChatUris.CONTENT_URI;
				smsCursor = context.getContentResolver().query(deleteUri, null,"_id = ?", new String[] { "" + eventId }, null);	
				
				try {
					if (smsCursor != null && smsCursor.getCount() > 0) {
						smsCursor.moveToFirst();
						mesageId = smsCursor.getString(smsCursor.getColumnIndex("message_id"));
						Log2.debug(TAG, "mesageId : " + mesageId);
						isLocked = (smsCursor.getInt(smsCursor.getColumnIndex("locked")) == 0) ? false : true;							
						Log2.debug(TAG, "isLocked : " + isLocked);
						if (!isLocked) {
							// delete the same message from GroupDeliveryStatus DB
							context
									.getContentResolver()
									.delete(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI,
											"message_id = ?",
											new String[] { "" + mesageId });
							
						}							
					} 
				} finally {
					if (smsCursor != null)
						smsCursor.close();
				}
				if(!isLocked) {
					context.getContentResolver().delete(
							ProviderUris.LongChatUris.CONTENT_URI, "_id = ?",
							new String[] { "" + eventId });         
				}
			}
			
			// Reached for any unlocked outcome, including an event type not handled above, so the
			// group cleanup and summary rebuild run then too.
			if(!isLocked) {
			
				// count the Mms items of this group
				mmsCursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null,"group_id = ?", new String[] { "" + groupId }, null);
				int mMsGroupCount = 0;
				
				try{
					if(mmsCursor != null){
						mMsGroupCount = mmsCursor.getCount();
						Log2.debug(TAG, "mMsGroupCount : "+mMsGroupCount);
					}
				} finally{
					if(mmsCursor!=null){
						mmsCursor.close();
					}
				}
				
				// count the Sms items of this group
				smsCursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null,"group_id = ?", new String[] { "" + groupId }, null);
				int smsGroupCount = 0;
				try{
					if(smsCursor != null){
						 smsGroupCount = smsCursor.getCount();
						Log2.debug(TAG, "smsGroupCount : "+smsGroupCount);
					}
				} finally{
					if(smsCursor != null)
						smsCursor.close();
				}
				
				// no more group items left: remove the group and its members
				if(mMsGroupCount == 0 && smsGroupCount == 0){
					Log2.debug(TAG, "deleting group info and group members table: mMsGroupCount: "+mMsGroupCount+" smsGroupCount: "+smsGroupCount);
					context
							.getContentResolver().delete(ProviderUris.GroupInfoUris.CONTENT_URI, "_id = ?",
									new String[] { "" + groupId });  
					
					context
							.getContentResolver().delete(ProviderUris.GroupMembersUris.CONTENT_URI, "group_id = ?",
									new String[] { "" + groupId });
				}
				
				// updateConversationForGroup deletes the group's conversation rows when nothing of
				// the group is left, otherwise writes the newest event as the summary.
				ConversationEvent convModel = updateConversationForGroup(context, groupId);
				return convModel;
				
			}
			
		return null;
	}
		
	
	// insert an entry to the DeferredEvent Table
	public static void insertDeferredMessage(Context c,
			NgnEventDeferred eventDeferredToAdd) 
	{
		Log2.info(TAG, "Enter insertDeferredMessage");		
		Log2.info(TAG, "Enter insertDeferredMessage num: "+eventDeferredToAdd.number);
		
		Uri insertedEventDeferredUri = null;
	
		ContentValues eventDeferredToAddCV = new ContentValues();

		// The deferred row keeps the data, number and size; the parsed row id is only logged, and
		// a null insert URI would throw when parsed.
		eventDeferredToAddCV.put("_data",
				eventDeferredToAdd.data);
		eventDeferredToAddCV.put("number",
				eventDeferredToAdd.number);
		eventDeferredToAddCV.put("size",
				eventDeferredToAdd.size);
		
		insertedEventDeferredUri = c.getContentResolver().insert(ProviderUris.DeferredMessageUris.CONTENT_URI,
				eventDeferredToAddCV);
		
		Log2.info(TAG, " insertDeferredMessage insertURI: "+insertedEventDeferredUri);
		
		int defMsgId = Integer.parseInt(insertedEventDeferredUri
				.getLastPathSegment());
		
		Log2.info(TAG, "Exit insertDeferredMessage defMsgId: "+defMsgId);
		
	}
		
	// insert entries to ConversationDetail Table
	public static void insertConversationDetail(Context c, ContactItem contactItem, int groupID, int count){
		Log2.debug(TAG, "Enter insertConversationDetail userId: " + groupID);
		
		ContentValues eventDetailToAdd = new ContentValues();		
	    // Column values come from ContactItem as filled by insertConversationEventToDB; the
	    // groupID parameter receives a user_info id and is stored as user_id.
	    eventDetailToAdd.put("conversation_id",  contactItem.rawId);
	    eventDetailToAdd.put("event_id",  contactItem.position);
	    eventDetailToAdd.put("event_type",  contactItem.rank);    
	    eventDetailToAdd.put("user_id",  groupID);
	    eventDetailToAdd.put("timestamp",  contactItem.lastContacted);
	    
	    c.getContentResolver().insert(ProviderUris.ConversationDetailUris.CONTENT_URI, eventDetailToAdd);
	}
	
	private static int createConversationForMultipleContact(Context context, String multiContactAddresses, ConversationEvent event) {
		Log2.info(TAG, "Enter  createConversationForMultipleContact");
		// The row is marked ambiguous by address_id and group_id -1 and lists the comma-joined
		// address ids; the new row id is returned.
		ContentValues values = new ContentValues();
		Integer noId = -1;
		values.put("address_id", noId);
		values.put("group_id", noId);
		values.put("multi_con_addrs", multiContactAddresses);
		values.put("attachment_type", event.errorType);
		values.put("event_direction", event.subscriptionId);
		values.put("event_type", event.type);
		values.put("snippet", event.address);
		values.put("timestamp", event.timestamp);
		return Integer.parseInt(context.getContentResolver().insert(ProviderUris.ConversationsUris.CONTENT_URI, values)
				.getLastPathSegment());
	}
	
	// creates a conversation only for events of type 1, otherwise returns -1
	private static int createConversationForSingleAddress(Context context, int addressId, ConversationEvent event) {
		Log2.info(TAG, "Enter  createConversationForSingleAddress");
		int eventType = event.type;
		int conversationId = -1;
		// Call inserters set other types, so a call with no existing conversation creates no row
		// here and gets -1.
		if (eventType == 1) {
			ContentValues values = new ContentValues();
			values.put("address_id", addressId);
			values.put("group_id", -1);
			values.put("attachment_type", event.errorType);
			values.put("event_direction", event.subscriptionId);
			values.put("event_type", event.type);
			values.put("snippet", event.address);
			values.put("timestamp", event.timestamp);
			conversationId = Integer.parseInt(context.getContentResolver().insert(ProviderUris.ConversationsUris.CONTENT_URI, values)
					.getLastPathSegment());
		}
		return conversationId;
	}
	 
	/**
	 * Locks or unlocks a message in the platform and app stores. For SMS and MMS the platform id
	 * is read from the app row (message_id or pdu_id) unless isAlreadyLocked says eventId is
	 * already that id; updateLockState then writes the platform rows, and updateLockUnlockToEvent
	 * writes the app row, converting back from the platform id when isAlreadyLocked. Other types
	 * change the app row only. A lookup miss leaves messageId at 0.
	 */
	public static void lockUnlockMessage(final Context context,
			int eventId, int type, boolean isLocked, boolean isAlreadyLocked) {
		Log2.debug(TAG, "Enter lockUnlock : isLocked " + isLocked);
		
		Cursor smsCursor = null;
		Cursor mmsCursor = null;
		// With isAlreadyLocked set, eventId is already the native id, so no lookup happens.
		int messageId = isAlreadyLocked ? eventId : 0;
		
		if(!isAlreadyLocked){
			if(type == 1 || type == 10)
			{
				Log2.debug(TAG, "lock Sms for sms id: " + eventId);
				smsCursor = context
						.getContentResolver()
						.query(ProviderUris.SmsUris.CONTENT_URI,
								new String[] { "message_id" },
								"_id = ?",
								new String[] { "" + eventId }, null);
				
				Log2.debug(TAG, "smsCursor : " + smsCursor);
				Log2.debug(TAG, "smsCursor.getCount() : " + smsCursor.getCount());

				try {
					if (smsCursor != null && smsCursor.getCount() > 0) {
						smsCursor.moveToFirst();
						messageId = smsCursor
								.getInt(smsCursor.getColumnIndex("message_id"));

						
					}
				} finally {
					if (smsCursor != null)
						smsCursor.close();
				}
			} 
			else if (type == 3)
			{
				Log2.debug(TAG,"lock Mms for mms id : " + eventId);
				 
				mmsCursor = context.getContentResolver().query(
											ProviderUris.MmsUris.CONTENT_URI,
											new String[] { "pdu_id" },
											"_id = ?",
											new String[] { "" + eventId }, null);
				Log2.debug(TAG, "mmsCursor.getCount() : " + mmsCursor.getCount());

				try {
					if (mmsCursor != null && mmsCursor.getCount() > 0) {
						mmsCursor.moveToFirst();
						messageId = mmsCursor
								.getInt(mmsCursor.getColumnIndex("pdu_id"));

					}
				} finally {
					if (mmsCursor != null)
						mmsCursor.close();

				}
			} 
		}
		
		// Only SMS and MMS have platform copies, so chat, long chat, voice chat and calls skip the
		// platform update.
		if(type == 3 || type == 1 || type == 10) 
		{
			updateLockState(context, type, messageId, isLocked);
		}	
		
		updateLockUnlockToEvent(context, eventId, type, isLocked, isAlreadyLocked);
		
	}
	
	/**
	 * For SMS, updates the platform row and every platform SMS listed for it in the msgid mapping
	 * table, so the copies of one message are locked together; for MMS, only the platform MMS row
	 * with that pdu id.
	 */
	private static void updateLockState(final Context context, int type, int messageId, boolean isLocked) {
		
		ContentValues smsValues = new ContentValues();
		ContentValues mershValues = new ContentValues();
		
		if (type == 1 || type == 10) {
			Log2.debug(TAG,"lock Sms for sms id: " + messageId);
			smsValues.put("locked", (isLocked) ? 1 : 0);
			context.getContentResolver().update(
					Uri.parse("content://sms"), smsValues, "_id = ?",
					new String[] { "" + messageId });

			Cursor mappedMsgCursor = AppContext.getContext().getContentResolver().query(
					ProviderUris.MsgidMappingUris.CONTENT_URI,
					null,
					"msg_id = ?",
					new String[] { "" + messageId }, null);
			try {
				if (mappedMsgCursor != null && mappedMsgCursor.getCount() > 0) {
					while (mappedMsgCursor.moveToNext()) {
						String mappedMsgId = mappedMsgCursor.getString(mappedMsgCursor
								.getColumnIndex("map_messageid"));
						Log2.debug(TAG, "updateNativeApplicationsForLockUnlock mappedMsgId : " + mappedMsgId);
						ContentValues lockvalues = new ContentValues();
						lockvalues.put("locked",(isLocked) ? 1 : 0);

						int rowUpdateNativeLock = context
								.getContentResolver()
								.update(Uri.parse("content://sms"), lockvalues,
										"_id = ?",
										new String[] { "" + mappedMsgId });
						
						Log2.debug(TAG, "updateNativeApplicationsForLockUnlock rowUpdateNativeLock: "
								+ rowUpdateNativeLock);
					}
				}
			} finally {
				if (mappedMsgCursor != null)
					mappedMsgCursor.close();

			}
		} else if (type == 3)
		{	
			
			Log2.debug(TAG, "lock Mms for mms id : " + messageId);
			mershValues.put("locked", (isLocked) ? 1 : 0);
			context.getContentResolver().update(Uri.parse("content://mms"), mershValues, "_id = ?", new String[] { "" + messageId });
		}
			
	}
		
	/**
	 * Counts group_info rows through an aggregate column aliased as count; 0 is returned when the
	 * query yields no row.
	 */
	public static int getGroupCount2(Context context){
		 Log2.debug(TAG, "Enter  getGroupCount()");
		Cursor c = null;
		int count=0;
		
		c = context.getContentResolver().query(ProviderUris.GroupInfoUris.CONTENT_URI, new String[]{"count('x')" + " as count"} , null, 
				null, null);
        try {
			if (c != null && c.getCount()>0) {
				c.moveToNext();
				count = c.getInt(c.getColumnIndex("count"));
			}
		} finally{
			if(c != null)
				c.close();
		}
        
        return count;
	}
	
	/**
	 * The number is compared as given against e164_number, so callers must pass the stored form;
	 * the result holds each distinct address id and is empty when nothing matches.
	 */
	public static HashSet<Integer> getAddressIdsForNumber(Context context, String number) {
		Log2.debug(TAG, "Enter getAddressIdsForNumber : "+number);
		Cursor c = null;
		HashSet<Integer> addIdList = new HashSet<Integer>();
		try {
			c = context.getContentResolver().query(ProviderUris.UserInfoUris.CONTENT_URI,
					new String[] { "address_id" },
					"e164_number = ?",
					new String[] { number }, null);
			if( c != null && c.getCount()!=0)
			{
				while(c.moveToNext())
				{
					addIdList.add(c.getInt(c.getColumnIndex("address_id")));
				
				}
			} 
		} finally {
			if(c !=null)
				c.close();
		}
		Log2.debug(TAG, "addIdList size is  : "+addIdList.size());
		return addIdList;
	}
	
	/**
	 * Removes hyphens, spaces and parentheses only; digits, "+" and "#" remain. Example: "+1 (555)
	 * 010-0000" becomes "+15550100000". A null number returns null.
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
		
		if (phoneNumber == null) {
			Log2.info(TAG, "phoneNumber == null");
			return null;
		}
		return phoneNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
		
	}

    /**
     * Finds the app row _id whose platform id column matches: message_id for 1 and 10, call_id for
     * 2 and 8, pdu_id for 3. A miss or any other type returns -1, unlike
     * getSmartChatEventIdFromNativeId, which returns the input id on a miss.
     */
    public static int getEventIdByNativeId2(Context ctx, int nativeEventId,
            int eventType) {
        int eventId = -1;
        Logger.debug(TAG, "Enter getEventIdByNativeId() : nativeEventId : "
                + nativeEventId + " eventType: " + eventType);
        Cursor msgCountcursor = null;
        switch (eventType) {
        case 1:
        case 10:
            msgCountcursor = ctx.getContentResolver().query(
                    ProviderUris.SmsUris.CONTENT_URI, new String[] {
                        "_id"
                    }, "message_id = ?",
                    new String[] {
                        nativeEventId + ""
                    }, null);
            break;
        case 2:
        case 8:
            msgCountcursor = ctx.getContentResolver().query(
                    ProviderUris.CallUris.CONTENT_URI, new String[] {
                        "_id"
                    }, "call_id = ?",
                    new String[] {
                        nativeEventId + ""
                    }, null);
            break;
        case 3:
            msgCountcursor = ctx.getContentResolver().query(
                    ProviderUris.MmsUris.CONTENT_URI, new String[] {
                        "_id"
                    }, "pdu_id = ?",
                    new String[] {
                        nativeEventId + ""
                    }, null);
            break;
        default:
            break;
        }
        if (msgCountcursor != null) {
            try {
                if (msgCountcursor.getCount() > 0) {
                    msgCountcursor.moveToFirst();
                    switch (eventType) {
                    case 1:
                    case 10:
                        eventId = msgCountcursor
                                .getInt(msgCountcursor.
                                        getColumnIndex("_id"));
                        break;
                    case 2:
                    case 8:
                        eventId = msgCountcursor
                                .getInt(msgCountcursor.
                                        getColumnIndex("_id"));
                        break;
                    case 3:
                        eventId = msgCountcursor
                                .getInt(msgCountcursor.
                                        getColumnIndex("_id"));
                        break;
                    }
                }
            } finally {
                if (msgCountcursor != null) {
                    msgCountcursor.close();
                }
            }
        }
        return eventId;

    }

    /**
     * Returns the number column of the first user_info row with that e164_number, or null; the
     * query goes through the application context rather than the one passed in.
     */
    public static String getNumberFromE1642(Context context, String e164Num) {
        Logger.debug(TAG, "Enter getNumberFromE164() : e164Num : " + e164Num);
        String number = null;
        Cursor conversationCursor = null;
        conversationCursor = AppContext.getContext().getContentResolver()
                .query(ProviderUris.UserInfoUris.CONTENT_URI, null,
                        "e164_number = ? ",
                        new String[] {
                            e164Num
                        }, null);
        try {
            if (conversationCursor != null && conversationCursor.getCount() > 0) {
                conversationCursor.moveToFirst();
                number = conversationCursor
                        .getString(conversationCursor
                                .getColumnIndexOrThrow("number"));
            }
        } finally {
            if (conversationCursor != null) {
                conversationCursor.close();
            }
        }
        Logger.debug(TAG, "Exit getNumberFromE164() : number : " + " : "
                + number);
        return number;
    }

    /**
     * A non-null number takes precedence over contactId; with neither, nothing is deleted and 0 is
     * returned.
     */
    public static int eraseHistory(Context context, int contactId, String number) {
        Logger.debug(TAG, "Enter eraseHistory for number: " + number + " contactId: "
                + " " + contactId);
        int delCount = 0;
        if (number != null) {
            delCount = PhoneUtils.deleteHistoryForNumber(number);
        } else if (contactId > 0) {
            delCount = PhoneUtils.deleteHistoryForContact(context, contactId);
        }
        Logger.debug(TAG, "Exit eraseHistory for delCount: " + delCount);
        return delCount;
    }

    // Event types: 1/10 SMS, 2/8 call, 3 MMS.
    public static int deleteEventFromDB(Context context, int contactId,
            String tempNumber, int eventId, int eventType,
            boolean isEraseHistory, boolean isUpdateNative)
    {
        // Deletes one app event unless its row is locked, in which case 0 is returned. With
        // isUpdateNative, the platform SMS, call log or MMS copy is deleted first, using the id
        // from getNativeIdFromSmartChatEventId; chat, long chat and voice chat have no platform
        // copy. The detail rows are then removed and summaries rebuilt before the event row goes,
        // and the count of deleted event rows is returned.
        Logger.debug(TAG, "Enter deleteEventFromDB for contactId: " + contactId
                + " tempNumber: " + tempNumber + " eventId: " + eventId
                + " eventType: " + eventType);
        Logger.debug(TAG, "deleteEventFromDB for isEraseHistory: "
                + isEraseHistory + " isUpdateNative: " + isUpdateNative);
        Cursor cursor = null;
        // The number is reduced to NgnPhoneNumber.getNumber() form so getAddressId can match it
        // against e164_number below.
        String number = new NgnPhoneNumber(tempNumber).getNumber();
        boolean isLocked = false;
        switch (eventType) {
            case 1:
            case 10:
                cursor = context.getContentResolver().query(
                        ProviderUris.SmsUris.CONTENT_URI, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = (cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 2:
            case 8:
                cursor = context.getContentResolver().query(
                        ProviderUris.CallUris.CONTENT_URI, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 3:
                cursor = context.getContentResolver().query(
                        ProviderUris.MmsUris.CONTENT_URI, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 4:
                cursor = context.getContentResolver().query(
                        ProviderUris.ChatUris.CONTENT_URI, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 5:
                cursor = context.getContentResolver().query(
                        ProviderUris.VoiceChatUris.CONTENT_URI, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 7:
                cursor = context.getContentResolver().query(
                        ProviderUris.LongChatUris.CONTENT_URI, null, "_id = ?",
                        new String[] {
                            eventId + ""
                        }, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        isLocked = cursor.getInt(cursor
                                .getColumnIndex("locked")) != 0;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
        }
        Logger.debug(TAG, "isEraseHistory: " + isEraseHistory
                + " isLocked: " + isLocked);
        // Any locked event is kept whatever isEraseHistory says.
        if ((isEraseHistory && isLocked) || (isLocked)) {
            Logger.info(TAG, "Exit deleteEventFromDB isdeleted:" + 0);
            return 0;
        }
        if (isUpdateNative) {
            Logger.info(TAG, "isUpdateNative");
            int nativeEventId = getNativeIdFromSmartChatEventId(context,
                    eventId, eventType);
            switch (eventType) {
                case 1:
                case 10:
                    Logger.debug(TAG, "delete Sms for sms id: " + nativeEventId);
                    if (isUpdateNative) {
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://sms"), nativeEventId);
                        context.getContentResolver().delete(deleteUri, null, null);
                    }
                    break;

                case 2:

                case 8:
                    Logger.debug(TAG, "delete call for call id: " + nativeEventId);
                    if (isUpdateNative) {
                        context.getContentResolver().delete(
                                CallLog.Calls.CONTENT_URI,
                                "_id = ?",
                                new String[] {
                                    nativeEventId + ""
                                });
                    }
                    break;
                case 3:
                    Logger.debug(TAG, "delete Mms for pdu id: " + nativeEventId);
                    if (isUpdateNative) {
                        Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://mms"), nativeEventId);
                        context.getContentResolver().delete(deleteUri, null, null);
                    }
                    break;

                default:
                    break;

            }
        }
        // Must run before the event row is deleted: deleteConversationDetail reads a long chat
        // row's _data to remove its file, and the address id lets it refresh ambiguous
        // conversations for that address.
        deleteConversationDetail(context, getAddressId(context, number, contactId), eventId, eventType);
        int isdeleted = 0;
        Logger.info(TAG, "deleteEventFromDB eventType:" + eventType);
        switch (eventType) {
            case 1:
            case 10:
                Logger.info(TAG, "deleteEventFromDB SMS before delete:" + eventType);
                isdeleted = context.getContentResolver().delete(ProviderUris.SmsUris.CONTENT_URI,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 2:
            case 8:
                isdeleted = context.getContentResolver().delete(ProviderUris.CallUris.CONTENT_URI,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 3:
                isdeleted = context.getContentResolver().delete(ProviderUris.MmsUris.CONTENT_URI,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 4:
                isdeleted = context.getContentResolver().delete(ProviderUris.ChatUris.CONTENT_URI,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 5:
                isdeleted = context.getContentResolver().delete(ProviderUris.VoiceChatUris.CONTENT_URI,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
            case 7:
                isdeleted = context.getContentResolver().delete(ProviderUris.LongChatUris.CONTENT_URI,
                        "_id = ?",
                        new String[] {
                            eventId + ""
                        });
                break;
        }
        Logger.info(TAG, "Exit deleteEventFromDB isdeleted:" + isdeleted);
        return isdeleted;
    }

    public static void updateWiFiSmsRetryCount(String number, int messageId,
            int count) {
        Logger.debug(TAG, "Enter updateWiFiSmsRetryCount : " + messageId + " count: "
                + count);
        ContentValues msgValue = new ContentValues();
        // Sets retrycnt on every app SMS row whose message_id equals the platform id; the number
        // of rows changed is only logged.
        msgValue.put("retrycnt", count);
        int rowsUpdated = AppContext.getContext().getContentResolver()
                .update(
                        ProviderUris.SmsUris.CONTENT_URI,

                        msgValue,
                        "message_id = ?",
                        new String[] {
                            "" + messageId
                        });
        Logger.debug(TAG, "Exit updateWiFiSmsRetryCount : rowsUpdated : "
                + rowsUpdated);
    }

    /**
     * Copies callEvent.read onto the app call row whose call_id equals callEvent.callId and
     * returns 1 only when the stored value differed and an update was issued; a missing row or an
     * equal value returns 0.
     */
    public static int updateCallReadStatus(final Context context,
                                           final NgnEventCall callEvent) {
        int isUpdate = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderUris.CallUris.CONTENT_URI,
                    new String[] {
                        "read"
                    },
                    "call_id = ?",
                    new String[] {
                        callEvent.callId + ""
                    }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int isReaded = cursor.getInt(cursor
                        .getColumnIndex("read"));
                if (callEvent.read != isReaded) {
                    ContentValues cValues = new ContentValues();
                    cValues.put("read", callEvent.read);
                    context.getContentResolver().update(
                            ProviderUris.CallUris.CONTENT_URI,
                            cValues,
                            "call_id = ?",
                            new String[] {
                                callEvent.callId + ""
                            });
                    isUpdate = 1;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isUpdate;
    }
    
    public static void deleteConversationDetail(Context context, int addressid, int cdvId, int eventType)
    {
        // Removes each detail row of the event, one per user and conversation it was linked to,
        // deleting a long chat's file along the way, then rebuilds the affected conversations.
        // Afterwards every ambiguous conversation that lists addressid is refreshed with the user
        // ids collected. cdvId is an app event row id.
        Logger.info(TAG, "Enter deleteConversationDetail");
        String whereBuffer = null;
        HashSet<Integer> usersId = new HashSet<Integer>();
        
        Cursor convDetailCursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI, null,
                "event_id = ? AND event_type = ? ", new String[] { cdvId + "", eventType + "" }, null);
        try {
            if (convDetailCursor != null && convDetailCursor.getCount() > 0)
            {
                // A Set keeps each affected conversation once, so a conversation linked through
                // two users is rebuilt a single time.
                Set<Integer> conversationIds = new HashSet<Integer>();
                while (convDetailCursor.moveToNext()) {
                    int conversationId = convDetailCursor.getInt(convDetailCursor.getColumnIndex("conversation_id"));
                    usersId.add(convDetailCursor.getInt(convDetailCursor.getColumnIndex("user_id")));
                    conversationIds.add(conversationId);
                    int conversationDetailId = convDetailCursor.getInt(convDetailCursor.getColumnIndex("_id"));

                    // Long chat events keep their content in a file that is removed with the event.
                    if (convDetailCursor.getInt(convDetailCursor.getColumnIndex("event_type")) == 7) {

                        whereBuffer = "_id= ?";
                        Logger.verbose(TAG, " whereBuffer : " + whereBuffer);
                        Cursor chatCursor = context.getContentResolver()
                                .query(
                                        ProviderUris.LongChatUris.CONTENT_URI, new String[] { "_data" },
                                        whereBuffer,
                                        new String[] {
                                            cdvId + ""
                                        }, null);
                        chatCursor.moveToNext();
                        Logger.verbose(TAG, " chatCursor : " + chatCursor);
                        String _data = chatCursor
                                .getString(chatCursor
                                        .getColumnIndex("_data"));
                        chatCursor.close();
                        Logger.verbose(TAG, " filePath : " + _data);
                        if (_data != null) {
                            File file = new File(_data);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                                        
                    
                    context.getContentResolver().delete(ProviderUris.ConversationDetailUris.CONTENT_URI, "_id = ?", new String[] { conversationDetailId + "" });
                }
                // Runs after all detail rows are gone, so each rebuilt summary reflects the next
                // newest remaining event.
                updateConversations2(context, conversationIds);
            }
        }finally {
            if (convDetailCursor != null) {
                convDetailCursor.close();
            }
        }
        
        // Ambiguous rows are scanned even when no detail row was found, in which case usersId is
        // empty.
        int myAddressId = addressid;
        Logger.info(TAG, "Update ambiguous conversation for the address if any exists");
        
        Cursor conversationCursor = null;
        conversationCursor = AppContext.getContext()
                .getContentResolver()
                .query(
                        ProviderUris.ConversationsUris.CONTENT_URI,
                        null,
                        "address_id = -1 AND group_id = -1",
                        null, null);

        try {
            if (conversationCursor != null && conversationCursor.getCount() > 0) {

                while (conversationCursor.moveToNext()) {
                    int amb_id = conversationCursor.getInt(conversationCursor
                            .getColumnIndex("_id"));
                    for (String id : conversationCursor.getString(conversationCursor
                            .getColumnIndex("multi_con_addrs")).split(",")) {
                        // Each stored id is parsed and compared with the address id; a
                        // conversation listing the address several times is refreshed once per
                        // listing.
                        if ((Integer.valueOf(id)) == myAddressId) {

                            updateAmbiguousConversation(context, amb_id, usersId);
                        }

                    }
                }
            }
        } finally {
            if (conversationCursor != null) {
                conversationCursor.close();
            }
        }
    }
    
    public static void updateAmbiguousConversation(Context context, int conversationId, HashSet<Integer> usersId)
    {
        // Builds "user_id = a OR user_id = b" from usersId. When detail rows remain for those
        // users, the conversation takes the summary from getLastConversationForUser for one user,
        // the first the HashSet iterator yields; otherwise the conversation row is deleted.
        Logger.debug(TAG, "Enter updateAmbiguousConversations for conversationId : " + conversationId);
        Cursor convDetailCursor = null;
        StringBuffer buffer = new StringBuffer();

        Iterator<Integer> iterator = usersId.iterator();

        while (iterator.hasNext()) {
            if (buffer.length() > 0)
                buffer.append(" OR ");
            buffer.append("user_id").append(" = ")
                    .append(iterator.next());

        }

        convDetailCursor = context.getContentResolver().query(
                ProviderUris.ConversationDetailUris.CONTENT_URI, null,
                buffer.toString(), null, null);
        
        try {
            if (convDetailCursor != null && convDetailCursor.getCount() > 0) {
                Logger.info(TAG, "Conversation detail is present for conversation");
                iterator = usersId.iterator();
                if (iterator.hasNext()) {
                    ConversationEvent event = getLastConversationForUser(context, iterator.next());
                    ContentValues values = new ContentValues();
                    values.put("event_type", event.type);
                    values.put("timestamp", event.timestamp);
                    values.put("snippet", event.address);
                    values.put("attachment_type", event.errorType);
                    values.put("event_direction", event.subscriptionId);
                    context.getContentResolver().update(ProviderUris.ConversationsUris.CONTENT_URI, values, "_id = ?", new String[] { conversationId + "" });
                }
            }else{
                Logger.info(TAG,"Delete conversation if no reference of conversation in Conversation detail");
                context.getContentResolver().delete(ProviderUris.ConversationsUris.CONTENT_URI, "_id = ?", new String[] { conversationId + "" });
                
            }
        }finally {
            if (convDetailCursor != null) {
                convDetailCursor.close();
            }
        }
        
    }
    
    public static void updateConversations2(Context context, Set<Integer> conversationIds)
    {
        // For each id, a conversation with detail rows is refreshed by updateConversation and one
        // without is deleted; updateConversation itself also deletes a conversation that has no
        // detail rows.
        Logger.info(TAG, "Enter updateConversations(Set<Integer> conversationIds)");
        Cursor convDetailCursor = null;
        for (int convId : conversationIds)
        {
            Logger.debug(TAG, "convId: " + convId);
            convDetailCursor = context.getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI, null, "conversation_id = ?", new String[] { convId + "" }, null);
            try {
                if (convDetailCursor != null && convDetailCursor.getCount() > 0)
                {
                    Logger.verbose(TAG, "Conversation detail is present for conversation");
                    Logger.verbose(TAG, "Calling updateConversation");
                    updateConversation(context, convId);
                }else{
                    Logger.verbose(TAG,"Delete conversation if no reference of conversation in Conversation detail");
                    context.getContentResolver().delete(ProviderUris.ConversationsUris.CONTENT_URI, "_id = ?", new String[] { convId + "" });
                    
                }
            }finally {
                if (convDetailCursor != null) {
                    convDetailCursor.close();
                }
            }
        }
    }
    
    public static int updateTrackerById2(Context context, Tracker tracker)
    {
        // Overwrites every tracker column from trackerToValues on the row with tracker.id and
        // returns the rows changed; an exception is logged and 0 returned.
        Logger.info(TAG, "Enter updateTrackerById()");
        int rowsUpdated = 0;
        ContentValues values = trackerToValues(tracker);
        try {
            rowsUpdated = context.getContentResolver().update(ProviderUris.TrackerUris.CONTENT_URI, values, "_id = ?", new String[] { tracker.id + "" });
        } catch (Exception e) {
            Logger.error(TAG, "Exception in updateTrackerById " + e.getMessage());
        }
        return rowsUpdated;
    }
    

    public static boolean isValidSsid(String ssid) {

        // Rejects null, empty, "0x" in either case and any text containing unknownSsid regardless
        // of case. Example: "<Unknown SSID>" lowercases to contain "unknown ssid" and is rejected.
        if (ssid == null || ssid.isEmpty() || ssid.equalsIgnoreCase("0x")
                || ssid.equalsIgnoreCase("0X")
                || ssid.toLowerCase().contains(unknownSsid)) {
            Logger.debug(TAG, "returning ssid as bad " + ssid);
            return false;
        }
        return true;
    }

/**
 * A class Work as a database helper (Content resolver)
 * <p>
 * The purpose of this class is to encapsulate all the CRUD operations
 * with the database.
 * </p>
 */

	public static ArrayList<ConversationDetail> getGroupConversationDetail(int groupID,
			ArrayList<NgnPhoneNumber> numbers, int typeFilter) {
		// Reads the group's detail list from the native storage service, passing on the numbers
		// and the typeFilter.
		Logger2.info("SmartChat:ProviderUtil", "Enter getGroupConversationDetail : groupId : "
				+ groupID + " number.size() : " + numbers.size() + " threadId : "
				+ typeFilter);
		Logger2
				.info("SmartChat:ProviderUtil",
						"Kit-Kat and Above read group conversation detail from Native DB");
		return SmartChatEngine.getInstance().getNativeStorageService().getGroupConversationDetail(numbers, typeFilter);
	}

	public static void removeDefaultNumberForContact(Context context, String sNumber, int contactId,
			boolean isDefaultMessagingNumber) {
		// Clears the chosen default flag (messaging or call) on every user_info row of the
		// contact's first address, rather than on one number. A contact with no address makes no
		// change.
		Logger2.debug("SmartChat:ProviderUtil", "Enter removeDefaultNumberForContact number:"
				+ sNumber + " & contactId: " + contactId
				+ " isDefaultMessagingNumber : " + isDefaultMessagingNumber);
		int addressId = -1;
		Cursor addressCursor = null;
		try {
			addressCursor = context.getContentResolver().query(ProviderUris.AddressUris.CONTENT_URI, null, "contact_id = ?",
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
			context.getContentResolver().update(ProviderUris.UserInfoUris.CONTENT_URI, updateUserInfo,
					"address_id = ?", new String[] { "" + addressId });
		}

	}

	/**
	 * Marks one member's delivery of a message as done. The sender and message id are bound to
	 * four predefined member selections from ProviderUris in turn; each that finds a member sets
	 * that member's delivery_status row for the message to 1 and broadcasts when a row changed.
	 * Several selections may match, each producing its own update and broadcast.
	 */
	public static void updateGroupDeliveryMessageStatus(Context context, String messageId,
			String from) {
		Logger2.debug("SmartChat:ProviderUtil", "Enter updateGroupDeliveryMessageStatus messageId : "
				+ messageId + " and fromUri : " + from);
		Cursor memberIdCursor = context.getContentResolver().query(ProviderUris.GroupMembersUris.CONTENT_URI,
				new String[] { "_id" }, ProviderUris.GroupDeliveryStatusUris.MEMBER_SELECTION_CHAT,
				new String[] { "" + from, "" + messageId }, null);
		if (memberIdCursor != null) {
			try {
				if (memberIdCursor.getCount() > 0) {
					// Only the first matching member is updated for each selection.
					memberIdCursor.moveToNext();
					int memberId = memberIdCursor.getInt(memberIdCursor
							.getColumnIndex("_id"));
					Logger2.debug("SmartChat:ProviderUtil", "memberId : " + memberId);
					ContentValues updateValues = new ContentValues();
					updateValues.put("delivery_status", 1);
					int count = context.getContentResolver().update(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, updateValues,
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
		
		Cursor cursor=  context.getContentResolver().query(ProviderUris.GroupMembersUris.CONTENT_URI,
				new String[] { "_id" }, ProviderUris.GroupDeliveryStatusUris.MEMBER_SELECTION_LONG_CHAT, new String[] { "" + from,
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
					int count =context.getContentResolver().update(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, updateValues,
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
		
		Cursor linkUridCursor= context.getContentResolver().query(ProviderUris.GroupMembersUris.CONTENT_URI,
				new String[] { "_id" }, ProviderUris.GroupDeliveryStatusUris.MEMBER_SELECTION_LINK_URI, new String[] { "" + from,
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
					int count =context.getContentResolver().update(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, updateValues,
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
		
		Cursor linkidCursor=  context.getContentResolver().query(ProviderUris.GroupMembersUris.CONTENT_URI,
				new String[] { "_id" }, ProviderUris.GroupDeliveryStatusUris.MEMBER_SELECTION_LINK_ID, new String[] { "" + from,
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
				int count = context.getContentResolver().update(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, updateValues,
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
		// Updates status and retrycnt of the sending side of a chat message, matched by message_id
		// with chat_type 1. A status 1 request is ignored once the row is at 4 or 5. A broadcast
		// follows only when rows changed and getChatMessageInfo finds the conversation active.
		Logger2.debug("SmartChat:ProviderUtil", "Enter updateChatMessageStatus messageId: "
				+ messageId + " and chatStatus : " + tempStatus + " and retryCnt : "
				+ retryCount);
		ContentValues updatesProperty = new ContentValues();
		if (1 == tempStatus) {
			Cursor cursor = context.getContentResolver().query(ProviderUris.ChatUris.CONTENT_URI,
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
		// chat_type 1 is the direction value the chat inserters write for messages sent from this
		// side, so incoming rows with the same message_id stay unchanged.
		int count = context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI, updatesProperty,
				"message_id = ? AND chat_type = ?",
				new String[] { messageId, "1" });
		if(count > 0) {
			ChatMessageInfo chatInfo = getChatMessageInfo(context, messageId, false);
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

	public static void updateChatNotificationStatus(Context context, String messageId,
			boolean deliverNotification, int chatStatus) {
		// Records whether the delivery or the displayed notification was sent, chosen by
		// deliverNotification, on every chat row with that message_id; nothing is broadcast.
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
		int count = context.getContentResolver().update(ProviderUris.ChatUris.CONTENT_URI,
				updateNotify, "message_id = ?", new String[] { messageId });
		if(count <= 0){
			Logger2.debug("SmartChat:ProviderUtil", "no Chat Message ROW in DB matches for messageId"
					+ messageId);
		}
		Logger2.info("SmartChat:ProviderUtil", "Exit updateChatNotificationStatus");
	}

	public static void insertMmsEventToDB(Context context, NgnEventMms eventMms, String sNumber) {

		// Stores an MMS in the app provider, or updates an existing one. Field mapping: status is
		// the pdu id, messageSize the status, priority the mms_type direction, transactionId the
		// number and deliveryReport the group id. When the pdu id and number already exist,
		// updateMmsEvent runs only if the stored status differs, and the method returns with no
		// conversation change.
		Logger2.debug("SmartChat:ProviderUtil", "Enter insertMmsEventToDB number: " + sNumber
				+ " eventMms.status : " + eventMms.status + " eventMms.readStatus : "
				+ eventMms.readStatus + " eventMms.deliveryReport : " + eventMms.deliveryReport);
		int threadId = -1;
		// non-zero when the MMS is stored as read and the native store must be told
		int readStatusFlag;
		String normalizedNumber = normalizePhoneNumber(sNumber);
		// Both existence checks use the normalised number, which they reduce again to the
		// NgnPhoneNumber form stored in rows.
		if (messageIdExistsInMmsTable(context, eventMms.status, normalizedNumber)) {
			if (!mmsMessageExistsWithStatus(context, eventMms.status, normalizedNumber, eventMms.messageSize))
				updateMmsEvent(context, eventMms);
			Logger2.debug("SmartChat:ProviderUtil",
					"insertMmsEventToDB event already inserted for pduId = "
							+ eventMms.status);

			return;
		}
		boolean isActiveNumber = false;
		boolean isVisible = false;
		if(eventMms.deliveryReport > 0) {
			isActiveNumber = PhoneUtils.isGroupIdFromActiveGCdv(eventMms.deliveryReport);
			isVisible = PhoneUtils.isGroupIdFromVisibleGCdv(eventMms.deliveryReport);
			} else {
				isActiveNumber = PhoneUtils.isNumberFromActiveCdv(eventMms.transactionId);
				isVisible = PhoneUtils.isNumberFromVisibleCdv(eventMms.transactionId);
			}		
		// Reads and changes eventMms.readStatus before the insert: an unread incoming MMS (mmsType 2) is
		// stored as read only when its conversation is visible, and only then is the native store
		// flagged; every other MMS is stored as read with no native update.
		if (2 == eventMms.priority && 0 == eventMms.readStatus) {
			if (isVisible) {
				eventMms.readStatus = 1;
				readStatusFlag = 1;
			} else {
				eventMms.readStatus = 0;
				readStatusFlag = 0;
			}
		} else {
			eventMms.readStatus = 1;
			readStatusFlag = 0;
		}

		// threadId is the new app MMS row id, later used as the detail event id and the broadcast
		// event id.
		threadId = insertMmsEvent(context, eventMms);

		ConversationEvent event = new ConversationEvent();
		String aSubject = eventMms.subject;

		event.type = 1;
		event.readFlag = 3;
		// priority 1 maps to direction 1 and anything else to 2, the same rule used for SMS and
		// chat.
		event.subscriptionId = ((1 == eventMms.priority) ? 1
				: 2);
		event.timestamp = eventMms.timestamp;
		event.address = aSubject;
		// With no attachment the attachment type is set to a fixed 6.
		if (null != eventMms.attachment) {
			event.errorType = AttachmentInfo.getAttachmentType(eventMms.attachment.contentType);
		} else {
			event.errorType = 6;
		}
	    // A positive deliveryReport is the group id, so group MMS update only the group summary
	    // and get no detail row.
	    if(eventMms.deliveryReport > 0) {
			insertGroupConversation(context, eventMms.deliveryReport, event);
		} else {
			insertConversationEventToDB(context, threadId, normalizedNumber, event);
	    }
		Logger2.info("SmartChat:ProviderUtil", "eventMms.priority: " + eventMms.priority
				+ " eventMms.readStatus : " + eventMms.readStatus);
		// Only an incoming MMS that stayed unread raises a notification update; the tone choice
		// comes from the configuration service.
		if (2 == eventMms.priority && 0 == eventMms.readStatus) {
			if (SmartChatEngine.getInstance().getConfigurationService().getBoolean(
					"NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
					NgnConfig.DEFAULT_PLAYTONE_VIBRATE_SMSMMS)) {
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
			selectionClause.append(BaseColumns._ID + " = " + eventMms.status);
			ContentValues values = new ContentValues();
			values.put("read", 1);
			context.getContentResolver().update(Uri.parse("content://mms"), values, selectionClause.toString(), null);
		}

		if (isActiveNumber) {
			sendDbUpdateBroadcast(true, false, eventMms.deliveryReport > 0, threadId, 3,
					DatabaseOperation.INSERT);
		}
		SmartChatEngine.getInstance().getMessagingService().onMmsEventInserted(eventMms, normalizedNumber);
	}

	private static int insertMmsEvent(Context context, NgnEventMms eventMms) {
		Logger2.info("SmartChat:ProviderUtil", "Enter insertMmsEvent : PDU_ID : " + eventMms.status
				+ " STATUS: " + eventMms.messageSize + " read :" + eventMms.readStatus + "  groupId : " + eventMms.deliveryReport);
		ContentValues values = new ContentValues();
		// The subject goes into mms_text and the contentType field into mms_sub, the columns the
		// readers use for the snippet.
		values.put("mms_text", eventMms.subject);
		values.put("mms_sub", eventMms.contentType);
		values.put("pdu_id", eventMms.status);
		values.put("mms_type", eventMms.priority);
		values.put("timestamp", eventMms.timestamp);
		values.put("locked", eventMms.direction);
		NgnPhoneNumber phoneNumber = new NgnPhoneNumber(eventMms.transactionId);
		values.put("number", phoneNumber.getNumber());
		values.put("size", eventMms.seen);
		values.put("exp_time", eventMms.expiry);
		values.put("content_loc", eventMms.bodyText);
		values.put("group_id", eventMms.deliveryReport);
		// Attachment columns are written only when an attachment exists; its model must then
		// return a non-null URI.
		if (null != eventMms.attachment) {
			values.put("attachment_ct", eventMms.attachment.contentType);
			values.put("attachment_uri", eventMms.attachment.model.getUri()
					.toString());
		}
		values.put("status", eventMms.messageSize);
		values.put("read", eventMms.readStatus);
		String threadId = context.getContentResolver()
				.insert(ProviderUris.MmsUris.CONTENT_URI, values)
				.getLastPathSegment();
		return Integer.parseInt(threadId);
	}


    public static ConversationDetail getEventById(Context context, int eventType, int eventId) {
        Log2.Logger2.info("SmartChat:ProviderUtil", "Enter getEventById eventType: " + eventType +
                " eventId : " + eventId);
        // eventId and eventType are preset so a missing row still returns an object carrying both.
        // For SMS, MMS, chat and long chat, eventType becomes 1 and the original type is kept in
        // conversationDetailEventType; for calls and voice chat, eventType comes from call_type.
        ConversationDetail eventData = new ConversationDetail();
        eventData.eventId = eventId;
        eventData.eventType = eventType;
        Cursor cursor;

        switch (eventType) {

            case 1:
            case 10:
                cursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int smsId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "smsId id: " + smsId);
                            eventData.nativeEventId = cursor.getInt(cursor.getColumnIndex("message_id"));
                            eventData.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("sms_type"));
                            eventData.eventType = 1;
                            eventData.status = cursor.getInt(cursor.getColumnIndex("status"));
                            eventData.body = cursor.getString(cursor.getColumnIndex("sms_text"));
                            eventData.id = cursor.getInt(cursor.getColumnIndex("_id"));
                            eventData.conversationDetailEventType = eventType;
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            String failedUri = cursor.getString(cursor.getColumnIndex("failed_uri"));
                            // For a group SMS with a failed_uri, that value replaces the number so
                            // the failed recipient is shown.
                            if(eventData.groupId > 0 && failedUri != null){
                                Log2.Logger2.info("SmartChat:ProviderUtil", "getEventById mFailedUri" + failedUri);
                                eventData.failedUri = failedUri;
                                eventData.number = failedUri;
                            }
                            else {
                                eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log2.Logger2.info("SmartChat:ProviderUtil", "sms id: " + eventId);
                break;

            case 2:
            case 8:
                cursor = context.getContentResolver().query(ProviderUris.CallUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int callId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "call id: " + callId);

                            eventData.nativeEventId = cursor.getInt(cursor.getColumnIndex("call_id"));
                            cursor.getInt(cursor.getColumnIndex("call_duration"));
                            eventData.timestamp = cursor.getLong(cursor
                                    .getColumnIndex("call_start_timestamp"));

                            // call_type 3 gives eventType 3 and messageType 2, 4 gives 4 and 1, 5
                            // gives 5 and 2; any other gives eventType 2 with messageType 1 when
                            // call_type is 2, else 2.
                            int cType = cursor.getInt(cursor.getColumnIndex("call_type"));
                            if (cType == 3) {
                                eventData.eventType = 3;
                                eventData.messageType = 2;
                            } else if (cType == 4) {
                                eventData.eventType = 4;
                                eventData.messageType = 1;
                            } else if (cType == 5) {
                                eventData.eventType = 5;
                                eventData.messageType = 2;
                            } else {
                                eventData.eventType = 2;
                                eventData.messageType = cursor.getInt(cursor.getColumnIndex("call_type")) == 2 ? 1
                                        : 2;
                            }
                            eventData.id = cursor.getInt(cursor.getColumnIndex("_id"));
                            // call_path 1 gives detail type 2 and path 2 gives 8, the same split
                            // insertCallEvent uses; other paths leave the field unset.
                            int callPath = cursor.getInt(cursor.getColumnIndex("call_path"));
                            if (callPath == 1) {
                                eventData.conversationDetailEventType = 2;
                            } else if (callPath == 2) {
                                eventData.conversationDetailEventType = 8;
                            }
                            Log2.Logger2.debug("SmartChat:ProviderUtil",
                                    "detail.conversationDetailEventType : " + eventData.conversationDetailEventType);
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log2.Logger2.info("SmartChat:ProviderUtil", "call id: " + eventId);
                break;

            case 3:
                cursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);

                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int mmsId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "mms id: " + mmsId);
                            eventData.nativeEventId = cursor.getInt(cursor.getColumnIndex("pdu_id"));
                            eventData.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("mms_type"));
                            eventData.eventType = 1;
                            eventData.status = cursor.getInt(cursor.getColumnIndex("status"));
                            String subject = cursor.getString(cursor.getColumnIndex("mms_sub"));
                            String text = cursor.getString(cursor.getColumnIndex("mms_text"));
                            eventData.subject = subject;
                            eventData.body = text;
                            eventData.id = mmsId;
                            eventData.contentType = cursor.getString(cursor.getColumnIndex("attachment_ct"));
                            String image = cursor.getString(cursor.getColumnIndex("attachment_uri"));
                            // A stored attachment URI is parsed back into a Uri only when present.
                            if (image != null) {
                                eventData.attachmentUri = Uri.parse(image);
                            }
                            eventData.conversationDetailEventType = 3;
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                            eventData.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                Log2.Logger2.info("SmartChat:ProviderUtil", "mms id: " + eventId);
                break;
            case 4:
                cursor = context.getContentResolver().query(ProviderUris.ChatUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int chatId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "chatId id: " + chatId);
                            eventData.id = chatId;
                            eventData.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            long timeStampNetwork = cursor.getLong(cursor
                                    .getColumnIndex("timestamp_network"));
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("chat_type"));
                            eventData.eventType = 1;
                            eventData.status = cursor.getInt(cursor.getColumnIndex("status"));
                            String text = cursor.getString(cursor.getColumnIndex("chat_text"));
                            eventData.body = text;
                            eventData.conversationDetailEventType = 4;
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                            eventData.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Log2.Logger2.info("SmartChat:ProviderUtil", "chat id: " + eventId);
                break;
            case 7:
                cursor = context.getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int chatId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "long chatId id: " + chatId);
                            eventData.id = chatId;
                            eventData.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            long timeStampNetwork = cursor.getLong(cursor.getColumnIndex("timestamp_network"));
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("chat_type"));
                            eventData.eventType = 1;
                            eventData.status = cursor.getInt(cursor.getColumnIndex("status"));
                            String text = cursor.getString(cursor.getColumnIndex("chat_text"));
                            eventData.body = text;
                            eventData.conversationDetailEventType = 7;
                            int contentTypeIndex = cursor.getColumnIndex("content_type");
                            String contentType = cursor.getString(contentTypeIndex);
                            eventData.contentType = contentType;
                            // The long chat file path is exposed as attachmentUri by parsing the
                            // stored _data path.
                            String image = cursor.getString(cursor.getColumnIndex("_data"));
                            if (image != null) {
                                eventData.attachmentUri = Uri.parse(image);
                            }
                            eventData.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Log2.Logger2.info("SmartChat:ProviderUtil", "long chat id: " + eventId);
                break;
            case 5:
                cursor = context.getContentResolver().query(ProviderUris.VoiceChatUris.CONTENT_URI, null, "_id = ?",
                        new String[] {"" + eventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int chatId = cursor.getInt(cursor.getColumnIndex("_id"));
                            Log2.Logger2.debug("SmartChat:ProviderUtil", "voiceChatCursor id: " + chatId);

                            eventData.id = chatId;

                            int callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"));
                            eventData.timestamp = cursor.getLong(cursor
                                    .getColumnIndex("call_start_timestamp"));
                            // messageType starts as 1 for call_type 2 and 2 otherwise, then call
                            // types 3, 4 and 5 override both messageType and eventType as for
                            // calls.
                            eventData.messageType = cursor.getInt(cursor.getColumnIndex("call_type")) == 2 ? 1
                                    : 2;
                            int cType = 2;
                            if (cursor.getInt(cursor.getColumnIndex("call_type")) == 3) {
                                cType = 3;
                                eventData.messageType = 2;
                            } else if (cursor.getInt(cursor.getColumnIndex("call_type")) == 4) {
                                cType = 4;
                                eventData.messageType = 1;
                            } else if (cursor.getInt(cursor.getColumnIndex("call_type")) == 5) {
                                cType = 5;
                                eventData.messageType = 2;
                            }

                            eventData.eventType = cType;
                            // Voice chat keeps the passed type, 5, as its detail type.
                            eventData.conversationDetailEventType = eventType;
                            eventData.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                            eventData.number = cursor.getString(cursor.getColumnIndex("number"));
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Log2.Logger2.info("SmartChat:ProviderUtil", "voice chat id: " + eventId);
                break;
        default:
            break;
        }
        return eventData;
    }

    public static int getSmartChatEventIdFromNativeId(Context context, int nativeEventId,
            int eventType, String number) {
        Log2.Logger2.info("SmartChat:ProviderUtil","Enter getSmartChatEventIdFromNativeId nativeEventId: " + nativeEventId +
                " eventType: " + eventType + " number: " + number);
        // Uses the same lookups as getEventIdByNativeId2 but falls back to the given native id
        // when nothing matches or the type is not 1, 10, 2, 8 or 3.
        int smartChatEventId = nativeEventId;
        Cursor cursor;
        switch (eventType) {
            case 1:
            case 10:
                cursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, new String[] {"_id"},
                        "message_id = ?", new String[] {"" + nativeEventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int smsId = cursor.getInt(cursor.getColumnIndex("_id"));
                        smartChatEventId = smsId;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;

            case 2:
            case 8:

                cursor = context.getContentResolver().query(ProviderUris.CallUris.CONTENT_URI, new String[] {"_id"},
                        "call_id = ?", new String[] {"" + nativeEventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int callId = cursor.getInt(cursor.getColumnIndex("_id"));
                        smartChatEventId = callId;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;

            case 3:

                cursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, new String[] {"_id"},
                        "pdu_id = ?", new String[] {"" + nativeEventId}, null);
                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int mmsId = cursor.getInt(cursor.getColumnIndex("_id"));
                        smartChatEventId = mmsId;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
        }
        Log2.Logger2.trace("SmartChat:ProviderUtil","Exit getSmartChatEventIdFromNativeId");
        return smartChatEventId;
    }

        /**
         * checks if an mms message with the given pdu id, number and status exists
         */
    public static boolean mmsMessageExistsWithStatus(Context context, int messageId,
            String number, int status) {
        // Rows store the number in NgnPhoneNumber.getNumber() form, so that form is compared.
        String strippedNumber = new NgnPhoneNumber(number).getNumber();
        StringBuilder wherestring = new StringBuilder();
        // The pdu id and status are placed in the selection as quoted text and the number is
        // bound. Example: pdu 42 and status 9 give "pdu_id='42' AND number=? AND status='9'".
        wherestring.append("pdu_id='").append(messageId + "'");
        wherestring.append(" AND ").append("number=?");
        wherestring.append(" AND ").append("status='").append(status + "'");

        Log2.Logger2.info("SmartChat:ProviderUtil",
                "messageIdExistsInMmsTableWithSameStatus : wherestring: " + wherestring.toString());

        boolean doesExists = false;
        Cursor cursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, new String[] {"pdu_id"},
                wherestring.toString(), new String[] {strippedNumber}, "timestamp ASC");
        try {
            if (cursor != null && cursor.getCount() > 0) {
                doesExists = true;
                Log2.Logger2.info("SmartChat:ProviderUtil",
                        "messageIdExistsInMmsTableWithSameStatus already exists in DB");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return doesExists;
    }

    /**
     * deletes from content://mms the pdus of the group's unlocked mms messages
     */
    private static void eraseGroupMms(Context context, int groupId) {
        Cursor mmsCursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null, "group_id = ? AND locked = ? ",
                new String[]{"" + groupId, "" + 0 + ""}, null);
        try {
            if ((mmsCursor != null) && (mmsCursor.getCount() > 0)) {
                Log2.Logger2.info("SmartChat:ProviderUtil", "eraseGroupHistoryMMSfromNative mmsCursor.getCount(): " + mmsCursor.getCount());
                while (mmsCursor.moveToNext()) {
                    String pduId = mmsCursor.getString(mmsCursor.getColumnIndex("pdu_id"));
                    Uri uri = ContentUris.withAppendedId(Uri.parse("content://mms"),
                            Long.parseLong(pduId));
                    int pduRowDeleted = context.getContentResolver().delete(uri, null, null);
                    Log2.Logger2.info("SmartChat:ProviderUtil", "eraseGroupHistoryMMSfromNative pduRowDeleted: " + pduRowDeleted);
                }
            }
        }
        finally {
            if (mmsCursor != null) {
                mmsCursor.close();
            }
        }
    }


    /**
     * collects the message ids of a group's chat, long chat, mms and sms events
     * (only unlocked ones unless isDelGroup) and deletes the entries for them
     */
    private static void deleteGroupMessageDeliveryStatus(Context context, int groupId,
            boolean isDelGroup) {
        Log2.Logger2.info("SmartChat:ProviderUtil",
                "Enter deleteGroupMessageDeliveryStatus for groupId : " + groupId +
                        " isDelGroup : " + isDelGroup);
        // MMS contribute their pdu_id while chat, long chat and SMS contribute message_id; all are
        // compared with the delivery table's message_id.
        ArrayList<String> messageIds = new ArrayList<String>();
        Cursor chatCursor = null;
        if(isDelGroup)
        {
            chatCursor = context.getContentResolver().query(ProviderUris.ChatUris.CONTENT_URI, new String[] {"message_id"},
                    "group_id = ?", new String[] {"" + groupId}, null);
        }
        else
        {
            chatCursor = context.getContentResolver().query(ProviderUris.ChatUris.CONTENT_URI, new String[] {"message_id"},
                    "group_id = ? AND locked = ? ", new String[] {
                          "" + groupId, "" + 0 + ""
                            }, null);
        }
        try {
            if (chatCursor != null && chatCursor.getCount() > 0) {
                while (chatCursor.moveToNext()) {
                    messageIds.add(chatCursor
                            .getString(chatCursor.getColumnIndex("message_id")));
                }
            }
        } finally {
            if (chatCursor != null) {
                chatCursor.close();
            }
        }

        Cursor longChatCursor = null;
        if(isDelGroup)
        {
            longChatCursor = context.getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI,
                    new String[] {"message_id"}, "group_id = ?", new String[] {
                            "" + groupId
                    }, null);
        }
        else
        {
            longChatCursor = context.getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI,
                    new String[] {"message_id"}, "group_id = ? AND locked = ? ", new String[] {
                          "" + groupId, "" + 0 + ""
                            }, null);
        }
        try {
            if (longChatCursor != null && longChatCursor.getCount() > 0) {
                while (longChatCursor.moveToNext()) {
                    messageIds.add(longChatCursor.getString(longChatCursor
                            .getColumnIndex("message_id")));
                }
            }
        } finally {
            if (longChatCursor != null) {
                longChatCursor.close();
            }
        }

        Cursor mmsCursor = null;
        if(isDelGroup)
        {
            mmsCursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI,
                    new String[] {"pdu_id"}, "group_id = ?", new String[] {
                            "" + groupId
                    }, null);
        }
        else
        {
            mmsCursor = context.getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI,
                    new String[] {"pdu_id"}, "group_id = ? AND locked = ? ", new String[] {
                          "" + groupId, "" + 0 + ""
                            }, null);
        }
        try {
            if (mmsCursor != null && mmsCursor.getCount() > 0) {
                while (mmsCursor.moveToNext()) {
                    messageIds.add(mmsCursor.getString(mmsCursor
                            .getColumnIndex("pdu_id")));
                }
            }
        } finally {
            if (mmsCursor != null) {
                mmsCursor.close();
            }
        }

        Cursor smsCursor = null;
        if(isDelGroup)
        {
            smsCursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, new String[] {"message_id"},
                    "group_id = ?", new String[] {"" + groupId}, null);
        }
        else
        {
            smsCursor = context.getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, new String[] {"message_id"},
                    "group_id = ? AND locked = ? ", new String[] {
                          "" + groupId, "" + 0 + ""
                            }, null);
        }
        try {
            if (smsCursor != null && smsCursor.getCount() > 0) {
                while (smsCursor.moveToNext()) {
                    messageIds.add(smsCursor.getString(smsCursor.getColumnIndex("message_id")));
                }
            }
        } finally {
            if (smsCursor != null) {
                smsCursor.close();
            }
        }

        Log2.Logger2.trace("SmartChat:ProviderUtil","Events to be deleted with messageId's : ");
        // One delete is issued per collected id; an id with no delivery rows deletes nothing.
        for (String messageId : messageIds) {
            Log2.Logger2.info("SmartChat:ProviderUtil",messageId);
            context.getContentResolver().delete(ProviderUris.GroupDeliveryStatusUris.CONTENT_URI, "message_id = ?",
                    new String[] {
                        "" + messageId
                    });
        }

    }

    /**
     * With a null messageId or no matching row, groupId stays -1, number stays null and id stays
     * -1. The result then counts as a non-group message, and its blocked flag comes from
     * isNumberFromActiveCdv(null).
     */
    private static ChatMessageInfo getChatMessageInfo(Context context, String messageId, boolean isLongChat) {
        Log2.Logger2.info(TAG, "Enter getChatMessageInfo");
        int groupId = -1;
        String number = null;
        int id = -1;
        if (messageId != null) {
            // isLongChat selects which table holds the message.
            Uri uri = isLongChat ? LongChatUris.CONTENT_URI : ChatUris.CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(uri, null, "message_id = ?",
                    new String[] { messageId }, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        // the last matching row wins
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            id = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // The variable named blocked holds the active-conversation check and becomes
        // ChatMessageInfo.isContact; callers broadcast only when it is true.
        boolean blocked;
        if (groupId > 0) {
            blocked = PhoneUtils.isGroupIdFromActiveGCdv(groupId);
        } else {
            blocked = PhoneUtils.isNumberFromActiveCdv(number);
        }
        Log2.Logger2.info(TAG, "Return getChatMessageInfo : " + blocked);
        return new ChatMessageInfo(groupId > 0, blocked, id);
    }

    /**
     * needs_refresh and no_refresh are added only when true, so a receiver sees a missing extra as
     * false. The change type is sent as its enum ordinal, so reordering DatabaseOperation changes
     * the value receivers get.
     */
    private static void sendDbUpdateBroadcast(boolean needsRefresh, boolean noRefresh, boolean isGroupRelated,
            int eventId, int eventType, DatabaseOperation dbChangeType) {
        Log2.Logger2.debug(TAG,
                "sendDBUpdateBroadcast: isNeedsRefresh: " + needsRefresh + " isNoRefresh: " + noRefresh);
        Log2.Logger2.debug(TAG,
                "eventId: " + eventId + " eventType: " + eventType + " dbChangeType: " + dbChangeType.ordinal());
        Intent intent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE");
        if (needsRefresh) {
            intent.putExtra("needs_refresh", true);
        }
        if (noRefresh) {
            intent.putExtra("no_refresh", true);
        }
        intent.putExtra("is_group_rltd_update", isGroupRelated);
        intent.putExtra("event_id", eventId);
        intent.putExtra("event_type", eventType);
        intent.putExtra("db_change_type", dbChangeType.ordinal());
        AppContext.getContext().sendBroadcast(intent);
    }

    public static Tracker getTrackerByCategoryActionLabel(Context context, String category, String action, String label, long gmtMidnightTime) {
        // Binds category, action, label and the midnight time to the predefined selection and
        // returns the first matching row, or null when none matches or an exception is logged.
        Log2.Logger2.info(TAG, "Enter getTrackerByCatActLblGETm()");
        Cursor cursor = null;
        Tracker tracker = null;
        try {

            cursor = context
                    .getContentResolver().query(TrackerUris.CONTENT_URI, null,
                            TrackerUris.categoryActionLabelSelection,
                            new String[] { category, action, label, "" + gmtMidnightTime },
                            null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    tracker =  trackerFromCursor2(cursor);
                }
            }
        } catch(Exception e) {
            Log2.Logger2.error(TAG, "Exception: " + e.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return tracker;
    }

    public static List<Tracker> getTrackersBetweenTimesByCategoryActionLabel(Context context, String category,
            String action, String label, long earliestTime, long latestTime) {
        // Returns every row matched by the predefined between-times selection for the category,
        // action and label; none, or an exception, gives an empty list.
        Log2.Logger2.info(TAG, "Enter getTrackerBetweenTimes(), w/category, action and label");
        Cursor cursor = null;
        List<Tracker> trackers = new ArrayList<Tracker>();
        try {

            cursor = context
                    .getContentResolver().query(TrackerUris.CONTENT_URI, null,
                            TrackerUris.categoryActionLabelBetweenSelection,
                            new String[] { category, action, label, "" + earliestTime, "" + latestTime },
                            null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        trackers.add(trackerFromCursor2(cursor));
                    }while(cursor.moveToNext());
                }
            }
        } catch(Exception e) {
            Log2.Logger2.error(TAG, "Exception: " + e.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return trackers;
    }

    public static List<Tracker> getTrackersBetweenTimes(Context context, long startTime, long endTime) {
        // Returns every tracker row matched by the predefined time selection for the two times;
        // none, or an exception, gives an empty list.
        Log2.Logger2.info(TAG, "Enter getTrackerBetweenTimes()");
        Cursor cursor = null;
        List<Tracker> trackers = new ArrayList<Tracker>();
        try {

            cursor = context
                    .getContentResolver().query(TrackerUris.CONTENT_URI, null,
                            TrackerUris.timeSelection,
                            new String[] {"" + startTime, "" + endTime},
                            null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        trackers.add(trackerFromCursor2(cursor));
                    }while(cursor.moveToNext());
                }
            }
        } catch(Exception e) {
            Log2.Logger2.error(TAG, "Exception: " + e.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return trackers;

    }

    private static Tracker trackerFromCursor2(Cursor cursor) {
        Log2.Logger2.info(TAG, "Enter trackerFromCursor()");
        // Reads the current cursor row; id is filled here, but trackerToValues leaves it out, so
        // writing a tracker back through insertTracker2 creates a new row.
        Tracker tracker = new Tracker();
        tracker.id = cursor.getInt(cursor.getColumnIndex("_id"));
        tracker.category = cursor.getString(cursor.getColumnIndex("category"));
        tracker.action = cursor.getString(cursor.getColumnIndex("action"));
        tracker.label = cursor.getString(cursor.getColumnIndex("label"));
        tracker.value1 = cursor.getDouble(cursor.getColumnIndex("value1"));
        tracker.value1Units = cursor.getString(cursor.getColumnIndex("value1_units"));
        tracker.value2 = cursor.getDouble(cursor.getColumnIndex("value2"));
        tracker.value2Units = cursor.getString(cursor.getColumnIndex("value2_units"));
        tracker.startTm = cursor.getLong(cursor.getColumnIndex("start_tm"));
        tracker.endTm = cursor.getLong(cursor.getColumnIndex("end_tm"));
        tracker.lastUpdateTm = cursor.getLong(cursor.getColumnIndex("last_update_tm"));
        tracker.postedTm = cursor.getLong(cursor.getColumnIndex("posted_tm"));
        return tracker;
    }


    private static ContentValues trackerToValues(Tracker tracker) {
        // _id is not included, so the same values serve an insert, which gets a new id, and an
        // update, which matches the id in its selection.
        ContentValues trackerValues = new ContentValues();

        trackerValues.put("category", tracker.category);
        trackerValues.put("action", tracker.action);
        trackerValues.put("label", tracker.label);
        trackerValues.put("value1", tracker.value1);
        trackerValues.put("value1_units", tracker.value1Units);
        trackerValues.put("value2", tracker.value2);
        trackerValues.put("value2_units", tracker.value2Units);
        trackerValues.put("start_tm", tracker.startTm);
        trackerValues.put("end_tm", tracker.endTm);
        trackerValues.put("last_update_tm", tracker.lastUpdateTm);
        trackerValues.put("posted_tm", tracker.postedTm);
        return trackerValues;
    }

    public static int insertTracker2(Context context, Tracker tracker) {
        // Returns the new tracker row id parsed from the inserted URI.
        Log2.Logger2.info(TAG, "Enter insertTracker()");
        ContentValues values = new ContentValues();
        values = trackerToValues(tracker);
        Uri uri = context.getContentResolver().insert(TrackerUris.CONTENT_URI, values);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    public static int deleteTrackersBeforeTime(Context context, long time) {
        Log2.Logger2.info(TAG, "Enter deleteTrackerBeforeTime()");
        // Removes the rows matched by the predefined before-time selection and returns their
        // count.
        int rowsDeleted = context.getContentResolver().delete(TrackerUris.CONTENT_URI,
                TrackerUris.deleteBeforeSelection,
                new String[] {"" + time});
        return rowsDeleted;
    }

    public static Tracker getTodaysTracker2(Context context, String category, String action, String label) {
        // Today's tracker is the one keyed by the millisecond value of
        // AnalyticsReporter.getTodayMidnight().
        Log2.Logger2.info(TAG, "Enter getTodaysTracker()");
        return getTrackerByCategoryActionLabel(context, category, action, label,
                        AnalyticsReporter.getTodayMidnight().getTimeInMillis());
    }

    //get all AP from providerdb
    public static ArrayList<AccessPointItem> getApListFromDb(Context context) {
        Log2.Logger2.debug(TAG, "Enter getAPListFromDB");
        Cursor cursor = null;
        ArrayList<AccessPointItem> arrayList = new ArrayList<AccessPointItem>();
        try {

            // Rows are ordered by state descending, then by SSID, so state 1 entries come first.
            // Any exception while reading is logged, and the list built so far is returned, empty
            // for an empty table.
            cursor = context.getContentResolver().query(SsidUris.CONTENT_URI,
                    null, null, null, "state DESC, ssid ASC");

            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    AccessPointItem accessPointItem = new AccessPointItem(cursor.getString(cursor.getColumnIndex("ssid")),
                                         (cursor.getInt(cursor.getColumnIndex("state")) == 1) ? true : false);
                    arrayList.add(accessPointItem);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log2.Logger2.error(TAG, "Exception:getAPListFromDB() " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log2.Logger2.debug(TAG,"accessPointsList.size : " + arrayList.size());
        Log2.Logger2.debug(TAG, "Exit getAPListFromDB");
        return arrayList;
    }

    public static void addNewAp(Context context, String newSsid, int state) {
        Log2.Logger2.debug(TAG, "Enter addNewApToDatabase : ssid = " + newSsid);

        // An invalid SSID returns before both the insert and the broadcast.
        if(!isValidSsid(newSsid)) {
            Log2.Logger2.debug(TAG, "did not add bad ssid");
            return;
        }
        // An SSID already stored is not inserted again, so its stored state is kept even when a
        // different state is passed.
        boolean isAlreadyExistingInDB = isSsidSavedInDb(context, newSsid);
        Log2.Logger2.debug(TAG,"isAlreadyExistingInDB : " + isAlreadyExistingInDB);
        if(!isAlreadyExistingInDB) {
            try {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("ssid", newSsid);
                contentValues.put("state", state);
                context.getContentResolver().insert(SsidUris.CONTENT_URI, contentValues);

                // The analytics states are refreshed only after a new row was inserted.
                if (FeaturesUtil.isWiFiCallingEnabled(context)) {
                    Analytics.updateWifiCallingState();
                }
                if (FeaturesUtil.getCurrentWifiApStatus(context)) {
                    Analytics.updateSmartWifiState();
                }

                Log2.Logger2.debug(TAG,"addNewApToDatabase : AP added");
            }catch (Exception e) {
                Log2.Logger2.error(TAG, "Exception:addNewApToDatabase " + e.toString());
            }
        }
        Log2.Logger2.debug(TAG, "addNewApToDatabase send broadcast");
        // The broadcast goes out for every valid SSID, new or not, and carries the requested state
        // rather than the stored one.
        Intent dbSsidsChangedbroadcast = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
        dbSsidsChangedbroadcast.putExtra ("ssid", newSsid);
        dbSsidsChangedbroadcast.putExtra ("state", state);
        context.sendBroadcast(dbSsidsChangedbroadcast);
        Log2.Logger2.debug(TAG, "Exit addNewApToDatabase");
    }

    public static void addAllNetworks(List<WifiConfiguration> mConfigList) {
        Log2.Logger2.info(TAG, "Enter getAllNetworks");
        // Each configured network's display name, with quotes removed, is offered to addNewAp; the
        // ask-to-enable preference is read per network and sets the initial state to 1 or 0 for
        // newly added SSIDs only.
        for (WifiConfiguration wifiConfiguration : mConfigList) {
            Log2.Logger2.debug(TAG,"Checking AP " + wifiConfiguration);
            WifiNetworkConfig config = new WifiNetworkConfig(wifiConfiguration);
            String ssidString = config.getDisplayName();
            ssidString = FeaturesUtil.removeDoubleQuotes(ssidString);
            boolean mAskToEnable = WifiCallingPrefs.getAskToEnable();
            Log2.Logger2.debug(TAG, "mWifiReceiver : WIFI_SERVICE ASK_TO_ENABLE : " + mAskToEnable);

            if(mAskToEnable){
                Log2.Logger2.debug(TAG, "mWifiReceiver : askToEnable");
                //add ssid to db with state 1
                addNewAp(AppContext.getContext(), ssidString, 1);
            }else {
                Log2.Logger2.debug(TAG, "mWifiReceiver : askToEnable else");
                //add ssid to db with state 0
                addNewAp(AppContext.getContext(), ssidString, 0);
            }

        }
    }

    private static int getRawContactId()
    {
        // Probes the platform call log once and caches the outcome in count; later calls return
        // the cache. An empty call log leaves count at 0, so the probe repeats next time. Example:
        // an index of 1 is cached and returned; a missing column caches -1.
        Log2.Logger2.debug(TAG, "Enter getRawContactId : rawcontactidexists : "+count);
        if (count == 0) {

            ContentResolver mCR = AppContext.getContext().getContentResolver();
            // _id comes first, so a present raw_contact_id column has an index above 0.
            String[] projection =
                    new String[]{"_id", "raw_contact_id"};

            try {
                Cursor cursor = mCR.query(android.provider.CallLog.Calls.CONTENT_URI,
                                projection, null, null, null);

                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        Log2.Logger2.debug(TAG, "Raw Contact ID column does exists");
                        cursor.moveToNext();
                        int indexRawContactId = cursor.getColumnIndex("raw_contact_id");
                        Log2.Logger2.info(TAG, "indexRawContactId : " + indexRawContactId);
                        if (indexRawContactId > 0) {
                            count = indexRawContactId;
                            Log2.Logger2.info(TAG, "raw contact id exists!");
                        } else {
                            count = -1;
                            Log2.Logger2.info(TAG, "raw contact id does not exists :-(");
                        }
                    } else {
                        Log2.Logger2.debug(TAG, "Raw Contact ID column does not exists");
                    }
                } catch (Exception e) {
                    count = -1;
                    Log2.Logger2.info(TAG, "raw contact id does not exists, Exception while get column :" + e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                count = -1;
                Log2.Logger2.info(TAG, "raw contact id does not exists , Exception while query :" + e);
            }

        }
        return count;

    }


	/**
	 * Writes a call into the platform call log and returns the new row id, or -1 when the insert
	 * returns no URI. The number is looked up in contact phone data by exact data1 match, then by
	 * the first contact id from PhoneUtils.getContactIdsForNumber; a match adds the cached name,
	 * number type and, where allowed, raw_contact_id. The new flag is set to 1 in both branches.
	 */
	public static int insertWiFiCallEvent(NgnEventCall eventWiFiChat){
		Logger2.info("SmartChat:ProviderUtil", "Enter insertWiFiCallEventToNativeDB : eventWiFiChat.number : "+eventWiFiChat.number+" eventWiFiChat.callType : "+eventWiFiChat.callType);

		int callId = -1;

		ContentValues eventDetails = new ContentValues();

		ContentResolver contentResolver = AppContext.getContext().getContentResolver();

		String [] contactColumn = {Phone.DATA2 , Phone.DISPLAY_NAME , Phone.RAW_CONTACT_ID};

		String whereNameData1 = "data1 = ?";

		String [] selectionArgs = new String[] {eventWiFiChat.number};

		Logger2.debug("SmartChat:ProviderUtil", "whereNameData1 : "+whereNameData1);

		Cursor contactCursor = contentResolver.query(Phone.CONTENT_URI, contactColumn, 
				whereNameData1, selectionArgs, null);

		//If no contact matches the number, look the contact up by its contact id
		if (contactCursor != null && contactCursor.getCount() <= 0) {
            // The contact id fallback runs only when the exact number query returned a cursor with
            // no rows.
            List list = PhoneUtils.getContactIdsForNumber(new NgnPhoneNumber(eventWiFiChat.number));
            if(list != null && list.size() > 0){
            	Logger2.info("SmartChat:ProviderUtil", "contactIdList.size()> 0");
            	String whereContactId = "contact_id = ?";
            	String[] selectionArg = new String[]{""+((Integer) list.iterator().next()).intValue()};
            	Logger2.debug("SmartChat:ProviderUtil", "whereContactId : "+whereContactId);
            	contactCursor.close();
            	contactCursor = contentResolver.query(Phone.CONTENT_URI, contactColumn, whereContactId, selectionArg, null);
            }
        }

		try{

			if(contactCursor != null && contactCursor.getCount() > 0){
				Logger2.debug("SmartChat:ProviderUtil", "contactCursor.getCount() : "+contactCursor.getCount());

				//Get column index
				int columnIndexContactId = contactCursor.getColumnIndex(Phone.RAW_CONTACT_ID);
				int columnIndexNumberType = contactCursor.getColumnIndex(Phone.DATA2);
				int columnIndexDisplayName = contactCursor.getColumnIndex(Phone.DISPLAY_NAME);

				//Move the cursor to the first row
				contactCursor.moveToNext();
				int rawContactId = contactCursor.getInt(columnIndexContactId);
				Logger2.debug("SmartChat:ProviderUtil", "rawContactId : "+rawContactId);
				int phoneType = contactCursor.getInt(columnIndexNumberType);
				Logger2.debug("SmartChat:ProviderUtil", "phoneType : "+phoneType);

				String displayName = contactCursor.getString(columnIndexDisplayName);
				Logger2.debug("SmartChat:ProviderUtil", "displayName : "+displayName);

				String manufacturer = android.os.Build.MANUFACTURER;

				Logger2.info("SmartChat:ProviderUtil", "Manufacturer : " + manufacturer);

				// For the private number the private number is stored and, on KitKat or higher,
				// presentation 2 is set instead of showing the number.
				if(eventWiFiChat.number.equals(AppLibBridge.appInterface.getPrivateNumber()))
				{
					Logger2.debug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
					//Insert the call details
					eventDetails.put(CallLog.Calls.NUMBER, AppLibBridge.appInterface.getPrivateNumber());
					if (PhoneUtils.isKitKatOrHigher()) {
						eventDetails.put(CallLog.Calls.NUMBER_PRESENTATION, 2);
					}

				}
				else
				{
					//Insert the call details
					eventDetails.put(CallLog.Calls.NUMBER, eventWiFiChat.number);
				}

				// Call type 5 is mapped by device manufacturer: one manufacturer gets
				// REJECTED_TYPE, another MISSED_TYPE and all others type 1; type 4 becomes
				// OUTGOING_TYPE and any other type is written as given.
				if(eventWiFiChat.callType == 5){
					if(manufacturer.equalsIgnoreCase("SAMSUNG")){
						eventDetails.put(CallLog.Calls.TYPE, android.provider.CallLog.Calls.REJECTED_TYPE);
					}
					else if(manufacturer.equals("HTC")){
						Logger2.debug("SmartChat:ProviderUtil", "HTC Device");
						eventDetails.put(CallLog.Calls.TYPE, android.provider.CallLog.Calls.MISSED_TYPE);
					}
					else{
						Logger2.debug("SmartChat:ProviderUtil", "Other device");
						eventDetails.put(CallLog.Calls.TYPE, 1);  // used 1 instead of android.provider.CallLog.Calls.INCOMING_TYPE
					}
				}
				else if(eventWiFiChat.callType == 4){
					eventDetails.put(CallLog.Calls.TYPE, android.provider.CallLog.Calls.OUTGOING_TYPE);
				}
				else {
					eventDetails.put(CallLog.Calls.TYPE, eventWiFiChat.callType);
				}

				eventDetails.put(CallLog.Calls.DATE, eventWiFiChat.date); 
				eventDetails.put(CallLog.Calls.DURATION, eventWiFiChat.duration);

				eventDetails.put(CallLog.Calls.CACHED_NAME, displayName);
				eventDetails.put(CallLog.Calls.CACHED_NUMBER_TYPE, phoneType);

				Logger2.debug("SmartChat:ProviderUtil", "rawcontactidexists : "+count);
				// raw_contact_id is written directly for one manufacturer, or for an unknown
				// manufacturer when the id is positive; otherwise only when getRawContactId finds
				// the column in this call log.
				if(manufacturer.equals("HTC") || (manufacturer.equalsIgnoreCase("unknown") && rawContactId > 0)){
					eventDetails.put("raw_contact_id", rawContactId);
				}
				else{
					if(getRawContactId() > 0){
						eventDetails.put("raw_contact_id", rawContactId);  
					}
				}
				eventDetails.put(CallLog.Calls.NEW, 1);  
			}else{
				Logger2.debug("SmartChat:ProviderUtil", "contactCursor is null or contactCursor.getCount() is 0");
				//Insert the call details

				if(eventWiFiChat.number.equals(AppLibBridge.appInterface.getPrivateNumber()))
				{
					Logger2.debug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
					//Insert the call details
					eventDetails.put(CallLog.Calls.NUMBER, AppLibBridge.appInterface.getPrivateNumber());
					if (PhoneUtils.isKitKatOrHigher()) {
						eventDetails.put(CallLog.Calls.NUMBER_PRESENTATION, 2);
					}

				}
				else
				{
					//Insert the call details
					eventDetails.put(CallLog.Calls.NUMBER, eventWiFiChat.number);
				}

				if(eventWiFiChat.callType == 5){
					String manufacturer = android.os.Build.MANUFACTURER;
					Logger2.info("SmartChat:ProviderUtil", "Manufacturer : "+manufacturer);
					if(manufacturer.equalsIgnoreCase("SAMSUNG")){
						eventDetails.put(CallLog.Calls.TYPE, android.provider.CallLog.Calls.REJECTED_TYPE);
					}
					else if(manufacturer.equals("HTC")){
						Logger2.debug("SmartChat:ProviderUtil", "HTC Device");
						eventDetails.put(CallLog.Calls.TYPE, android.provider.CallLog.Calls.MISSED_TYPE);
					}
					else{
						Logger2.debug("SmartChat:ProviderUtil", "Other device");
						eventDetails.put(CallLog.Calls.TYPE, 1); // used 1 instead of android.provider.CallLog.Calls.INCOMING_TYPE
					}
				}
				else if(eventWiFiChat.callType == 4){
					eventDetails.put(CallLog.Calls.TYPE, android.provider.CallLog.Calls.OUTGOING_TYPE);
				}
				else {
					eventDetails.put(CallLog.Calls.TYPE, eventWiFiChat.callType);		
				}

				eventDetails.put(CallLog.Calls.DATE, eventWiFiChat.date);
				eventDetails.put(CallLog.Calls.DURATION, eventWiFiChat.duration);
				eventDetails.put(CallLog.Calls.NEW, 1);  
			}

			// On dual SIM devices the subscription and ICC id columns named by DeviceManager are
			// filled for slot 0.
			boolean isDualSim= PhoneUtils.isDualSim();
			if(isDualSim)
			{
				int sub_id=DeviceManager.getInstance(AppContext.getContext()).getStatusForCode(0);

				String callLogSubscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getTypeName();
				Logger2.info("SmartChat:ProviderUtil", "subscriptionId : "+sub_id+" callLogSubscriptionColumn : "+callLogSubscriptionColumn);

				// A sub id of -1 or an empty column name means no subscription column is written.
				if(-1!=sub_id && !callLogSubscriptionColumn.equals(""))
					eventDetails.put(callLogSubscriptionColumn, sub_id);

				boolean needComponentName=DeviceManager.getInstance(AppContext.getContext()).hasSubscriptionColumnInCallLog();
				if(needComponentName)
				{
					eventDetails.put("subscription_component_name", "com.android.phone/com.android.services.telephony.TelephonyConnectionService");
				}

				String callLogIccIdColumn=DeviceManager.getInstance(AppContext.getContext()).getName();
				Logger2.info("SmartChat:ProviderUtil"," callLogIccIdColumn : "+callLogIccIdColumn);
				// The ICC id column is written only when both column names are non-empty.
				if(!callLogSubscriptionColumn.equals("") && callLogIccIdColumn.trim().length() != 0)
					eventDetails.put( callLogIccIdColumn,TelephonyInfo.getInstance(AppContext.getContext()).getSimSerialNumber(0));
			}

			Uri callListUri = contentResolver.insert( CallLog.Calls.CONTENT_URI, eventDetails );

			if(callListUri != null){
				String callIdValue = callListUri.getLastPathSegment();
				callId = Integer.parseInt(callIdValue);
			}
		}
		finally
		{
			if (contactCursor != null)
				contactCursor.close();
		}

		Logger2.debug("SmartChat:ProviderUtil", "callId : "+callId);

		return callId;
	}

	/**
	 * Stores one call in the app call table and links it to conversations. The private number is
	 * kept as given and other numbers are normalised. A type 3 call that is unread becomes read
	 * only when its conversation is visible; every other call is stored as read.
	 */
	public static void insertCallEvent(Context context, final NgnEventCall eventCall, String number) {

		Logger2.info("SmartChat:ProviderUtil", "Enter insertCallEvent number : "+number);

		if(!number.equals(AppLibBridge.appInterface.getPrivateNumber()))
		{
			number = normalizePhoneNumber(number);
		}

		// The active and visible checks use eventCall.number as received, not the normalised
		// number.
		boolean isCallCdvActive = PhoneUtils.isNumberFromActiveCdv(eventCall.number);
		boolean isCallCdvVisible = PhoneUtils.isNumberFromVisibleCdv(eventCall.number);

		if(eventCall.read == 0 && eventCall.callType == 3 )
		{
			if(isCallCdvVisible)
				eventCall.read = 1;
			else
				eventCall.read = 0;
		}
		else
		{
			eventCall.read = 1;
		}

		// The value is the new app call row id, used as the detail event id and the broadcast
		// event id.
		int callId = insertCallEventToDb(context, eventCall);

		Logger2.info("SmartChat:ProviderUtil", "callId of SmartChat DB : "+callId);

		ConversationEvent conversationEvent = new ConversationEvent();

		String address = "";
		if(eventCall.callType == 2){
			address = "Sent a call";
		}
		else{
			address = "Received a call";
		}

		// Call types 3, 4 and 5 are kept as the summary type and everything else becomes 2; since
		// this is not 1, updateSingleConversation does not overwrite an existing summary with a
		// call.
		switch(eventCall.callType){
		case 3:
			conversationEvent.type = 3;
			break;

		case 4:
			conversationEvent.type = 4;
			break;

		case 5:
			conversationEvent.type = 5;
			break;
		default :
			conversationEvent.type = 2;
			break;
		}

		// Path 1 gives detail type 2 and path 2 gives 8; any other path leaves readFlag at its
		// default.
		if(eventCall.callPath == 1)
			conversationEvent.readFlag = 2;
		else if (eventCall.callPath == 2) {
			conversationEvent.readFlag = 8;
		}
		Logger2.info("SmartChat:ProviderUtil", "event.conversationDetailType : "+conversationEvent.readFlag);

		// Only call type 2 counts as direction 1, matching the "Sent a call" text.
		conversationEvent.subscriptionId = (eventCall.callType != 2 ? 2 : 1);
		conversationEvent.timestamp = eventCall.date;
		conversationEvent.address = address;

		ProviderUtil.insertConversationEventToDB(context, callId, number, conversationEvent);

		int isread=eventCall.read ;

		if(isCallCdvActive)
		{
			Logger2.info("SmartChat:ProviderUtil", "Sending ACTION_SMART_CHAT_DB_UPDATE from method : insertCallEventToDB");

			sendDbUpdateBroadcast(true, false, false, callId,
					2,
					DatabaseOperation.INSERT);
		}
	}

	/**
	 * Writes the app call row with the number in NgnPhoneNumber form; call_path is stored as 2 for
	 * path 2 and as 1 for any other value. The new row id is parsed from the inserted URI.
	 */
	private static int insertCallEventToDb(Context context, NgnEventCall eventCall) {
		Logger2.debug("SmartChat:ProviderUtil", "Enter insertCallEvent");

		ContentValues values = new ContentValues();
		values.put("call_duration", eventCall.duration);
		values.put("call_start_timestamp", Long.valueOf(eventCall.date));
		values.put("call_type", eventCall.callType);
		values.put("call_id", eventCall.callId);
		values.put("read", eventCall.read);
		values.put("number", new NgnPhoneNumber(eventCall.number).getNumber());
		if(eventCall.callPath == 2)
			values.put("call_path", eventCall.callPath);
		else 
			values.put("call_path", 1);
		int insertedCallId = Integer.parseInt(context
				.getContentResolver()
				.insert(ProviderUris.CallUris.CONTENT_URI, values).
				getLastPathSegment());
		// For a path 2, type 3 call the first one counted passes the number to
		// updateMissedCallNotification and later ones pass null. Example: the first gives
		// pendingCount 1 with the number, the second gives 2 with null.
		if(eventCall.callPath == 2 && eventCall.callType == 3 )
		{
			Logger2.debug("SmartChat:ProviderUtil", "eventCall.callId : "+eventCall.callId);
			pendingCount++;
			Logger2.debug("SmartChat:ProviderUtil", "mWiFiMissedCallCount : "+pendingCount);
			if(pendingCount==1)
				AppLibBridge.appInterface.updateMissedCallNotification(eventCall.date, new NgnPhoneNumber(eventCall.number).getNumber());
			else
				AppLibBridge.appInterface.updateMissedCallNotification(eventCall.date, null);
		}
		return insertedCallId;
	}

	/**
	 * Stores one voice chat call and, when isConversationViewExpired is true, links it into
	 * conversations. The number has "%23" turned back into "#" before normalising. A type 3 call
	 * is read only when its conversation is visible; other types are stored read. Category 1 is
	 * broadcast as detail type 5 and category 2 as type 8.
	 */
	public static void insertVoiceChatEventToDB(Context context, NgnEventVoiceChat eventVoiceChat, boolean isConversationViewExpired) {
		Logger2.info("SmartChat:ProviderUtil", "Enter insertVoiceChatEventToDB number: "+eventVoiceChat.phoneNumber);
		eventVoiceChat.phoneNumber = eventVoiceChat.phoneNumber.replace("%23", "#");

		eventVoiceChat.phoneNumber = normalizePhoneNumber(eventVoiceChat.phoneNumber);

		boolean isActive = PhoneUtils.isNumberFromActiveCdv(eventVoiceChat.phoneNumber);
		boolean isVisible = PhoneUtils.isNumberFromVisibleCdv(eventVoiceChat.phoneNumber);

		if(eventVoiceChat.callType == 3)
		{
			if(isVisible)
				eventVoiceChat.status = 1;
			else
				eventVoiceChat.status = 0;
		}
		else
			eventVoiceChat.status = 1;

		int callId = insertVoiceChatEventToDb(context, eventVoiceChat);

		// When isConversationViewExpired is false only the row is written and, for an active
		// conversation, the broadcast sent; no summary or detail row is created.
		if(!isConversationViewExpired){
			if(isActive)
			{
				if(eventVoiceChat.callCategory == 1)
					sendDbUpdateBroadcast(true, false, false, callId,
							5,
							DatabaseOperation.INSERT);
				else  if(eventVoiceChat.callCategory == 2)
					sendDbUpdateBroadcast(true, false, false, callId,
							8,
							DatabaseOperation.INSERT);
			}
			return;
		}

		ConversationEvent conversationEvent = new ConversationEvent();

		String address = "";
		if(eventVoiceChat.callType == 2){
			address = "Sent a call";
		}
		else{
			address = "Received a call";
		}
		if (eventVoiceChat.callType == 2 /* outgoing */) {
			conversationEvent.subscriptionId = 1;
		} else {
			conversationEvent.subscriptionId = 2;
		}
		
		// Call types 3 and 5 force direction 2 and type 4 forces direction 1, overriding the value
		// set just above.
		if(eventVoiceChat.callType == 3){
			conversationEvent.type = 3;
			conversationEvent.subscriptionId = 2;
		}
		else if(eventVoiceChat.callType == 4){
			conversationEvent.type = 4;
			conversationEvent.subscriptionId = 1;
		}
		else if(eventVoiceChat.callType == 5){
			conversationEvent.type = 5;
			conversationEvent.subscriptionId = 2;
		}
		else{
			conversationEvent.type = 2;
		}
		
		// Category 1 gives detail type 5 and category 2 gives 8; any other category leaves
		// readFlag at its default.
		if(eventVoiceChat.callCategory == 1)
		{
			conversationEvent.readFlag = 5;
		}
		else if(eventVoiceChat.callCategory == 2)
			conversationEvent.readFlag = 8;

		conversationEvent.timestamp = eventVoiceChat.date;
		conversationEvent.address = address;

		Logger2.info("SmartChat:ProviderUtil",
				"event.eventType : " + conversationEvent.type
						+ " event.eventDirection : "
						+ conversationEvent.subscriptionId);

		insertConversationEventToDB(context, callId,
				eventVoiceChat.phoneNumber, conversationEvent);

		if(isActive)
		{
			if(eventVoiceChat.callCategory == 1)
				sendDbUpdateBroadcast(true, false, false, callId,
						5,
						DatabaseOperation.INSERT);
			else  if(eventVoiceChat.callCategory == 2)
				sendDbUpdateBroadcast(true, false, false, callId,
						8,
						DatabaseOperation.INSERT);
		}

		int isRead = eventVoiceChat.status;
	}

	private static int insertVoiceChatEventToDb(Context context, NgnEventVoiceChat eventVoiceChat) {
		Logger2.debug("SmartChat:ProviderUtil", "Enter insertVoiceChatEvent");

		ContentValues values = new ContentValues();
		// The status field is stored as the read column, and call_category keeps the category for
		// later readers.
		values.put("number", eventVoiceChat.phoneNumber);
		values.put("call_start_timestamp", Long.valueOf(eventVoiceChat.date));
		values.put("call_duration", Long.valueOf(eventVoiceChat.duration));
		values.put("call_type", eventVoiceChat.callType);
		values.put("read", eventVoiceChat.status);
		values.put("call_category", eventVoiceChat.callCategory);

		Uri insertedUri = context.getContentResolver().insert(ProviderUris.VoiceChatUris.CONTENT_URI, values);
		int insertedVoiceCHatId = Integer.parseInt(insertedUri.getLastPathSegment());
		return insertedVoiceCHatId;
	}
	
	/**
	 * Saves the group's SMS draft. isDraftMessageExists returns the platform id of an existing
	 * status 7 SMS draft, or failing that an MMS draft's pdu id, or -1. With none, a new id is cut
	 * from the timestamp and the row inserted without conversation linking; otherwise
	 * updateSmsEvent updates that id with messageFailed set, so only status and draft text change.
	 */
	public static void insertDraftSmsEventToDB(NgnEventSMS eventSms){

		Context context = AppContext.getContext();
		Logger2.info("SmartChat:ProviderUtil", "Enter insertDraftSmsEventToDB number: "+eventSms.number+" eventSms.groupId : "+eventSms.groupId);

		//Get the draft msgId of the group if one exists
		//else msgId = -1
		int smsId = isDraftMessageExists(eventSms.number , eventSms.groupId, -1);
		eventSms.id = smsId ;
		
		Logger2.info("SmartChat:ProviderUtil", "insertDraftSmsEventToDB smsId: "+smsId);


		if(smsId < 0){
			String timeStamp = String.valueOf( eventSms.timestamp );
			// The id is the last eight digits of the timestamp. Example: 1234567890123 gives
			// "67890123", parsed as 67890123. A timestamp with fewer than eight digits makes
			// substring throw.
			String msgId = timeStamp.substring(timeStamp.length() - 8);
			Logger2.info("SmartChat:ProviderUtil", "insertDraftSmsEventToDB smsId: "+msgId);

			eventSms.id = Integer.parseInt(msgId);

			// The private overload only writes the row, so the draft gets no conversation summary,
			// detail row or broadcast.
			insertSmsEvent(context, eventSms);

		}
		else{
			updateSmsEvent(context, eventSms, true);
		}
	}

	/**
	 * Saves the group's MMS draft: getMmsDraftPduId returns the pdu id of an existing status 9
	 * draft or -1. With none, a new pdu id is cut from the last eight digits of the timestamp and
	 * the row inserted without conversation linking; otherwise updateMmsEvent rewrites the
	 * existing row by that pdu id.
	 */
	public static void insertDraftMmsEventToDB(NgnEventMms eventMms){

		Context context = AppContext.getContext();
		Logger2.info("SmartChat:ProviderUtil", "Enter insertDraftMmsEventToDB number: "+eventMms.transactionId+" eventMms.deliveryReport : "+eventMms.deliveryReport);

		//Get the draft msgId of the group if one exists
		//else msgId = -1
		int mmsId = getMmsDraftPduId(eventMms.deliveryReport);
		eventMms.status = mmsId ;
		
		Logger2.info("SmartChat:ProviderUtil", "insertDraftMmsEventToDB mmsId: "+mmsId);

		if(mmsId < 0){
			String timeStamp = String.valueOf( eventMms.timestamp );
			String msgId = timeStamp.substring(timeStamp.length() - 8);

			Logger2.info("SmartChat:ProviderUtil", "insertDraftMmsEventToDB mms msgId : "+msgId);
			eventMms.status = Integer.parseInt(msgId);

			insertMmsEvent(context, eventMms);

		}
		else{
			updateMmsEvent(context, eventMms);
		}
	}

	// Returns the pdu_id of the group's MMS draft, or -1 if there is none.
	private static int getMmsDraftPduId(int groupId) {
		int msgId = -1;
		Cursor cursor = AppContext.getContext().getContentResolver()
				.query(ProviderUris.MmsUris.CONTENT_URI, new String[] { "pdu_id" }, "group_id = ? AND status = ? ",
						new String[] { "" + groupId, "9" }, null);
		try {
			// With several drafts the first row returned is used.
			if (cursor != null && cursor.moveToFirst())
				msgId = cursor.getInt(cursor.getColumnIndex("pdu_id"));
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return msgId;
	}

	/*
	 * Returns the id of the draft message of the given group,
	 * looked up first in the sms table and then in the mms table.
	 * Returns -1 if there is no draft.
	 * The number and contactId are only logged.
	 *  */
	public static int isDraftMessageExists(String number, int groupId, int contactId) {

		
		Logger2.info("SmartChat:ProviderUtil", "Enter isDraftMessageExists groupId: "+groupId+" number: "+number+" contactId: "+contactId);

		int msgId = -1;
		Cursor cursor = null;
		try {
			String  whereClause = "group_id = ? AND status = ? " ;

			cursor = AppContext.getContext().getContentResolver()
					.query(ProviderUris.SmsUris.CONTENT_URI, null, whereClause,
							new String[] { "" + groupId, "7" }, null);

			//draft found for the group, return its messageId 
			if (cursor != null && cursor.getCount() > 0) {
				Logger2.info("SmartChat:ProviderUtil", "isDraftMessageExists for group in sms table");

				cursor.moveToNext();
				// message_id is the platform SMS id, the key updateSmsEvent matches when the draft
				// is updated.
				msgId = cursor.getInt(cursor.getColumnIndex("message_id"));
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		// The MMS table is searched only when no SMS draft was found, and -1 remains when neither
		// has one.
		if(msgId > -1)
			return msgId;

		try {
			String whereClause = "group_id = ? AND status = ? " ;

			cursor = AppContext.getContext().getContentResolver()
					.query(ProviderUris.MmsUris.CONTENT_URI, null, whereClause,
							new String[] { "" + groupId, "9" }, null);

			if (cursor != null && cursor.getCount() > 0) {

				Logger2.info("SmartChat:ProviderUtil", "isDraftMessageExists for group in mms table");
				cursor.moveToNext();
				msgId = cursor.getInt(cursor
						.getColumnIndex("pdu_id"));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return msgId;
	}
	
	public static ConversationDetail getDraftConversationDetail(int groupId, final NgnPhoneNumber ngnPhoneNumber) {
        Logger2.info("SmartChat:ProviderUtil", "Enter getDraftConversationDetail contactId : "+groupId+" number : "+ (ngnPhoneNumber != null ? ngnPhoneNumber.getNumber() : "null"));
        // Delegates to the data manager; the groupId is logged under the label contactId.
        return SmartChatEngine.getInstance().getDataManager().getDraftConversationDetail(groupId, ngnPhoneNumber);

    }


	public static ConversationDetail getDraftConversationDetailForGroup(int groupId) {
        Logger2.info("SmartChat:ProviderUtil", "Enter getDraftConversationDetailForGroup groupId : "+groupId);
        // Delegates to the data manager for the group's draft.
        return SmartChatEngine.getInstance().getDataManager().getDraftConversationDetailForGroup(groupId);

    }
	
	public static int deleteDraftEvent(int groupId, final NgnPhoneNumber ngnPhoneNumber, int eventType) {
        Logger2.info("SmartChat:ProviderUtil", "Enter deleteDraftEvent contactId : "+groupId+" number : "+(ngnPhoneNumber != null ? ngnPhoneNumber.getNumber() : "null"));
        // Delegates to the data manager and returns its result; the groupId is logged under the
        // label contactId.
        return SmartChatEngine.getInstance().getDataManager().deleteDraftEvent(groupId, ngnPhoneNumber, eventType);

    }

	
	/**
	 * Details for an individual number
	 */
    public static class ContactInfo {
    	/**
    	 * Name shown for the number
    	 * */
        public String displayName;

        /**
         *  Contact id in the content provider table
         *   */
        public int contactId;
    }
}
