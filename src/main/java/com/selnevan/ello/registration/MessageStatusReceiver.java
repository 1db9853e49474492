/*
 * Handles the result broadcasts for SMS sends and keeps the stored message row, the app's
 * broadcasts and the SDK's message status in step with them. For the two sent actions it turns the
 * result code into column values for the row. It ignores successful segments that are not the
 * last. Otherwise it reads the row's current type and address, then updates the row and broadcasts
 * the outcome, unless an earlier segment already left the row failed or queued. It also reports
 * status 1 or 3 to the SDK. For the RO sent action it logs the result, deletes the rows holding
 * SmsSender.selfSmsText, and then places a pending handover call or routes an MMI call over
 * cellular.
 */
package com.selnevan.ello.registration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.text.TextUtils;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NgnConfig;

public class MessageStatusReceiver extends BroadcastReceiver {
    private static String TAG = "SmartChat:MessageStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG,
                "onReceive: MessageStatusReceiver onReceive for intent"+intent.getAction());
        // This flag only tests the action; whether the send worked comes from getResultCode()
        // below.
        boolean isMessageSentSuccess = "com.selnevan.ello.SMS_SENT".equals(intent.getAction());
        if (isMessageSentSuccess
                || "com.selnevan.ello.SMS_SENT_LAST_SEG".equals(intent.getAction())) {
            boolean isLastSegment = "com.selnevan.ello.SMS_SENT_LAST_SEG".equals(intent.getAction());
            Uri messageUri = intent.getData();
            int msgId = Integer.parseInt(messageUri.getLastPathSegment());

            ContentValues updateDB = new ContentValues();
            int type = Sms.MESSAGE_TYPE_SENT;

            boolean failedMsg = false;
            Logger.debug(TAG, " Received GetResultCode():" + getResultCode());
            // The result code is the one attached to the sent-status PendingIntent when it fires;
            // only RESULT_OK counts as sent.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    updateDB.put("status", "-1");
                    updateDB.put("type", Sms.MESSAGE_TYPE_SENT);
                    break;
                // These four known radio errors also store the code in error_code and mark the row
                // read. Any other code takes the default branch without those two columns.
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.warn(TAG,
                            "RESULT_ERROR_GENERIC_FAILURE | RESULT_ERROR_NO_SERVICE | RESULT_ERROR_NULL_PDU | RESULT_ERROR_RADIO_OFF");
                    //send failure
                    failedMsg = true;
                    //will be used to create failed msg notification
                    updateDB.put("status", "-1");
                    updateDB.put("read", 1);
                    updateDB.put("error_code", getResultCode());
                    updateDB.put("type", Sms.MESSAGE_TYPE_FAILED);
                    // type mirrors the type column being written and feeds the guard before the
                    // update.
                    type = Sms.MESSAGE_TYPE_FAILED;
                    break;
                default:
                    //send failure
                    failedMsg = true;
                    updateDB.put("status", "-1");
                    updateDB.put("type", Sms.MESSAGE_TYPE_FAILED);
                    type = Sms.MESSAGE_TYPE_FAILED;
                    Logger.debug(TAG, " Received  staus as Failed");
                    break;
            }

            Uri dbUri = Uri.parse("content://sms/");

            // The row changes once per message: on the last segment, or on the first failing one.
            // Example: part 2 of 3 fails, so the row becomes FAILED. Part 3 then arrives as the
            // last segment, reads FAILED at the type check and returns.
            if (!isLastSegment && !failedMsg) {
                // Do nothing in this case
            } else {
                Cursor cur = null;
                String receiverNumber = null;
                try {
                    // The row is read before writing so an earlier outcome is not overwritten and
                    // the address is available for the broadcasts.
                    cur = AppContext.getContext().getContentResolver().query(messageUri, null, "_id = ? ",
                            new String[]{msgId + ""}, null);
                    if (cur != null && cur.getCount() > 0) {
                        cur.moveToNext();
                        int originalMsgType =
                                cur.getInt(cur.getColumnIndex("type"));
                        receiverNumber =
                                cur.getString(cur.getColumnIndex("address"));
                        Logger.debug(TAG,
                                "msgtype from DB : " + originalMsgType + " number : "
                                        + receiverNumber);

                        // This return skips the DB update, both broadcasts and the SDK status
                        // update.
                        if (originalMsgType == Sms.MESSAGE_TYPE_FAILED
                                || originalMsgType == Sms.MESSAGE_TYPE_QUEUED) {
                            // not updating the sms DB in case of a failure from previous segment
                            Logger.debug(TAG, " Send for previous segment has failed, hence do "
                                    + "not update the SMS DB");
                            return;
                        }
                    }
                } catch (Exception e) {
                    // A failed query is only logged; processing goes on with receiverNumber left
                    // null.
                    Logger.error(TAG, e.toString());
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
                Logger.debug(TAG, " updated messageUri : " + messageUri +
                        " msgId : " + msgId + " type : " + type);
                if (msgId > 0 && type > 0) {
                    AppContext.getContext().getContentResolver()
                            .update(dbUri, updateDB, "_id = ? ",
                                    new String[]{"" + msgId});
                }

                String notifyType = "sent";
                // The SDK status stays 1 for sent and becomes 3 when the send failed.
                int sdkStatus = 1;
                boolean isFailureNotification = false;
                if (failedMsg) {
                    boolean isNotify = false;
                    notifyType = "error";
                    isFailureNotification = true;
                    // The SDK notification update runs only for ids known to MessagingUtil. The
                    // notification broadcast also needs a non-empty receiver number, and it plays
                    // tone or vibration according to the user setting, whose default comes from
                    // NgnConfig.
                    if (MessagingUtil.isMessageIdMapped(msgId)) {
                        // Update the notification in the SDK layer
                        SmartChatEngine.getInstance().getSdkManager()
                                .updateNotification(receiverNumber, msgId);
                        if (!TextUtils.isEmpty(receiverNumber)) {
                            if (SmartChatEngine.getInstance().getSettings().getBoolean(
                                    "NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
                                    NgnConfig.notificationPlaytoneVibrateSmsMms)) {
                                isNotify = true;
                            } else {
                                isNotify = false;
                            }
                            MessagingUtil.sendNotificationUpdateBroadcast(isNotify, true, isFailureNotification);
                        }
                    }
                    // Both branches send this DB broadcast, with notifyType "error" here and
                    // "sent" below.
                    MessagingUtil.sendDbUpdateBroadcast(receiverNumber, notifyType, "SMS");
                    /*failed sms*/
                    sdkStatus = 3;
                } else {
                    Logger.debug(TAG, " Broadcast Sent");
                    MessagingUtil.sendDbUpdateBroadcast(receiverNumber, notifyType, "SMS");
                }
                // Update the SDK
                SmartChatEngine.getInstance().getSdkManager()
                        .updateMessageStatus(msgId, sdkStatus);
            }

        } else if ("com.selnevan.ello.RO_SMS_SENT".equals(intent.getAction())) {
            // On this path the result code is only logged; the same cleanup and call steps follow
            // for every code.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.debug(TAG, "RO SMS Sent successfully");
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Logger.debug(TAG, "RO SMS Generic Failure");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Logger.debug(TAG, "RO SMS No Service");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Logger.debug(TAG, "RO SMS Null PDU");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.debug(TAG, "RO SMS Radio Power Off");
                    break;
                default:
                    Logger.debug(TAG, "RO SMS Default");
            }

            try {
                Uri smsUri = Uri.parse("content://sms/");
                // The delete matches on exact body text, so it removes every stored row whose body
                // equals SmsSender.selfSmsText. A failure is only logged.
                String[] args = new String[]{SmsSender.selfSmsText};
                int deletedRows = AppContext.getContext().getContentResolver().delete(smsUri, "body = ?", args);
                Logger.debug(TAG, "deleted rows : " + deletedRows);
            } catch (Exception e) {
                Logger.debug(TAG, "No rows deleted. " + e.getMessage());
                e.printStackTrace();
            }
            // A running handover timer takes precedence. The cellular route is taken only if the
            // SOC timer is running and an MMI number is set.
            if (HandoverUtil.isHandoverTimerRunning()) {
                Logger.info(TAG, "HO timer runnning place handoverCall");
                HandoverUtil.remoteReady = true;
                HandoverUtil.makeHandoverCall();
            } else if (RegistrationRules.isSocTimerRunning() && RegistrationRules.mmiNumber != null) {
                Logger.info(TAG,
                        "Soc timer is runnning for Mmi command, place call over cellular");
                RegistrationRules.routeCallOverCellular();
            }
        }
    }
}
