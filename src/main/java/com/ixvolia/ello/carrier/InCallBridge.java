/*
 * Bridges the in-call UI library to this app. register installs the single InCallBridge as
 * InCallLogger's app interface. After that the UI calls back here for display strings, conference
 * limits, SIM and slot details, handover state, canned responses and reminders, and its log lines
 * are written through Log2. The private constructor records itself as the instance and getInstance
 * creates it lazily, so one bridge serves every caller. Handover answers combine
 * ConnectivityState, RegistrationRules and HandoverConfig into a small integer code, and
 * isHandoutAllowed may show a toast as a side effect.
 */
package com.ixvolia.ello.carrier;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.Toast;

import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.ello.R;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.config2.HandoverConfig;
import com.ixvolia.ello.ui.SCTransparentActivity;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.HandoverUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.ngn.util.NgnConfig;

public class InCallBridge extends InCallLogger {

    private static InCallBridge instance;
    /**
     * Left at Java's default of 0; getHandoverState returns it when the state is not known or the
     * interface is not mobile. Neither state field is reassigned in this class.
     */
    private static int unknownState;
    /**
     * Returned by getHandoverState when a handout is possible on mobile.
     */
    private static int activeState = 1;

    private InCallBridge() {
        super();
        instance = this;
    }

    public static InCallBridge getInstance() {
        if (instance == null) {
            instance = new InCallBridge();
        }
        return instance;
    }

    /**
     * CarrierRules.reset calls this on each reset; getInstance returns the same bridge each time,
     * so repeated calls register one object.
     */
    public static void register() {
        Log2.Logger2.info("SmartChat:InCallUI", "regAppInterface");
        InCallLogger.setAppInterface(getInstance());
    }

    @Override
    public String getDisplayString(int i, Context context) {
        // Strings come from the application context's resources, not from the context argument,
        // which is only passed on to getDefaultString.
        Resources res = SmartChatApplication.getContext().getResources();
        // Codes 101 to 110 map to fixed strings; for example 103 gives card_title_call_ended. Any
        // other code, such as 111, logs a warning and is answered by the inherited
        // getDefaultString.
        switch (i) {
        case 101:
            return res.getString(R.string.card_title_dialing);
        case 102:
            return res.getString(R.string.card_title_incoming_call);
        case 103:
            return res.getString(R.string.card_title_call_ended);
        case 104:
            return res.getString(R.string.card_title_hanging_up);
        case 105:
            return res.getString(R.string.notification_incoming_call_lp);
        case 106:
            return res.getString(R.string.incall_type_wifi_call);// wifi
        case 107:
            return res.getString(R.string.incall_call_type_label_sip);// sip
        case 108:
            return res.getString(R.string.in_call_ui_displaytext);
        case 109:
            return res.getString(R.string.notification_ongoing_call_lp);
        case 110:
            return res.getString(R.string.notification_on_hold_lp);
        default:
            Log2.Logger2.warn("SmartChat:InCallUI", "unimplemented tag received");
            return getDefaultString(i, context);
        }
    }

    @Override
    public int getMaxConferenceUsers() {
        Log2.Logger2.debug("SmartChat:InCallUI", "getMaxConfUsers");
        return PhoneUtils.getConferenceMaxUsers();
    }

    @Override
    public String getPackageName() {
        Log2.Logger2.info("SmartChat:InCallUI", "getPackageName");
        return SmartChatApplication.getContext().getPackageName();
    }

    @Override
    public String getSimOperatorName() {
        TelephonyInfo teleInfo = TelephonyInfo.getInstance(SmartChatApplication.getContext());
        // The slot index comes from PhoneUtils.getRouteState, the same value getActiveSlotId
        // reports, so the operator name and the active slot agree.
        int activeSlotId = PhoneUtils.getRouteState();
        Log2.Logger2.debug("SmartChat:InCallUI", "getSimOperatorName activeSlotId: " + activeSlotId);
        String simoperator = teleInfo.getSimOperatorName(activeSlotId);
        Log2.Logger2.debug("SmartChat:InCallUI", "simoperator: " + simoperator);
        return simoperator;
    }

    @Override
    public void logWarn(String header, String message) {
        Log2.Logger2.warn(header, message);
    }

    @Override
    public boolean isDualSim() {
        return PhoneUtils.isDualSim();
    }

    /**
     * Reads the exact key "ISVIDEOECALLNABLED" from the engine config and falls back to
     * NgnConfig.videoEcallEnabled when it is absent.
     */
    @Override
    public boolean isVideoCallEnabled() {
        // Reads through getConfig(), a different accessor from the getConfigStore used in
        // CarrierRules; the if/else just returns the boolean read.
        if (SmartChatEngine.getInstance().getConfig().
                getBoolean("ISVIDEOECALLNABLED", NgnConfig.videoEcallEnabled))
        {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getHandoverState() {
        // Checks run in order: before connectivity is ready nothing else is looked at and the
        // state is unknown.
        if (!ConnectivityState.ready) {
            return unknownState;
        }
        // On a mobile interface, an automatic handout status or a supported type of 3 or 1 gives
        // 1; for example, a non-automatic status with type 2 gives -1. Any non-mobile interface
        // gives 0.
        if (RegistrationRules.getIntfType() == RegistrationRules.NetworkType.TYPE_MOBILE) {
            int hoType = HandoverConfig.getSupportedHoType();
            if (HandoverConfig.getHandoutStatus() == CallController.HANDOUT_AUTOMATIC
                    || hoType == 3
                    || hoType == 1) {
                return activeState;
            }
            return -1;
        }
        return unknownState;
    }

    @Override
    public void logInfo(String arg0, String arg1) {
        Log2.Logger2.info(arg0, arg1);
    }

    @Override
    public void logError(String arg0, String arg1) {
        Log2.Logger2.error(arg0, arg1);
    }

    @Override
    public boolean isHandoutAllowed(Context context) {
        // When roaming handout is refused, a long centred toast is shown with the caller's context
        // before returning false; Toast needs a thread with a Looper, normally the main thread.
        if (!HandoverUtil.roamingAllowed()) {
            Toast toast = Toast.makeText(context, context.getString(
                    R.string.str_ho_call_roam), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            Log2.Logger2.debug("SmartChat:InCallUI", "handout during roaming denied. Returning");
            return false;
        }
        return true;
    }

    @Override
    public void logVerbose(String arg0, String arg1) {
        Log2.Logger2.verbose(arg0, arg1);
    }

    @Override
    public int getActiveSlotId() {
        return PhoneUtils.getRouteState();
    }

    @Override
    public void logDebug(String arg0, String arg1) {
        Log2.Logger2.debug(arg0, arg1);
    }

    @Override
    public java.util.List<String> getCannedResponses() {
        return com.ixvolia.ello.incallui.SmsResponder.loadCannedResponses2();
    }

    @Override
    public void showReminderToMoveMessagingAppIcons(Context context) {
        // The reminder runs only when this config flag is set and the app library's isSimPresent
        // also returns true.
        boolean isShowReminderToMoveMessagingAppIcons =
                ConfigStore.Messaging.isIconReminderShown();
        Log2.Logger2.debug("SmartChat:InCallUI",
                "ShowReminderToMoveMessagingAppIcons =>"
                        + isShowReminderToMoveMessagingAppIcons);
        com.selnevan.ello.CarrierRules appLibCarrierRules1 = AppLibBridge.getAppLib();

        if (isShowReminderToMoveMessagingAppIcons && appLibCarrierRules1.isSimPresent()) {
            SmartChatEngine.getInstance().getConfig();
            // The preference key is set to false before the activity starts.
            SharedConfig.getEditor().putBoolean("config_showReminderToMoveMessagingAppIcons", false)
                    .apply();
            Intent intent = new Intent(AppContext.getContext(), SCTransparentActivity.class);
            intent.putExtra("showReminderToMoveMessagingAppIcons", true);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // Activity; CLEAR_TASK with NEW_TASK replaces any existing task for the activity, and
            // EXCLUDE_FROM_RECENTS keeps it out of the recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            AppContext.getContext().startActivity(intent);
        }
    }
}
