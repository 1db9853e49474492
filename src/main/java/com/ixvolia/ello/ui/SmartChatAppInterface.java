/*
 * Implements the callback interface that the calling library uses to reach the app's UI layer.
 * Most methods hand off to static helpers and static fields (UiUtils, SmartChatNotifications,
 * ConversationActivity, CarrierRules, RegistrationRules), so answers reflect whatever those shared
 * fields hold at the moment of the call. Call events are turned into explicit intents with
 * TelephoneService action strings and started on the application context. Two pieces of instance
 * state exist: a Handler that delays and collapses notification requests, and a context stored by
 * attachContext that notifyDeactivated needs before it can show a toast.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.rbbn.wfc.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.incallui.PhoneUtils;
import com.ixvolia.ello.incallui.TelephoneService;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.emoticons.EmoticonsParser;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.PhoneDataItem;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.RegistrationRules;
import app.mms.MmsManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * A single shared instance serves every caller; the constructor is private, so getInstance is the
 * only way to obtain it.
 */
public class SmartChatAppInterface implements AppLibBridge.AppLibInterface {

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object. The
     * first getInstance call must therefore run on a thread with a Looper, normally the main
     * thread, and every NotificationTask later runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The most recently scheduled notification task, kept so the next showNotification call can
     * cancel it before it fires.
     */
    private NotificationTask pendingNotification;
    private static SmartChatAppInterface instance;
    
    private SmartChatAppInterface() {
        // Assigning here as well as in getInstance means the static field is set as soon as the
        // object exists.
        instance = this;
    }

    public static SmartChatAppInterface getInstance() {
        // Creates the instance lazily on the first call; every later call returns that same
        // object.
        if (instance == null) {
            instance = new SmartChatAppInterface();
        }
        
        return instance;
    }
    
    @Override
    public void setFlag(String isSystemExitTimerRunning, boolean value) {
        UiUtils.updateFlag(isSystemExitTimerRunning, value);
    }

    @Override
    public InputStream openInputStream(Context context) {

        // Opens the raw trust-store resource as a new stream on each call; the caller owns it and
        // must close it.
        return context.getResources().openRawResource(R.raw.clienttruststore);
    }

    @Override
    public int[] getIndexTable() {

        // Reads the integer array resource fresh on each call, so callers get a separate array
        // every time.
        return AppContext.getAppContext().getResources().getIntArray(R.array.material_design_colors);
    }

    @Override
    public void startServiceActivationStartActivity(Context context, boolean isPopup) {
        Logger2.debug("SmartChat:AppInterface", "startServActStartActivity");
        Intent serviceActivationIntent = new Intent(context, ActivationStartActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the passed context may not be an Activity;
        // EXCLUDE_FROM_RECENTS keeps the activation screen out of the recent-tasks list.
        serviceActivationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The sim_changed extra is added only for the popup case; otherwise it is absent, and the
        // activity sees whatever default it reads for a missing extra.
        if(isPopup) {
            serviceActivationIntent.putExtra("sim_changed", true);
        }
       
        context.startActivity(serviceActivationIntent);

    }

    @Override
    public void clearWiFiCallingNotification() {

        SmartChatNotifications.clearWiFiCallingNotification2();
    }

    @Override
    public void commit() {

        // Shows the same version-update notification as start().
        ClientVersionExpiryUtils.showVersionUpdateNotification();
    }

    @Override
    public boolean isExitRequired() {
        Logger2.debug("SmartChat:AppInterface", "isSystemExitTimerRunning");
        // The answer is simply whether the UI layer's exit timer is currently active.
        return UiUtils.isExitTimerActive();
    }

    @Override
    public void runSystemExitTimer() {

        UiUtils.runSystemExitTimer();
    }

    @Override
    public void onConferenceCallConnected(long sessionId) {
        Logger2.debug("SmartChat:AppInterface", "sendConferenceCallConnectedSignal");
        // Conference-connected signal for TelephoneService. It carries only the session id and has
        // no EXTRA_CONF_UPDATED, unlike removeParticipant.
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL");
        // Only the session id is carried here; removeParticipant sends the same action with extra
        // fields.
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        // setClass makes the intent explicit, so it reaches TelephoneService directly even though
        // it also carries a custom action string.
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
    }

    @Override
    public void showToast(int msg, Context context) {

        Logger2.info("SmartChat:AppInterface", "displayToast : toastID : " + msg);
        // Maps numeric message codes to string resources. Codes 121, 122, 123, 125 and 129 use
        // LENGTH_SHORT; the other handled codes use LENGTH_LONG. Codes with no case, such as 124
        // or anything outside 101–129, fall to default and show nothing. Strings here come from
        // com.ixvolia.ello.R, not from the imported R class.
        switch (msg) {
            case 101:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_rove_in),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 102:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_rove_out),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 103:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_hsteresis_expiry),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 104:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_cellular_call_Disconnect),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 105:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_wifi_call_Disconnect),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 106:
            {
                Toast.makeText(context,
                        context.getString(com.ixvolia.ello.R.string.str_wifi_call_Disconnect_withSmsro),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 107:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_default_app_enabled),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 108:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_default_app_disabled),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 109:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_notify_shortend),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 110:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_notify_deactivate),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 111:
               Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_rp_error),
                      Toast.LENGTH_LONG).show();
                break;
            case 112:
               Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_wifi_establish),
                      Toast.LENGTH_LONG).show();
                break;
            case 113:
               Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_wifi_lost),
                      Toast.LENGTH_LONG).show();
                break;
            case 114:
               Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_skip_wifi_reg),
                      Toast.LENGTH_LONG).show();
                break;

            case 115:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.toast_no_cellular_service),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 116:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.toast_cannot_add_call),
                        Toast.LENGTH_LONG).show();
                break;
            }
            case 117:
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.toast_conference_failed),
                        Toast.LENGTH_LONG).show();
                break;
            case 118: {
                // Code 118 is the only case that keeps a reference to the Toast, because it must
                // set the gravity before show().
                Toast toast = Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.toast_ho_failed), Toast.LENGTH_LONG);
                // Centres the toast with zero x and y offsets instead of using the default bottom
                // position.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            }
            case 119:
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_ho_call_mute),
                        Toast.LENGTH_LONG).show();
                break;
            case 120:
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_ho_call_hold),
                        Toast.LENGTH_LONG).show();
                break;
            case 121:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.str_toast_unable_to_send_mms),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 122:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.toast_message_simcard_error_1),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 123:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.toast_message_version_empty),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 125:
            {
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.toast_max_reconfiguration_error),
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 126:
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.feature_not_supported),
                               Toast.LENGTH_LONG).show();
                break;
            case 127:
               Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.ixvoliaTimer_stopped),
                               Toast.LENGTH_LONG).show();
                break;
            case 128:
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.no_gmail_clients_installed),
                               Toast.LENGTH_LONG).show();
                 break;
            case 129:
                Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.toast_handin_conditions_are_not_met),
                               Toast.LENGTH_SHORT).show();
                 break;
            default:
                break;
        }
    }

    @Override
    public void cancelNotification(Context context) {
        Logger2.debug("SmartChat:AppInterface", "clearNotifications");
        // Only missed-call notifications are cleared here; active-call notifications have their
        // own method.
        SmartChatNotifications.clearMissedCallNotifications(context);
    }

    @Override
    public void showNotification(Context context, boolean isVVMEnabled, boolean isVVMLockEnabled) {
        Logger2.debug("SmartChat:AppInterface", "createNotification");
        // Debounce: any task still waiting is cancelled before the new one is posted. For example,
        // calls at 0, 200 and 400 ms leave only the 400 ms task, which fires at about 900 ms with
        // the arguments of that last call.
        if (pendingNotification != null) {
            handler.removeCallbacks(pendingNotification);
        }
        pendingNotification = new NotificationTask(context, isVVMEnabled, isVVMLockEnabled);
        // The 500 ms delay is what gives the debounce its window. dispose() also drops a task
        // still waiting in this window.
        handler.postDelayed(pendingNotification, 500);
    }

    /**
     * An inner (non-static) Runnable that captures its arguments when scheduled, so a cancelled
     * task has no effect and a fired task uses the values from its own call.
     */
    class NotificationTask implements Runnable {

        private Context context;
        private boolean ongoing;
        private boolean silent;
        
        public NotificationTask(Context context, boolean isVVMEnabled, boolean isVVMLockEnabled) {
            this.context = context;
            // Note the mapping: isVVMLockEnabled is stored as ongoing and isVVMEnabled as silent,
            // and run() passes them as (silent, ongoing).
            this.ongoing = isVVMLockEnabled;
            this.silent = isVVMEnabled;
        }

        @Override
        public void run() {
            Logger2.debug("SmartChat:AppInterface", "Notifications createNotification");
            // Creates the notification first, then informs the UI layer; both run on the Handler's
            // thread.
            SmartChatNotifications.createNotification(context , silent ,  ongoing );
            UiUtils.onNotificationCreated(context);
        }
    }
    @Override
    public String getActiveConversationNumber() {

        Logger2.debug("SmartChat:AppInterface", "getCDVNumber");
        // Returns ConversationActivity's static field as is, which may be null when no such value
        // has been set.
        return ConversationActivity.nonContactNumber;
    }

    @Override
    public boolean isDualImsiMode() {

        return CarrierRules.getInstance().isDualImsiMode();
    }

    @Override
    public void createVoiceMailNotification() {

        SmartChatNotifications.createVoiceMailNotification();
    }

    @Override
    public int getClearCount() {

        Logger2.info("SmartChat:AppInterface", "getClearCount : Notifications.valueWhenCleared : "
                + SmartChatNotifications.missedCallCount);
        // Reads the static counter that setClearCount writes, so the value is shared across every
        // caller.
        return SmartChatNotifications.missedCallCount;
    }

    @Override
    public void onCallTerminated(String number, long sessionId) {

        Logger2.info("SmartChat:AppInterface", "disconnectCall : number : " + number);
        // TelephoneService receives both the number and the session id to identify which call
        // ended.
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_CALL");
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", number);
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
    }

    @Override
    public boolean isConversationVisible() {

        Logger2.debug("SmartChat:AppInterface", "isCdvVisible");
        // Reads a static visibility flag kept by ConversationActivity; no lifecycle check is made
        // here.
        return ConversationActivity.cdvVisible;
    }

    @Override
    public String getSelfNumber() {

        return UiUtils.getSelfNumber();
    }

    @Override
    public boolean isRegistered() {

        // The result comes from the client-version expiry warning-period check, not from any
        // registration state.
        return ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2();
    }

    @Override
    public void stopSystemExitTimer() {

        Logger2.debug("SmartChat:AppInterface", "Enter stopSystemExitTimer");
        UiUtils.stopSystemExitTimer();
    }

    @Override
    public int sendMms(Context context, String[] recepients, String messageData) {
        // The null arguments and the current value of CellularSignalListener.serviceAvailable go
        // straight to sendGroupMms, whose int result is returned unchanged.
        return MmsManager.getInstance().sendGroupMms(context, null, recepients, null, messageData, CellularSignalListener.serviceAvailable);
    }

    @Override
    public boolean isUnreadNotificationShowing() {

        Logger2.debug("SmartChat:AppInterface", "isUnreadNotificationShowing");
        return SmartChatNotifications.hasNotificationShown();
    }

    @Override
    public boolean isAppInForeground() {

        Logger2.info("SmartChat:AppInterface",
                "isCLVFG : ConversationLists.bAppOnForeGround : " + ConversationListActivity.appOnForeground);
        // Uses ConversationListActivity's static flag; the start…Activity methods below use
        // UiUtils.isAppOnForeground() instead.
        return ConversationListActivity.appOnForeground;
    }

    @Override
    public boolean isUiReady() {

        // UI readiness is decided by the carrier rules alone.
        return CarrierRules.getInstance().isUiEnabled();
    }

    @Override
    public String getPrivateNumber() {
        // Reads the string from resources on each call, so it follows the current locale.
        return AppContext.getAppContext().getResources().getString(com.ixvolia.ello.R.string.private_num);
    }

    @Override
    public boolean isGroupConversationVisible() {

        Logger2.debug("SmartChat:AppInterface", "isGcdvVisible");
        return ConversationActivity.gcdvVisible;
    }

    @Override
    public void updateMissedCallNotification(long count, String clientTransactionID) {

        SmartChatNotifications.updateWiFiMissedCallNotification(count, clientTransactionID);
    }

    @Override
    public boolean handoutCall(String logDisplayName, String phoneNumber) {

        // The boolean result is whatever PhoneUtils.handoutCall reports.
        return PhoneUtils.handoutCall(logDisplayName, phoneNumber);
    }

    @Override
    public void rollback() {

        // Despite the method name, this only shows the expiry notification.
        ClientVersionExpiryUtils.showExpiryNotification();
    }

    @Override
    public void clearVoiceMailNotification() {

        SmartChatNotifications.clearVoiceMailNotification();
    }

    @Override
    public void terminateApp(Context context, boolean removeTask) {

        Logger2.info("SmartChat:AppInterface", "terminateApp appRestart: " + removeTask);
        // The third argument is always false here; removeTask is passed through unchanged.
        UiUtils.terminateApp(context, removeTask, false);
    }

    @Override
    public void dismissCdvMenu() {
        Logger2.debug("SmartChat:AppInterface", "dismissCDVMenu");
        // Both checks are needed: the static menu may be null before the screen has built it, and
        // dismissing is done only while it is visible.
        if (ConversationActivity.cdvMenu != null) {
            if (ConversationActivity.cdvMenu.isMenuVisible()) {
                ConversationActivity.cdvMenu.dismiss();
            }
        }
    }
    
    @Override
    public boolean isReady() {
        // Readiness here means the carrier rules report the default setting as enabled.
        return CarrierRules.getInstance().isDefaultEnabled();
    }

    @Override
    public String buildRecipientList(LinkedHashSet<NgnPhoneNumber> memberSet) {

        Logger2.debug("SmartChat:AppInterface", "Enter createGroupNameFromMemberList");
        // The LinkedHashSet keeps its members in a fixed iteration order as it is handed to the
        // helper.
        return UiUtils.createGroupNameFromMemberList(memberSet);
    }

    @Override
    public boolean reportHandoverStatus(int prevHoStatus) {
        Logger2.debug("SmartChat:AppInterface", "Enter notifyHandoverStatus hoStatus: " + prevHoStatus);

        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_HANDOVER_STAUS");
        // The previous handover status int goes to the service under EXTRA_HO_STATUS.
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_HO_STATUS", prevHoStatus);
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
        // Always returns false, whether or not the service starts.
        return false;
    }

    @Override
    public void removeParticipant(long sessionId, String remoteUserName) {
        Logger2.info("SmartChat:AppInterface", "updateConferenceCallConnected sessionId: " + sessionId + " numberRemoved: "
                + remoteUserName);
        // Uses the same action as onConferenceCallConnected. EXTRA_CONF_UPDATED=true and the number
        // tell the service that this is a change to a conference that is already connected.
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_CONFERENCE_CALL");
        // Same session id extra as onConferenceCallConnected, so the service can match the update
        // to the existing conference.
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_CONF_UPDATED", true);
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", remoteUserName);
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
    }

    @Override
    public void onIncomingCall(Context context, AvSession session, long sessionId) {
        Logger2.info("SmartChat:AppInterface", "startIncomingAVChatActivityWithSession : sessionID : "
                + sessionId);
        // The remote number is formatted before it is sent, so the service receives the formatted
        // form and not the raw session value.
        String incomingPhoneNumber = GeolocationUtils.formatNumber(session.getRemoteNumber());
        Intent serviceIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_MT_CALL");
        serviceIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", incomingPhoneNumber);
        serviceIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        // Only a session whose state is exactly INCOMING counts as a fresh incoming call; any
        // other state is flagged as call waiting.
        if (session.getState() == NgnInviteSession.CallState.INCOMING) {
            serviceIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", false);
        } else {
            serviceIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_IS_CALL_WAITING", true);
        }
        serviceIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(serviceIntent);
    }

    @Override
    public void startRecoveryOptionUI() {
        Logger2.debug("SmartChat:AppInterface", "startRecoveryOptionUI");
        // Shows the recovery prompt immediately; setRecoveryPending only sets the flag.
        RecoveryOptionUI.askUser();
    }

    @Override
    public void setClearCount(int count) {

        Logger2.info("SmartChat:AppInterface", "setClearCount : count : " + count);
        // Writes the shared counter that getClearCount() reads and logs. Both sides use
        // SmartChatNotifications.missedCallCount directly, without their own copy.
        SmartChatNotifications.missedCallCount = count;
    }

    @Override
    public void setRecoveryPending(boolean startDialog) {

        Logger2.debug("SmartChat:AppInterface", "startRecoveryOptionUI : " + startDialog);
        // Only sets the pending flag; no dialog is shown here. startRecoveryOptionUI() is what calls
        // askUser().
        RecoveryOptionUI.isRecoveryPending = startDialog;
    }

    public void releaseResources() {
        // Clears the pending-deregistration flag in RegistrationRules; this method is not part of
        // the implemented interface.
        RegistrationRules.deregPending = false;
    }

    @Override
    public void handleMmsPdu(Context context, byte[] pushData) {
        Logger2.info("SmartChat:AppInterface", "processSMSForWifiMMSReceived : pushData : "
                + pushData);
        // The account is read before the check, but isLocked() is called only when MMS Wi-Fi auth
        // is enabled, because && short-circuits.
        AccountInfo account = SmartChatEngine.getInstance().getAccountInfo();
        // A locked account with MMS Wi-Fi auth enabled stays on Wi-Fi: only a log line is written
        // and no download timer starts.
        if (ConfigStore.Messaging.MmsWifi.isAuthEnabled() && account.isLocked()) {
            Logger2.info("SmartChat:AppInterface", "Going on Wifi, staying registered...");
        } else {
            Logger2.info("SmartChat:AppInterface", "going on cellular");
            boolean roaming = CellularSignalListener.isRoaming();
            // Each setting falls back to its NgnConfig default when no value has been saved yet.
            boolean isAutoRetriveEnabled = SmartChatEngine.getInstance().getSettings()
                    .getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE",
                            NgnConfig.mmsAutoRetrieveState);
            boolean isRoamAutoRetriveEnabled = SmartChatEngine.getInstance().getSettings()
                    .getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE",
                            NgnConfig.mmsRoamingAutoRetrieveState);

            // The download timer needs all of these: Wi-Fi SMS registered, pull-back enabled, and
            // the auto-retrieve setting that matches the current roaming state. For example,
            // roaming=true with roaming auto-retrieve off starts no timer even if home
            // auto-retrieve is on.
            if (RegistrationRules.FeatureTags.wifiSmsRegistered && RegistrationRules.isPullBackServiceEnabled()) {
                if ((roaming && isRoamAutoRetriveEnabled) || (!roaming && isAutoRetriveEnabled)) {
                    Logger2.debug("SmartChat:AppInterface", "Start MMS Download Timer and De-Register");
                    RegistrationRules.startMmsDownloadTimer();
                }
            }
        }
        // Runs on every path: the push is always handed to MmsManager, along with whether a Wi-Fi
        // call session is active.
        boolean isWiFiCallActive = CallController.hasActiveSession();
        Logger2.info("SmartChat:AppInterface", "isWiFiCallActive : " + isWiFiCallActive);
        MmsManager.getInstance().processWifiPush(context, pushData, isWiFiCallActive);
    }

    public boolean isServiceActive() {

        // Returns RegistrationRules.isDeregistered() exactly; no other state is combined into it.
        return RegistrationRules.isDeregistered();
    }

    @Override
    public void clearActiveCallNotifications(Context context) {
        Logger2.debug("SmartChat:AppInterface", "clearActiveCallNotifications");
        SmartChatNotifications.clearActiveCallNotifications(context);
    }

    @Override
    public boolean isLocked() {

        // Locked here means the client version has expired.
        return ClientVersionExpiryUtils.isClientVersionExpired2();
    }

    @Override
    public int getActiveGroupId() {
        Logger2.debug("SmartChat:AppInterface", "getGCDVGroupID : " + ConversationActivity.groupId);
        // Static group id from ConversationActivity; its value depends on what that screen last
        // stored.
        return ConversationActivity.groupId;
    }

    @Override
    public int getVisibleGroupThreadId() {
        Logger2.debug("SmartChat:AppInterface", "getGCDVThreadID : " + ConversationActivity.threadId);
        // Static thread id from ConversationActivity, read without any check on whether the screen
        // is shown.
        return ConversationActivity.threadId;
    }
    @Override
    public void showPopupForEmergencyRedirect(String number) {
        Logger2.debug("SmartChat:AppInterface", "showPopUPForEmergencyRedirect");
        // A transparent activity hosts the emergency-redirect popup, and the number travels in
        // contact_number.
        Intent emergencyIntent = new Intent(AppContext.getAppContext(),SCTransparentActivity.class);
        emergencyIntent.putExtra("emergencyCallRedirect", true);
        emergencyIntent.putExtra("contact_number", number);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        emergencyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getAppContext().startActivity(emergencyIntent);
    }

    @Override
    public ArrayList<Integer> findEmojiLocations(String message) {
        Logger2.debug("SmartChat:AppInterface", "count4byteCharWithLocation : message : " + message);
        // Returns the list that EmoticonsParser builds for the message's four-byte characters; the
        // shared parser instance must exist, so initEmoticonsParser should run first.
        return EmoticonsParser.getInstance().countFourByteChars(message);
    }

    @Override
    public void initEmoticonsParser(Context context) {
        Logger2.debug("SmartChat:AppInterface", "initEmoticonsParser");
        // Sets up the shared parser that findEmojiLocations uses.
        EmoticonsParser.init(context);
    }

    public void startGroupCallActivity(Context context, Intent intent) {
        Logger2.debug("SmartChat:AppInterface", "startGCDVActivity");
        int groupId;
        int threadId;
        ArrayList<NgnPhoneNumber> memberList;
        Intent target;
        // Missing ids default to 0, and member_list is null when the extra is absent.
        groupId = intent.getIntExtra("group_id", 0);
        threadId = intent.getIntExtra("thread_id", 0);
        memberList = intent.getParcelableArrayListExtra("member_list");
        // App is not on foreground. Start GCDV directly
        if (!UiUtils.isAppOnForeground()) {
            target = new Intent(context, GroupConversationActivity.class);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target.putExtra("group_id", groupId);
            target.putExtra("thread_id", threadId);
            target.putExtra("member_list", memberList);
            target.putExtra("type", "notify");
        } else {
            target = new Intent(context, HandleNotificationClick.class);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Both branches set NEW_TASK, so this works with a non-Activity context.
        context.startActivity(target);
    }

    @Override
    public void restoreMmsMessageToDb(PhoneDataItem phoneDataItem) {
        Logger2.debug("SmartChat:AppInterface", "restoreMMSMessageToDB"); 
        // Handing off to UiUtils, which writes the restored item.
        UiUtils.restoreMmsMessageToDb(phoneDataItem);
    }

    public void startCallDetailActivity(Context context, Intent intent) {
        Logger2.debug("SmartChat:AppInterface", "startCDVActivity");
        String name;
        String number;
        int remoteContactID;
        int threadId;
        Intent target;
        name = intent.getStringExtra("contact_name");
        number = intent.getStringExtra("contact_number");
        // The contact and thread ids default to 0 when absent; the name and number are null when
        // absent.
        remoteContactID = intent.getIntExtra("contact_id", 0);
        threadId = intent.getIntExtra("thread_id", 0);
        Logger2.debug("SmartChat:AppInterface", "number : " + number + " contactId : " + remoteContactID + " threadId : " + threadId);
        // App is not on foreground. Start CDV directly
        if (!UiUtils.isAppOnForeground()) {
            target = new Intent(context, ConversationDetailActivity.class);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target.putExtra("contact_name", name);
            target.putExtra("contact_number", number);
            target.putExtra("contact_id", remoteContactID);
            target.putExtra("thread_id", threadId);
            // call_category is forwarded as read, including null when the source intent lacks it.
            target.putExtra("call_category", intent.getStringExtra("call_category"));
            target.putExtra("type", "notify");
        } else {
            target = new Intent(context, HandleNotificationClick.class);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(target);
    }

    public void startConversationListActivity (Context context) {
        Logger2.debug("SmartChat:AppInterface", "startCLVActivity");
        Intent target = new Intent(context, ConversationListActivity.class);
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With CLEAR_TOP, if the list screen already exists in the task, the activities above it
        // are finished instead of a second copy being stacked.
        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Opens the list on tab index 1.
        target.putExtra("tab", 1);
        context.startActivity(target);
    }
    
    @Override
    public void start() {
        // The same action as commit().
        ClientVersionExpiryUtils.showVersionUpdateNotification();
    }
    
    @Override
    public void dismissHomeDialog() {
        Logger2.debug("SmartChat:AppInterface", "dismissCDVHomeDialog");
        // The same guard as dismissCdvMenu(): do nothing when no dialog exists or it is already
        // hidden.
        if (ConversationActivity.homeDialog != null) {
            if (ConversationActivity.homeDialog.isShowing()) {
                ConversationActivity.homeDialog.dismiss();
            }
        }
    }

    /** The application context that notifyDeactivated works with. */
    private Context attachedContext;

    @Override
    public void operation() {
        // Only logs; no other work is done.
        Logger2.debug("SmartChat:AppInterface", "operation");
    }

    @Override
    public void dispose() {
        Logger2.debug("SmartChat:AppInterface", "dispose");
        // A null token removes every callback and message on this Handler, including a
        // NotificationTask still waiting, so a notification requested within the last 500 ms never
        // appears.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setVisible(Context context, boolean fromState) {
        // Only logs the flag; the context is not used.
        Logger2.debug("SmartChat:AppInterface", "setVisible : " + fromState);
    }

    /** A held Wi-Fi call can be placed again while registered for Wi-Fi calling. */
    @Override
    public boolean canPlaceCall() {
        return RegistrationRules.FeatureTags.mmtelRegistered;
    }

    @Override
    public void placeCall(String uri) {
        // Always goes over Wi-Fi; routeMmiCall is the one that can choose cellular.
        UiUtils.routeCallOverWifi(uri);
    }

    @Override
    public void onCellularCallStarted() {
        Logger2.debug("SmartChat:AppInterface", "onCellularCallStarted");
        // When a cellular call starts, the app's active-call notifications are cleared using the
        // application context.
        SmartChatNotifications.clearActiveCallNotifications(SmartChatApplication.getContext());
    }

    @Override
    public void refreshCallUi() {
        // Only logs; no UI is refreshed here.
        Logger2.debug("SmartChat:AppInterface", "refreshCallUi");
    }

    @Override
    public void routeMmiCall(String mmiNumber, boolean overCellular) {
        // True sends the MMI string over the cellular network with false as the second argument;
        // otherwise it goes over Wi-Fi.
        if (overCellular) {
            UiUtils.routeOverCellularNetwork(mmiNumber, false);
        } else {
            UiUtils.routeCallOverWifi(mmiNumber);
        }
    }

    @Override
    public void notifyNotDefaultApp(Context context) {
        // This string comes from the imported R class, while showToast code 108 reads a string of
        // the same name from com.ixvolia.ello.R.
        Toast.makeText(context, R.string.str_default_app_disabled, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isValidSim() {
        // SIM validity is decided entirely by UiUtils.
        return UiUtils.isValidSim();
    }

    /** In dual-IMSI mode the IMSI is taken from the IMPI. */
    @Override
    public boolean usesImpiForImsi() {
        // Gives the same answer as isDualImsiMode().
        return CarrierRules.getInstance().isDualImsiMode();
    }

    /** A forced re-register would drop an active call, so it waits for the calls to end. */
    @Override
    public boolean isForceRegisterAllowed() {
        return !CallController.hasActiveSession();
    }

    @Override
    public boolean isAppDeactivationPending() {
        // Reads the static flag directly, with no side effect.
        return RegistrationRules.appDeactivated;
    }

    @Override
    public void deactivateApp() {
        // Deactivation itself is done by the activation package's utility.
        com.selnevan.ello.activation.ServiceActivationUtil.deactivateService();
    }

    @Override
    public void notifyTokenValidityStarted() {
        // Starts the validity timer with an argument of 0.
        UiUtils.startActivationTokenValidityTimer(0L);
    }

    /** Activation starts again; restart marks it as started after a SIM change. */
    @Override
    public void registerAppLib(Context context, boolean restart) {
        // restart becomes the isPopup flag, which controls the sim_changed extra.
        startServiceActivationStartActivity(context, restart);
    }

    /** Stops the engine; with restart the user is sent through activation again. */
    @Override
    public void deregisterAppLib(Context context, boolean restart) {
        // The engine is stopped before any activation screen opens, so activation begins with the
        // engine already stopped.
        SmartChatEngine.getInstance().stop();
        if (restart) {
            // isPopup is false here, so the activation intent carries no sim_changed extra.
            startServiceActivationStartActivity(context, false);
        }
    }

    /** The permission gate passed: the start-up that the Application held back runs now. */
    @Override
    public void continueLaunch() {
        SmartChatApplication.getInstance().startInitPhase();
    }

    @Override
    public void attachContext(Context context) {
        // Stored for notifyDeactivated; until this is called, that method shows no toast.
        attachedContext = context;
    }

    @Override
    public void notifyDeactivated() {
        Logger2.info("SmartChat:AppInterface", "notifyDeactivated");
        // The registration side is handled first and always runs, whether or not a context is
        // attached.
        RegistrationRules.handleNotifyDeactivated();
        // The toast needs a prior attachContext call with a non-null context; otherwise it is
        // skipped without error.
        if (attachedContext != null) {
            Toast.makeText(attachedContext, R.string.str_notify_deactivate, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String getUnknownNumber() {
        // Uses AppContext.getContext(), unlike the getAppContext() calls elsewhere in this class,
        // and the imported R class.
        return AppContext.getContext().getString(R.string.unknown);
    }
}
