/*
 * Turns broadcast intents from an MMS library into app-side reactions: database-update broadcasts,
 * notification updates, analytics counts, remote-test reports, and registration or config-pull
 * calls. receiveMmsIntent, the only method, branches on the intent action. For received or
 * downloaded messages it reads the message URI extra, resolves the message's addresses and thread,
 * and notifies only when the conversation is not currently visible. Connection-ended and
 * connection-failed actions first broadcast a bare MMS_ERROR intent, and only then hand control to
 * the registration rules.
 */
package com.selnevan.ello.mms;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.remotetester.RemoteTestNotifier;
import com.selnevan.ello.remotetester.RemoteTestState;

import java.util.LinkedHashSet;

public class MmsIntentUtils {

    /**
     * Each known action is matched by exact string equality in a fixed chain, and an unknown
     * action falls through with no effect. Because equals is called on getAction(), the intent
     * must carry a non-null action.
     */
    public static void receiveMmsIntent(Context context, Intent intent) {
        Logger2.debug(TAG, "Enter receiveMMSLibIntent  intent : " + intent);

        // This stays -1 unless a received message has other than exactly one address, or was
        // downloaded.
        int threadId = -1;
        String action = intent.getAction();
        if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {

            // Sending progress only triggers a database-update broadcast; no analytics or
            // remote-test report is made for it.
            MessagingUtil.sendDbUpdateBroadcast(null, "sending", "MMS");

        } else if (action.equals("com.ixvolia.mmslib.MMS_SAVED")) {
            // nothing to do for saved messages

        } else if (action.equals("com.ixvolia.mmslib.MMS_SENT")) {

            MessagingUtil.sendDbUpdateBroadcast(null, "sent", "MMS");
            AnalyticsUtil.countCellularMmsReceived(AnalyticsUtil.CallDirection.MO);
            Logger2.debug(TAG, "Analytical Sent MMS over cellular is Updated");
            // Remote-test reports go out only while remote testing is enabled, and a sent message
            // reports the status success.
            if (RemoteTestState.isRemoteTestEnabled()) {
                RemoteTestNotifier.notifySendMmsStatus("success");
            }

        } else if (action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
            MessagingUtil.sendDbUpdateBroadcast(null, "error", "MMS");
            // The error extra defaults to 0 when absent, so a missing code matches neither value,
            // and the message id is logged only for these two codes.
            if (((intent.getIntExtra("com.ixvolia.mmslib.MMS_ERROR", 0)) == 1520) ||
                    ((intent.getIntExtra("com.ixvolia.mmslib.MMS_ERROR", 0)) == 5510)) {
                String msgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
                if (msgId != null) {
                    Logger2.debug(TAG, "received MMS_ERROR msgId : " + msgId);
                }
            }
            if (RemoteTestState.isRemoteTestEnabled()) {
                RemoteTestNotifier.notifySendMmsStatus("upload failure");
            }
        } else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED")) {
            MessagingUtil.sendDbUpdateBroadcast(null, "received", "MMS");
            Logger2.debug(TAG, "Analytical Recieved MMS over cellular is Updated");
            // Without a URI extra the message cannot be looked up, so the address, notification
            // and remote-test steps are skipped, but the MT analytics count below still runs.
            String msgUri = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
            Logger2.debug(TAG, "msgUri : " + msgUri);
            if (msgUri != null) {
                // parseId reads the last path segment as a number, so a URI ending in 42 gives id
                // 42, and a non-numeric segment throws NumberFormatException.
                long msgId = ContentUris.parseId(Uri.parse(msgUri));
                String selfNumber = AppContext.selfNumber;
                // When the app-wide self number is not yet set, the number without country code is
                // used instead, so the address lookup always gets a value to compare against.
                if (selfNumber == null) {
                    selfNumber = PhoneUtils.getSelfNumberWithoutCC();
                }
                Logger2.debug(TAG, "selfNumber : " + selfNumber);
                LinkedHashSet<NgnPhoneNumber> srcs = MessagingUtil.getMmsAddresses(
                        (int) msgId, context, 2, selfNumber);
                boolean isNumberFromActiveCdv = false;
                // Exactly one address is checked as a one-to-one conversation; zero or several
                // addresses fall back to the thread id and the group visibility check.
                if (srcs.size() == 1) {
                    isNumberFromActiveCdv = PhoneUtils.isNumberFromVisibleCdv(srcs.iterator().
                            next().getNumber());
                } else {
                    threadId = MessagingUtil.getThreadIdFromMmsId("" + msgId);
                    isNumberFromActiveCdv = PhoneUtils.isThreadIdFromVisibleGCdv(threadId);
                }

                Logger2.debug(TAG, "isNumberFromActiveCdv : " + isNumberFromActiveCdv);
                // The isEmpty check is needed because calling iterator().next() on an empty set
                // throws NoSuchElementException.
                if (RemoteTestState.isRemoteTestEnabled() && !srcs.isEmpty()) {
                    RemoteTestNotifier.notifyReceivedMms(srcs.iterator().next().getNumber(),
                            "MT MMS");
                }
                // A notification is raised only for conversations that are not visible. The first
                // flag follows the play-tone/vibrate setting, which defaults to NgnConfig when
                // unset, and the other two flags are always true.
                if (isNumberFromActiveCdv == false) {
                    final boolean isPlaySound = SmartChatEngine.getInstance().
                            getSettings().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
                            NgnConfig.notificationPlaytoneVibrateSmsMms);
                    if (isPlaySound) {
                        MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
                    } else {
                        MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
                    }
                }

            }

            // This count runs for every MMS_RECEIVED intent, whether or not the URI extra was
            // present.
            AnalyticsUtil.countCellularMmsReceived(AnalyticsUtil.CallDirection.MT);

        } else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
            MessagingUtil.sendDbUpdateBroadcast(null, "downloaded", "MMS");
            Logger2.debug(TAG, "com.ixvolia.mmslib.MMS_DOWNLOADED");
            String msgUri = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
            Logger2.debug(TAG, "msgUri : " + msgUri);
            if (msgUri != null) {
                long msgId = ContentUris.parseId(Uri.parse(msgUri));
                String selfNumber = AppContext.selfNumber;
                if (selfNumber == null) {
                    selfNumber = PhoneUtils.getSelfNumberWithoutCC();
                }
                Logger2.debug(TAG, "selfNumber : " + selfNumber);
                LinkedHashSet<NgnPhoneNumber> srcs = MessagingUtil.getMmsAddresses(
                        (int) msgId, context, 2, selfNumber);
                boolean isNumberFromActiveCdv = false;
                // The thread id is looked up before the branch, whatever the address count,
                // because the markAsRead call in the visible-conversation case needs it.
                threadId = MessagingUtil.getThreadIdFromMmsId("" + msgId);
                if (srcs.size() == 1) {
                    isNumberFromActiveCdv = PhoneUtils.isNumberFromVisibleCdv
                            (srcs.iterator().next().getNumber());
                } else {
                    isNumberFromActiveCdv = PhoneUtils.isThreadIdFromVisibleGCdv(threadId);
                }

                Logger2.debug(TAG, "isNumberFromActiveCdv : " + isNumberFromActiveCdv);
                if (RemoteTestState.isRemoteTestEnabled() && !srcs.isEmpty()) {
                    RemoteTestNotifier.notifyReceivedMms(srcs.iterator().next().getNumber(),
                            "MT MMS");
                }
                if (isNumberFromActiveCdv == false) {
                    final boolean isPlaySound = SmartChatEngine.getInstance().
                            getSettings().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",
                            NgnConfig.notificationPlaytoneVibrateSmsMms);
                    if (isPlaySound) {
                        MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
                    } else {
                        MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
                    }
                } else {
                    // Unlike MMS_RECEIVED, a download for a visible conversation is marked read
                    // in its thread.
                    SmartChatEngine.getInstance().getMessagingService().
                            markAsRead(0, null, threadId);
                }
            }


        } else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS")) {
            String msgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
            if (msgId != null) {
                Logger2.debug(TAG, "received MMS_DOWNLOAD_PROGRESS msgId : " + msgId);
            }

        } else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_STARTED")) {
            // Only a log line is written here; this method starts or stops no timer.
            Logger2.debug(TAG, "com.ixvolia.mmslib.MMS_CONNECTION_STARTED... Stop MMS Download timer");
        } else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_ENDED")) {
            Logger2.debug(TAG, action + "... Restart Registration");
            // The rebroadcast intent carries only the MMS_ERROR action and no error-code or
            // message-id extras.
            Intent in = new Intent("com.ixvolia.mmslib.MMS_ERROR");
            AppContext.getContext().sendBroadcast(in);
            MessagingUtil.sendDbUpdateBroadcast(null, "ended", "MMS");
            // Registration handling runs only after the error and database-update broadcasts have
            // been sent.
            RegistrationRules.handleMmsProcessingEnded();
        } else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_FAILED")) {
            Logger2.debug(TAG, action + "... Restart Registration");
            Intent in = new Intent("com.ixvolia.mmslib.MMS_ERROR");
            AppContext.getContext().sendBroadcast(in);
            MessagingUtil.sendDbUpdateBroadcast(null, "error", "MMS");
            if (RemoteTestState.isRemoteTestEnabled()) {
                RemoteTestNotifier.notifySendMmsStatus("APN setup failure");
            }
            // The failure path differs from the ended path only in its database status of error
            // and its APN setup failure remote-test report.
            RegistrationRules.handleMmsProcessingEnded();
        } else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_CONTINUED")) {
            Logger2.debug(TAG, action + "... continue");
            // A continued connection sends no broadcasts; only the registration rules are told
            // that processing goes on.
            RegistrationRules.handleMmsProcessContinuing();

        } else if (action.equals("com.ixvolia.mmslib.MMS_AUTH_ERROR")) {
            // Authentication error during MMS processing
            Logger2.debug(TAG, action + "... trigger config pull");
            // An authentication error is passed on as a config pull request, with no database or
            // notification broadcast.
            ConfigPullManager.getInstance().onMmsAuthenticationError();
        }
    }

    /**
     * Prefix shared by every log line in this class.
     */
    private final static String TAG = "SmartChat:MMSLibIntentUtils";
}
