/*
 * Persists call, chat, SMS and MMS events to the app's content provider and answers lookups for
 * the newest event and the pending draft of a number or group. Writes come in two ways: some
 * CallStore methods write on the caller's thread, and others queue a Message whose what code
 * DbHandler routes to a private handler method on the background thread that start() creates.
 * Batched SMS and call deltas travel as nested Bundles under "add", "delete" and "update", with
 * inner keys holding numeric ids as strings. Delete and read-state handlers refresh the
 * EventListener's per-number or per-group cache and send update broadcasts after rows change.
 * Lookup methods query the provider directly on the calling thread.
 */
package com.selnevan.ello.ngn.sip;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selnevan.ello.NativeService;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.CallStore;
import com.selnevan.ello.ngn.services.EventListener;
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
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ui.model.AttachmentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Each instance keeps its own looper, but the handler that queued writes go to is static, so
 * start() on any instance redirects every instance's queued writes to the newest thread.
 */
public class NgnDatabaseService implements CallStore {

    /**
     * Looper of the HandlerThread made by this instance's latest start(); stop() quits it and sets
     * it to null, so a second stop() does nothing.
     */
    private Looper looper;
    /**
     * Static, so every instance shares the handler made by the most recent start(). addCall and
     * addVoiceChat use it on their queued path, so start() must run before them.
     */
    private static DbHandler dbHandler;
    
    public NgnDatabaseService(){
        
    }
    
    /**
     * Each call starts a new background HandlerThread and overwrites both looper and the static
     * dbHandler, so stop() then quits only the thread from this instance's most recent start.
     * Always returns true.
     */
    @Override
    public boolean start() {
        Logger.debug("SmartChat:NgnDatabaseService","Enter start");

        // Background priority keeps queued provider writes from competing with the UI thread;
        // getLooper() blocks until the new thread has prepared its Looper, so the handler built
        // next is attached to a live queue.
        HandlerThread thread = new HandlerThread("SmartChat:NgnDatabaseService",android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        dbHandler = new DbHandler(looper);
        return true;
    }

    /**
     * Looper.quit() drops messages still waiting in the queue, so writes posted but not yet
     * handled are lost. The static dbHandler is not cleared here. Always returns true.
     */
    @Override
    public boolean stop() {
        if (looper != null) {
            looper.quit();
            looper = null;
        }
        return true;
    }
    
    /**
     * Sends ACTION_DB_UPDATE only when the change belongs to an active CDV: a positive groupId is
     * checked with isGroupIdFromActiveGCdv, otherwise a non-null number with
     * isNumberFromActiveCdv. With groupId of zero or less and a null number, nothing is sent.
     * Every caller in this class passes needRefresh=false and noRefresh=true with
     * DatabaseOperation.DELETE.
     */
    private void sendDbUpdateBroadcast(boolean needRefresh,boolean noRefresh,String number,int groupId,boolean isContactUpdate,int eventId,int eventType, DatabaseOperation change){
        Logger.debug("SmartChat:NgnDatabaseService","Enter sendDBUpdateBroadcast");
        boolean activeCDV = false;
        
        // The group test wins: with groupId 12 and a number also given, only the group is checked
        // and the number is ignored.
        if(groupId > 0) {
            activeCDV = PhoneUtils.isGroupIdFromActiveGCdv(groupId);
        }
        else {
            if(number!= null) {
                activeCDV = PhoneUtils.isNumberFromActiveCdv(number);
            }
        }
        if(activeCDV) {
        	Logger.debug("SmartChat:NgnDatabaseService","isNumberFromActiveCDV");
            Intent intent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE");
            
            // The two refresh flags are added only when true, so a receiver must treat a missing
            // extra as false.
            if (needRefresh) {
                intent.putExtra("needs_refresh", true);
            }
            if (noRefresh) {
                intent.putExtra("no_refresh", true);
            }
            
            // Receivers learn whether the change is group-related from groupId alone: 12 gives
            // true, while -1 or 0 gives false.
            intent.putExtra("is_group_rltd_update", groupId>0);
            intent.putExtra("is_contact_update", isContactUpdate);
            intent.putExtra("event_id", eventId);
            intent.putExtra("event_type", eventType);
            // The operation travels as its enum ordinal, so reordering DatabaseOperation's
            // constants changes what receivers decode from this extra.
            intent.putExtra("db_change_type",change.ordinal());
            
            AppContext.getContext().sendBroadcast(intent);
        }
    }
    
    /**
     * Runs for what code 119 and writes the NgnEventLongChat parcel stored under "long_chat",
     * passing true as the third argument of insertLongChatEventToDB.
     */
    private void handleInsertLongChatEvent(Message message){
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleInsertLongChatEvent");
            return;
        }
        Bundle bundle = message.getData();   
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleInsertLongChatEvent");
            return;
        }
        NgnEventLongChat longChat = bundle.getParcelable("long_chat");
        ProviderUtil.insertLongChatEventToDB(AppContext.getContext(), longChat, true);
    }
    
    /**
     * Runs for what code 118, which addVoiceChat queues; it passes true as the third argument,
     * while addVoiceChat's direct path passes false for the same insert.
     */
    private void handleInsertVoiceChatEvent(Message message){
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleInsertVoiceChatEvent");
            return;
        }
        
        Bundle bundle = message.getData();
        
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleInsertVoiceChatEvent");
            return;
        }
        
        NgnEventVoiceChat voiceChat = bundle.getParcelable("voice_chat");
        ProviderUtil.insertVoiceChatEventToDB(AppContext.getContext(), voiceChat, true);
    }
    
    /**
     * Runs for what code 113 and inserts the NgnEventChat parcel under "chat", passing true to
     * insertChatEventToDB.
     */
    private void handleInsertChatEvent(Message message){ 
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleInsertChatEvent");
            return;
        }
        Bundle bundle = message.getData();
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleInsertChatEvent");
            return;
        }
        NgnEventChat chat = bundle.getParcelable("chat");
        ProviderUtil.insertChatEventToDB(AppContext.getContext(), chat, true);
        
    }
    
    /**
     * Runs for what code 135, which addCall queues under "wifi_call"; the call's own number field
     * is passed as the number to insert under.
     */
    private void handleInsertCallEvent(Message message){
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleInsertVoiceChatEvent");
            return;
        }
        Bundle bundle = message.getData();
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleInsertVoiceChatEvent");
            return;
        }
        // A parcel is always present when the message came from addCall, since addCall puts the
        // event under this key before sending.
        NgnEventCall call = bundle.getParcelable("wifi_call");
        ProviderUtil.insertCallEvent(AppContext.getContext(), call, call.number);
    }
    
    
    /**
     * Runs for what code 130 and inserts the NgnEventDeferred parcel found under
     * "deferred_message".
     */
    private void handleInsertDeferredEvent(Message message){
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleInsertLongChatEvent");
            return;
        }
        Bundle bundle = message.getData();
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleInsertLongChatEvent");
            return;
        }
        NgnEventDeferred deffered = bundle.getParcelable("deferred_message");
        ProviderUtil.insertDeferredMessage(AppContext.getContext(), deffered);    
    }
    
    /**
     * Runs for what code 116. Keys are case-sensitive: the sender must use "messageId", "status"
     * and "retrycnt"; Bundle.getInt returns 0 for a missing key, so an absent status or retry
     * count becomes 0.
     */
    private void handleChatStatusUpdate(Message message){ 
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleChatStatusUpdate");
            return;
        }
        Bundle bundle = message.getData();
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleChatStatusUpdate");
            return;
        }
        String messageId = bundle.getString("messageId");
        int status = bundle.getInt("status");
        int retryCount = bundle.getInt("retrycnt");
        ProviderUtil.updateChatMessageStatus(AppContext.getContext(), messageId, status, retryCount);
    }
    
    /**
     * Runs for what code 133; the group message named by "messageId" has its delivery status
     * updated for the sender given in "fromUri".
     */
    private void handleGroupDeliveryStatusUpdate(Message message){ 
    	Logger.info("SmartChat:NgnDatabaseService","Enter handleGroupDeliveryStatusUpdate");
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleChatStatusUpdate");
            return;
        }
        Bundle bundle = message.getData();
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleChatStatusUpdate");
            return;
        }
        String messageId = bundle.getString("messageId");
        String fromUri = bundle.getString("fromUri");
        ProviderUtil.updateGroupDeliveryMessageStatus(AppContext.getContext(), messageId, fromUri);
    }
    
    /**
     * Runs for what code 121. The keys here are "chatStatus" and "retryCnt", spelled differently
     * from the plain chat handler's "status" and "retrycnt", so a sender must not reuse one bundle
     * for both.
     */
    private void handleLongChatStatusUpdate(Message message){ 
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleLongChatStatusUpdate");
            return;
        }
        Bundle bundle = message.getData();
        
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleLongChatStatusUpdate");
            return;
        }
        
        String messageId = bundle.getString("messageId");
        int status = bundle.getInt("chatStatus");
        int retryCount = bundle.getInt("retryCnt");
        
        ProviderUtil.updateLongChatMessageStatus(AppContext.getContext(), messageId, status, retryCount);
    }
    
    /**
     * Runs for what code 117; "isDeliveredStatus" reads as false and "status" as 0 when the sender
     * omits them.
     */
    private void handleChatNotificationStatusUpdate(Message message){ 
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleChatNotificationStatusUpdate");
            return;
        }
        Bundle bundle = message.getData();
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleChatNotificationStatusUpdate");
            return;
        }
        String messageId = bundle.getString("messageId");
        boolean isDelivered = bundle.getBoolean("isDeliveredStatus");
        int status = bundle.getInt("status");
        ProviderUtil.updateChatNotificationStatus(AppContext.getContext(), messageId, isDelivered, status);
    }
    
    /**
     * Runs for what code 115 and deletes one event. A groupId of -1 selects the per-number path,
     * and any other value, including 0, selects the group path. The notification-update broadcast
     * at the end is sent on both paths, even when nothing was deleted.
     */
    public void handleDeleteEvent(Message message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleDeleteEvent");
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleDeleteEvent");
            return;
        }
        
        Bundle bundle = message.getData();
        
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","data is null in handleDeleteEvent");
            return;
        }
        
        // Missing int keys read as 0 and a missing "number" as null; a bundle without "groupId"
        // therefore reaches the group branch with groupId 0.
        int eventId = bundle.getInt("deleteEventId");
        int eventType = bundle.getInt("deleteEventType");
        int contactId = bundle.getInt("contactId");
        String number = bundle.getString("number");
        int  groupId = bundle.getInt("groupId");
        boolean isNativeEventId = bundle.getBoolean("isSendingNativeEventId");
        String num = null;
        int  eventIdDb = eventId;
    int changed = 0;
    
        // Per-number path: the number is looked up first, while the event row still exists, and
        // then used to refresh the listener cache and to decide on the broadcast.
        if(groupId==-1){
            //Note number may be null
            num = getNumberForEvent(eventId,eventType);
            Logger.info("SmartChat:NgnDatabaseService","num: " + num);
            // When the caller sent a native id, it is converted to this app's event id; the delete
            // and the broadcast use the converted id, while the number lookup above used the raw
            // id.
            if(isNativeEventId) {
                eventIdDb = ProviderUtil.getEventIdByNativeId2(AppContext.getContext(), eventId, eventType);
            }
            
            changed = ProviderUtil.deleteEventFromDB(AppContext.getContext(), contactId, number, eventIdDb, eventType, false,true);
        
            // The listener cache for the number is refreshed only when a number was found and at
            // least one row was deleted, so a failed delete leaves the cache untouched.
            if(num!=null && changed>0){
                Logger.info("SmartChat:NgnDatabaseService","deleteEventFromCache");
                SmartChatEngine.getInstance().getEventListener().addPhoneNumber(new NgnPhoneNumber(num));
            }
            // The broadcast is tried whenever rows changed; with a null num and groupId -1,
            // sendDbUpdateBroadcast finds nothing to check and sends nothing.
            if(changed > 0){
                sendDbUpdateBroadcast(false,true,num, -1, false, eventIdDb, eventType, DatabaseOperation.DELETE);
            }
        }else {
            // Group path: deleteGroupEvent returns the ConversationEvent that the listener should
            // show for the group afterwards, or null.
            ConversationEvent conversation = ProviderUtil.deleteGroupEvent(AppContext.getContext(), groupId, eventId, eventType);
            // These five codes are the eventType values this class assigns to chat (4), long chat
            // (7), MMS (3) and SMS (10 or 1) rows; for any other type, and when the result is
            // null, the listener is not told and no DB-update broadcast goes out.
            if(conversation != null && (eventType==4||eventType==7|| eventType==3|| eventType==10 || eventType==1)){
                SmartChatEngine.getInstance().getEventListener().removeCall(groupId, conversation);
                sendDbUpdateBroadcast(false,true, null,groupId, false, eventId, eventType, DatabaseOperation.DELETE);
            }
        }
        
        MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
    }
    
    /**
     * Public wrapper over ProviderUtil.getNumberByEventId; it may return null, which
     * handleDeleteEvent tolerates.
     */
    public String getNumberForEvent(int eventId,int eventType){
        return ProviderUtil.getNumberByEventId(AppContext.getContext(),eventId,eventType);
    }
    
    /**
     * Runs for what code 124; clears the default messaging number of a contact and then always
     * broadcasts ACTION_DEFAULT_NUMBER_UPDATE, whatever the provider call changed.
     */
    private void handleRemoveDefaultNumber(Message message){
    	Logger.info("SmartChat:NgnDatabaseService","Enter handleRemoveDefaultNumber" + " : message : " + message);
        
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleRemoveDefaultNumber");
            return;
        }
        
        Bundle bundle = message.getData();
        
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleRemoveDefaultNumber");
            return;
        }
        
        // A missing "isDefaultMessagingNumber" reads as false and a missing "contactId" as 0.
        String number = bundle.getString("number");
        int contactId = bundle.getInt("contactId");
        boolean isDefault = bundle.getBoolean("isDefaultMessagingNumber");
        
        ProviderUtil.removeDefaultNumberForContact(AppContext.getContext(), number, contactId,isDefault);
        
        //send broadcast
        Intent intent = new Intent("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE");
        AppContext.getContext().sendBroadcast(intent);   
    }
    
    /**
     * Runs for what code 112 and mirrors handleRemoveDefaultNumber with the same keys and
     * broadcast, but sets the default number instead of clearing it.
     */
    private void handleDefaultNumUpdate(Message message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleDefaultNumUpdate");
        
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleDefaultNumUpdate");
            return;
        }
        
        Bundle bundle = message.getData();
        
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleDefaultNumUpdate");
            return;
        }
        
        String number = bundle.getString("number");
        int contactId = bundle.getInt("contactId");
        boolean isDefault = bundle.getBoolean("isDefaultMessagingNumber");
        
        ProviderUtil.updateDefaultNumberForContact(AppContext.getContext(), number, contactId,isDefault);
        
        //send broadcast
        Intent intent = new Intent("com.selnevan.ello.ACTION_DEFAULT_NUMBER_UPDATE");
        AppContext.getContext().sendBroadcast(intent);   
    }
    
    
    
    /**
     * Runs for what code 110. A positive groupId erases the group's history and hands the result
     * of eraseGroupHistory to the listener; otherwise the contact history for contactId and number
     * is erased.
     */
    public void handleEraseHistory(Message message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleEraseHistory");
        // The listener is fetched before the null checks, so SmartChatEngine must already be
        // initialised even for a message that is then ignored.
        EventListener eventListener = SmartChatEngine.getInstance().getEventListener();
        
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleEraseHistory");
            return;
        }
        
        Bundle bundle = message.getData();
        
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleEraseHistory");
            return;
        }
        
        int groupId = bundle.getInt("groupId"); 
        
        // A missing "groupId" reads as 0 and so takes the contact branch.
        if(groupId>0){
            eventListener.updateCall(groupId, ProviderUtil.eraseGroupHistory(AppContext.getContext(),groupId,false));
        }else{
            int contactId = bundle.getInt("contactId"); 
            String number = bundle.getString("number");
            
            // The listener drops its cached entry only when at least one row was erased; zero rows
            // leaves the cache as it was.
            if(ProviderUtil.eraseHistory(AppContext.getContext(), contactId, number) > 0){
                eventListener.removeCallNumber(contactId, number);
            }
        }
    }
       
    //With event type 
    public void handleLockUnlock(Message message){
    	// Runs for what code 111; the native-id flag is passed through so the provider resolves
    	// which id space eventId belongs to.
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleLockUnlock");
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleLockUnlock");
            return;
        }
        
        Bundle bundle = message.getData();
        
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","data is null in handleLockUnlock");
            return;
        }
        
        // Missing keys read as 0 for the ids and false for both flags, so an incomplete bundle
        // unlocks event 0 rather than failing.
        int eventId = bundle.getInt("eventId");
        int eventType = bundle.getInt("eventType");
        boolean isLocked = bundle.getBoolean("isLocked");
        boolean isSendingNativeEventId = bundle.getBoolean("isSendingNativeEventId");
        
        ProviderUtil.lockUnlockMessage(AppContext.getContext(), eventId, eventType, isLocked, isSendingNativeEventId);
    }
    
    
    
    /**
     * Runs for what code 125; the order is database first, then the listener's per-number state,
     * then the notification refresh, so the notification reads counts already marked read.
     */
    private void handleMarkAllAsRead(Message message){
    	Logger.info("SmartChat:NgnDatabaseService","Enter handleMarkAllAsRead");
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleMarkAllAsRead");
            return;
        }
        Bundle bundle = message.getData();
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleMarkAllAsRead");
            return;
        }
        String number = bundle.getString("number");
        int contactId = bundle.getInt("contactId");
        
        ProviderUtil.markAllAsRead(AppContext.getContext(), number, contactId);
        SmartChatEngine.getInstance().getEventListener().setCallNumber(contactId, number);
        MessagingUtil.sendNotificationUpdateBroadcast(false, false, false); //update notifications
    } 
    
    /**
     * Runs for what code 129; marks a group's events as read and refreshes notifications, without
     * touching the listener cache.
     */
    private void handleMarkAllAsReadForGroup(Message message){
    	Logger.info("SmartChat:NgnDatabaseService","Enter handleMarkAllAsReadForGrp");
        if(message==null){
            Logger.debug("SmartChat:NgnDatabaseService","message is null in handleMarkAllAsReadForGrp");
            return;
        }
        
        Bundle bundle = message.getData();
        
        if(bundle==null){
            Logger.debug("SmartChat:NgnDatabaseService","bundle is null in handleMarkAllAsReadForGrp");
            return;
        }
        
        int groupId = bundle.getInt("groupId");
       
        ProviderUtil.markAllEventForGrpAsRead(AppContext.getContext(), groupId);
        MessagingUtil.sendNotificationUpdateBroadcast(false, false, false); //update notifications
    } 
    
    /**
     * Finds one draft for a group or a contact and deletes it, returning the number of rows
     * removed or -1 when no draft was found or the number was missing. Drafts are SMS rows with
     * status 7 or MMS rows with status 9, and SMS is searched before MMS. Example: group 5 with an
     * SMS draft row _id 42 gives eventId 42 and type 10, deleteGroupEvent(5, 42, 10) runs, and 1
     * is returned.
     */
    @Override
    public int countCalls(int contactId, NgnPhoneNumber ngnPhoneNumber,int localGcdvGroupId) {
        Logger.info("SmartChat:NgnDatabaseService","Enter deleteDraftEvent.. contactId: "+contactId + " groupId: "+localGcdvGroupId);
        Logger.info("SmartChat:NgnDatabaseService","deleteDraftEvent number: "+(ngnPhoneNumber!=null?ngnPhoneNumber.getNumber():"null"));
        
        String number = null;
        Cursor cursor = null;
        
        // Both a null NgnPhoneNumber and one holding a null number leave number null; the group
        // branch does not need it, the contact branch then returns -1.
        if(ngnPhoneNumber!=null && ngnPhoneNumber.getNumber()!=null){
            number = ngnPhoneNumber.getNumber();
        }
        
            Logger.info("SmartChat:NgnDatabaseService","userNumber : " + number);
        int eventId = -1;
        int eventType = -1;
        boolean draftFound = false;
        
        // A positive group id decides the path; contactId and number are not used on the group
        // path.
        if(localGcdvGroupId > 0){
          //check for groups
            try{
                //SMS
                cursor = AppContext.getContext().getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null,"group_id = ? AND status = ? ",new String[]{""+localGcdvGroupId,"7"}, null);
                // Only the first row is used; the query has no sort order, so with several drafts
                // the provider's row order decides which one is deleted.
                if(cursor != null && cursor.getCount() > 0){
                    Logger.info("SmartChat:NgnDatabaseService","deleteDraftEvent for group in sms table.");
                    draftFound = true;
                    // A new cursor sits before the first row, so one moveToNext lands on row 0.
                    cursor.moveToNext();
                    eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                    eventType = 10;
                }
            }catch(Exception e){
            	Logger.error("SmartChat:NgnDatabaseService",e.toString());
                // When the SMS query throws, the ids are reset and draftFound stays false, so the
                // MMS query below still runs.
                eventId = -1;
                eventType = -1;
            }finally{
                if(cursor != null){
                    cursor.close();
                }
            }
                
            // The MMS table is searched only when no SMS draft was found; an MMS draft sets type 3
            // but draftFound is not used again after this point.
            if(!draftFound){
                try{
                    //MMS
                    cursor = AppContext.getContext().getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null,"group_id = ? AND status = ? ",new String[]{""+localGcdvGroupId,"9"}, null);
                    if(cursor != null && cursor.getCount() > 0){
                    	Logger.info("SmartChat:NgnDatabaseService","deleteDraftEvent for group in mms table.");
                        cursor.moveToNext();
                        eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                        eventType = 3;
                    }
                }catch(Exception e){
                	Logger.error("SmartChat:NgnDatabaseService",e.toString());
                }finally{
                    if(cursor != null){
                        cursor.close();
                    }
                }
            } 
        }else{
            //check for contacts
            if(number == null){
                // Without a number there is nothing to match in the contact branch, so -1 is
                // returned before any query.
                Logger.debug("SmartChat:NgnDatabaseService","deleteDraftEvent number is null");
                return -1;
            }
            
            // The number is normalised and rebuilt through NgnPhoneNumber so it matches the stored
            // form; the normalised value is also passed to deleteEventFromDB below.
            String waUser = ProviderUtil.normalizePhoneNumber(number);
            NgnPhoneNumber ngnNumber = new NgnPhoneNumber(waUser);
            number = ngnNumber.getNumber();
            
            try{
                //SMS
                cursor = AppContext.getContext().getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null,"number = ? AND status = ?",new String[]{""+number,"7"}, null);
                // SMS drafts for a contact always get type 10 here, whatever their sms_path,
                // unlike the lookups below that choose 10 or 1 from sms_path.
                if(cursor != null && cursor.getCount() > 0){
                	Logger.info("SmartChat:NgnDatabaseService","deleteDraftEvent from sms table for contact.");
                    draftFound = true;
                    cursor.moveToNext();
                    eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                    eventType = 10;
                }
            }catch(Exception e){
            	Logger.error("SmartChat:NgnDatabaseService",e.toString());
                eventId = -1;
                eventType = -1;
            }finally{
                if(cursor != null){
                    cursor.close();
                }
            }
                
            if(!draftFound){
                try{
                    //MMS
                    cursor = AppContext.getContext().getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null,"number = ? AND status = ?",new String[]{""+number,"9"}, null);
                    if (cursor != null && cursor.getCount() > 0){
                    	Logger.info("SmartChat:NgnDatabaseService","deleteDraftEvent from mms table for contact.");
                        cursor.moveToNext();
                        eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                        eventType = 3;
                    }
                }catch(Exception e){
                	Logger.error("SmartChat:NgnDatabaseService",e.toString());
                }finally{
                    if(cursor != null){
                        cursor.close();
                    }
                }
            } 
        }  
        
        int deleteCount = 0;
        Logger.info("SmartChat:NgnDatabaseService","deleteDraftEvent eventId : " + eventId);
        
        //delete from DB
        if(eventId > -1){
            // For a group the count is fixed at 1 after deleteGroupEvent, whatever that call
            // removed; for a contact the count comes from deleteEventFromDB.
            if(localGcdvGroupId > 0){
            	Logger.info("SmartChat:NgnDatabaseService","deleteDraftEvent from DB for group");
                ProviderUtil.deleteGroupEvent(AppContext.getContext(), localGcdvGroupId, eventId, eventType);
                deleteCount = 1;
            }else{
            	Logger.info("SmartChat:NgnDatabaseService","deleteDraftEvent from DB for contact");
                deleteCount = ProviderUtil.deleteEventFromDB(AppContext.getContext(), contactId, number, eventId, eventType, false,false);
            }
            return deleteCount;
        }else{
            return -1;
        }
    }
    
    
    /**
     * Builds a ConversationEvent from the newest chat row of a number outside any group (group_id
     * -1), or returns null when there is none or the query fails. messageCount is always 1 and
     * eventType is always 4. The unread count starts from the row's read flag and is then replaced
     * by the chat unread-count query when that returns a row.
     */
    @Override
    public ConversationEvent findCall(String number) {
        Logger.info("SmartChat:NgnDatabaseService","Enter getLastChatEventForNumber number : " + number);
        ConversationEvent lastEvent = null;
        Cursor cursor = null;
        int unreadCount = 0;
        
        try{
            // Sorting by timestamp descending makes the first row the latest event; other rows are
            // not read.
            cursor = AppContext.getContext().getContentResolver().query(ProviderUris.ChatUris.CONTENT_URI, null, "number = ? AND group_id = ?", new String[]{number,"-1"},"timestamp DESC");        
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                lastEvent = new ConversationEvent();
                
                
                lastEvent.attachmentType = 0;
                lastEvent.eventType = 4;
                lastEvent.type = cursor.getInt(cursor.getColumnIndex("chat_type"));
                lastEvent.messageCount = 1;
                lastEvent.snippet = cursor.getString(cursor.getColumnIndex("chat_text"));
                lastEvent.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                lastEvent.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                
               
                // Seed value: a read latest row gives 0, an unread one gives 1. Example: latest
                // row unread and the count query returns unread_count 3, so the result is 3; if
                // the count query returns no row the result stays 1.
                if(cursor.getInt(cursor.getColumnIndex("read")) == 1){                
                    unreadCount = 0;
                }else{
                    unreadCount = 1;
                }
                    
                Cursor threadCursor = null;
                try {
    				// The number is passed as a selection argument with a null selection, so the
    				// unread-count URI must build its own query from it; a failure here is caught
    				// and logged, and the seeded value is kept.
    				threadCursor = AppContext.getContext().getContentResolver().query(ProviderUris.ChatUnreadCountUris.CONTENT_URI, null, null, new String[]{number},null);        
    	            if(threadCursor != null && threadCursor.getCount() > 0){
    	                threadCursor.moveToFirst();
    	                unreadCount = threadCursor.getInt(threadCursor.getColumnIndex("unread_count"));
    	            }
    			} catch (Exception e) {
    				Logger.error("SmartChat:NgnDatabaseService",e.toString());
    			}finally{
    				 if(threadCursor != null){
    					 threadCursor.close();
    		         }
    			}
                // Set only inside the row branch; with no chat rows the method returns null and
                // the logged count is 0.
                lastEvent.unreadCount = unreadCount;   
            }
        }catch(Exception e){
        	Logger.error("SmartChat:NgnDatabaseService",e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }     
        Logger.info("SmartChat:NgnDatabaseService","Exit getLastChatEventForNumber unreadCount : " + unreadCount);
        return lastEvent;
    }
    
    /**
     * Same steps as findCall but over long chat rows: eventType 7, attachment type from the row's
     * content_type, and the count from the long chat unread-count URI. The result is null when the
     * number has no long chat rows outside groups.
     */
    @Override
    public ConversationEvent getCallByName(String number) {
        Logger.info("SmartChat:NgnDatabaseService","Enter getLastLongChatEventForNumber number : " + number);
        ConversationEvent lastEvent = null;
        Cursor cursor = null;
        int unreadCount = 0;
        try{
            cursor = AppContext.getContext().getContentResolver().query(ProviderUris.LongChatUris.CONTENT_URI, null, "number = ? AND group_id = ? ", new String[]{number,"-1"},"timestamp DESC");        
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                lastEvent = new ConversationEvent();
                
                lastEvent.attachmentType = 0;
                lastEvent.eventType = 7;
                lastEvent.type = cursor.getInt(cursor.getColumnIndex("chat_type"));
                lastEvent.messageCount = 1;
                lastEvent.snippet = cursor.getString(cursor.getColumnIndex("chat_text"));
                lastEvent.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            	// Overwrites the 0 set a few lines above, so the attachment type always comes from
            	// content_type.
            	lastEvent.attachmentType = AttachmentInfo.getAttachmentType(cursor.getString(cursor.getColumnIndex("content_type")));
                lastEvent.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                
                
                
                if(cursor.getInt(cursor.getColumnIndex("read")) == 1){       
                    unreadCount = 0;
                }else{
                    unreadCount = 1;
                }
            
                Cursor threadCursor = null;
                // This inner try has no catch of its own: an exception jumps to the outer catch
                // and the already-built lastEvent is returned with unreadCount never assigned by
                // this method.
                try {
    				threadCursor = AppContext.getContext().getContentResolver().query(ProviderUris.LongChatUnreadCountUris.CONTENT_URI, null, null, new String[]{number},null);        
    	            if(threadCursor != null && threadCursor.getCount() > 0){
    	                threadCursor.moveToFirst();
    	                unreadCount = threadCursor.getInt(threadCursor.getColumnIndex("unread_count"));
    	            }
    			}finally{
    				if(threadCursor != null){
    					threadCursor.close();
    		        }
    			}
                lastEvent.unreadCount = unreadCount;   
            }
        }catch(Exception e){
        	Logger.error("SmartChat:NgnDatabaseService",e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }     
        Logger.info("SmartChat:NgnDatabaseService","Exit getLastLongChatEventForNumber unreadCount : " + unreadCount);
        return lastEvent;
    }
    
    
    /**
     * Builds the latest MMS ConversationEvent for a number outside groups, with eventType 3 and
     * messageCount 1. Unlike the chat lookups there is no read-flag seed: unreadCount comes only
     * from the MMS unread-count query and stays 0 when that returns no row.
     */
    @Override
    public ConversationEvent getLastMmsEventForNumber(String number){
        Logger.info("SmartChat:NgnDatabaseService","Enter getLastMmsEventForNumber number : " + number);
        ConversationEvent lastEvent = null;
        Cursor cursor = null;
        int unreadCount = 0;
        
        try{
            // Only rows with group_id -1 count, so group MMS for the same number never become this
            // event.
            cursor = AppContext.getContext().getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null, "number = ? AND group_id = ?", new String[]{number,"-1"},"timestamp DESC");
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                lastEvent = new ConversationEvent();
                
                lastEvent.eventType = 3;
                lastEvent.type = cursor.getInt(cursor.getColumnIndex("mms_type"));
                lastEvent.messageCount = 1;
                String subject = cursor.getString(cursor.getColumnIndex("mms_sub"));
                String text = cursor.getString(cursor.getColumnIndex("mms_text"));
                // subject, when present, is prefixed to the text
                lastEvent.snippet = subject != null && !subject.isEmpty() ? subject + text : text;
                lastEvent.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                lastEvent.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                String contentType = cursor.getString(cursor.getColumnIndex("attachment_ct"));
                // With no attachment_ct the attachmentType keeps whatever ConversationEvent's
                // field starts as, since this method does not set it otherwise.
                if(contentType != null){
                    lastEvent.attachmentType = AttachmentInfo.getAttachmentType(contentType);
                }
                
                Cursor threadCursor = null;
                try {
                    // As in getCallByName, an exception here reaches the outer catch and the event
                    // is returned without its unread count set by this method.
                    threadCursor = AppContext.getContext().getContentResolver().query(ProviderUris.MmsUnreadCountUris.CONTENT_URI, null, null, new String[]{number},null);
                    if(threadCursor != null && threadCursor.getCount() > 0){
                        threadCursor.moveToFirst();
                        unreadCount = threadCursor.getInt(threadCursor.getColumnIndex("unread_count"));
                    }
                }finally{
                    if(threadCursor != null){
                        threadCursor.close();
                    }
                }
                lastEvent.unreadCount = unreadCount;
            }
        }catch(Exception e){
            Logger.error("SmartChat:NgnDatabaseService",e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        Logger.info("SmartChat:NgnDatabaseService","Exit getLastMmsEventForNumber unreadCount : " + unreadCount);
        return lastEvent;
    }
    

    /**
     * Builds the latest SMS ConversationEvent for a number, choosing eventType 10 when the row's
     * sms_path is 2 and 1 otherwise. The unread count is seeded from the read flag and replaced by
     * the SMS unread-count query when it returns a row. Returns null when the number has no SMS
     * rows.
     */
    @Override
    public ConversationEvent findCallByKey(String number) {
        Logger.info("SmartChat:NgnDatabaseService","Enter getLastSmsEventForNumber number : " + number);
        ConversationEvent lastEvent = null;
        Cursor cursor = null;
        int unreadCount = 0;
        
        try{
            // Unlike the chat, long chat and MMS lookups, the selection has no group_id condition,
            // so the newest SMS for the number is taken whether or not it belongs to a group.
            cursor = AppContext.getContext().getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null, "number = ? ", new String[]{number},"timestamp DESC");
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                lastEvent = new ConversationEvent();
                
                lastEvent.attachmentType = 0;
                lastEvent.type = cursor.getInt(cursor.getColumnIndex("sms_type"));
                
                lastEvent.messageCount = 1;
                lastEvent.snippet = cursor.getString(cursor.getColumnIndex("sms_text"));
                lastEvent.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                lastEvent.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                
                if(cursor.getInt(cursor.getColumnIndex("read")) == 1){                
                    unreadCount = 0;
                }else{
                    unreadCount = 1;
                }
                
                // Example: sms_path 2 yields eventType 10; sms_path 1 or any other value yields 1.
                if(cursor.getInt(cursor.getColumnIndex("sms_path")) == 2){
                    lastEvent.eventType = 10;
                }else{
                    lastEvent.eventType = 1;
                }
            
                Cursor threadCursor = null;
                try {
    				// No catch here either: a failure of the count query skips to the outer catch
    				// and leaves unreadCount unset on the returned event.
    				threadCursor = AppContext.getContext().getContentResolver().query(ProviderUris.SmsUnreadCountUris.CONTENT_URI, null, null, new String[]{number},null);        
    	            if(threadCursor != null && threadCursor.getCount() > 0){
    	                threadCursor.moveToFirst();
    	                unreadCount = threadCursor.getInt(threadCursor.getColumnIndex("unread_count"));
    	            }
    			}finally{
    				if(threadCursor != null){
    					threadCursor.close();
    		        }
    			}
                lastEvent.unreadCount = unreadCount;   
            }
        }catch(Exception e){
        	Logger.error("SmartChat:NgnDatabaseService",e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }     
        Logger.info("SmartChat:NgnDatabaseService","Exit getLastSmsEventForNumber unreadCount : " + unreadCount);
        return lastEvent;
    }
    
    /**
     * Returns the draft of group id, looking first for an MMS row with status 9 and then for an
     * SMS row with status 7, or null when neither exists. Both kinds get messageType 3 and count
     * 1; the MMS detail also carries the attachment and subject, the SMS one an eventType of 10 or
     * 1 from sms_path.
     */
    @Override
    public ConversationDetail getRecordById(int id){
        Logger.info("SmartChat:NgnDatabaseService","Enter getDraftConversationDetailForGroup groupId: " + id);
        ConversationDetail detail = null;
        Cursor cursor = null;
        
        try{
            // Selection arguments are strings, so the group id is turned into text; for id 5 the
            // query matches group_id "5" with status "9".
            cursor = AppContext.getContext().getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null, "group_id = ? AND status = ? ", new String[]{""+id,"9"}, null);        
            if(cursor != null && cursor.getCount() > 0){
                Logger.info("SmartChat:NgnDatabaseService","getDraftConversationDetailForGroup drafts from mms table");
                detail = new ConversationDetail();
                
                // A fresh cursor starts before row 0, so this single move reads the first matching
                // draft only.
                cursor.moveToNext();
                
                int mmsId = cursor.getInt(cursor.getColumnIndex("_id"));
     
                Logger.info("SmartChat:NgnDatabaseService","mmsId : " + mmsId);
                
                detail.id = mmsId;                
                detail.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp")); 
                detail.messageType = 3;
                detail.count = 1;
                detail.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                detail.eventType = 3;
                detail.attachmentContentType = cursor.getString(cursor.getColumnIndex("attachment_ct"));
                String attachmentUri = cursor.getString(cursor.getColumnIndex("attachment_uri"));
                
                if(attachmentUri!=null){
                    detail.attachmentUri = Uri.parse(attachmentUri);
                }
                
                detail.body = cursor.getString(cursor.getColumnIndex("mms_text")); 
                detail.subject = cursor.getString(cursor.getColumnIndex("mms_sub")); 
                detail.number = cursor.getString(cursor.getColumnIndex("number"));
            }
        }catch(Exception e){
        	Logger.error("SmartChat:NgnDatabaseService",e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }
            // Returning from finally ends the method as soon as an MMS draft was built, so the SMS
            // table is read only when no MMS draft exists or the MMS query failed.
            if(detail!=null){
                return detail;
            }
        }
        
        try{
            // The SMS fallback uses the same cursor variable, already closed above and reassigned
            // here.
            cursor = AppContext.getContext().getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null, "group_id = ? AND status = ? ", new String[]{""+id,"7"}, null);        
            if(cursor != null && cursor.getCount() > 0){
                Logger.info("SmartChat:NgnDatabaseService","getDraftConversationDetailForGroup drafts from sms table");
                detail = new ConversationDetail();
                
                cursor.moveToNext();
                
                int smsId = cursor.getInt(cursor.getColumnIndex("_id"));
                
                Logger.info("SmartChat:NgnDatabaseService","smsId : " + smsId);

                detail.id = smsId;                
                detail.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp")); 
                detail.messageType = 3;
                detail.count = 1;
                detail.locked = cursor.getInt(cursor.getColumnIndex("locked"));
                
                // sms_path 2 maps to eventType 10 and every other value to 1, the same rule
                // findCallByKey uses.
                if(cursor.getInt(cursor.getColumnIndex("sms_path")) == 2){
                    detail.eventType = 10;
                }else{
                    detail.eventType = 1;
                }
                detail.body = cursor.getString(cursor.getColumnIndex("sms_text")); 
                detail.number = cursor.getString(cursor.getColumnIndex("number"));
            }
        }catch(Exception e){
        	Logger.error("SmartChat:NgnDatabaseService",e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }
            if(detail!=null){
                return detail;
            }
        }
        Logger.debug("SmartChat:NgnDatabaseService","Exit getDraftConversationDetailForGroup");
        return detail;
    }
    
    //Return conversationDetail data for number
    @Override
    public ConversationDetail getCallRecord(int contactId, NgnPhoneNumber ngnPhoneNumber){
        // Returns the draft for a contact's number, MMS (status 9) before SMS (status 7), or null
        // when the number is missing or no draft exists; contactId is only logged. The number is
        // normalised first so it matches the stored form.
        Logger.info("SmartChat:NgnDatabaseService","Enter getDraftConversationDetail contactId: " + contactId);
        Logger.info("SmartChat:NgnDatabaseService","getDraftConversationDetail number: "+(ngnPhoneNumber!=null?ngnPhoneNumber.getNumber():"null"));
        String number = null;
        Cursor cursor = null;
        
        if(ngnPhoneNumber!=null && ngnPhoneNumber.getNumber()!=null){
            number = ngnPhoneNumber.getNumber();
        }
        
        if(number == null){
            Logger.debug("SmartChat:NgnDatabaseService","getDraftConversationDetail number is null");
            return null;
        }
            
        // Normalising through ProviderUtil and NgnPhoneNumber makes differently formatted inputs
        // of the same number select the same rows.
        String waUser = ProviderUtil.normalizePhoneNumber(number);
        NgnPhoneNumber ngnNumber = new NgnPhoneNumber(waUser);
        number = ngnNumber.getNumber();
        
        Logger.info("SmartChat:NgnDatabaseService","userNumber : " + number);
        
        ConversationDetail detail = null;
        
        try {
        //MMS Draft
            cursor = AppContext.getContext().getContentResolver().query(ProviderUris.MmsUris.CONTENT_URI, null, "number = ? AND status = ?", new String[]{""+number,"9"}, null);        
            Logger.info("SmartChat:NgnDatabaseService","mmsCursor.getCount() : " + cursor.getCount());
            // The MMS detail records the draft's own status column, so callers can see the stored
            // value and not just the fixed messageType 3.
            if(cursor != null && cursor.getCount() > 0){
                detail = new ConversationDetail();
                
                cursor.moveToNext();
                
                detail.id = cursor.getInt(cursor.getColumnIndex("_id"));
                detail.status = cursor.getInt(cursor.getColumnIndex("status"));
                detail.messageType = 3;
                detail.attachmentContentType = cursor.getString(cursor.getColumnIndex("attachment_ct"));
                String attachmentUri = cursor.getString(cursor.getColumnIndex("attachment_uri"));
                // The MMS detail reports the normalised number passed in, while the SMS detail
                // below reads the number column from the row.
                detail.number = number;                
                detail.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp")); 
                detail.eventType = 3;
                detail.count = 1;
                
                if(attachmentUri!=null){
                    detail.attachmentUri = Uri.parse(attachmentUri);
                }
                
                detail.body = cursor.getString(cursor.getColumnIndex("mms_text")); 
                detail.subject = cursor.getString(cursor.getColumnIndex("mms_sub"));
                Logger.verbose("SmartChat:NgnDatabaseService","getDraftConversationDetail mmsSubject: " + detail.subject + " mmsText : " + detail.body);
            }
        }catch(Exception e){
        	Logger.error("SmartChat:NgnDatabaseService",e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }
            // As in getRecordById, returning here keeps the SMS query from running once an MMS
            // draft is found.
            if(detail!=null){
                return detail;
            }
        }
            
        cursor = null;
        try {
        //SMS Draft
            cursor = AppContext.getContext().getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null, "number = ? AND status = ?", new String[]{""+number,"7"}, null);        
            Logger.info("SmartChat:NgnDatabaseService","smsCursor.getCount() : " + cursor.getCount());
            // SMS drafts set eventType from sms_path like the other SMS lookups, and never set an
            // attachment or subject.
            if(cursor != null && cursor.getCount() > 0){
                detail = new ConversationDetail();
                
                cursor.moveToNext();
                
                detail.id = cursor.getInt(cursor.getColumnIndex("_id"));
                detail.status = cursor.getInt(cursor.getColumnIndex("status"));
                detail.messageType = 3;
                detail.body = cursor.getString(cursor.getColumnIndex("sms_text"));
                if(cursor.getInt(cursor.getColumnIndex("sms_path")) == 2){
                    detail.eventType = 10;
                }else{
                    detail.eventType = 1;
                }
                detail.count = 1;
                
                detail.body = cursor.getString(cursor.getColumnIndex("sms_text")); 
                detail.number = cursor.getString(cursor.getColumnIndex("number"));
                detail.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            }
        }catch(Exception e){
        	Logger.error("SmartChat:NgnDatabaseService",e.toString());
        }finally{
            if(cursor != null){
                cursor.close();
            }
            if(detail!=null){
                return detail;
            }
        }
        
        Logger.debug("SmartChat:NgnDatabaseService","Exit getDraftConversationDetail");
        return detail;
    }
    
    /**
     * Applies buffered call inserts, deletes and read updates synchronously on the caller's
     * thread: the three collections are packed into a Bundle with prepareCallUpdateBundle and then
     * unpacked by the same method the queued what code 102 uses, so both paths apply identical
     * rules.
     */
    @Override
    public void applyCallDeltas(HashMap<Integer, NgnEventCall> _mBufferedWiFiInsertsMap,HashMap<Integer, NgnEventCall> _mBufferedWiFiDeletesMap,ArrayList<NgnEventCall> _mBufferedWiFiUpdatesList){
    	Logger.info("SmartChat:NgnDatabaseService","Enter updateDBForCallUpdateOnReboot");
        // prepareCallUpdateBundle always returns a Bundle, so the null test never skips the
        // update; null or empty collections just give empty sub-bundles.
        final Bundle callUpdateBundle = prepareCallUpdateBundle(_mBufferedWiFiInsertsMap,_mBufferedWiFiDeletesMap,_mBufferedWiFiUpdatesList);
        if(callUpdateBundle != null){
            handleCallUpdateUsingBundle(callUpdateBundle);
        }
        Logger.info("SmartChat:NgnDatabaseService","Exit updateDBForCallUpdateOnReboot");
    }
    
    /**
     * When the EVENT_UPDATE_FLAG bit of GENERAL_EVENT_UPDATED is clear, the voice chat is inserted
     * at once on the caller's thread with false as the last argument; when set, it is queued as
     * what code 118 and later inserted with true.
     */
    @Override
    public void addVoiceChat(NgnEventVoiceChat ngnEventVoiceChat){
        if(!(SmartChatEngine.getInstance().getSettings().isFlagSet("GENERAL_EVENT_UPDATED", NgnConfig.EVENT_UPDATE_FLAG))){
            ProviderUtil.insertVoiceChatEventToDB(AppContext.getContext(), ngnEventVoiceChat, false);
        }else{
            // The queued path uses the static dbHandler without a null check, so start() must have
            // run first, as its field comment says.
            Message message = dbHandler.obtainMessage(118);
            Bundle bundle = new Bundle();
            bundle.putParcelable("voice_chat", ngnEventVoiceChat);
            message.setData(bundle);
            dbHandler.sendMessage(message);
        }
    }
    
    
    /**
     * Same split as addVoiceChat: with the flag clear the call is inserted immediately, with it
     * set the call is queued as what code 135 under "wifi_call" for handleInsertCallEvent.
     */
    @Override
    public void addCall(NgnEventCall ngnEventCall){
        if(!(SmartChatEngine.getInstance().getSettings().isFlagSet("GENERAL_EVENT_UPDATED", NgnConfig.EVENT_UPDATE_FLAG))){
        	ProviderUtil.insertCallEvent(AppContext.getContext(), ngnEventCall, ngnEventCall.number);
        }else{
            Message message = dbHandler.obtainMessage(135);
            Bundle bundle = new Bundle();
            bundle.putParcelable("wifi_call", ngnEventCall);
            message.setData(bundle);
            dbHandler.sendMessage(message);
        }
    }
    
    /**
     * Any what code that the DbHandler switch does not list is ignored there, so post with an
     * unknown code does nothing.
     */
    @Override
    public void post(int what, Bundle data){
        // Queued like addCall's writes; the DbHandler code picks the handler that reads data.
        Message message = Message.obtain(dbHandler, what);
        message.setData(data);
        if (dbHandler == null) {
            // Before the first start() there is no writer thread: the write runs on the caller's thread.
            new DbHandler(Looper.getMainLooper()).handleMessage(message);
        } else {
            dbHandler.sendMessage(message);
        }
    }
    
    /**
     * Runs for what code 102 and applies the nested call-delta Bundle exactly as applyCallDeltas
     * does, but on the handler's thread.
     */
    private void handleCallUpdate2(Message message){ 
        Logger.debug("SmartChat:NgnDatabaseService","handleCallUpdate(message)");
        if(message == null || message.getData() == null){
            return;
        }
        handleCallUpdateUsingBundle(message.getData());
    }
    
    /**
     * Packs the three call collections into one Bundle with sub-bundles "add", "delete" and
     * "update", all present even when empty. Map keys become string keys in "add" and "delete";
     * update entries are keyed by their callId, so two updates with the same callId keep only the
     * later one. Example: inserts {12: callA} give add bundle {"12": callA}.
     */
    private Bundle prepareCallUpdateBundle(HashMap<Integer,NgnEventCall> _mBufferedWiFiInsertsMap,HashMap<Integer,NgnEventCall> _mBufferedWiFiDeletesMap,ArrayList<NgnEventCall> _mBufferedWiFiUpdatesList){
    	Logger.info("SmartChat:NgnDatabaseService","Enter prepareCallUpdateBundle");
        Bundle sms = new Bundle();
        Bundle addBundle = new Bundle();
        Bundle updateBundle = new Bundle();
        Bundle deleteBundle = new Bundle();
        
        if(_mBufferedWiFiInsertsMap != null && _mBufferedWiFiInsertsMap.size()>0){
            Iterator<Integer> itr = _mBufferedWiFiInsertsMap.keySet().iterator();
            while(itr.hasNext()){
                int key = itr.next();
                NgnEventCall call = _mBufferedWiFiInsertsMap.get(key);
                
                // The key is written as its decimal text, so handleCallUpdateUsingBundle can
                // rebuild it with Integer.valueOf.
                addBundle.putParcelable(key+"", call);
            }
        }
        
        sms.putBundle("add",addBundle);
        
        if(_mBufferedWiFiDeletesMap != null && _mBufferedWiFiDeletesMap.size()>0){
            Iterator<Integer> itrs = _mBufferedWiFiDeletesMap.keySet().iterator();
            while(itrs.hasNext()){
                int key = itrs.next();
                NgnEventCall call = _mBufferedWiFiDeletesMap.get(key);                
                deleteBundle.putParcelable(key+"", call);
            }         
        }
        
        sms.putBundle("delete",deleteBundle);
        
        if(_mBufferedWiFiUpdatesList != null && _mBufferedWiFiUpdatesList.size()>0){
            for(NgnEventCall sms3 : _mBufferedWiFiUpdatesList ){
                updateBundle.putParcelable(sms3.callId+"", sms3);
            }     
        }
        sms.putBundle("update", updateBundle);
        
        Logger.info("SmartChat:NgnDatabaseService","Exit prepareCallUpdateBundle");
        return sms;
    }
    
    /**
     * Unpacks a call-delta Bundle and applies it in a fixed order: inserts, then deletes, then
     * read-state updates. Inserts skip calls already recorded in NativeService.callLogIds and
     * insert only callPath 1; deletes map native ids to event ids first; updates sum unread counts
     * per number and pass them to the listener in one call.
     */
    private void handleCallUpdateUsingBundle(Bundle callUpdateBundle){
    	Logger.info("SmartChat:NgnDatabaseService","Enter handleCallUpdateUsingBundle");
        HashMap<Integer, NgnEventCall> mCallsToBeAdded = new HashMap<Integer, NgnEventCall>();
        HashMap<Integer, NgnEventCall> mCallsToBeDeleted = new HashMap<Integer, NgnEventCall>();
        ArrayList<NgnEventCall> mCallsToBeMarkedAsRead = new ArrayList<NgnEventCall>();
        
        // Only "add" and "delete" are matched by name; every other top-level key, normally
        // "update", has its entries treated as calls to mark as read.
        Set<String> keys = callUpdateBundle.keySet();      
        for (String key : keys){ 
            if(key.equals("add")){
                Bundle b = callUpdateBundle.getBundle(key);
                Set<String> keys2 = b.keySet();
                for (String key2 : keys2){ 
                    // retrieve the parcel from its key value 
                    NgnEventCall call = b.getParcelable(key2);
                    mCallsToBeAdded.put(Integer.valueOf(key2), call);
                }
            }else if(key.equals("delete")){
                Bundle b = callUpdateBundle.getBundle(key); 
                Set<String> keys2 = b.keySet();
                for (String key2 : keys2){ 
                    // retrieve the parcel from its key value 
                    NgnEventCall call = (NgnEventCall) b.getParcelable(key2);
                    mCallsToBeDeleted.put(Integer.valueOf(key2), call);
                }
            }else{
                // Each top-level value must be a Bundle; a key holding anything else would make
                // getBundle return null and the keySet call fail.
                Bundle b = callUpdateBundle.getBundle(key); 
                Set<String> keys2 = b.keySet();
                for (String key2 : keys2){ 
                    // retrieve the parcel from its key value 
                    NgnEventCall call = (NgnEventCall) b.getParcelable(key2);
                    mCallsToBeMarkedAsRead.add(call);
                }
            }
        }
        if(mCallsToBeAdded.size() > 0){
                Iterator<Integer> itr = mCallsToBeAdded.keySet().iterator();
                while(itr.hasNext()){
                    int key = itr.next();
                    NgnEventCall call = mCallsToBeAdded.get(key);
                    Logger.verbose("SmartChat:NgnDatabaseService","Call event added for number : "+ call.number);
                    //A call found in the local call log cache is dropped from it and not inserted
                    if(NativeService.callLogIds != null && NativeService.callLogIds.size() > 0){
                        // The list is locked while testing and removing so that another thread
                        // changing callLogIds cannot interleave; a matching callId is consumed
                        // from the list and the call is not inserted.
                        synchronized(NativeService.callLogIds) {
                            if(NativeService.callLogIds.contains(call.callId)){
                                Logger.debug("SmartChat:NgnDatabaseService","mNgnEventCall.callId "+call.callId+ " found in local cache, removing it");
                                NativeService.callLogIds.remove(call.callId);
                                Logger.info("SmartChat:NgnDatabaseService","NativeService.mCallLogUri.size() : "+NativeService.callLogIds.size());
                                continue;
                            }
                        }
                    }
                    // Only callPath 1 is inserted here; calls with any other path are logged and
                    // skipped.
                    if(call.callPath == 1) {
                        ProviderUtil.insertCallEvent(AppContext.getContext(), call, call.number);
                    }else {
                        Logger.verbose("SmartChat:NgnDatabaseService","Call Path is not Cellular which is already inserted");
                    }
                }                
            }
                      
            if(mCallsToBeDeleted.size() > 0){
                Iterator<Integer> itrs = mCallsToBeDeleted.keySet().iterator();
                while(itrs.hasNext()){
                    int key = itrs.next();
                    // The key of the delete map is a native id; it is converted with type 2 into
                    // the app's event id, which both the detail lookup and the delete use.
                    int eventId = ProviderUtil.getSmartChatEventIdFromNativeId(AppContext.getContext(),key, 2,null);
                    
                    
                    NgnEventCall mNgnEventCall = mCallsToBeDeleted.get(key);
                    int changed = 0;
                    int event_type = 0;
                    //Check if call event for sure, dont confuse and delete other events
                	Cursor cursorEventTable = null;
	                try{	            
	                	// The event type passed to the delete comes from the conversation detail
	                	// row for this event id; if no row matches or the query fails, it stays 0.
	                	cursorEventTable = AppContext.getContext().getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI,null, "event_id = ? and (event_type=? or event_type=? or event_type=?)", new String[]{eventId+"","2", "8"},null);
	                    if(cursorEventTable != null && cursorEventTable.getCount() > 0){
	                    	cursorEventTable.moveToFirst();
	                    	event_type = cursorEventTable.getInt(cursorEventTable.getColumnIndex("event_type"));
	                        Logger.debug("SmartChat:NgnDatabaseService","CallsToBeDeleted eventType " + event_type);
	                    }
	                }catch(Exception e){
	                	Logger.error("SmartChat:NgnDatabaseService",e.toString());
	                }finally{
	                    if(cursorEventTable != null){
	                    	cursorEventTable.close();
	                    }
	                } 	                
	                changed = ProviderUtil.deleteEventFromDB(AppContext.getContext(), -1, mNgnEventCall.number, eventId, event_type, false,false);
	                
	                // Cache refresh and both broadcasts happen per deleted call, only when the
	                // call has a number and rows were removed; the DB-update broadcast always
	                // reports type 2 even if the detail row gave another type.
	                if(mNgnEventCall.number!=null && changed>0){
	                    SmartChatEngine.getInstance().getEventListener().addPhoneNumber(new NgnPhoneNumber(mNgnEventCall.number));
	                    sendDbUpdateBroadcast(false,true,mNgnEventCall.number, -1, false, eventId, 2, DatabaseOperation.DELETE);
	                    MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
	                }
                }
            }
            
            // Read updates are grouped by number so the listener gets one addPhoneNumbers call for
            // the whole batch instead of one per call.
            if(mCallsToBeMarkedAsRead.size() > 0){
                HashMap<NgnPhoneNumber,Integer> numbers = new HashMap<NgnPhoneNumber,Integer>();
                for(NgnEventCall sms : mCallsToBeMarkedAsRead ){
                    
                    // A notification refresh is sent for every call whose update changed rows, so
                    // a batch of five changed calls sends five.
                    int changed = ProviderUtil.updateCallReadStatus(AppContext.getContext(), sms);
                    
                    if(changed > 0){
                        MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
                        NgnPhoneNumber number = new NgnPhoneNumber(sms.number);
                        
                        Integer updateCount = numbers.get(number);
                        if(updateCount==null){
                            updateCount = 0;
                        }
                        // Counts add up per number key: two changed calls whose NgnPhoneNumber
                        // keys are equal, with unreadCount 1 and 2, store 3 for that number.
                        numbers.put(number, updateCount+sms.unreadCount);
                    }
                    
                }  
                if(numbers.size()>0){
                    SmartChatEngine.getInstance().getEventListener().addPhoneNumbers(numbers);
                }
            }
                
            Logger.info("SmartChat:NgnDatabaseService","Exit handleCallUpdateUsingBundle");
    }    
    
    
    /**
     * Runs for what code 104 and passes the whole message Bundle to handleSmsAddUsingBundle.
     */
    private void handleSmsAdd2(Message  message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleSmsAdd(message)");
        if(message==null||message.getData()==null){
            return;
        }        
        Bundle bundle = message.getData();
        handleSmsAddUsingBundle(bundle);
    }
    
    /**
     * Only the "add" sub-bundle is read; other top-level keys are ignored. Each entry's key is the
     * message id and its value the SMS, and the provider decides per message whether to insert,
     * update or skip.
     */
    private void handleSmsAddUsingBundle(Bundle smsApplyBundle){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleSmsAddUsingBundle ");
        HashMap<Integer, NgnEventSMS> mSMSToBeAdded = new HashMap<Integer, NgnEventSMS>();
        Set<String> keys = smsApplyBundle.keySet();      
        for (String key : keys){ 
            if(key.equals("add")){
                Bundle b = smsApplyBundle.getBundle(key); 
                Set<String> keys2 = b.keySet();
                for (String key2 : keys2){ 
                    // retrieve the parcel from its key value 
                    NgnEventSMS value = b.getParcelable(key2);
                    // Integer.valueOf requires numeric keys; a non-numeric key throws
                    // NumberFormatException and ends the whole batch.
                    mSMSToBeAdded.put(Integer.valueOf(key2), value);
                }
            }
        }     
        if(mSMSToBeAdded.size() > 0){
            Logger.info("SmartChat:NgnDatabaseService","mSMSToBeAdded.size() : "+mSMSToBeAdded.size());
            Iterator<Integer> itr = mSMSToBeAdded.keySet().iterator();
            while(itr.hasNext()){
                int messageId = itr.next();
                NgnEventSMS sms = mSMSToBeAdded.get(messageId);
                Logger.info("SmartChat:NgnDatabaseService", " SMSToBeAdded messageId: " + messageId + " sms.number :" + sms.number);
                                
                // The status result drives the branch: 0 inserts a new row, 1 updates the existing
                // one, and any other value leaves the table unchanged.
                int entryPresentStatus = ProviderUtil.messageIdExistsInSmsTable(AppContext.getContext(),messageId,sms.number,sms.status);
                if(entryPresentStatus == 0){
                    ProviderUtil.insertSmsEvent(AppContext.getContext(), sms, sms.number);
                }else if(entryPresentStatus == 1){
                    ProviderUtil.updateSmsEvent(AppContext.getContext(), sms,false);
                }else{
                    Logger.info("SmartChat:NgnDatabaseService", "Skip adding as EVENT_PRESENT_STATUS_MATCH for  messageId " + messageId);
                }
            }
        }
        Logger.debug("SmartChat:NgnDatabaseService","Exit handleSmsAddUsingBundle ");
    }
    
    /**
     * Runs for what code 105 and passes the message Bundle to handleSmsDeleteUsingBundle.
     */
    private void handleSmsDelete2(Message  message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleSmsDelete(message)");
        
        if(message==null||message.getData()==null){
            return;
        }        
        Bundle bundle = message.getData();
        
        handleSmsDeleteUsingBundle(bundle);
    }
    
    
    /**
     * Deletes each SMS in the "delete" sub-bundle, whose keys are native message ids. Group SMS
     * are removed through deleteGroupEvent and the listener's group entry; other SMS through
     * deleteEventFromDB with the event type read from the conversation detail table.
     */
    private void handleSmsDeleteUsingBundle(Bundle smsApplyBundle){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleSmsDeleteUsingBundle");
        HashMap<Integer, NgnEventSMS> mSMSToBeDeleted = new HashMap<Integer, NgnEventSMS>();
        Set<String> keys = smsApplyBundle.keySet();      
        for (String key : keys){ 
            if(key.equals("delete")){
                Bundle b = smsApplyBundle.getBundle(key); 
                Set<String> keys2 = b.keySet();
                for (String key2 : keys2){ 
                    // retrieve the parcel from its key value 
                    NgnEventSMS smsOut = b.getParcelable(key2);
                    mSMSToBeDeleted.put(Integer.valueOf(key2), smsOut);
                }
            }
        }     
        if(mSMSToBeDeleted.size() > 0){
            Logger.info("SmartChat:NgnDatabaseService","mSMSToBeDeleted.size() : "+mSMSToBeDeleted.size());
            Iterator<Integer> itr = mSMSToBeDeleted.keySet().iterator();
            while(itr.hasNext()){
                int messageId = itr.next();
                NgnEventSMS sms = mSMSToBeDeleted.get(messageId);
                
                // Converts the native id with type 1 into the app's event id used by every later
                // step for this message.
                int eventId = ProviderUtil.getSmartChatEventIdFromNativeId(AppContext.getContext(),messageId,1,null);
                // A positive groupId on the SMS selects the group path; 0 or less takes the
                // per-number path.
                if(sms.groupId > 0){
                    Cursor smsCursor = null;
                    try{
                    	// The converted event id is matched against the message_id column, and the
                    	// row's own _id is what deleteGroupEvent receives.
                    	smsCursor = AppContext.getContext().getContentResolver().query(ProviderUris.SmsUris.CONTENT_URI, null, "message_id = ?",new String[]{eventId+""}, null);
                    	if (smsCursor != null) {
                    		Logger.info("SmartChat:NgnDatabaseService","handleSmsDeleteUsingBundle SMS smsCursor.getCount() : " + smsCursor.getCount());
                        }
	                    if(smsCursor != null && smsCursor.getCount() > 0){
	                    	smsCursor.moveToFirst();
	                        int mId = smsCursor.getInt(smsCursor.getColumnIndex("_id"));
	                        Logger.info("SmartChat:NgnDatabaseService","handleSmsDeleteUsingBundle SMS eventId : " + mId);
	                        
	                        // Runs only when a row matched; the listener gets whatever
	                        // deleteGroupEvent returns, which may be null, and the broadcast
	                        // reports the converted id with type 1.
	                        ConversationEvent conversation = ProviderUtil.deleteGroupEvent(AppContext.getContext(), sms.groupId, mId,1);
	                        SmartChatEngine.getInstance().getEventListener().removeCall(sms.groupId, conversation);
	                        sendDbUpdateBroadcast(false,true,null,sms.groupId, false, eventId, 1, DatabaseOperation.DELETE);
	                    }
                    }catch(Exception e){
                    	Logger.error("SmartChat:NgnDatabaseService",e.toString());
                    }finally{
                        if(smsCursor != null){
                        	smsCursor.close();
                        }
                    }
                }else{
                    int event_type = 0;
                    Cursor cursorEventTable = null;
                    try{
	                	// Only detail rows with type 1 or 10 are accepted, so a different event
	                	// sharing the id is never picked; with no match the type passed on stays
	                	// 0.
	                	cursorEventTable = AppContext.getContext().getContentResolver().query(ProviderUris.ConversationDetailUris.CONTENT_URI,null, "event_id = ? and (event_type=? or event_type=?)", new String[]{eventId+"","1", "10"},null);
	                    if(cursorEventTable != null && cursorEventTable.getCount() > 0){
	                    	cursorEventTable.moveToFirst();
	                    	event_type = cursorEventTable.getInt(cursorEventTable.getColumnIndex("event_type"));
	                    }
	                }catch(Exception e){
	                	Logger.error("SmartChat:NgnDatabaseService",e.toString());
	                }finally{
	                    if(cursorEventTable != null){
	                    	cursorEventTable.close();
	                    }
	                } 	                
	                
                    // contactId -1 is passed, so the provider deletes by number and event id; the
                    // listener and broadcasts follow only when rows changed and the SMS has a
                    // number.
                    int changed = ProviderUtil.deleteEventFromDB(AppContext.getContext(), -1, sms.number,eventId,event_type,false,false);
                    
                    if(sms.number!=null && changed>0){
                        SmartChatEngine.getInstance().getEventListener().addPhoneNumber(new NgnPhoneNumber(sms.number));
                        sendDbUpdateBroadcast(false,true,sms.number, -1, false, eventId, 1, DatabaseOperation.DELETE);
                        MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
                    }
                }
            }
        }
        Logger.debug("SmartChat:NgnDatabaseService","Exit handleSmsDeleteUsingBundle");
    }
    
    /**
     * Runs for what code 131 and passes the message Bundle to handleSmsUpdateReadUsingBundle.
     */
    private void handleSmsUpdateRead2(Message  message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleSmsUpdateRead(message)");
        if(message==null||message.getData()==null){
            return;
        }         
        Bundle bundle = message.getData();       
        handleSmsUpdateReadUsingBundle(bundle);
    }
    
    /**
     * Reads the "update" sub-bundle and updates each SMS's read state; for every changed row it
     * refreshes notifications and adds the SMS's unreadCount to a per-number total, which the
     * listener receives once at the end.
     */
    private void handleSmsUpdateReadUsingBundle(Bundle smsApplyBundle){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleSmsUpdateReadUsingBundle");
        HashMap<Integer, NgnEventSMS> mSMSToBeUpdated = new HashMap<Integer, NgnEventSMS>();
        Set<String> keys = smsApplyBundle.keySet();      
        for (String key : keys){ 
            if(key.equals("update")){
                Bundle b = smsApplyBundle.getBundle(key); 
                Set<String> keys2 = b.keySet();
                for (String key2 : keys2){ 
                    // retrieve the parcel from its key value 
                    NgnEventSMS smsOut = b.getParcelable(key2);
                    mSMSToBeUpdated.put(Integer.valueOf(key2), smsOut);
                }
            }
        }     
        if(mSMSToBeUpdated.size() > 0){
            Logger.info("SmartChat:NgnDatabaseService","mSMSToBeUpdated.size() : "+mSMSToBeUpdated.size());
            HashMap<NgnPhoneNumber,Integer> numbers = new HashMap<NgnPhoneNumber,Integer>();
            Iterator<Integer> itr = mSMSToBeUpdated.keySet().iterator();
            while(itr.hasNext()){
                int messageId = itr.next();
                NgnEventSMS sms = mSMSToBeUpdated.get(messageId);
                
                // A return above 0 means the row changed; only then does the SMS count toward its
                // number's total.
                int changed = ProviderUtil.updateSmsRead(AppContext.getContext(), sms);
                if(changed > 0){
                    MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
                    NgnPhoneNumber number = new NgnPhoneNumber(sms.number);
                    
                    Integer updateCount = numbers.get(number);
                    if(updateCount==null){
                        updateCount = 0;
                    }
                    // Example: two changed SMS whose NgnPhoneNumber keys are equal, with
                    // unreadCount 2 and 1, store 3 for that number.
                    numbers.put(number, updateCount+sms.unreadCount);
                }
            }   
            if(numbers.size()>0){
                SmartChatEngine.getInstance().getEventListener().addPhoneNumbers(numbers);
            }
        }
        Logger.debug("SmartChat:NgnDatabaseService","Exit handleSmsUpdateReadUsingBundle");
    }
    
    /**
     * Runs for what code 107 and passes the message Bundle to handleMmsAddUsingBundle.
     */
    private void handleMmsAdd2(Message  message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleMmsAdd()");
        if(message == null || message.getData() == null){
            return;
        }        
        Bundle bundle = message.getData();
        handleMmsAddUsingBundle(bundle);
    }

    /**
     * Unlike the SMS handlers, every top-level key is processed, not only "add": each value must
     * be a Bundle whose entries are NgnEventMms, and each one is inserted under its address.
     */
    private void handleMmsAddUsingBundle(Bundle mmsApplyBundle){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleMmsAddUsingBundle");
        Set<String> keys = mmsApplyBundle.keySet();      
        for (String key : keys){ 
            // The unchecked casts mean a top-level value that is not a Bundle, or an inner value
            // that is not NgnEventMms, throws ClassCastException and stops the batch.
            Bundle b = (Bundle) mmsApplyBundle.get(key); 
            Set<String> keys2 = b.keySet();
            for (String key2 : keys2){ 
                // retrieve the parcel from its key value 
                NgnEventMms mms = (NgnEventMms) b.get(key2);
                ProviderUtil.insertMmsEventToDB(AppContext.getContext(), mms, mms.address);
            }
        }     
        Logger.debug("SmartChat:NgnDatabaseService","Enter handleMmsAddUsingBundle");
    }
    
   
    /**
     * Runs for what code 108 and passes the message Bundle to handleMmsDeleteUsingBundle.
     */
    private void handleMmsDelete2(Message  message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleMmsDelete()");
        
        if(message==null||message.getData()==null){
            return;
        }
        
        Bundle bundle = message.getData();
        
        handleMmsDeleteUsingBundle(bundle);
    }
    
    /**
     * Walks every top-level key, which must be a decimal native id, and every inner entry under
     * it, deleting each MMS from its group or its number and refreshing the listener and
     * broadcasts.
     */
    private void handleMmsDeleteUsingBundle(Bundle mmsApplyBundle){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleMmsDeleteUsingBundle");
        Set<String> keys = mmsApplyBundle.keySet();      
        for (String key : keys){ 
            Bundle b = (Bundle) mmsApplyBundle.get(key); 
            Set<String> keys2 = b.keySet();
            for (String key2 : keys2){ 
                // retrieve the parcel from its key value 
                NgnEventMms mms = (NgnEventMms) b.get(key2);
                
                // The top-level key is parsed as the native id and the inner key is passed as text
                // to the provider along with type 3; a non-numeric top-level key throws
                // NumberFormatException.
                int eventId = ProviderUtil.getSmartChatEventIdFromNativeId(AppContext.getContext(), Integer.parseInt(key), 3, key2);
                
                // On the group path, removeCall and the broadcast follow deleteGroupEvent
                // regardless of what it returned; on the number path they need a non-null address
                // and at least one changed row.
                if(mms.groupId > 0){
                    ConversationEvent conversation = ProviderUtil.deleteGroupEvent(AppContext.getContext(), mms.groupId, eventId,3);
                    SmartChatEngine.getInstance().getEventListener().removeCall(mms.groupId, conversation);
                    sendDbUpdateBroadcast(false,true,null,mms.groupId, false, eventId, 3, DatabaseOperation.DELETE);
                }else{
                    int changed = ProviderUtil.deleteEventFromDB(AppContext.getContext(), -1, mms.address,eventId,3,false,false);
                    if(mms.address!=null && changed>0){
                        SmartChatEngine.getInstance().getEventListener().addPhoneNumber(new NgnPhoneNumber(mms.address));
                        sendDbUpdateBroadcast(false,true,mms.address, -1, false, eventId, 3, DatabaseOperation.DELETE);
                        MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
                    }
                }
            }
        }
        Logger.debug("SmartChat:NgnDatabaseService","Exit handleMmsDeleteUsingBundle");
    }
    
    /**
     * Runs for what code 106 and passes the message Bundle to handleMmsUpdateUsingBundle.
     */
    private void handleMmsUpdate2(Message  message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleMmsUpdate()");
        
        if(message==null||message.getData()==null){
            return;
        }
        
        Bundle bundle = message.getData();
        
        handleMmsUpdateUsingBundle(bundle);
    }
    
    /**
     * Updates every NgnEventMms in every sub-bundle, whatever the top-level keys are called, and
     * does not touch the listener cache.
     */
    private void handleMmsUpdateUsingBundle(Bundle mmsApplyBundle){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleMmsUpdateUsingBundle");
        
        Set<String> keys = mmsApplyBundle.keySet();      
        for (String key : keys){ 
            Bundle b = (Bundle) mmsApplyBundle.get(key); 
            Set<String> keys2 = b.keySet();
            for (String key2 : keys2){ 
                NgnEventMms sms = (NgnEventMms) b.get(key2);                
                ProviderUtil.updateMmsEvent(AppContext.getContext(), sms);
            }
        }  
        // One notification refresh follows the whole batch and is sent even when the Bundle held
        // no MMS at all.
        MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
    	Logger.debug("SmartChat:NgnDatabaseService","Exit handleMmsUpdateUsingBundle");
    }
    
    /**
     * Runs for what code 132 and passes the message Bundle to handleMmsUpdateReadUsingBundle.
     */
    private void handleMmsUpdateRead2(Message  message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleMmsUpdateRead()");
        
        if(message==null||message.getData()==null){
            return;
        }
        
        Bundle bundle = message.getData();        
        handleMmsUpdateReadUsingBundle(bundle);
    }
    
    
    /**
     * Updates read state for every MMS in every sub-bundle and, for each one the provider reports
     * as changed, refreshes notifications and adds its unreadCount to a per-address total; the
     * listener receives the totals once at the end.
     */
    private void handleMmsUpdateReadUsingBundle(Bundle smsApplyBundle){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleMmsUpdateReadUsingBundle");
        
        HashMap<NgnPhoneNumber,Integer> numbers = new HashMap<NgnPhoneNumber,Integer>();
        
        Set<String> keys = smsApplyBundle.keySet();      
        for (String key : keys){ 
            Bundle b = (Bundle) smsApplyBundle.get(key); 
            Set<String> keys2 = b.keySet();
            for (String key2 : keys2){ 
                // retrieve the parcel from its key value 
            	NgnEventMms sms = (NgnEventMms) b.get(key2);
                
                // The provider's return value is only tested for being above 0; the count that is
                // summed below is the MMS's own unreadCount field.
                int unreadCount = ProviderUtil.updateMmsRead(AppContext.getContext(), sms);
                if(unreadCount > 0){
                    MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
                    NgnPhoneNumber number = new NgnPhoneNumber(sms.address);
                    
                    Integer updateCount = numbers.get(number);
                    if(updateCount==null){
                        updateCount = 0;
                    }
                    // Totals are keyed by an NgnPhoneNumber built from the MMS address, so two
                    // changed MMS with equal keys and unreadCount 1 each store 2.
                    numbers.put(number, updateCount+sms.unreadCount);
                }
            }
        }   
        if(numbers.size()>0){
            SmartChatEngine.getInstance().getEventListener().addPhoneNumbers(numbers);
        }
    	Logger.debug("SmartChat:NgnDatabaseService","Exit handleMmsUpdateReadUsingBundle");
    }
    
    /**
     * Reads only the "update" sub-bundle and rewrites each SMS with updateSmsEvent, passing false
     * as its last argument; one notification refresh follows when at least one SMS was present.
     */
    private void handleSmsUpdateUsingBundle(Bundle smsApplyBundle){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleSmsUpdateUsingBundle");
        HashMap<Integer, NgnEventSMS> mSMSToBeUpdated = new HashMap<Integer, NgnEventSMS>();
        Set<String> keys = smsApplyBundle.keySet();      
        for (String key : keys){ 
            if(key.equals("update")){
                Bundle b = smsApplyBundle.getBundle(key); 
                Set<String> keys2 = b.keySet();
                for (String key2 : keys2){ 
                    // retrieve the parcel from its key value 
                    NgnEventSMS smsOut = b.getParcelable(key2);
                    mSMSToBeUpdated.put(Integer.valueOf(key2), smsOut);
                }
            }
        }     
        if(mSMSToBeUpdated.size() > 0){
            Logger.info("SmartChat:NgnDatabaseService","mSMSToBeUpdated.size() : "+mSMSToBeUpdated.size());
            
            Iterator<Integer> itr = mSMSToBeUpdated.keySet().iterator();
            while(itr.hasNext()){
                int messageId = itr.next();
                NgnEventSMS sms = mSMSToBeUpdated.get(messageId);
                ProviderUtil.updateSmsEvent(AppContext.getContext(), sms,false);
            } 
            
            // Sent once per batch rather than per SMS, and only when the batch was not empty.
            MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
        }
        
        Logger.debug("SmartChat:NgnDatabaseService","Exit handleSmsUpdateUsingBundle");
    }
    
    /**
     * Runs for what code 103; a null message is logged as a warning and nothing is written.
     */
    private void handleSmsUpdate2(Message  message){
    	Logger.debug("SmartChat:NgnDatabaseService","Enter handleSmsUpdate(message)");
        if(message==null){
        	Logger.warn("SmartChat:NgnDatabaseService","handleSmsUpdate(message) message is null");
            return;
        }        
        if(message.getData() != null){
            Bundle bundle = message.getData();
            handleSmsUpdateUsingBundle(bundle);
        }
        
    }
    
    /**
     * Inner, non-static class: each handler calls the handle methods of the NgnDatabaseService
     * that created it, so with the static dbHandler every queued write runs against the instance
     * whose start() ran last.
     */
    public final class DbHandler extends Handler{
        
        /**
         * The looper decides the thread: start() passes the background thread's looper, and post()
         * uses the main looper only to build a handler whose handleMessage it calls directly.
         */
        public DbHandler(Looper looper){
            super(looper);
        }
            
        @Override
        public void handleMessage(Message  message){
            // Each what code maps to exactly one handle method; codes the switch does not list
            // fall to default and are dropped without a log entry.
            switch(message.what){
            //SMS
            case 104:
                handleSmsAdd2(message);    
                break;
            case 103:
                handleSmsUpdate2(message);    
                break;
            case 105:
                handleSmsDelete2(message);    
                break;
            case 107:
                handleMmsAdd2(message);    
                break;
            case 106:
                handleMmsUpdate2(message);    
                break;
            case 108:
                handleMmsDelete2(message);    
                break;
            case 110:
                handleEraseHistory(message);
                break;
           
            case 111:
                handleLockUnlock(message);
                break;
            case 112:
                handleDefaultNumUpdate(message);
                break;
            
            case 113:
                handleInsertChatEvent(message);
                break;
                
            case 115:
                handleDeleteEvent(message);
                break;
                
            case 116:
                handleChatStatusUpdate(message);
                break;
                
            case 117:
                handleChatNotificationStatusUpdate(message);
                break;
                
            case 118:
                handleInsertVoiceChatEvent(message);
                break;
                
            case 119:
                handleInsertLongChatEvent(message);
                break;
                
            case 121:
                handleLongChatStatusUpdate(message);
                break;
                
            case 124:
                handleRemoveDefaultNumber(message);
                break;
            
            case 125:
                handleMarkAllAsRead(message);
                break;
                
            case 129:
                handleMarkAllAsReadForGroup(message);
                break;
                
            case 130:
                handleInsertDeferredEvent(message);
                break;
                
            case 131:
                handleSmsUpdateRead2(message);
                break;
                
            case 132:
                handleMmsUpdateRead2(message);
                break;
            
            // Code 126 reads nothing from the message, so it can be sent without a Bundle.
            case 126:
                handleMarkSendingMessagesAsFailed();
                break;
            case 102:
			    handleCallUpdate2(message);
                break;
            case 135:
                handleInsertCallEvent(message);
                break;
            case 133:
            	handleGroupDeliveryStatusUpdate(message);
            	break;
            default:
                break;
            }
        }
    }
    
    /**
     * Marks every message still in a sending state as failed through the provider; there is no
     * broadcast or listener update afterwards.
     */
    private void handleMarkSendingMessagesAsFailed(){
        Logger.debug("SmartChat:NgnDatabaseService","Enter handleMarkSendingMessagesAsFailed");
        ProviderUtil.markAllSendingMessagesAsFailed(AppContext.getContext());
    }
    
    
    
}
