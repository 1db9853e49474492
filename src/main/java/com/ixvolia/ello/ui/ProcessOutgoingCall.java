/*
 * Decides, for each outgoing dial broadcast, whether the number goes through the phone's own
 * cellular dialer or is taken over by the app. onReceive runs a chain of checks: an active video
 * call, app-internal cellular dials, codec settings, numbers the app library accepts, feature
 * codes, and call-state limits. Registered numbers go to the Wi-Fi call path, the MMI code path or
 * SIM selection. Every path that takes a dial over calls abortCellularCall. That method either
 * clears the broadcast's result data, or starts a CellularCallEnder thread that ends the started
 * cellular call and removes its call-log row.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.R;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.device.SonusDevice;
import com.selnevan.ello.activation.Log2.AppLogger;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallEvent;
import com.selnevan.ello.analytics.ConnectionException;
import com.selnevan.ello.analytics.event.DeviceInfoEvent;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.HandoverUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.remotetester.RemoteTestState;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.ussd.GsmMmiCodeParser;

import app.handover.callerid.CallLogCursor;
import common.check.Assert;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProcessOutgoingCall extends BroadcastReceiver {

    /**
     * Returns true only when the number is one of the three feature codes and the app library
     * reports secure mode; outside secure mode every number falls through as false. Matching is
     * exact string equality, so a code typed with extra characters is not recognised. The caller
     * aborts the cellular dial whenever this returns true.
     */
    private boolean handleFeatureCode(final Context context, final String phoneNumber) {
        if (!AppLibBridge.getAppLib().isSecureMode()) {
            return false;
        }

        if (phoneNumber.equals("##7363**")) {
            // Send the logs by e-mail.
            final Thread emailLogsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.sendLogEmail(context, null, null);
                }
            });
            emailLogsThread.start();
            return true;
        } else if (phoneNumber.equals("##564**")) {
            // It's a log level toggle.
            Logger2.toggleLogLevel();
            if (Logger2.getLogLevel() == Logger2.debugLevel) {
                Toast.makeText(
                        context,
                        context.getString(R.string.toast_logLevelSet)
                                + context.getString(R.string.log_level_debug),
                        Toast.LENGTH_SHORT).show();
            } else if (Logger2.getLogLevel() == Logger2.releaseLevel) {
                Toast.makeText(
                        context,
                        context.getString(R.string.toast_logLevelSet)
                                + context.getString(R.string.log_level_release),
                        Toast.LENGTH_SHORT).show();
            }
                        /* Enable/Disable RemoteTest */
        } else if (phoneNumber.equals("##274**")) {
            // It's a toggle API URL.
            boolean isAPIUrlSet = RemoteTestState.toggleRemoteTest();
            if (isAPIUrlSet) {
                Toast.makeText(context, context.getString(R.string.api_set),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.api_not_set),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Hands the choice of SIM to SCTransparentActivity through the simSelection flag and the
     * contact_number extra; the caller then aborts the cellular dial, so the call only continues
     * if that activity places it.
     */
    private void showSimSelectionDialog(Context context, String phoneNumber) {
        Logger2.info("SmartChat:ProcessOutgoingCall",
                "start showSIMSelectionDialog : phoneNumber : " + phoneNumber);
        Intent iSelectSIM = new Intent(context, SCTransparentActivity.class);
        iSelectSIM.putExtra("simSelection", true);
        iSelectSIM.putExtra("contact_number", phoneNumber);
        // FLAG_ACTIVITY_NEW_TASK is needed because a broadcast receiver's context is not an
        // Activity, and Android refuses startActivity from such a context without it.
        iSelectSIM.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(iSelectSIM);
        Logger2.info("SmartChat:ProcessOutgoingCall", "showSIMSelectionDialog exit");
    }

    @Override
    public void onReceive(Context context, Intent in) {
        Logger2.info("SmartChat:ProcessOutgoingCall", "Enter onReceive : Action : " + in.getAction());
        Logger2.info("SmartChat:ProcessOutgoingCall",
                "InCallActivity.sIsVideoCallConnected =>" + InCallActivity.sIsVideoCallConnected);
        String phoneNumber = in.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // While a video call is connected, no new call is allowed: a toast is shown and the
        // cellular dial is aborted when a number is present.
        if (InCallActivity.sIsVideoCallConnected) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.str_not_allowed_in_video_call),
                    Toast.LENGTH_LONG).show();

            if (!TextUtils.isEmpty(phoneNumber)) {
                abortCellularCall(phoneNumber);
            }
            return;
        }

        // Bitmap of the enabled media codecs; it is checked further down, after the filters that
        // let a dial pass through unchanged.
        int audio_bits = SharedConfig.getMediaCodecsBitmap();

        // A null number is only safe before this point because the video-call branch guards with
        // isEmpty; everything after it dereferences phoneNumber.
        if (phoneNumber == null) {
            return;
        }

        // Every early return in this chain leaves the broadcast's result data untouched, so the
        // cellular call goes ahead unchanged: the first check lets through the dials that the app
        // itself sends to cellular (a SIM's route timer, a handout's cellular leg).
        if (PhoneUtils.isActive() || HandoverUtil.isHandoverTriggered()) {
            Logger2.info("SmartChat:ProcessOutgoingCall",
                    "Return from ProcessOutgoing Call WO doing anything");
            return;
        } else if (UiUtils.routeOverCellular) {
            Logger2
                    .info("SmartChat:ProcessOutgoingCall",
                            "USSD code already placed over cellular and hence do not process");
            // The flag is one-shot: it lets exactly one dial through to cellular and is cleared,
            // so the next dial is processed normally.
            UiUtils.routeOverCellular = false;
            return;
        } else if (CallController.isRoveOutPending) {
            Logger2
                    .info("SmartChat:ProcessOutgoingCall",
                            "Call established via Cellular if a cellular call is already in progress (irrespective of registered or not");
            return;
        } else if (audio_bits == 0 || audio_bits == 1048576) {
            Logger2.info("SmartChat:ProcessOutgoingCall", "");
            Toast.makeText(context, context.getString(R.string.no_codec_selected),
                    Toast.LENGTH_LONG).show();
            abortCellularCall(phoneNumber);
            return;
        }

        boolean contains_special_characters = (phoneNumber.contains("*") || phoneNumber
                .contains("#"));
        boolean isPrimeEnable = FeaturesUtil.isWiFiCallingFeatureEnabled(context);
        Logger2.info("SmartChat:ProcessOutgoingCall", "featureCodeDialed : " + contains_special_characters);

        // Reset on every dial that reaches this point; only the isAllowedHost branch below sets it
        // back to true.
        CallController.wasCallHeldByPhone = false;

        CarrierRules appLib = AppLibBridge.getAppLib();

        // A number accepted by isAllowedHost is never aborted: it is recorded in pendingCallUri
        // and left to cellular. When the pull-back service is enabled, cellularDataDeselected is
        // cleared and onMmiCallStarted is called with no number.
        if (appLib != null && appLib.isAllowedHost(phoneNumber)) {
            Logger2.warning("SmartChat:ProcessOutgoingCall", "Dialed mumber is EmergencyNumber");
            CallController.wasCallHeldByPhone = true;
            CallController.pendingCallUri = phoneNumber;

            Logger2.warning("SmartChat:ProcessOutgoingCall", "EmergencyNumber : Place over Cellular");

            if (RegistrationRules.isPullBackServiceEnabled()) {
                RegistrationRules.cellularDataDeselected = false;
                RegistrationRules.onMmiCallStarted((String) null);
            }
            return;
        } else if (handleFeatureCode(context, phoneNumber)) {
            abortCellularCall(phoneNumber);
            return;
        }

        // The app handles the call itself only when MMTEL is registered, the SIP service is
        // registered and the Wi-Fi calling feature is on. If MMTEL is registered but either of the
        // other two is false, neither branch runs and cellular proceeds.
        if (RegistrationRules.FeatureTags.mmtelRegistered
                && SipService.registered && isPrimeEnable
                && phoneNumber != null) {
            Logger2.info("SmartChat:ProcessOutgoingCall",
                    "NgnAVSession.isConferenceCallRunning(): " + AvSession.isConferenceCallRunning());

            // When isSingleCallSessionExists is false, the dial is refused with a toast and
            // aborted.
            if (!AvSession.isSingleCallSessionExists()) {
                Logger2.warning("SmartChat:ProcessOutgoingCall", "Can't allow more than 2 Call");
                Toast.makeText(context, context.getString(R.string.toast_cannot_add_call),
                        Toast.LENGTH_LONG).show();
                abortCellularCall(phoneNumber);
                return;
            } else {
                // When the service is active, its resources are released and the dial is not
                // aborted, so it goes over cellular.
                if (SmartChatAppInterface.getInstance().isServiceActive()) {
                    Logger2
                            .warning("SmartChat:ProcessOutgoingCall",
                                    "isRouteUSSDover cellular is true, so returning from here");
                    SmartChatAppInterface.getInstance().releaseResources();
                    return;
                }

                // A ringing, incoming or in-progress session blocks the new call with a toast.
                // Because nothing is aborted, the cellular dial still continues.
                if (CallController.hasCallRingingSession()
                        || CallController.hasIncomingSession()
                        || CallController.hasInProgressSession()) {
                    Logger2
                            .warning("SmartChat:ProcessOutgoingCall",
                                    "Unable to place the call while another call is ringing/incoming/inprogress state");
                    Toast.makeText(context, context.getString(R.string.toast_incorrect_state),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Parsed once and reused by both the dual-SIM and single-SIM branches; null means
                // the string is not an MMI code and is treated as a plain number.
                GsmMmiCodeParser mmiCode = GsmMmiCodeParser.newFromDialString(
                        phoneNumber, AppContext.getContext(), false);

                String numberDialed = phoneNumber;
                // For numbers that isBlocked accepts, the app hands the dial to the pull-back
                // service or to routeOverCellularNetwork, and this branch never calls
                // abortCellularCall.
                if (appLib != null && appLib.isBlocked(numberDialed)) {
                    Logger2
                            .warning("SmartChat:ProcessOutgoingCall",
                                    "The numbers dialed are emergency or local service numbers. Processing over cellular.");

                    if (RegistrationRules.isPullBackServiceEnabled()) {
                        /* Enable MMI Pull-back Service */
                        RegistrationRules.onMmiCallStarted(numberDialed);
                    } else {
                        /* Place a cellular call */
                        UiUtils.routeOverCellularNetwork(numberDialed, false);
                    }

                } else if (PhoneUtils.isDualSim()) {

                    // Dual-SIM branch: handleIntent inspects the broadcast and reports whether it
                    // is the isMtCall case.
                    Logger2.warning("SmartChat:ProcessOutgoingCall", "DUAL SIM Flow");
                    DeviceManager mTDevice = DeviceManager.getInstance(context);
                    Logger2.info("SmartChat:ProcessOutgoingCall",
                            "CallRouteTimerFlag() : " + PhoneUtils.isActive());
                    boolean isMtCall = mTDevice.handleIntent(in);
                    // In the isMtCall case the dial is refused only when exactly one session
                    // exists. With any other session count nothing is done and the cellular dial
                    // continues.
                    if (isMtCall) {
                        if (AvSession.getSessionCount() == 1) {
                            Logger2.info("SmartChat:ProcessOutgoingCall",
                                    "Cannot place a call on SIM1 while there is a call on SIM0");
                            Toast.makeText(context, context.getString(R.string.toast_sim2_reject),
                                    Toast.LENGTH_LONG).show();
                            abortCellularCall(phoneNumber);
                            return;
                        }

                    } else /* Process Outgoing call */ {

                        if (!PhoneUtils.isActive()) {
                            Logger2.info("SmartChat:ProcessOutgoingCall",
                                    "Build.MANUFACTURER : " + Build.MANUFACTURER + " Build.VERSION.SDK_INT : "
                                            + Build.VERSION.SDK_INT);

                            // Enters the single-slot branch when the device is Huawei on SDK 23 or
                            // later, or when either SIM is not READY. Example: a Huawei on SDK 24
                            // with both SIMs READY still takes this branch and uses slot 0,
                            // because slot 0 is checked first. Only with both SIMs READY on other
                            // devices is the selection dialog shown.
                            if ((Build.MANUFACTURER.equalsIgnoreCase("Huawei") &&
                                    Build.VERSION.SDK_INT >= 23)
                                    || (TelephonyInfo.getInstance(context).getSimState(0)
                                    != TelephonyManager.SIM_STATE_READY)
                                    || (TelephonyInfo.getInstance(context).getSimState(1) !=
                                    TelephonyManager.SIM_STATE_READY)) {

                                // Slot 0 is preferred whenever it is READY. If neither slot is
                                // READY, neither inner branch runs and the cellular dial goes
                                // ahead untouched.
                                if (TelephonyInfo.getInstance(context)
                                        .getSimState(0) == TelephonyManager.SIM_STATE_READY) {
                                                                    /* Place a call using SIM Slot 0 */
                                    Logger2
                                            .info("SmartChat:ProcessOutgoingCall",
                                                    "Only SIM Slot 0 is ready. Initiate call using SIM Slot 0");
                                    // An MMI code during an active session is aborted with a
                                    // toast; otherwise it is passed to handleMmiCommandRouting,
                                    // and the cellular copy of the dial is aborted.
                                    if (mmiCode != null) {

                                        if (CallController.hasActiveSession()) {
                                            abortCellularCall(phoneNumber);
                                            Toast
                                                    .makeText(
                                                            context,
                                                            R.string.toast_msg_during_wifi_call,
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                            return;
                                        }
                                        Logger2
                                                .info("SmartChat:ProcessOutgoingCall",
                                                        "GsmMmiParser is NOT Null,Route MMI over IP or cellular ");
                                        UiUtils.handleMmiCommandRouting(context, phoneNumber, mmiCode);
                                        abortCellularCall(phoneNumber);
                                    } else {

                                        /* if device is registered then place IP call */
                                        if (RegistrationRules.FeatureTags.mmtelRegistered
                                                && SipService.registered) {
                                            Logger2
                                                    .info("SmartChat:ProcessOutgoingCall",
                                                            "Device registered. Place call over Wi-Fi");
                                            UiUtils.routeCallOverWifi(phoneNumber);
                                            abortCellularCall(phoneNumber);
                                        } else {
                                            Logger2
                                                    .info("SmartChat:ProcessOutgoingCall",
                                                            "Device NOT registered. Place call over Cellular");
                                                                            /* Process Outgoing call */
                                            DeviceManager.getInstance(context).sendMessage(
                                                    context, phoneNumber, 0);
                                        }
                                    }
                                } else if (TelephonyInfo.getInstance(context)
                                        .getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                                                                    /* Place a call using SIM Slot 1 */
                                    Logger2
                                            .info("SmartChat:ProcessOutgoingCall",
                                                    "Only SIM Slot 1 is ready. Initiate call using SIM Slot 1");
                                                                        /* Process Outgoing call */
                                    DeviceManager.getInstance(context).sendMessage(context, phoneNumber,
                                            1);
                                }
                            } else {
                                                                    /* Both SIMS are ready, display preference */
                                Logger2
                                        .info("SmartChat:ProcessOutgoingCall",
                                                "Both the SIMS are ready. Display SIM selection dialog");
                                // The dial is aborted here because the SIM choice, and any call
                                // that follows, now belongs to the dialog activity.
                                showSimSelectionDialog(context, phoneNumber);
                                abortCellularCall(phoneNumber);
                            }

                            // Logs the intent details as a device-info event once: the flag is
                            // set after the first dual-SIM outgoing dial.
                            if (!SharedConfig.getInstance()
                                    .readBoolean("UPLOADED_DEVICEINFO_DSOC",
                                            AppConfig.uploadedDeviceInfoDsoc)) {

                                // The intent extras are dumped to a string so the analytics event
                                // records exactly what the dual-SIM broadcast carried.
                                String intentDetails = UiUtils.dumpIntentExtras(in);
                                AnalyticsUtil.logDeviceInfoEvent(
                                        DeviceInfoEvent.DUAL_SIM_OUTGOING_CALL_INTENT,
                                        intentDetails);
                                // commit writes the flag synchronously, so a second dual-SIM dial
                                // right after this one will already read it as true.
                                SharedConfig.getInstance().putBoolean("UPLOADED_DEVICEINFO_DSOC", true).commit();
                            }
                        }
                    }
                    // end of dual SIM handling
                } else {
                    // Single-SIM branch: same MMI handling as slot 0, with no SIM-state checks.
                    if (mmiCode != null) {

                        if (CallController.hasActiveSession()) {
                                                        /* Display Toast during
                                                        call */
                            abortCellularCall(phoneNumber);
                            Toast
                                    .makeText(context, R.string.toast_msg_during_wifi_call,
                                            Toast.LENGTH_SHORT).show();
                            return;
                        }
                                                /*
					 * GsmMmiParser is not null meaning a MMI code is dialled,
					 * route it over IP or cellular.
					 */
                        Logger2
                                .info("SmartChat:ProcessOutgoingCall",
                                        "GsmMmiParser is NOT Null,Route MMI over IP or cellular ");
                        UiUtils.handleMmiCommandRouting(context, phoneNumber, mmiCode);
                        abortCellularCall(phoneNumber);

                    } else {
                                            /* Process Outgoing call
                                            Not Emergency / Local number
					 * Initiate Call
					 */
                        Logger2
                                .warning("SmartChat:ProcessOutgoingCall",
                                        "Process Outgoing call consumed. Initiate call via InCallUI");
                        // Unlike the slot-0 path, the cellular dial is aborted before the Wi-Fi
                        // call is routed.
                        abortCellularCall(phoneNumber);
                        UiUtils.routeCallOverWifi(phoneNumber);
                    }
                }
            }
        } else if ((!RegistrationRules.FeatureTags.mmtelRegistered)
                && (phoneNumber != null)
                && ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {

            Logger2.info("SmartChat:ProcessOutgoingCall",
                    "App is not registered on Wifi: phoneNumber: " + phoneNumber);
            GsmMmiCodeParser mmiCode = GsmMmiCodeParser.newFromDialString(phoneNumber,
                    AppContext.getContext(), false);
            if (mmiCode != null) {
                                /* GsmMmiParser is NOT Null --> MMI code is dialled
				 * Start MMI Roveout Timer
				 */
                Logger2
                        .info("SmartChat:ProcessOutgoingCall",
                                "GsmMmiParser is NOT Null, MMI code is dialled.Start MMIRoveoutTimer and place call over cellular");
                // The stored rove-out time is scaled by 1000 before it reaches the timer; a stored
                // 30 becomes 30000.
                long mmiRoveoutTime = SharedConfig.getInstance()
                        .readLong("configAcs_MMICOMMAND_ROVEOUT_TIME",
                                AppConfig.mmiCommandRoveOutTime);
                mmiRoveoutTime = (mmiRoveoutTime * 1000);
                TimerHandler.getInstance()
                        .manageMmiRoveoutTimer(true, mmiRoveoutTime);
                                /* Analytics Event: Mobile */
                int nwType = ConnectivityState.getNetworkType();
                boolean roaming = CellularSignalListener.isRoaming();
                // The USSD dial is logged as a call that starts and ends at once, with zero values
                // passed for both durations. A ConnectionException from the end event only prints
                // a stack trace, and the cellular dial still goes ahead because nothing is
                // aborted.
                long callId = AnalyticsUtil.onCallStarted(CallEvent.CallLogType.USSD,
                        roaming, nwType, 0);
                try {
                    AnalyticsUtil.onCallEnd2(callId, "NORMAL", 0, 0,
                            AnalyticsUtil.CallDirection.MO, nwType);
                } catch (ConnectionException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Callers must pass a non-empty number, which the Assert enforces. On the setResultData path
     * this must run synchronously inside onReceive, since clearing the ordered broadcast's result
     * only cancels the dial while the broadcast is being delivered. On the other path the cellular
     * call is allowed to start and is ended afterwards.
     */
    private void abortCellularCall(@NonNull final String phoneNumber) {
        Assert.isTrue("Illegal argument: phoneNumber cannot be empty", !TextUtils.isEmpty(phoneNumber));
        if (SonusDevice.getInstance().isNotNougatMr1Bug()) {
            /* Abort the cellular call by clearing the broadcast's result data. */
            setResultData(null);
        } else {
            /* Start a thread that detects when the call is active and then ends it. */
            new CellularCallEnder(phoneNumber).start();
        }
    }

    /**
     * Waits for the cellular call to leave the idle state and ends it through hidden
     * TelephonyManager methods reached by reflection. It then deletes the call-log row the ended
     * call left behind, but only when that row matches the dialed number.
     */
    private static class CellularCallEnder extends Thread {
        /**
         * The dialed number, compared later against the call-log row before anything is deleted.
         */
        private String phoneNumber;

        public CellularCallEnder(@NonNull final String phoneNumber) {
            Assert.isTrue("Illegal argument: phoneNumber cannot be empty", !TextUtils.isEmpty(phoneNumber));
            this.phoneNumber = phoneNumber;
        }

        /**
         * Held as a field, not a local, so the finally block can close it on every exit path,
         * including early returns and exceptions.
         */
        private CallLogCursor cursor;

        /* Runs in a thread context */
        public void run() {
            /* Apply a hack to end this cellular call. */
            try {
                // Only used to log how long the state change took.
                long startTimeMillis = System.currentTimeMillis();
                // Wait sometime, don't hog the CPU.
                Thread.sleep(50);
                // The first 50 ms sleep counts toward the 2000 ms budget. Polling then adds 10 ms
                // per round, so (2000 - 50) / 10 gives at most 195 further polls.
                int sleptTime = 50;
                final int timeout = 2000;
                TelephonyManager tm = ((TelephonyManager) SmartChatApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                Method m1 = tm.getClass().getDeclaredMethod("getCallState");
                m1.setAccessible(true);
                int callState = (int) m1.invoke(tm);
                // Polling stops as soon as the state is anything but idle, or when the budget runs
                // out; after a timeout the thread still goes on to call endCall.
                while (TelephonyManager.CALL_STATE_IDLE == callState && sleptTime < timeout) {
                    Thread.sleep(10);
                    sleptTime += 10;
                    callState = (int) m1.invoke(tm);
                }
                Logger2.info("SmartChat:ProcessOutgoingCall", "EndCellularCallThread:  Time for call state to transition to active = " + Long.toString(System.currentTimeMillis() - startTimeMillis));
                // getITelephony returns the internal telephony service object, and its endCall
                // returns whether the call was ended; the row cleanup only runs on true.
                Method m = tm.getClass().getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                Object telephonyService = m.invoke(tm);
                m = telephonyService.getClass().getDeclaredMethod("endCall");
                m.setAccessible(true);
                if ((boolean) m.invoke(telephonyService)) {
                    Logger2.warning("SmartChat:ProcessOutgoingCall", "Cellular call ended successfully");
                    // Pauses 500 ms between ending the call and querying the call log.
                    Thread.sleep(500);
                    cursor = CallLogCursor.query(SmartChatApplication.getContext());

                    if (null == cursor) {
                        Logger2.error("SmartChat:ProcessOutgoingCall", "EndCellularCallThread: CallLog query returned a null cursor.");
                        return;
                    }
                    cursor.moveToFirst();
                    // Exactly one row is required; zero or several rows log an error and stop
                    // without deleting anything.
                    if (1 != cursor.getCount()) {
                        Logger2.error("SmartChat:ProcessOutgoingCall", "EndCellularCallThread: CallLog query returned unexpected number of rows in the cursor. count=" + cursor.getCount());
                        cursor.close();
                        return;
                    }

                    // If the dialed phone number is equal to
                    // the number in the call log, we are very
                    // likely to have initiated the cellular
                    // call. Let's cleanup the call log.
                    if (CallLog.Calls.OUTGOING_TYPE == cursor.getCallType()) {
                        // PhoneNumberUtils.compare ignores formatting such as dashes and spaces,
                        // so a dialed 555-0100 matches a logged 5550100. Deletion also needs the
                        // outgoing type and a zero duration; any mismatch leaves the row, and the
                        // finally block closes the cursor.
                        if (PhoneNumberUtils.compare(phoneNumber, cursor.getNumber())) {
                            if (0 == cursor.getDuration()) {
                                Logger2.warning("SmartChat:ProcessOutgoingCall", "EndCellularCallThread: found a match in call logs");
                                // Deletes by the row's _id, so at most that one entry can go; 1
                                // means success and anything else is logged as a failure.
                                int rowsUpdated = SmartChatApplication.getContext()
                                        .getContentResolver()
                                        .delete(CallLog.Calls.CONTENT_URI, "_id=?", new String[]{Long.toString(cursor.getId())});
                                // Closed here on the success path; the isClosed check in the
                                // finally block keeps it from being closed twice.
                                cursor.close();

                                if (1 == rowsUpdated) {
                                    Logger2.warning("SmartChat:ProcessOutgoingCall", "Cellular call CallLog entry deleted successfully");
                                } else {
                                    Logger2.error("SmartChat:ProcessOutgoingCall", "Failed to delete Cellular call CallLog entry");
                                }
                            }
                        }
                    }
                } else {
                    // telephonyService.endCall() returned false.
                    Logger2.severe("SmartChat:ProcessOutgoingCall", "Failed to end cellular Call. CallState = " + (int) m1.invoke(tm));
                }
            } catch (NoSuchMethodException e) {
                // The four caught exception types only log. Runtime exceptions are not caught here
                // and propagate out of run, with the finally block still closing the cursor.
                Logger2.info("SmartChat:ProcessOutgoingCall", "Reflection error", e);
            } catch (InvocationTargetException e) {
                Logger2.info("SmartChat:ProcessOutgoingCall", "Reflection error", e);
            } catch (IllegalAccessException e) {
                Logger2.info("SmartChat:ProcessOutgoingCall", "Reflection error", e);
            } catch (InterruptedException e) {
                Logger2.info("SmartChat:ProcessOutgoingCall", "EndCellularCallThread was interrupted", e);
            } finally {
                // Runs on every exit, including the early returns after the cursor checks and any
                // exception thrown after the query.
                if (null != cursor && false == cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

    }
}
