package com.selnevan.ello.registration;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.messaging.sms.service.MessagingService;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnMessagingSession;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.remotetester.RemoteTestNotifier;
import com.selnevan.ello.remotetester.RemoteTestState;
import com.selnevan.ello.ui.model.ChunkState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class SmsSender {
    private static final String TAG = "SmartChat:SendSMSMessage";
    /**
     * Set while a Wi-Fi group message is being delivered member by member. Its recipients set is
     * consumed from its head, and null means no group send is in progress, which is what
     * resendAllPendingWiFiSms and markSendingSMSAsFailed test for.
     */
    public static BroadcastSmsState broadcastState;
    /**
     * Holds the not-yet-sent chunks of the last multi-chunk Wi-Fi message. It is created by
     * sendSmsRequestToNetwork, drained by sendNextChunkSms, and set to null once empty or when
     * markSendingSMSAsFailed gives up on the message.
     */
    public static ChunkState chunkState;
    /**
     * Body used by forceLocationUpdate; sendSMS compares against it so that this text is always
     * sent directly through SmsManager rather than handed to another messaging app.
     */
    public static String selfSmsText = "Self SMS for CS Procedure";
    /**
     * Shared flag written by divideMessageInChunks and read by getChunkSize and
     * sendSmsRequestToNetwork, so chunk sizing depends on dividing first; sendSmsRequestToNetwork
     * resets it to false after sending the first chunk.
     */
    public static boolean hasEmoji;

    /**
     * Chooses the transport for a single-recipient message. The Wi-Fi path is taken only when the
     * caller allows it, SIP registration is up, the Wi-Fi SMS feature is on and the first SIM slot
     * (0) is selected; every other case goes to the cellular sender, with recipientId used as the
     * slot.
     */
    public static void sendSms(Context context, String to, String text, boolean wifiPossible,
                               int recipientId) {

        if (wifiPossible && SipService.registered && FeaturesUtil.isWiFiSMSEnabled(context) &&
                recipientId == 0) {
            Logger2.info(TAG, "Sending Segment");
            sendWiFiSms(context, to, text);
        }
        else {
            sendSmsOnSlot(context, to, text, recipientId);
        }
    }//sendSms
    /**
     * Re-sends a stored Wi-Fi message taken from the pending list. If the SIP stack is
     * unavailable, no session is made and the method returns without sending, leaving the row as
     * it was; a session that fails to open, or a null body, also ends the attempt. A non-zero
     * retryCount marks the request as a retry for sendSmsRequestToNetwork.
     */
    public static void retryWiFiSms(NgnEventSMS sms) {
        NgnMessagingSession session = null;
        Logger2.debug(TAG, " Enter retryWiFiSms: "
                + "msgId : " + sms.msgId);


        String number = GeolocationUtils.toSipUri(sms.address);
        if (SipStack2.isAvailable()) {
            session = NgnMessagingSession.createOutbound(SipStack2.stack, number);
            if (session == null) {
                Logger2.error(TAG, "Failed to create outgoing session");
                return;
            }
        }
        String message = sms.body;
        if (message == null)
        {
            Logger2.error(TAG,"empty message");
            return;
        }
        boolean isRetry = (sms.retryCount == 0) ? false : true;

        if (null != session) {
            // A queued message is moved to the outbox before it is sent
            if (sms.status == 6) {
                Uri uri = Uri.parse("content://sms/");
                ContentValues contentValues = new ContentValues();
                contentValues.put("type", 4);
                AppContext.getContext().getContentResolver().update(uri, contentValues,
                        "_id" + " = ? ",
                        new String[]{sms.msgId + ""});
                // Leaving the queue counts as the first attempt, so the request is not flagged as
                // a retry even if retryCount is non-zero.
                isRetry = false;
            }
            // Marks the event with status 32 in the app's store before the request goes out;
            // sendWiFiSms uses the same value for a message it sends right away.
            SmartChatEngine.getInstance().getMessagingService().updateWifiEventToSCDB(sms.msgId, 32);
            sendSmsRequestToNetwork(session, message, sms.msgId, isRetry, sms.address);
        }
    }

    /**
     * Called when a Wi-Fi message is confirmed sent. Through the shared update helper, the
     * provider row becomes type 2 (sent) with status -1; that helper leaves rows whose body is a
     * network error notice untouched. The row's address is then read back only to label the
     * database-update broadcast; if the row is missing or the query fails, the broadcast goes out
     * with a null contact.
     */
    public static void updateWiFiSmsStateSent(int msgId) {
        Logger2.debug(TAG, " Enter updateWiFiSmsStateSent: " + msgId);

        updateBroadcastWifiSmsStateSentInNative(msgId,
                2, -1);
        Uri uri = Uri.parse("content://sms/");
        Cursor c = null;
        String contact = null;
        try {
            c = AppContext.getContext().getContentResolver().query(uri, null,
                    "_id" + " = ? ", new String[]{msgId + ""}, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    // The selection is on the unique _id, so at most one row is expected and only
                    // the first is read.
                    c.moveToNext();
                    contact = c.getString(c.getColumnIndex(Sms.ADDRESS));
                }
            }
        } catch (Exception e) {
            Logger2.warn(TAG, e.toString());
        } finally {
            if (c != null)
                c.close();
        }

        MessagingUtil.sendDbUpdateBroadcast(contact, "sent",
                "SMS");
    }

    /**
     * Sends the next stored chunk of the current multi-chunk Wi-Fi message and expects chunkState
     * to have been set by sendSmsRequestToNetwork. The chunk number is pre-incremented, so after
     * the first chunk went out as index 1, this call sends index 2, with the same reference and
     * total as the first chunk so the parts belong together.
     */
    public static void sendNextChunkSms() {
        Logger2.debug(TAG, " Enter sendNextChunkSms ");
        // chunkState.number is the trimmed destination given to sendSmsRequestToNetwork; the
        // number is extracted from it again and turned into a SIP URI for the new session.
        String tphoneNumber = GeolocationUtils.extractNumber(chunkState.number);
        Logger2.debug(TAG, " number: " + tphoneNumber);
        String number = GeolocationUtils.toSipUri(tphoneNumber);
        Logger2.debug(TAG, " SipUri number: " + number);
        NgnMessagingSession session = null;

        // Without an available SIP stack the session stays null and nothing is sent or removed, so
        // the same chunk remains first in the list for a later call.
        if (SipStack2.isAvailable()) {
            session = NgnMessagingSession.createOutbound(SipStack2.stack, number);
            if (session == null) {
                Logger2.error(TAG, "Failed to create outgoing session");
                return;
            }
        }

        if (null != session) {

            // The service-centre URI comes from the provisioned preference, defaulting to
            // NgnConfig.smsScUri, and is passed with each chunk.
            String messageCenter = SmartChatEngine.getInstance().getPreferences().getString(
                    "configAcs_SMS_SC_URI_CONFIG_PREFS", NgnConfig.smsScUri);

            if (null != chunkState) {
                if (null != chunkState.chunks) {
                    if (chunkState.chunks.size() > 0) {
                        // Example: for a 3-chunk message, chunkIndex is 1 after the first send;
                        // successive calls send indexes 2 and 3.
                        byte indexOfCurrentChunk = (byte) ++chunkState.chunkIndex;
                        byte totalChunkCount = chunkState.chunkCount;
                        byte currentChunkReference = chunkState.reference;
                        Logger2.debug(TAG, "mChunkMessages.hasEmoj"+ chunkState.hasEmoji);
                        // The fourth argument is true when the whole message had emoji (copied
                        // from hasEmoji at split time) or this chunk holds a character above 127,
                        // and false otherwise, matching the choice made for the first chunk in
                        // sendSmsRequestToNetwork.
                        if(chunkState.hasEmoji || isExtendedAsciiExists(chunkState.chunks.get(0))){
                            session.sendBinaryMessage(chunkState.chunks.get(0), messageCenter, chunkState.msgId, true, false,
                                    currentChunkReference, indexOfCurrentChunk, totalChunkCount);
                        }
                        else {

                            session.sendBinaryMessage(chunkState.chunks.get(0), messageCenter, chunkState.msgId, false, false,
                                    currentChunkReference, indexOfCurrentChunk, totalChunkCount);
                        }
                        // Removing the sent chunk keeps the next one at index 0; when the list
                        // empties, chunkState is dropped so a later message starts fresh.
                        chunkState.chunks.remove(0);
                    }
                    if (chunkState.chunks.size() == 0) {
                        chunkState = null;
                    }
                }
            }
        }
    }
    /**
     * Sends a message over the cellular radio on SIM slot 0 or 1. It first stores one outbox row
     * for the whole text, then asks the radio to send the parts from SmsManager.divideMessage.
     * Every part carries a sent intent and a delivery intent holding the row URI, so
     * MessageStatusReceiver can update that row. Any slot value other than 0 or 1 returns after
     * splitting, without storing or sending.
     */
    public static void sendSmsOnSlot(Context context, String number, String text, int simSlot) {
        Logger2.debug(TAG, "Enter sendSms : " + "number : " + number + " message : " + text + " simSlot : " + simSlot);

        SmsManager sms = SmsManager.getDefault();

        ArrayList<String> messages;
        messages = sms.divideMessage(text);
        int messageCount = messages.size();

        // divideMessage yields no parts for empty text; returning here avoids storing a row that
        // would never be sent.
        if (messageCount == 0) {
            Logger2.info(TAG, "SmsMessageSender.sendMessage: divideMessage returned empty messages. Original message is \"" + text + "\"");
            return;
        }
        long date = System.currentTimeMillis();
        Logger2.debug(TAG, "messageCount : " + messageCount);
        ContentValues values;
        Uri result;
        if (simSlot == 0) {

            values = new ContentValues();
            values.put(Sms.ADDRESS, number);
            values.put(Sms.DATE, date + "");
            values.put(Sms.READ, "1");
            values.put(Sms.TYPE, 4);
            // The row starts as outbox type 4 with status 64 and is marked read, since it is the
            // user's own outgoing message.
            values.put("status", "64");

            if (PhoneUtils.isDualSim()) {
                // On dual-SIM devices the SIM is recorded in whatever column DeviceManager reports
                // for this device. Column names that hold a slot (sim_slot, phone_id, sim_id,
                // sub_id) get the slot index 0, and any other name gets the subscription id.
                // Nothing is added when the id is -1 or the column name is empty.
                int subscriptionId = DeviceManager.getInstance(context).getStatusForCode(simSlot);
                String smsSubscriptionColumn = DeviceManager.getInstance(context).getStatusName();

                Logger2.debug(TAG, "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                    if (smsSubscriptionColumn.equals("sim_slot") ||
                            smsSubscriptionColumn.equals("phone_id") ||
                            smsSubscriptionColumn.equals("sim_id") ||
                            smsSubscriptionColumn.equals("sub_id"))
                        values.put(smsSubscriptionColumn, 0);
                    else
                        values.put(smsSubscriptionColumn, subscriptionId);
                }
                // Some provider tables have a separate phone_id column; it is filled with the slot
                // only when the subscription column is a different one, so the same column is
                // never written twice.
                if (DeviceManager.getInstance(context).hasPhoneIdInSmsTable() && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                    Logger2.debug(TAG, "Phone ID and Subscription columns are different so insert phone_id");
                    values.put("phone_id", 0);
                }
            }
            values.put("body", text);
            Uri uri = Uri.parse("content://sms/");
            // The provider insert returns the new row's URI, which the intents below carry as
            // their data so each status report points back to this row.
            result = AppContext.getContext().getContentResolver().insert(uri, values);
            MessagingUtil.sendDbUpdateBroadcast(number, "sending",
                    "SMS");

            ArrayList<PendingIntent> pendingDeliveryIntents = new ArrayList<PendingIntent>(messageCount);
            ArrayList<PendingIntent> pendingSentIntents = new ArrayList<PendingIntent>(messageCount);
            PendingIntent deliveryIntent;
            PendingIntent sentIntent;

            Intent receivedIntent;
            // One intent pair is built per part. Example: a text split into 3 parts gets SMS_SENT
            // for parts 1 and 2 and SMS_SENT_LAST_SEG for part 3, so the receiver can tell when
            // the last part has been handed off.
            for (int index = 0; index < messageCount; index++) {
                deliveryIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.selnevan.ello.SMS_DELIVERY", result, context, MessageStatusReceiver.class), 0);
                pendingDeliveryIntents.add(deliveryIntent);
                if (index == (messageCount - 1)) {
                    receivedIntent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", result, context, MessageStatusReceiver.class);
                    // When the cellular listener reports no service, a registration toast is shown
                    // before sending; the send is still attempted.
                    if (!CellularSignalListener.serviceAvailable)
                        RegistrationRules.showRegFeatToast(115, AppContext.getContext());

                    Logger2.debug(TAG, "Send SMS_SENT_ACTION_LAST_SEG smsUri:" + result);
                } else {
                    receivedIntent = new Intent("com.selnevan.ello.SMS_SENT", result, context, MessageStatusReceiver.class);
                    Logger2.debug(TAG, "Send SMS_SENT_ACTION smsUri:" + result);
                }
                sentIntent = PendingIntent.getBroadcast(context, 0,
                        receivedIntent, 0);
                pendingSentIntents.add(sentIntent);
            }
            try {
                // Dual-SIM devices send through DeviceManager with the slot index; single-SIM
                // devices use the default SmsManager directly. A failure is only logged, and the
                // row keeps its outbox state.
                if (PhoneUtils.isDualSim())
                    DeviceManager.getInstance(context).sendMultipartText(number, null, messages, pendingSentIntents, pendingDeliveryIntents, 0);
                else
                    sms.sendMultipartTextMessage(number, null, messages, pendingSentIntents, pendingDeliveryIntents);
                Analytics.recordSmsSent();
            } catch (Exception ex) {
                Logger2.warn(TAG, "SmsMessageSender.sendMessage: caught "
                        + ex + " from SmsManager.sendTextMessage()");
            }
        } else if (simSlot == 1) {

            // Slot 1 repeats the slot 0 steps with index 1 and always sends through DeviceManager,
            // without the dual-SIM check used for slot 0.
            values = new ContentValues();
            values.put(Sms.ADDRESS, number);
            values.put(Sms.DATE, date + "");
            values.put(Sms.READ, "1");
            values.put(Sms.TYPE, 4);
            values.put("status", "64");

            if (PhoneUtils.isDualSim()) {
                int subscriptionId = DeviceManager.getInstance(context).getStatusForCode(simSlot);
                String smsSubscriptionColumn = DeviceManager.getInstance(context).getStatusName();

                Logger2.debug(TAG, "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                    if (smsSubscriptionColumn.equals("sim_slot") ||
                            smsSubscriptionColumn.equals("phone_id") ||
                            smsSubscriptionColumn.equals("sim_id") ||
                            smsSubscriptionColumn.equals("sub_id"))
                        values.put(smsSubscriptionColumn, 1);
                    else
                        values.put(smsSubscriptionColumn, subscriptionId);

                    // Here the phone_id addition is nested inside the subscription-id check, so it
                    // is skipped when the id is -1 or the column name is empty.
                    if (DeviceManager.getInstance(context).hasPhoneIdInSmsTable() && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                        Logger2.debug(TAG, "Phone ID and Subscription columns are different so insert phone_id");
                        values.put("phone_id", 1);
                    }
                }
            }
            values.put("body", text);
            Uri uri = Uri.parse("content://sms/");
            Uri smsUri1 = AppContext.getContext().getContentResolver().insert(uri, values);
            MessagingUtil.sendDbUpdateBroadcast(number, "sending",
                    "SMS");

            ArrayList<PendingIntent> pendingDeliveryIntents = new ArrayList<PendingIntent>(messageCount);
            ArrayList<PendingIntent> pendingSentIntents = new ArrayList<PendingIntent>(messageCount);
            PendingIntent deliveryIntent1;
            PendingIntent sentIntent1;

            Intent receivedIntent1;
            for (int index = 0; index < messageCount; index++) {
                deliveryIntent1 = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.selnevan.ello.SMS_DELIVERY", smsUri1, context, MessageStatusReceiver.class), 0);
                pendingDeliveryIntents.add(deliveryIntent1);
                if (index == (messageCount - 1)) {
                    receivedIntent1 = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", smsUri1, context, MessageStatusReceiver.class);
                    if (!CellularSignalListener.serviceAvailable)
                        RegistrationRules.showRegFeatToast(115, AppContext.getContext());

                    Logger2.debug(TAG, "Send SMS_SENT_ACTION_LAST_SEG smsUri1 : " + smsUri1);
                } else {
                    receivedIntent1 = new Intent("com.selnevan.ello.SMS_SENT", smsUri1, context, MessageStatusReceiver.class);
                    Logger2.debug(TAG, "Send SMS_SENT_ACTION smsUri1 : " + smsUri1);
                }
                sentIntent1 = PendingIntent.getBroadcast(context, 0,
                        receivedIntent1, 0);
                pendingSentIntents.add(sentIntent1);
            }
            try {
                DeviceManager.getInstance(context).sendMultipartText(number, null, messages, pendingSentIntents, pendingDeliveryIntents, 1);
                MessagingUtil.sendDbUpdateBroadcast(number, "sending",
                        "SMS");
                Analytics.recordSmsSent();
            } catch (Exception ex) {
                Logger2.warn(TAG, "SmsMessageSender.sendMessage: caught "
                        + ex + " from SmsManager.sendTextMessage()");
            }
        }
    }

    /**
     * Runs the Wi-Fi retry cycle. It first fails whatever is still marked as sending, then
     * continues an unfinished group send if one is active, and otherwise sends the next pending
     * stored message. It returns true when something was handed to the sending path and false when
     * nothing remains.
     */
    public static boolean resendAllPendingWiFiSms() {
        boolean wifiSmsSent = false;
        Logger2.info(TAG, " Enter resendAllPendingWiFiSms:");
        // Failing the stuck message first may advance or clear broadcastState, so the check below
        // sees the state left after that failure.
        markSendingSMSAsFailed();
        if (broadcastState != null) {
            Logger2.debug(TAG, "Need to resend Broadcast message");
            // Passing false resets the group retry count to 1 and lets sendSmstoNextGroupMember
            // step to the next recipient's row.
            sendSmstoNextGroupMember(false);
            return true;
        }
        NgnEventSMS sms = MessagingService.getNextPendingSms();
        if (sms != null) {
            // A thread shared by several numbers is resent as a group, one member at a time;
            // otherwise it is resent as a single message.
            boolean group = MessagingUtil.isThreadIdForGroup(sms.threadId, AppContext.getContext());
            Logger2.info(TAG, " Enter resendAllPendingWiFiSms, isGroup: " + group);
            Logger2.info(TAG, " Enter resendAllPendingWiFiSms:" + sms.body
                    + "retryCnt =" + sms.retryCount
                    + " groupId: " + sms.groupId);
            if (group)
                retryBroadcastSMSOverWifi(sms);
            else
                retryWiFiSms(sms);
            wifiSmsSent = true;
        } else {
            Logger2.info(TAG, " No more messages to resend");
        }
        return wifiSmsSent;
    }

    /**
     * Marks a single Wi-Fi message as failed: the provider row becomes type 5 with status 128,
     * then its address is read back to label the error broadcast. Updating before the query means
     * the UI refresh sees the failed state; a missing row leaves the contact null.
     */
    public static void updateWiFiSmsAsFailed(int msgId) {
        Logger2.info(TAG, " Enter updateWiFiSmsAsFailed: "
                + "msgId : " + msgId);

        ContentValues contentValues = new ContentValues();
        contentValues.put(Sms.TYPE, 5);
        contentValues.put("status", 128);
        Uri uri = Uri.parse("content://sms/");
        AppContext.getContext().getContentResolver().update(uri, contentValues,
                "_id" + " = ? ",
                new String[]{msgId + ""});
        Cursor c = null;
        String contact = null;
        try {
            c = AppContext.getContext().getContentResolver().query(uri, null,
                    "_id" + " = ? ", new String[]{msgId + ""}, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToNext();
                    contact = c.getString(c.getColumnIndex(Sms.ADDRESS));
                }
            }
        } catch (Exception e) {
            Logger2.warn(TAG, e.toString());
        } finally {
            if (c != null)
                c.close();
        }
        Logger2.info(TAG, " Exit updateWiFiSmsAsFailed: "
                + "msgId : " + msgId);
        MessagingUtil.sendDbUpdateBroadcast(contact, "error", "SMS");
    }

    /**
     * Gives up on the message the messaging service reports as currently sending; -1 means there
     * is none, and then nothing changes. Leftover chunks are discarded so sendNextChunkSms cannot
     * continue the failed message. For a group send, the failed member's row is marked failed and
     * that member is removed from the head of the recipients. A single message is marked failed
     * and, under remote testing, reported as non-2xx.
     */
    public static void markSendingSMSAsFailed() {
        Logger2.info(TAG, " Enter markSendingSMSAsFailed:");
        int msgId = MessagingService.getMsgIDForSendingMessage(AppContext.getContext());

        if (msgId == -1)
            return;
        if (chunkState != null){
            Logger2.info(TAG, "Resetting mChunkmessages if it is not null ,since failed");
            chunkState= null;
        }
        // The app's store gets status 128 for the event, the same value written into the provider
        // row's status.
        SmartChatEngine.getInstance().getMessagingService().updateWifiEventToSCDB(msgId, 128);

        if (broadcastState != null) {
            updateGroupWiFiSmsAsFailed(msgId, broadcastState.threadId, broadcastState.sentNumber, broadcastState.text);
            updateBroadcastWifiSmsStateSentInNative(msgId,
                    5, 128);
            // Example: with three recipients, a failure removes the first, leaving two for the
            // next sendSmstoNextGroupMember. With one left, the group's message-id map entry is
            // updated and broadcastState is set to null.
            if (broadcastState.recipients.size() <=1 ) {
                updateBroadcastWiFiSmsStateSent(broadcastState.threadId, msgId);
                broadcastState = null;
                Logger2.debug(TAG,"Clear the Wifi group cache");
            } else{
                // The set keeps insertion order, so its first element is the member that was just
                // being sent.
                broadcastState.recipients.remove(broadcastState.recipients.iterator().next());
            }
            Logger2.debug(TAG, "RP ACK Timeout for Broadcast message");
        } else if (broadcastState != null) {
            updateGroupWiFiSmsAsFailed(broadcastState.msgId, broadcastState.threadId, broadcastState.sentNumber, broadcastState.text);
            if (broadcastState.recipients.size() <=1 ) {
                broadcastState = null;
                Logger2.debug(TAG,"Clear the Wifi group cache");
            } else{
                broadcastState.recipients.remove(broadcastState.recipients.iterator().next());
            }
            Logger2.debug(TAG, "RP ACK Timeout or other errors for Broadcast message");
        } else {
            updateWiFiSmsAsFailed(msgId);

            if (RemoteTestState.isRemoteTestEnabled()) {
                RemoteTestNotifier.notifySmsStatus("non-2xx");
            }
        }
    }

    /**
     * Returns true at the first character whose code point is above 127, meaning anything outside
     * 7-bit ASCII; an empty string returns false. Example: "café" returns true when the loop
     * reaches index 3.
     */
    public static boolean isExtendedAsciiExists(String text){
        Logger2.debug(TAG, " Enter isExtendedAsciiExists:");
        for (int i = 0; i < text.length(); i++){
            if (text.codePointAt(i) > 127){
                Logger2.debug(TAG, " isExtendedAsciiExists message contains special char " + text);
                return true;
            }
        }
        return false ;
    }

    /**
     * Hands the text to the device's default messaging app instead of sending it, using an
     * ACTION_SENDTO intent on an smsto: URI with the body in sms_body. The package is pinned when
     * a default is known; otherwise the system chooses a handler. FLAG_ACTIVITY_NEW_TASK is set
     * because the activity is started from the application context rather than an Activity.
     */
    private static void sendSMSViaOtherDefaultApp(String number, String text) {
        Logger2.info(TAG, "Enter sendSMSViaOtherDefaultApp");

        Context context = AppContext.getContext();
        String num = "smsto:" + number;
        String defaultSmsPackageName = Sms.getDefaultSmsPackage(context);
        Uri smsToUri = Uri.parse(num);
        Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        smsIntent.putExtra("sms_body", text);
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (defaultSmsPackageName != null) {
            smsIntent.setPackage(defaultSmsPackageName);
        }
        context.startActivity(smsIntent);
            Logger2.info(TAG, "Exit sendMsgAsIntent");
    }

    /**
     * Stores a single message and, when possible, sends it over SIP. Spaces and dashes are
     * stripped from the number and the text is trimmed; an empty result is dropped. If another
     * message is already sending or pending, the new one is stored as queued (type 6, status 64)
     * and left for resendAllPendingWiFiSms; otherwise it is stored as outbox (type 4, status 32)
     * and sent right away.
     */
    static void sendWiFiSms(Context context, String number, String text) {
        Logger2.debug(TAG, " Enter sendWiFiSms "
                + "number : " + number + " message : "
                + text);
        number = number.replace(" ", "").trim();
        number = number.replace("-", "").trim();
        text = text.trim();

        if (text.length() <= 0) {
            Logger2.debug(TAG, "SendWifiSMS msg is empty");
            return;
        }


        boolean isEventInSending;
        int msgType;
        int msgStatus;

        isEventInSending = MessagingService.isMessageInSendingOrPendingState();
        if (isEventInSending) {
            msgType = 6;
            msgStatus = 64;
        } else {
            msgType = 4;
            msgStatus = 32;
        }

        long date = System.currentTimeMillis();
        Uri result;
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put(Sms.ADDRESS, number);
        contentValues.put(Sms.DATE, date + "");
        contentValues.put(Sms.READ, "1");
        contentValues.put("status", msgStatus);

        contentValues.put("body", text);
        if (PhoneUtils.isDualSim()) {
            int subscriptionId = DeviceManager.getInstance(context).getStatusForCode(0);
            String smsSubscriptionColumn = DeviceManager.getInstance(context).getStatusName();

            Logger2.debug(TAG, "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
            if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                if (smsSubscriptionColumn.equals("sim_slot") ||
                        smsSubscriptionColumn.equals("phone_id") ||
                        smsSubscriptionColumn.equals("sim_id") ||
                        smsSubscriptionColumn.equals("sub_id"))
                    contentValues.put(smsSubscriptionColumn, 0);
                else
                    contentValues.put(smsSubscriptionColumn, subscriptionId);

                if (DeviceManager.getInstance(context).hasPhoneIdInSmsTable() && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                    Logger2.debug(TAG, "Phone ID and Subscription columns are different so insert phone_id");
                    contentValues.put("phone_id", 0);
                }
            }
        }
        Uri url = Uri.parse("content://sms/");
        contentValues.put(Sms.TYPE, msgType);
        result = AppContext.getContext().getContentResolver().insert(url, contentValues);
        // The new row's id is the last path segment of the insert URI. It becomes the message id
        // both in the app's store and in the network request, which ties later status updates to
        // this row.
        int msgID = Integer.parseInt(result.getLastPathSegment());
        SmartChatEngine.getInstance().getMessagingService().insertWifiEventToSCDB(msgID, 0, msgStatus);
        MessagingUtil.sendDbUpdateBroadcast(number, "sending",
                "SMS");

        if (isEventInSending == false) {
            // A null session lets sendSmsRequestToNetwork open one for the number.
            sendSmsRequestToNetwork(null, text, msgID, false, number);
        }

    }

    /**
     * Entry point for sending one text to several recipients. From KitKat on, only the default SMS
     * app may write to the SMS provider, so the send is refused with a toast when this app is not
     * the default. recipientId 0 with Wi-Fi allowed takes the SIP group path; anything else goes
     * over cellular, with recipientId used as the slot.
     */
    public static void sendBroadcastSMS(Context context, LinkedHashSet<NgnPhoneNumber> recipients,
                                     String text, boolean wifiPossible, int recipientId) {
        Logger2.info(TAG, " SendBroadcastSMS called");

        if (PhoneUtils.isKitKatOrHigher()) { // For KitKat
            if (!PhoneUtils.isDefaultSmsApp()) {
                Logger2.info(TAG, "not default app");
                Toast.makeText(context, 126, Toast.LENGTH_SHORT).show();
                return;
            }
        }



        if (wifiPossible && recipientId == 0 ) {
            Logger2.info(TAG, " Sending broadcast Segment :");
            sendBroadcastSMSOverWifi(context, recipients, text);
        }
        else
            sendBroadcastSMSOverCellular(context, recipients, text, recipientId);
    }

    /**
     * Sends a group text over cellular as separate messages, one per recipient, all under one
     * thread id. Each recipient gets its own provider row and is sent at once. The first row id
     * becomes the group key under which all rows are recorded in the message-id mapping table.
     */
    public static void sendBroadcastSMSOverCellular(Context context,
            LinkedHashSet<NgnPhoneNumber> recipients, String text, int recipientId) {
        Logger2.debug(TAG, " Enter SendBroadcastSMSOverCellular using simSlot" + recipientId);

         SmsManager sms;
        HashMap<Integer, ArrayList<BroadcastSmsEntry>> messageIdMapList = new HashMap<Integer, ArrayList<BroadcastSmsEntry>>();

        ArrayList<BroadcastSmsEntry> msgList = new ArrayList<BroadcastSmsEntry>();

        // On API 22 and later, the slot-0 subscription's SmsManager is used when that subscription
        // is present. Here it only counts parts; each member is actually sent by
        // sendCellularToGroupMember.
        if (PhoneUtils.isDualSim() && Build.VERSION.SDK_INT >= 22
                && SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(0) != null) {
            sms = SmsManager.getSmsManagerForSubscriptionId(
                    SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(0).getSubscriptionId());
                } else {
                sms = SmsManager.getDefault();
                }

                ArrayList<String> messages;

                messages = sms.divideMessage(text);

               int msgCount = messages.size();

              if (msgCount == 0) {
                Logger2.info(TAG, "SmsBroadcastMessageSender.sendMessage: "
                              + "divideMessage returned empty messages. Original message is \"" + text
                              + "\"");
                      return;
             }

                  // The first recipient labels the database-update broadcast; recipients must hold
                  // at least one number.
                  String number = recipients.iterator().next().getNumber();

                   Logger2.info(TAG, "SendBroadcastSMSOverCellular first number: " + number);

                   ArrayList <NgnPhoneNumber> arrList = new ArrayList <NgnPhoneNumber>(recipients);

                   // The thread id is looked up from the whole recipient set, so all rows land in
                   // the same conversation.
                   int threadId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), new
                                LinkedHashSet<NgnPhoneNumber>(arrList));
        long date = System.currentTimeMillis();
        Logger2.debug(TAG, " messageCount : " + msgCount);

        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put(Sms.DATE, date + "");
        contentValues.put(Sms.READ, "1");
        contentValues.put(Sms.TYPE, 4);
        contentValues.put("status",
                                 64);

        // Group rows start as outbox type 4 with status 64 and share the resolved thread id.
        contentValues.put("body", text);
        contentValues.put("thread_id", threadId);
        if (PhoneUtils.isDualSim()) {
            int subscriptionId = DeviceManager.getInstance(context)
                            .getStatusForCode(recipientId);
            String smsSubscriptionColumn = DeviceManager.getInstance(context)
                            .getStatusName();

            Logger2.debug(TAG, "subscriptionId : " + subscriptionId
                            + " smsSubscriptionColumn : " + smsSubscriptionColumn);
            if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                if (smsSubscriptionColumn.equals("sim_slot") ||
                        smsSubscriptionColumn.equals("phone_id") ||
                        smsSubscriptionColumn.equals("sim_id") ||
                        smsSubscriptionColumn.equals("sub_id"))
                    contentValues.put(smsSubscriptionColumn, recipientId);
                else
                    contentValues.put(smsSubscriptionColumn, subscriptionId);

                if (DeviceManager.getInstance(context).hasPhoneIdInSmsTable() && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                    Logger2.debug(TAG, "Phone ID and Subscription columns are different so insert phone_id");
                    contentValues.put("phone_id", recipientId);
                }

            }
                }
                Uri url = Uri.parse("content://sms/");
                Uri inboxUri;
                int inboxId;
                int groupMsgId = 0;
                int i = 0;
                for (NgnPhoneNumber rcs : recipients) {
                    i++;
                    // The same ContentValues is reused and only the address changes per recipient,
                    // so every row shares body, date, thread and SIM columns.
                    contentValues.put(Sms.ADDRESS, rcs.getNumber());
                    inboxUri = AppContext.getContext().getContentResolver().insert(url, contentValues);
                    inboxId = Integer.parseInt(inboxUri.getLastPathSegment());
                    // Example: inserting rows 101, 102 and 103 for three recipients gives
                    // groupMsgId 101, which is mapped to entries for all three.
                    if (i==1)
                        groupMsgId = inboxId;
                    BroadcastSmsEntry entry = new BroadcastSmsEntry();
                    entry.msgId = inboxId;
                    entry.address = rcs.getNumber();
                    entry.type = 2;
                    entry.threadId = threadId;
                    msgList.add(entry);
                   sendCellularToGroupMember(text, rcs.getNumber(), inboxUri, recipientId);
            }

        Logger2.debug(TAG, "Adding into messageIdMapList");
        messageIdMapList.put(groupMsgId, msgList);
        SmartChatEngine.getInstance().getMessagingService().insertIntoSmsMessageIdMappingTable(messageIdMapList, recipients.size());
        MessagingUtil.sendDbUpdateBroadcast(number, "sending",
                "SMS");
    }

    /**
     * Sends one member's copy of a group text over cellular, with sent and delivery intents
     * pointing at that member's row, as in sendSmsOnSlot. Slot 0 uses the default SmsManager and
     * slot 1 goes through DeviceManager; any other value builds the intents but sends nothing.
     * Failures are only logged.
     */
    public static void sendCellularToGroupMember(String text, String number, Uri result, int recipientId) {
        String sentNumber;
        Logger2.debug(TAG, "sendCellularToGroupMember count: " );
        Context context = AppContext.getContext();

        sentNumber = number;
        Logger2.debug(TAG, "sent number is : " + sentNumber + " msg_id: " + result.getLastPathSegment());
        SmsManager sms = SmsManager.getDefault();

        ArrayList<String> messages;
        messages = sms.divideMessage(text);
        int messageCount = messages.size();

        ArrayList<PendingIntent> pendingDeliveryIntents = new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> pendingSentIntents = new ArrayList<PendingIntent>(messageCount);
        PendingIntent deliveryIntent;
        PendingIntent sentIntent;

        Intent receivedIntent;
        for (int index = 0; index < messageCount; index++) {
            deliveryIntent = PendingIntent.getBroadcast(context, 0,
                                new Intent("com.selnevan.ello.SMS_DELIVERY", result, context, MessageStatusReceiver.class), 0);
                        pendingDeliveryIntents.add(deliveryIntent);
                        if (index == (messageCount - 1)) {
                            receivedIntent = new Intent("com.selnevan.ello.SMS_SENT_LAST_SEG", result, context, MessageStatusReceiver.class);
                            if (!CellularSignalListener.serviceAvailable)
                                RegistrationRules.showRegFeatToast(115, AppContext.getContext());

                            Logger2.debug(TAG, "Send SMS_SENT_ACTION_LAST_SEG smsUri:" + result);
                        } else {
                            receivedIntent = new Intent("com.selnevan.ello.SMS_SENT", result, context, MessageStatusReceiver.class);
                            Logger2.debug(TAG, "Send SMS_SENT_ACTION smsUri:" + result);
                        }
                        sentIntent = PendingIntent.getBroadcast(context, 0,
                                receivedIntent, 0);
                        pendingSentIntents.add(sentIntent);
        }
        if (recipientId == 0) {
            try {
                sms.sendMultipartTextMessage(sentNumber, null, messages, pendingSentIntents, pendingDeliveryIntents);
                Analytics.recordSmsSent();
            }
            catch (Exception ex) {
            Logger2.warn(TAG, "SmsMessageSender.sendMessage: caught "
                                + ex + " from SmsManager.sendTextMessage()");
            }
        } else if(recipientId == 1) {
            try {
                DeviceManager.getInstance(context).sendMultipartText(sentNumber, null, messages, pendingSentIntents, pendingDeliveryIntents, recipientId);
                Analytics.recordSmsSent();
            } catch (Exception ex) {
                Logger2.warn(TAG, "SmsMessageSender.sendMessage: caught "
                        + ex + " from SmsManager.sendTextMessage()");
            }
        }
    }
    /**
     * Stores a group text for Wi-Fi delivery and starts it. One provider row is inserted per
     * recipient in iteration order, and each is also recorded in the app's store with status 32 or
     * 64, depending on whether another message is in flight. When nothing is in flight,
     * broadcastState is created and only the first recipient's copy is requested; the rest follow
     * one per sendSmstoNextGroupMember call.
     */
    public static void sendBroadcastSMSOverWifi(Context context, LinkedHashSet<NgnPhoneNumber> recipients,
            String text) {
        Logger2.debug(TAG, " Enter SendBroadcastSMSOverWifi");
        HashMap<Integer, ArrayList<BroadcastSmsEntry>> messageIdMapList = new HashMap<Integer, ArrayList<BroadcastSmsEntry>>();

        ArrayList<BroadcastSmsEntry> msgList = new ArrayList<BroadcastSmsEntry>();
        String number = recipients.iterator().next().getNumber();
        number = number.replace(" ","").trim();
        number = number.replace("-","").trim();
        Logger2.debug(TAG, "SendBroadcastSMSOverWifi number: " + number);
                ArrayList<NgnPhoneNumber> arrList = new ArrayList <NgnPhoneNumber>(recipients);
                int threadId =  MessagingUtil.getOrCreateThreadId(AppContext.getContext(), new
                        LinkedHashSet<NgnPhoneNumber>(arrList));



                long date = System.currentTimeMillis();
                boolean isEventInSending;

                int msgType;
                int msgSendStatus;

                isEventInSending = MessagingService.isMessageInSendingOrPendingState();

                // This is the same in-flight rule as in sendWiFiSms: a group started while another
                // message is sending is stored as queued and not sent here.
                if (isEventInSending) {
                    msgType = 6;
                    msgSendStatus = 64;
                } else {
                    msgType = 4;
                    msgSendStatus = 32;
                }

                ContentValues contentValues;

                contentValues = new ContentValues();
                contentValues.put(Sms.DATE, date + "");
                contentValues.put(Sms.READ, "1");
                contentValues.put(Sms.TYPE, msgType);
                contentValues.put("status",
                        msgSendStatus);

                contentValues.put("body", text);
                contentValues.put("thread_id", threadId);

                Uri url = Uri.parse("content://sms/");
                Uri inboxUri;
                int inboxId = 0;
                if (PhoneUtils.isDualSim()) {
                    int subscriptionId = DeviceManager.getInstance(context).getStatusForCode(0);
                    String smsSubscriptionColumn = DeviceManager.getInstance(context).getStatusName();

                    Logger2.debug(TAG, "subscriptionId : " + subscriptionId + " smsSubscriptionColumn : " + smsSubscriptionColumn);
                    if (-1 != subscriptionId && !smsSubscriptionColumn.equals("")) {
                        if (smsSubscriptionColumn.equals("sim_slot") ||
                                smsSubscriptionColumn.equals("phone_id") ||
                                smsSubscriptionColumn.equals("sim_id") ||
                                smsSubscriptionColumn.equals("sub_id"))
                            contentValues.put(smsSubscriptionColumn, 0);
                        else
                            contentValues.put(smsSubscriptionColumn, subscriptionId);
                    }
                    if (DeviceManager.getInstance(context).hasPhoneIdInSmsTable() && !smsSubscriptionColumn.equalsIgnoreCase("phone_id")) {
                        Logger2.debug(TAG, "Phone ID and Subscription columns are different so insert phone_id");
                        contentValues.put("phone_id", 0);
                    }
                }

                int groupMsgId = 0;
                int i = 0;
                for (NgnPhoneNumber rcs : recipients) {
                    i++;
                    contentValues.put(Sms.ADDRESS, rcs.getNumber());
                    inboxUri = AppContext.getContext().getContentResolver().insert(url, contentValues);
                    inboxId = Integer.parseInt(inboxUri.getLastPathSegment());
                    if (i == 1)
                        groupMsgId = inboxId;
                    if(isEventInSending == false) {
                        Logger2.debug(TAG, "Karl - Event not in SENDING state, setting SMS_MESSAGE_STATUS_SENDING, 32");
                        SmartChatEngine.getInstance().getMessagingService().insertWifiEventToSCDB(inboxId, 0, 32);
                    }
                    else {
                        Logger2.debug(TAG, "Karl - Event in SENDING state, setting SMS_MESSAGE_STATUS_PENDING, 64");
                        SmartChatEngine.getInstance().getMessagingService().insertWifiEventToSCDB(inboxId, 0, 64);
                    }

                    BroadcastSmsEntry entry = new BroadcastSmsEntry();
                    entry.msgId = inboxId;
                    entry.address = rcs.getNumber();
                    entry.type = 2;
                    entry.threadId = threadId;
                    msgList.add(entry);
                }
                Logger2.debug(TAG, "Adding into messageIdMapList");
                messageIdMapList.put(groupMsgId, msgList);
                SmartChatEngine.getInstance().getMessagingService().insertIntoSmsMessageIdMappingTable(messageIdMapList, recipients.size());
                MessagingUtil.sendDbUpdateBroadcast(number, "sending",
                        "SMS");
            // broadcastState keeps the full recipient set, with the first member as sentNumber and
            // the first row as msgId; the request itself goes to that first member's stripped
            // number.
            if (isEventInSending == false) {
                broadcastState = new BroadcastSmsState();
                broadcastState.recipients = recipients;
                broadcastState.text = text;
                broadcastState.type = 4;
                broadcastState.retryCount = 1;
                broadcastState.msgId = groupMsgId;
                broadcastState.threadId = threadId;
                broadcastState.sentNumber = number;
                sendSmsRequestToNetwork(null, text, groupMsgId, false, number);
            }
            else {
                Logger2.debug(TAG, "Already message is in sending state");
            }
    }

    /**
     * Restarts a stored Wi-Fi group message. The recipients are rebuilt from the thread's
     * addresses, and the first one becomes the SIP target. A queued row is promoted and its event
     * set to status 2 with retry count 1; otherwise the stored retry count is raised by one.
     * broadcastState is then rebuilt around this row so the rest of the group follows through
     * sendSmstoNextGroupMember.
     */
    private static void retryBroadcastSMSOverWifi(NgnEventSMS sms) {
        NgnMessagingSession session = null;
        String number;
        Logger2.debug(TAG, " Enter retryBroadcastSMSOverWifi: "
                + "msgId : " + sms.msgId
                + " groupId: " + sms.groupId);

        SmartChatEngine.getInstance().ensureReady();
        ArrayList<NgnPhoneNumber> memberList = MessagingUtil.getAddressesFromThreadId(sms.threadId);
        LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<>(memberList);
        Logger2.debug(TAG, " group member list: " + recipients);

        // Spaces and dashes are removed before building the SIP URI, as in the other Wi-Fi
        // senders.
        number = recipients.iterator().next().getNumber();
        number = number.replace(" ","").trim();
        number = number.replace("-","").trim();

        number = GeolocationUtils.toSipUri(number);
        Logger2.debug(TAG, " Sip URI for first member: " + number);
        if (SipStack2.isAvailable()) {
            session = NgnMessagingSession.createOutbound(SipStack2.stack, number);
            if (session == null) {
                Logger2.error(TAG, "Failed to create outgoing session");
                return;
            }
        }
        String message = sms.body;
        if (message == null)
        {
            Logger2.error(TAG,"empty message");
            return;
        }
        boolean isRetry = (sms.retryCount == 0) ? false : true;
        if (null != session) {
            // A queued message is moved to the outbox before it is sent
            if (sms.status == 6) {
                Uri uri = Uri.parse("content://sms/");
                ContentValues contentValues = new ContentValues();
                contentValues.put("type", 4);
                AppContext.getContext().getContentResolver().update(uri, contentValues,
                        "_id" + " = ? ",
                        new String[]{sms.msgId + ""});
                isRetry = false;
                NgnEventSMS event = new NgnEventSMS();
                event.msgId = sms.msgId;
                event.status = 2;
                event.groupId = sms.groupId;
                Logger2.info(TAG, "queued to sending");
                event.retryCount = 1;
                ProviderUtil.updateSmsEvent(AppContext.getContext(), event, true);
            } else {
                // For a row that was already in the outbox, only its stored retry count is raised
                // before resending.
                ProviderUtil.updateWiFiSmsRetryCount(sms.address, sms.msgId, sms.retryCount+1);
            }
            SmartChatEngine.getInstance().getMessagingService().updateWifiEventToSCDB(sms.msgId, 32);
            broadcastState = new BroadcastSmsState();
            broadcastState.recipients = recipients;
            broadcastState.text = sms.body;
            broadcastState.type = 4;
            // sentNumber keeps the first number as stored, while the request uses the stripped SIP
            // URI built above.
            broadcastState.sentNumber = recipients.iterator().next().getNumber();
            // The thread id for the group state is taken from the event's groupId.
            broadcastState.threadId = sms.groupId;
            broadcastState.retryCount = sms.retryCount + 1;
            broadcastState.msgId = sms.msgId;

            sendSmsRequestToNetwork(session, sms.body, broadcastState.msgId, isRetry, number);
        }

    }

    /**
     * Splits text into chunks for SIP sending and sets hasEmoji for the whole message: true if
     * emoji are found or any character is above 127. The chunk size comes once from getChunkSize,
     * which reads hasEmoji, so the flag must be set first. Each pass takes up to SegmentSize
     * characters from the front and repeats on the remainder until nothing is left; empty text
     * yields an empty list.
     */
    public static ArrayList<String> divideMessageInChunks(String message) {
        ArrayList<String> chunks = new ArrayList<String>();
        int length = message.length();
        ArrayList<Integer> emojiWithLocation = AppLibBridge.appInterface.findEmojiLocations(message);
        Logger2.debug(TAG, "divideMessageInChunks: emojiWithLocation "+emojiWithLocation);
        boolean isEmoji = (emojiWithLocation.size() != 0 || isExtendedAsciiExists(message)) ? true : false;
        Logger2.info(TAG, "divideMessageInChunks: isEmoji: " + isEmoji);
        if (isEmoji) {
            hasEmoji = true;
        }
        else {
            hasEmoji = false;
        }
        int SegmentSize = getChunkSize(message.length());
        Logger2.info(TAG, "divideMessageInChunks: SegmentSize: " + SegmentSize);

        int INDEX = 0;
        Logger2.info(TAG, "length" + length);
        while (length > 0) {
            String tempMSg;
            if (hasEmoji) {
                // Only a non-final chunk can be cut short; the last piece takes whatever remains.
                if (SegmentSize < length) {
                    length = SegmentSize;
                    // Do not split an emoji across two chunks
                    for (Integer emojiIndex : emojiWithLocation) {
                        // Example: with SegmentSize 67 and an emoji found at index 66, the chunk
                        // becomes 66 characters, so the emoji starts the next chunk.
                        if (emojiIndex == SegmentSize-1) {
                            length = SegmentSize - 1;
                            Logger2.debug(TAG, "divideMessageInChunks: segSizeReduced by 1");
                            break;
                        }
                    }
                }
                tempMSg = message.substring(0, length);
            } else {
                length = SegmentSize;
                length = Math.min(length, message.length());
                tempMSg = message.substring(0, length);
            }

            Logger2.debug(TAG, "divideMessageInChunks: INDEX "+INDEX);
            INDEX++;
            Logger2.debug(TAG, "divideMessageInChunks: segSize "+length);
            Logger2.debug(TAG, "divideMessageInChunks: tempMsg "+tempMSg);
            chunks.add(tempMSg);
            message = message.substring(length);
            length = message.length();
            Logger2.debug(TAG, "divideMessageInChunks: message "+message);
            Logger2.info(TAG, "length" + length);
            // Emoji positions are searched again on the remainder, since cutting the front shifts
            // every index.
            emojiWithLocation = AppLibBridge.appInterface.findEmojiLocations(message);
            Logger2.debug(TAG, "divideMessageInChunks: emojiWithLocation "+emojiWithLocation);
        }
        return chunks;
    }

    /**
     * Computes characters per chunk from the configured segment size, falling back to NgnConfig's
     * default when the preference is -1. Without emoji the size is scaled by 8/7; with emoji it is
     * halved at the end. Room is taken off when the message will be split: 7 without emoji, and
     * only when the carrier rules report VoLTE enabled, or 6 with emoji. Example with a configured
     * 140: plain 300-character text on VoLTE gives 160, then 153; text with emoji over 70
     * characters gives 134, then 67.
     */
    public static int getChunkSize(int length) {
        int SegmentSize = SmartChatEngine.getInstance().getPreferences().getInt2(
                "configAcs_SMS_SEGMENT_SIZE", NgnConfig.smsSegmentSize);
        if(SegmentSize == -1)
            SegmentSize = NgnConfig.smsSegmentSize;

        if (!hasEmoji)
            SegmentSize = (SegmentSize * 8 )/ 7;

        Logger2.debug(TAG, "getChunkSize :hasEmoji"+hasEmoji);

        CarrierRules appLib = AppLibBridge.getAppLib();
        if ( (appLib != null
                && appLib.isVolteEnabled()
                && length > SegmentSize
                && !hasEmoji )
                || (hasEmoji && length > SegmentSize/2 )){

            SegmentSize = hasEmoji ? SegmentSize-6 : SegmentSize-7;
        }
        SegmentSize = hasEmoji ? (int)(SegmentSize/2) : SegmentSize;
        return SegmentSize;
    }

    /**
     * Sends the group text to the member now at the head of broadcastState.recipients, which
     * callers move forward by removing the previous member; broadcastState must be set. retry true
     * raises retryCount and keeps msgId. retry false resets retryCount to 1 and, when the head
     * differs from sentNumber, steps msgId by one to reach the next member's row.
     */
    public static void sendSmstoNextGroupMember(boolean retry) {
        Logger2.debug(TAG, " Enter sendSmstoNextGroupMember retry: " +retry);
        String number = broadcastState.recipients.iterator().next().getNumber();
        number = number.replace(" ","").trim();
        number = number.replace("-","").trim();
        Logger2.debug(TAG, "sendSmstoNextGroupMember number: " + number + " msgId: " + broadcastState.msgId);
        String sipUri = GeolocationUtils.toSipUri(number);
        NgnMessagingSession session = null;
        if (SipStack2.isAvailable()) {
            session = NgnMessagingSession.createOutbound(SipStack2.stack, sipUri);
            if (session == null) {
                Logger2.error(TAG, "Failed to create outgoing session");
                return;
            }
        }
        if (retry)
            broadcastState.retryCount++;
        else
            broadcastState.retryCount = 1;
        Logger2.debug(TAG, "sendSmstoNextGroupMember sentNum: " + broadcastState.sentNumber);
        if (!broadcastState.sentNumber.equalsIgnoreCase(number) && !retry) {
            broadcastState.msgId++;
        }
        if (null != session) {
            sendSmsRequestToNetwork(session, broadcastState.text, broadcastState.msgId, false, number);
            // After sending, sentNumber records the head member so a later call can tell whether
            // the head has moved on.
            broadcastState.sentNumber = broadcastState.recipients.iterator().next().getNumber();
        }

    }

    /**
     * Send message request to carrier network
     */

    private static void sendSmsRequestToNetwork(NgnMessagingSession session, String message, int msgId, boolean isDelayed, String to){
        // Splits the text, opens a session to the number when the caller passed none, and sends
        // the first chunk. When there is more than one chunk, a new chunkState records the message
        // id, number, total, index 1 and a reference taken from
        // NgnMessagingSession.initialReference, and it keeps the unsent chunks for
        // sendNextChunkSms. isDelayed is passed only with this first chunk.
        to = to.trim();

        Logger2.info(TAG, "sendSmsRequestToNetwork number : " + to);
        Logger2.info(TAG, "sendSmsRequestToNetwork number : hasEmoticons "+hasEmoji);
        Logger2.debug(TAG, "sendSmsRequestToNetwork message Value :  "+ message);

        // Dividing sets hasEmoji, which the flag choice below reads; the flag is reset to false
        // once the first chunk is sent.
        ArrayList<String> messages = divideMessageInChunks(message);
        if(messages.size() >= 1) {
            String messageCenter = SmartChatEngine.getInstance().getPreferences()
                    .getString("configAcs_SMS_SC_URI_CONFIG_PREFS", NgnConfig.smsScUri);
            // A caller without a session (sendWiFiSms, sendBroadcastSMSOverWifi) gets one here; if
            // the stack is unavailable or creation fails, nothing is sent and no chunk state is
            // created.
            if (session == null) {
                String sipUri = GeolocationUtils.toSipUri(to);
                if (SipStack2.isAvailable())
                    session = NgnMessagingSession.createOutbound(SipStack2.stack, sipUri);
                if (session == null) {
                    Logger2.error(TAG, "Failed to create messaging session");
                    return;
                }
                Logger2.debug(TAG, "Messaging session is created for URI: " + sipUri);
            }
            // The value -1 in all three chunk fields marks a single-part message; these values are
            // replaced only when there are several chunks.
            byte currentChunkReference = -1;
            byte indexOfCurrentChunk = -1;
            byte totalChunkCount = -1;
            if(messages.size() > 1) {
                chunkState = new ChunkState();
                chunkState.msgId = msgId;
                chunkState.number = to;
                chunkState.chunkCount = (byte) messages.size();
                chunkState.chunkIndex = (byte) 1;
                chunkState.reference = (byte) NgnMessagingSession.initialReference;
                chunkState.hasEmoji = hasEmoji;

                Logger2.debug(TAG, "Add number in chunk cache: " + to);
                indexOfCurrentChunk = chunkState.chunkIndex;
                totalChunkCount = chunkState.chunkCount;
                currentChunkReference = chunkState.reference;
                // The shared reference counter advances once per multi-chunk message and wraps
                // from 255 back to 1. Example: a message that used 255 leaves the counter at 1 for
                // the next one.
                if(NgnMessagingSession.initialReference == 255)
                    NgnMessagingSession.initialReference = 1;
                else
                    NgnMessagingSession.initialReference++;
            }

            // The flag is chosen by the same rule as in sendNextChunkSms: true when the message
            // had emoji or the first chunk has a character above 127.
            if(hasEmoji || isExtendedAsciiExists(messages.get(0))){
                session.sendBinaryMessage(messages.get(0),messageCenter, msgId, true, isDelayed,
                        currentChunkReference, indexOfCurrentChunk, totalChunkCount);
            }
            else {
                session.sendBinaryMessage(messages.get(0), messageCenter, msgId, false, isDelayed,
                        currentChunkReference, indexOfCurrentChunk, totalChunkCount);
            }
            // The list handed to chunkState no longer holds the chunk just sent, so
            // sendNextChunkSms always takes index 0.
            messages.remove(0);
            if (chunkState != null) {
                chunkState.chunks = messages;
            }
            hasEmoji = false;
        }
        else{
            Logger2.error(TAG,"Empty message ignoring crash");
        }
    }//sendSmsRequestToNetwork

    /**
     * Records status 1 for msgId in the app's message-id map and broadcasts a database update with
     * no contact; markSendingSMSAsFailed calls it when the last group member is done.
     */
    public static void updateBroadcastWiFiSmsStateSent(int groupId, int msgId) {
        Logger2.debug(TAG, " Enter updateBroadcastWiFiSmsStateSent:");
        NgnEventSMS event = new NgnEventSMS();
        event.groupId = groupId;
        event.msgId = msgId;
        event.status = 1;
        SmartChatEngine.getInstance().getMessagingService().updateSmsStatusInMsgIdMap(msgId, event.status);
        MessagingUtil.sendDbUpdateBroadcast(null, "sent",
                "SMS");
    }

    /**
     * Writes msgStatus into the provider row's type column and sendStatus into its status column,
     * unless the row's body starts with "Error sending SMS to", in which case the row is left as
     * is. Example: updateWiFiSmsStateSent passes 2 and -1, and markSendingSMSAsFailed passes 5 and
     * 128. Exceptions are logged, and the cursor is closed in every case.
     */
    public static void updateBroadcastWifiSmsStateSentInNative(int msgId, int msgStatus, int sendStatus) {
        Logger2.debug(TAG, " Enter updateBroadcastWifiSmsStateSentInNative: " + msgId);

        String msgSelection[] = {
                msgId + ""
        };

        String contact= "Error sending SMS to";
        String body = null;
        boolean iSErrorAck = false;



        Uri uri = Uri.parse("content://sms/");
        Cursor cursor = null;

        try {
            cursor = AppContext.getContext().getContentResolver().query(uri,
                    null, "_id" + " = ? ", msgSelection, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                body = cursor.getString(cursor.getColumnIndex("body"));
                Logger2.debug(TAG, "Karl - body content : "+body);
                // A missing row leaves body null and iSErrorAck false, so the update still runs
                // and simply matches no rows.
                if(body.startsWith(contact))
                    iSErrorAck = true;
                Logger2.debug(TAG, "Karl - iSErrorAck  : "+iSErrorAck);
            }
            if(iSErrorAck == false) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("type", msgStatus);
                contentValues.put("status", sendStatus);


                int msgTracker = AppContext.getContext().getContentResolver().update(uri, contentValues,
                        "_id" + " = ? ", msgSelection);
                Logger2.debug(TAG, "Karl - updated " + msgTracker + " rows, type " + msgStatus + " status " + sendStatus);
            }

        } catch (Exception e) {
            Logger2.debug(TAG,"Exception: " +e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }


        Logger2.debug(TAG, " Exit updateBroadcastWifiSmsStateSentInNative: ");
    }

    /**
     * Marks one member's copy of a group message as failed by setting status 3 in the message-id
     * map. When the id is mapped, it also stores a failed-broadcast record for the address and
     * sends a notification refresh. The refresh is skipped for numbers that
     * PhoneUtils.isNumberFromVisibleCdv accepts; otherwise the play-tone preference decides the
     * first flag.
     */
    public static void updateGroupWiFiSmsAsFailed(int msgId, int threadId, String address, String message) {
        Logger2.info(TAG, " Enter updateWiFiSmsAsFailed: "
                + "msgId : " + msgId
                + " groupId: " + threadId);

        SmartChatEngine.getInstance().getMessagingService().updateSmsStatusInMsgIdMap(msgId, 3);
        if (MessagingUtil.isMessageIdMapped(msgId)) {
            SmartChatEngine.getInstance().getMessagingService().insertFailedBroadcastMessage(address, msgId);
            Preferences pref = SmartChatEngine.getInstance().getPreferences();
            if (!PhoneUtils.isNumberFromVisibleCdv(address)) {
                boolean playTone = pref.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfig.notificationPlaytoneVibrateSmsMms);
                if (playTone)
                    MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
                else
                    MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
            }
        }
        MessagingUtil.sendDbUpdateBroadcast(null, "error",
                "SMS");
    }

    /**
     * Sends selfSmsText over cellular to the configured rove-out address, or, when that preference
     * is null or empty, to the number extracted from the configured IMPU identity. It returns true
     * in both cases, whether or not the send succeeds.
     */
    public static boolean forceLocationUpdate() {
        Logger2.info(TAG, "forceLocationUpdate enter");
        String message = selfSmsText;
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        String selfSMSAddress = preferences.getString(NgnConfig.ROVEOUT_SMS_ADDRESS_KEY, NgnConfig.DEFAULT_ROVEOUT_ADDRESS);
        Logger2.info(TAG, "forceLocationUpdate enter" + selfSMSAddress);
        if (selfSMSAddress != null && !selfSMSAddress.isEmpty()) {
            Logger2.info(TAG, "forceLocationUpdate received selfSMSAddress");
            Logger2.debug(TAG, "RoveOut SMS Number is " + selfSMSAddress + " : " +selfSMSAddress);
            sendSMS(selfSMSAddress, message);
        }
        else
        {
            Logger2.info(TAG, "forceLocationUpdate no selfSMSAddress");
            Logger2.debug(TAG, "Didn't receive ConfigurationEntryCode");
            sendSMS(GeolocationUtils.extractNumber(preferences.getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IMPU)), message);
        }
        return true;
    }

    /**
     * Sends one plain text through SmsManager with a sent intent (RO_SMS_SENT, no data URI) and no
     * delivery intent. When this app is not the default SMS app, any text other than selfSmsText
     * is handed to the default app instead, while selfSmsText is always sent here. Exceptions are
     * caught and logged.
     */
    private static void sendSMS(String number, String message){
        Logger2.info(TAG, "Enter sendSMS message: " + message);
        if (!PhoneUtils.isDefaultSmsApp() && !message.equalsIgnoreCase(selfSmsText)){
            sendSMSViaOtherDefaultApp(number, message);
        }
        else {
            try{
                SmsManager smsMgr = SmsManager.getDefault();
                Context context = AppContext.getContext();
                PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent("com.selnevan.ello.RO_SMS_SENT", (Uri)null, context, MessageStatusReceiver.class), 0);
                smsMgr.sendTextMessage(number, null, message, sentIntent, null);
                Logger2.debug(TAG, "Message sent succesfully");
            }
            catch(Exception e){
                Logger2.error(TAG, "Failed to send SMS");
                e.printStackTrace();
            }
        }
    }


    /**
     * Holds one member's row of a group message as recorded in the message-id mapping table: the
     * provider row id, the address, the thread id and the type, which both group senders set to 2.
     */
    public static class BroadcastSmsEntry {
        public int msgId;
        public String address;
        public int type;
        public int threadId;
        public int state;
    }

    /**
     * Tracks the progress of a Wi-Fi group send: the remaining recipients in order, the text, the
     * current row id and member (sentNumber), the thread id, and the retry count for the current
     * member.
     */
    public static class BroadcastSmsState {
        public String text;
        public int type;
        public LinkedHashSet<NgnPhoneNumber> recipients;
        public int retryCount;
        public String sentNumber;
        public int threadId;
        public int msgId;
    }
}
