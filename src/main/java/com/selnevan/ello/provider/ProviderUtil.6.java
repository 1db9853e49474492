package com.selnevan.ello.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventDeferred;
import java.util.ArrayList;
import java.util.HashSet;

public class ProviderUtil {
	public static int pendingCount;
	public static boolean enabled;
	
	private static final String TAG = "SmartChat:ProviderUtil";
	
	// delete SMS group case from app DB as well as native DB
	public static ConversationEvent deleteGroupEvent(Context context, int groupId, int eventId, int eventType)
	{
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
						.query(ProviderUris.SmsUris.uri,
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
						// A locked message is left untouched in every table, and the group cleanup
						// and conversation update at the end are skipped too.
						if (!isLocked) {
								// The message's own id goes in first, so the native delete below
								// covers it and every mapped copy collected next.
								messageIdList.add(mesageId);
								// delete the same message from GroupDeliveryStatus DB
								int GroupDeliveryStatusCount = context.getContentResolver().delete(
										ProviderUris.GroupDeliveryUris.uri, "message_id = ?",
										new String[] { "" + mesageId });
								
								Log2.debug(TAG, "count deleted from GroupDeliveryStatus = : "+ GroupDeliveryStatusCount);
								// Get Mapped message DB mappedMsgId
								mappedMsgCursor = AppContext.getContext().getContentResolver().query(ProviderUris.MappedMessageUris.uri,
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
								
								// The mapping rows are removed only after their map_messageid
								// values are read into messageIdList. Swapping the order would
								// leave the mapped native copies in place.
								int rowDeletedMappedMsg = context
										.getContentResolver()
										.delete(ProviderUris.MappedMessageUris.uri,
												"msg_id = ?",
												new String[] { "" + mesageId });
								
								Log2.debug(TAG, "deleteGroupEventFromDB rowDeletedMappedMsg: " + rowDeletedMappedMsg);
								
								// Build framework level delete
								StringBuffer smsMessageId = new StringBuffer();
								int messageIdsCount = messageIdList.size();
								String[] msgIdToDelete = new String[messageIdsCount];
								int i = 0;
								// Builds one OR'd where clause with one placeholder per id,
								// arguments in list order. Three ids give "(_id = ? OR _id = ? OR
								// _id = ?)". messageIdsCount counts down so " OR " goes only
								// between terms, never after the last.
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
				// This runs after the cursors are closed. If no row matched eventId, isLocked is
				// still false, so this delete runs and matches nothing.
				if (!isLocked) {

					context.getContentResolver().delete(
							ProviderUris.SmsUris.uri, "_id = ?",
							new String[] { "" + eventId });
				} 	
			} 
			else if (eventType == 3)
			{

				String pduId = "";
				deleteUri = ProviderUris.MmsUris.uri;
				mmsCursor = context.getContentResolver().query(deleteUri, null,"_id = ?", new String[] { "" + eventId }, null);	
				
				try {
					if (mmsCursor != null && mmsCursor.getCount() > 0) {
						mmsCursor.moveToFirst();
						pduId = mmsCursor.getString(mmsCursor.getColumnIndex("pdu_id"));
						Log2.debug(TAG, "mesageId : " + pduId);
						isLocked = (mmsCursor.getInt(mmsCursor.getColumnIndex("locked")) == 0) ? false : true;
						Log2.debug(TAG, "isLocked : " + isLocked);
						if (!isLocked) {
							// For MMS, group delivery rows are keyed by pdu_id. For SMS and chat
							// they are keyed by message_id.
							context.getContentResolver().delete(
									ProviderUris.GroupDeliveryUris.uri, "message_id = ?",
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
							ProviderUris.MmsUris.uri, "_id = ?",
							new String[] { "" + eventId });
		        
				}
			}
			else if (eventType == 4)
			{
				
				String mesageId = "";
				deleteUri = ProviderUris.LongChatUris.uri;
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
									.delete(ProviderUris.GroupDeliveryUris.uri,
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
							ProviderUris.LongChatUris.uri, "_id = ?",
							new String[] { "" + eventId });	        	
				}
			}
			else if (eventType == 7)
			{
				
				String mesageId = "";
				deleteUri = ProviderUris.ChatUris.uri;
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
									.delete(ProviderUris.GroupDeliveryUris.uri,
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
							ProviderUris.ChatUris.uri, "_id = ?",
							new String[] { "" + eventId });         
				}
			}
			
			// This runs for any eventType when not locked, including types not handled above. The
			// group and its members go only when no MMS and no SMS rows remain for it; chat and
			// long chat rows are not counted.
			if(!isLocked) {
			
				// count the Mms items of this group
				mmsCursor = context.getContentResolver().query(ProviderUris.MmsUris.uri, null,"group_id = ?", new String[] { "" + groupId }, null);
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
				smsCursor = context.getContentResolver().query(ProviderUris.SmsUris.uri, null,"group_id = ?", new String[] { "" + groupId }, null);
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
							.getContentResolver().delete(ProviderUris.GroupUris.uri, "_id = ?",
									new String[] { "" + groupId });  
					
					context
							.getContentResolver().delete(ProviderUris.GroupMembersUris.uri, "group_id = ?",
									new String[] { "" + groupId });
				}
				
				ConversationEvent convModel = updateConversationForGroup(context, groupId);
				return convModel;
				
			}
			
		// Null means the event was locked, so nothing was deleted.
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

		eventDeferredToAddCV.put("_data",
				eventDeferredToAdd.data);
		eventDeferredToAddCV.put("number",
				eventDeferredToAdd.number);
		eventDeferredToAddCV.put("size",
				eventDeferredToAdd.size);
		
		insertedEventDeferredUri = c.getContentResolver().insert(ProviderUris.DeferredUris.uri,
				eventDeferredToAddCV);
		
		Log2.info(TAG, " insertDeferredMessage insertURI: "+insertedEventDeferredUri);
		
		// The last path segment of the inserted URI must be the numeric row id. A null URI from
		// insert would throw here.
		int defMsgId = Integer.parseInt(insertedEventDeferredUri
				.getLastPathSegment());
		
		Log2.info(TAG, "Exit insertDeferredMessage defMsgId: "+defMsgId);
		
	}
		
	// insert entries to ConversationDetail Table
	public static void insertConversationDetail(Context c, ContactItem contactItem, int groupID, int count){
		Log2.debug(TAG, "Enter insertConversationDetail userId: " + groupID);
		
		ContentValues eventDetailToAdd = new ContentValues();		
	    // Stored from ContactItem fields: rawId as conversation id, position as event id, rank as
	    // event type, lastContacted as timestamp. groupID goes into user_id.
	    eventDetailToAdd.put("conversation_id",  contactItem.rawId);
	    eventDetailToAdd.put("event_id",  contactItem.position);
	    eventDetailToAdd.put("event_type",  contactItem.rank);    
	    eventDetailToAdd.put("user_id",  groupID);
	    eventDetailToAdd.put("timestamp",  contactItem.lastContacted);
	    
	    c.getContentResolver().insert(ProviderUris.ConversationDetailUris.uri, eventDetailToAdd);
	}
	
	/**
	 * Both address_id and group_id are set to -1, so the conversation is tied to no single address
	 * and no group. Its addresses are kept only in multi_con_addrs. Returns the new row id parsed
	 * from the inserted URI.
	 */
	private static int createConversationForMultipleContact(Context context, String multiContactAddresses, ConversationEvent event) {
		Log2.info(TAG, "Enter  createConversationForMultipleContact");
		ContentValues values = new ContentValues();
		Integer noId = -1;
		values.put("address_id", noId);
		values.put("group_id", noId);
		values.put("multi_con_addrs", multiContactAddresses);
		values.put("attachment_type", event.attachmentType);
		values.put("event_direction", event.eventDirection);
		values.put("event_type", event.eventType);
		values.put("snippet", event.snippet);
		values.put("timestamp", event.timestamp);
		return Integer.parseInt(context.getContentResolver().insert(ProviderUris.ConversationUris.uri, values)
				.getLastPathSegment());
	}
	
	// creates a conversation only for events of type 1, otherwise returns -1
	private static int createConversationForSingleAddress(Context context, int addressId, ConversationEvent event) {
		Log2.info(TAG, "Enter  createConversationForSingleAddress");
		int eventType = event.eventType;
		int conversationId = -1;
		if (eventType == 1) {
			ContentValues values = new ContentValues();
			values.put("address_id", addressId);
			values.put("group_id", -1);
			values.put("attachment_type", event.attachmentType);
			values.put("event_direction", event.eventDirection);
			values.put("event_type", event.eventType);
			values.put("snippet", event.snippet);
			values.put("timestamp", event.timestamp);
			conversationId = Integer.parseInt(context.getContentResolver().insert(ProviderUris.ConversationUris.uri, values)
					.getLastPathSegment());
		}
		// -1 means no row was inserted.
		return conversationId;
	}
	 
	public static void lockUnlockMessage(final Context context,
			int eventId, int type, boolean isLocked, boolean isAlreadyLocked) {
		Log2.debug(TAG, "Enter lockUnlock : isLocked " + isLocked);
		
		Cursor smsCursor = null;
		Cursor mmsCursor = null;
		int messageId = 0;
		
		// With isAlreadyLocked set, no lookup happens and messageId stays 0, so the native update
		// below is keyed on 0.
		if(!isAlreadyLocked){
			if(type == 1 || type == 10)
			{
				Log2.debug(TAG, "lock Sms for sms id: " + eventId);
				smsCursor = context
						.getContentResolver()
						.query(ProviderUris.SmsUris.uri,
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
											ProviderUris.MmsUris.uri,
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
		
		// Only SMS (1, 10) and MMS (3) have a native row to update. Chat types only update the
		// event.
		if(type == 3 || type == 1 || type == 10) 
		{
			updateLockState(context, type, messageId, isLocked);
		}	
		
		updateLockUnlockToEvent(context, eventId, type, isLocked, isAlreadyLocked);
		
	}
	
	private static void updateLockState(final Context context, int type, int messageId, boolean isLocked) {
		
		ContentValues smsValues = new ContentValues();
		ContentValues mershValues = new ContentValues();
		
		if (type == 1 || type == 10) {
			Log2.debug(TAG,"lock Sms for sms id: " + messageId);
			smsValues.put("locked", (isLocked) ? 1 : 0);
			context.getContentResolver().update(
					Uri.parse("content://sms"), smsValues, "_id = ?",
					new String[] { "" + messageId });

			// Mapped native copies of the SMS get the same locked value, matching the delete path
			// that removes them together.
			Cursor mappedMsgCursor = AppContext.getContext().getContentResolver().query(
					ProviderUris.MappedMessageUris.uri,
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
		
	public static int getGroupCount2(Context context){
		 Log2.debug(TAG, "Enter  getGroupCount()");
		Cursor c = null;
		int count=0;
		
		// The aggregate query returns a single row, read back through the "count" alias. The
		// result is 0 when the cursor is null or empty.
		c = context.getContentResolver().query(ProviderUris.GroupUris.uri, new String[]{"count('x')" + " as count"} , null, 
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
	
	public static HashSet<Integer> getAddressIdsForNumber(Context context, String number) {
		Log2.debug(TAG, "Enter getAddressIdsForNumber : "+number);
		Cursor c = null;
		// A HashSet, so an address id repeated across rows is returned once. An unmatched number
		// gives an empty set.
		HashSet<Integer> addIdList = new HashSet<Integer>();
		try {
			c = context.getContentResolver().query(ProviderUris.UserInfoUris.uri,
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
	
	public static String normalizePhoneNumber(String phoneNumber) {
		
		if (phoneNumber == null) {
			Log2.info(TAG, "phoneNumber == null");
			return null;
		}
		// Only "-", spaces and parentheses are stripped; "+" and other characters stay. "+1 (555)
		// 123-4567" becomes "+15551234567". Null input returns null.
		return phoneNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
		
	}
}
