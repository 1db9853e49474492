package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import java.util.List;

/**
 * Static helpers that write call, voice chat and draft events into the app's provider and into the
 * platform call log. The static counters are shared process-wide.
 */
public class ProviderUtil {
	static int count;
	/**
	 * Count of WiFi missed calls (call path 2, type 3) reported since start. It is shared
	 * process-wide, and nothing in this class resets it.
	 */
	public static int pendingCount;
	public static boolean enabled;

	/**
	 * Writes a WiFi call into the platform call log and returns the new row id, or -1 when the
	 * insert returns no URI. A non-numeric last path segment in the returned URI throws
	 * NumberFormatException.
	 */
	public static int insertWiFiCallEvent(NgnEventCall eventWiFiChat){
		Logger2.info("SmartChat:ProviderUtil", "Enter insertWiFiCallEventToNativeDB : eventWiFiChat.number : "+eventWiFiChat.number+" eventWiFiChat.callType : "+eventWiFiChat.callType);

		int callId = -1;

		ContentValues eventDetails = new ContentValues();

		ContentResolver contentResolver = AppContext.getContext().getContentResolver();

		String [] contactColumn = {Phone.DATA2 , Phone.DISPLAY_NAME , Phone.RAW_CONTACT_ID};

		// The number is bound as an argument, so characters like '+' or '#' need no escaping.
		String whereNameData1 = "data1 = ?";

		String [] selectionArgs = new String[] {eventWiFiChat.number};

		Logger2.debug("SmartChat:ProviderUtil", "whereNameData1 : "+whereNameData1);

		Cursor contactCursor = contentResolver.query(Phone.CONTENT_URI, contactColumn, 
				whereNameData1, selectionArgs, null);

		//If no contact matches the number, look the contact up by its contact id
		if (contactCursor != null && contactCursor.getCount() <= 0) {
            // Falls back to the contact ids known for the number. Only the first id is used. The
            // fallback is skipped when the first query returned a null cursor.
            List list = PhoneUtils.getContactIdsForNumber(new NgnPhoneNumber(eventWiFiChat.number));
            if(list != null && list.size() > 0){
            	Logger2.info("SmartChat:ProviderUtil", "contactIdList.size()> 0");
            	String whereContactId = "contact_id = ?";
            	String[] selectionArg = new String[]{""+((Integer) list.iterator().next()).intValue()};
            	Logger2.debug("SmartChat:ProviderUtil", "whereContactId : "+whereContactId);
            	// The empty cursor must be closed before it is replaced, because the finally block
            	// only closes the last one.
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

				if(eventWiFiChat.number.equals(AppLibBridge.appInterface.getUnknownNumber()))
				{
					Logger2.debug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
					//Insert the call details
					eventDetails.put(CallLog.Calls.NUMBER, AppLibBridge.appInterface.getUnknownNumber());
					// The presentation column is only written on KitKat or later.
					if (PhoneUtils.isKitKatOrLater()) {
						eventDetails.put(CallLog.Calls.NUMBER_PRESENTATION, 2);
					}

				}
				else
				{
					//Insert the call details
					eventDetails.put(CallLog.Calls.NUMBER, eventWiFiChat.number);
				}

				// Type 5 is stored per manufacturer: SAMSUNG (any case) as rejected, "HTC" (exact
				// case only) as missed, and all others as 1.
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
					// Any other callType is written to the call log unchanged.
					eventDetails.put(CallLog.Calls.TYPE, eventWiFiChat.callType);
				}

				eventDetails.put(CallLog.Calls.DATE, eventWiFiChat.timestamp); 
				eventDetails.put(CallLog.Calls.DURATION, eventWiFiChat.duration);

				eventDetails.put(CallLog.Calls.CACHED_NAME, displayName);
				eventDetails.put(CallLog.Calls.CACHED_NUMBER_TYPE, phoneType);

				Logger2.debug("SmartChat:ProviderUtil", "rawcontactidexists : "+count);
				// HTC, or a manufacturer of "unknown" with a positive id, always gets
				// raw_contact_id. Others get it only when getRawContactId() is positive, but the
				// value written is still this cursor's rawContactId.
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

				if(eventWiFiChat.number.equals(AppLibBridge.appInterface.getUnknownNumber()))
				{
					Logger2.debug("SmartChat:ProviderUtil", "1. Insert PRESENTATION_UNKNOWN");
					//Insert the call details
					eventDetails.put(CallLog.Calls.NUMBER, AppLibBridge.appInterface.getUnknownNumber());
					if (PhoneUtils.isKitKatOrLater()) {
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

				eventDetails.put(CallLog.Calls.DATE, eventWiFiChat.timestamp);
				eventDetails.put(CallLog.Calls.DURATION, eventWiFiChat.duration);
				eventDetails.put(CallLog.Calls.NEW, 1);  
			}

			boolean isDualSim= PhoneUtils.isDualSim();
			if(isDualSim)
			{
				int sub_id=DeviceManager.getInstance(AppContext.getContext()).getSubscriptionId(0);

				String callLogSubscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getCallLogSubscriptionColumn();
				Logger2.info("SmartChat:ProviderUtil", "subscriptionId : "+sub_id+" callLogSubscriptionColumn : "+callLogSubscriptionColumn);

				// The slot-0 subscription id is written only when it is not -1 and the device
				// reports a column name. The column getter must not return null.
				if(-1!=sub_id && !callLogSubscriptionColumn.equals(""))
					eventDetails.put(callLogSubscriptionColumn, sub_id);

				boolean needComponentName=DeviceManager.getInstance(AppContext.getContext()).isComponentNameRequired();
				if(needComponentName)
				{
					eventDetails.put("subscription_component_name", "com.android.phone/com.android.services.telephony.TelephonyConnectionService");
				}

				String callLogIccIdColumn=DeviceManager.getInstance(AppContext.getContext()).getCallLogIccIdColumn();
				Logger2.info("SmartChat:ProviderUtil"," callLogIccIdColumn : "+callLogIccIdColumn);
				// The ICC id is written only when both the subscription column and the ICC column
				// names are non-blank.
				if(!callLogSubscriptionColumn.equals("") && callLogIccIdColumn.trim().length() != 0)
					eventDetails.put( callLogIccIdColumn,TelephonyInfo.getInstance(AppContext.getContext()).getIccId(0));
			}

			Uri callListUri = contentResolver.insert( CallLog.Calls.CONTENT_URI, eventDetails );

			if(callListUri != null){
				String callIdValue = callListUri.getLastPathSegment();
				callId = Integer.parseInt(callIdValue);
			}
		}
		finally
		{
			// Closes whichever cursor is current, even when the insert throws.
			if (contactCursor != null)
				contactCursor.close();
		}

		Logger2.debug("SmartChat:ProviderUtil", "callId : "+callId);

		return callId;
	}

	public static void insertCallEvent(Context context, final NgnEventCall eventCall, String number) {

		Logger2.info("SmartChat:ProviderUtil", "Enter insertCallEvent number : "+number);

		// The unknown-number marker is kept verbatim; only real numbers are normalized.
		if(!number.equals(AppLibBridge.appInterface.getUnknownNumber()))
		{
			number = normalizePhoneNumber(number);
		}

		// The CDV checks use the raw eventCall.number, not the normalized one.
		boolean isCallCdvActive = PhoneUtils.isNumberFromActiveCdv(eventCall.number);
		boolean isCallCdvVisible = PhoneUtils.isNumberFromVisibleCdv(eventCall.number);

		// Only an unread call of type 3 from a number whose CDV is not visible stays unread. Every
		// other call is marked read.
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

		int callId = insertCallEventToDb(context, eventCall);

		Logger2.info("SmartChat:ProviderUtil", "callId of SmartChat DB : "+callId);

		ConversationEvent conversationEvent = new ConversationEvent();

		String address = "";
		// Only callType 2 counts as sent. Every other type, including 4, becomes "Received a call"
		// with direction 2.
		if(eventCall.callType == 2){
			address = "Sent a call";
		}
		else{
			address = "Received a call";
		}

		switch(eventCall.callType){
		case 3:
			conversationEvent.eventType = 3;
			break;

		case 4:
			conversationEvent.eventType = 4;
			break;

		case 5:
			conversationEvent.eventType = 5;
			break;
		default :
			conversationEvent.eventType = 2;
			break;
		}

		// A callPath other than 1 or 2 leaves conversationDetailType at its default.
		if(eventCall.callPath == 1)
			conversationEvent.conversationDetailType = 2;
		else if (eventCall.callPath == 2) {
			conversationEvent.conversationDetailType = 8;
		}
		Logger2.info("SmartChat:ProviderUtil", "event.conversationDetailType : "+conversationEvent.conversationDetailType);

		conversationEvent.eventDirection = (eventCall.callType != 2 ? 2 : 1);
		conversationEvent.timestamp = eventCall.timestamp;
		conversationEvent.address = address;

		// Links the conversation event to the id returned by the app's own call table, not the
		// platform call log.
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
	 * Returns the id of the new row in the app's call table.
	 */
	private static int insertCallEventToDb(Context context, NgnEventCall eventCall) {
		Logger2.debug("SmartChat:ProviderUtil", "Enter insertCallEvent");

		ContentValues values = new ContentValues();
		values.put("call_duration", eventCall.duration);
		values.put("call_start_timestamp", Long.valueOf(eventCall.timestamp));
		values.put("call_type", eventCall.callType);
		values.put("call_id", eventCall.callId);
		values.put("read", eventCall.read);
		values.put("number", new NgnPhoneNumber(eventCall.number).getNumber());
		// Any callPath other than 2 is stored as 1.
		if(eventCall.callPath == 2)
			values.put("call_path", eventCall.callPath);
		else 
			values.put("call_path", 1);
		// Assumes the provider returns a row URI whose last segment is the numeric id. A null URI
		// or a non-numeric segment throws here.
		int insertedCallId = Integer.parseInt(context
				.getContentResolver()
				.insert(ProviderUris.CallUris.CONTENT_URI, values).
				getLastPathSegment());
		if(eventCall.callPath == 2 && eventCall.callType == 3 )
		{
			Logger2.debug("SmartChat:ProviderUtil", "eventCall.callId : "+eventCall.callId);
			pendingCount++;
			Logger2.debug("SmartChat:ProviderUtil", "mWiFiMissedCallCount : "+pendingCount);
			// Only the first pending WiFi missed call passes its number to the notification; later
			// ones pass null. pendingCount only grows in this class.
			if(pendingCount==1)
				AppLibBridge.appInterface.notifyWiFiMissedCall(eventCall.timestamp, new NgnPhoneNumber(eventCall.number).getNumber());
			else
				AppLibBridge.appInterface.notifyWiFiMissedCall(eventCall.timestamp, null);
		}
		return insertedCallId;
	}

	/**
	 * Normalizes the number, sets the read flag, stores the voice chat, and adds a conversation
	 * event only when the conversation view has expired.
	 */
	public static void insertVoiceChatEventToDB(Context context, NgnEventVoiceChat eventVoiceChat, boolean isConversationViewExpired) {
		Logger2.info("SmartChat:ProviderUtil", "Enter insertVoiceChatEventToDB number: "+eventVoiceChat.number);
		// The literal "%23" is turned into '#' before normalizing, so the CDV lookups and the
		// stored number see '#'.
		eventVoiceChat.number = eventVoiceChat.number.replace("%23", "#");

		eventVoiceChat.number = normalizePhoneNumber(eventVoiceChat.number);

		boolean isActive = PhoneUtils.isNumberFromActiveCdv(eventVoiceChat.number);
		boolean isVisible = PhoneUtils.isNumberFromVisibleCdv(eventVoiceChat.number);

		// A type-3 voice chat stays unread only when its CDV is not visible; all other types are
		// marked read.
		if(eventVoiceChat.callType == 3)
		{
			if(isVisible)
				eventVoiceChat.read = 1;
			else
				eventVoiceChat.read = 0;
		}
		else
			eventVoiceChat.read = 1;

		int callId = insertVoiceChatEventToDb(context, eventVoiceChat);

		// While the conversation view has not expired, only the broadcast is sent. No conversation
		// event is inserted.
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
		// The direction defaults from whether the type is 2. Types 3 and 5 then force 2, and type
		// 4 forces 1.
		if (eventVoiceChat.callType == 2 /* outgoing */) {
			conversationEvent.eventDirection = 1;
		} else {
			conversationEvent.eventDirection = 2;
		}
		
		if(eventVoiceChat.callType == 3){
			conversationEvent.eventType = 3;
			conversationEvent.eventDirection = 2;
		}
		else if(eventVoiceChat.callType == 4){
			conversationEvent.eventType = 4;
			conversationEvent.eventDirection = 1;
		}
		else if(eventVoiceChat.callType == 5){
			conversationEvent.eventType = 5;
			conversationEvent.eventDirection = 2;
		}
		else{
			conversationEvent.eventType = 2;
		}
		
		// A callCategory other than 1 or 2 leaves the detail type at its default and sends no
		// broadcast.
		if(eventVoiceChat.callCategory == 1)
		{
			conversationEvent.conversationDetailType = 5;
		}
		else if(eventVoiceChat.callCategory == 2)
			conversationEvent.conversationDetailType = 8;

		conversationEvent.timestamp = eventVoiceChat.timestamp;
		conversationEvent.address = address;

		Logger2.info("SmartChat:ProviderUtil",
				"event.eventType : " + conversationEvent.eventType
						+ " event.eventDirection : "
						+ conversationEvent.eventDirection);

		insertConversationEventToDB(context, callId,
				eventVoiceChat.number, conversationEvent);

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

		int isRead = eventVoiceChat.read;
	}

	private static int insertVoiceChatEventToDb(Context context, NgnEventVoiceChat eventVoiceChat) {
		Logger2.debug("SmartChat:ProviderUtil", "Enter insertVoiceChatEvent");

		ContentValues values = new ContentValues();
		values.put("number", eventVoiceChat.number);
		values.put("call_start_timestamp", Long.valueOf(eventVoiceChat.timestamp));
		values.put("call_duration", Long.valueOf(eventVoiceChat.duration));
		values.put("call_type", eventVoiceChat.callType);
		values.put("read", eventVoiceChat.read);
		values.put("call_category", eventVoiceChat.callCategory);

		Uri insertedUri = context.getContentResolver().insert(ProviderUris.VoiceChatUris.CONTENT_URI, values);
		// A null URI from insert throws here, and no id is returned.
		int insertedVoiceCHatId = Integer.parseInt(insertedUri.getLastPathSegment());
		return insertedVoiceCHatId;
	}
	
	/**
	 * Reuses the group's existing draft id and updates that draft in place. Otherwise it creates a
	 * new draft with a timestamp-derived id.
	 */
	public static void insertDraftSmsEventToDB(NgnEventSMS eventSms){

		Context context = AppContext.getContext();
		Logger2.info("SmartChat:ProviderUtil", "Enter insertDraftSmsEventToDB number: "+eventSms.number+" eventSms.groupId : "+eventSms.groupId);

		//Get the draft msgId of the group if one exists
		//else msgId = -1
		int smsId = isDraftMessageExists(eventSms.number , eventSms.groupId, -1);
		eventSms.messageId = smsId ;
		
		Logger2.info("SmartChat:ProviderUtil", "insertDraftSmsEventToDB smsId: "+smsId);


		if(smsId < 0){
			String timeStamp = String.valueOf( eventSms.timestamp );
			// The new draft id is the last 8 digits of the timestamp. For example, 1712345678901
			// gives "45678901". Eight digits never exceed 99,999,999, so the id always fits in an
			// int, but a timestamp shorter than 8 characters makes substring throw.
			String msgId = timeStamp.substring(timeStamp.length() - 8);
			Logger2.info("SmartChat:ProviderUtil", "insertDraftSmsEventToDB smsId: "+msgId);

			eventSms.messageId = Integer.parseInt(msgId);

			insertSmsEvent(context, eventSms);

		}
		else{
			updateSmsEvent(context, eventSms, true);
		}
	}

	public static void insertDraftMmsEventToDB(NgnEventMms eventMms){

		Context context = AppContext.getContext();
		Logger2.info("SmartChat:ProviderUtil", "Enter insertDraftMmsEventToDB number: "+eventMms.number+" eventMms.groupId : "+eventMms.groupId);

		//Get the draft msgId of the group if one exists
		//else msgId = -1
		int mmsId = isDraftMessageExists(eventMms.number , eventMms.groupId, -1);
		eventMms.messageId = mmsId ;
		
		Logger2.info("SmartChat:ProviderUtil", "insertDraftMmsEventToDB mmsId: "+mmsId);

		if(mmsId < 0){
			String timeStamp = String.valueOf( eventMms.timestamp );
			// Same id rule as SMS drafts: the last 8 digits of the timestamp.
			String msgId = timeStamp.substring(timeStamp.length() - 8);

			Logger2.info("SmartChat:ProviderUtil", "insertDraftMmsEventToDB mms msgId : "+msgId);
			eventMms.messageId = Integer.parseInt(msgId);

			insertMmsEvent(context, eventMms);

		}
		else{
			updateMmsEvent(context, eventMms);
		}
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

				// If several drafts match, the first row the provider returns is used.
				cursor.moveToNext();
				msgId = cursor.getInt(cursor.getColumnIndex("message_id"));
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		// An SMS draft wins; the MMS table is only queried when none was found. An id of 0 counts
		// as found.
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
        return SmartChatEngine.getInstance().getDataManager().getDraftConversationDetail(groupId, ngnPhoneNumber);

    }


	public static ConversationDetail getDraftConversationDetailForGroup(int groupId) {
        Logger2.info("SmartChat:ProviderUtil", "Enter getDraftConversationDetailForGroup groupId : "+groupId);
        return SmartChatEngine.getInstance().getDataManager().getDraftConversationDetailForGroup(groupId);

    }
	
	public static int deleteDraftEvent(int groupId, final NgnPhoneNumber ngnPhoneNumber, int eventType) {
        Logger2.info("SmartChat:ProviderUtil", "Enter deleteDraftEvent contactId : "+groupId+" number : "+(ngnPhoneNumber != null ? ngnPhoneNumber.getNumber() : "null"));
        return SmartChatEngine.getInstance().getDataManager().deleteDraftEvent(groupId, ngnPhoneNumber, eventType);

    }

	static class ChatMessageInfo{
		boolean group;
		boolean isContact;
		int count;

		ChatMessageInfo(boolean group, boolean isContact, int count) {
			this.group=group;
			this.isContact=isContact;
			this.count=count;
		}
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
