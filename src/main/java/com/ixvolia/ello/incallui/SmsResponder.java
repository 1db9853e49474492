/*
 * Sends a reply message to a caller and decides whether a reply is allowed for a ringing call.
 * respondViaMessage picks the path. When this app is not the default SMS app it hands the text to
 * the default one through a SENDTO intent. When it is the default, it sends a given text itself,
 * or with no text opens a compose screen and sets customRejectPending. loadCannedResponses2 builds
 * the reply list from stored preferences over server or resource defaults.
 */
package com.ixvolia.ello.incallui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.DeviceVariant;
import com.ixvolia.ello.ui.AdHocMessageFragment;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.SmsSender;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.sip.SipService;

import java.util.ArrayList;

// Handles user response via SMS.
public class SmsResponder {

    private static final String PREFS_NAME = null;
    /**
     * Set to true when the compose screen is launched for a null message; nothing in this class
     * sets it back to false.
     */
    public static boolean customRejectPending = false;

    private static final String TAG = "g";

    /**
     * The list length follows the defaults, so stored entries beyond that count are never read.
     * For example, three defaults read keys 0, 1 and 2, and each falls back to its default when
     * unset.
     */
    public static ArrayList<String> loadCannedResponses2() {
        log("loadCannedResponses()...");
        SharedPreferences prefs = SmartChatApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Resources res = SmartChatApplication.getInstance().getResources();
        // The server-supplied list wins; the device variant's resource array is used only when
        // that list is null or empty.
        String[] defaults = AppLibBridge.getAppLib().getServerList();
        if (defaults == null || defaults.length < 1) {
            defaults = res.getStringArray(DeviceVariant.getCannedResponsesArrayId());
        }
        final int numResponses = defaults.length;
        ArrayList<String> responses = new ArrayList<String>(numResponses);

        // Read the stored preferences, or use the default values if the
        // preferences haven't been set yet.
        for (int i = 0; i < numResponses; i++) {
            responses.add(i, prefs.getString("KEY_CANNED_RESPONSE_PREF_" + i, defaults[i]));
        }
        return responses;
    }

    @SuppressLint("NewApi")
    private static void sendMsgAsIntent(String phNum, String msg) {
        Logger2.info(TAG, "Enter sendMsgAsIntent");
        String uriString = "smsto:" + phNum;

        // getDefaultSmsPackage can return null when no default SMS app is set, and then the intent
        // stays open to any SENDTO handler.
        String defaultPkg = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());

        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        if (msg != null)
            intent.putExtra("sms_body", msg);
        if (defaultPkg != null)
            intent.setPackage(defaultPkg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            SmartChatApplication.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger2.warn(TAG, "sendMsgAsIntent: no activity to handle SMS intent");
        }
        Logger2.info(TAG, "Exit sendMsgAsIntent");
        return;
    }

    /**
     * Wi-Fi sending is requested only when the feature is enabled and SipService reports
     * registration; otherwise false is passed.
     */
    private static void sendSms(String destInfo, String smsBody) {
        Logger2.info(TAG, "Enter sendSMS message: " + smsBody);
        SmsSender.sendSms(SmartChatApplication.getContext(), destInfo, smsBody,
                FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext()) && SipService.registered, 0);
    }

    public static void respondViaMessage(String remoteNumber, String message) {

        // The null check applies only on the default-app branch; when another app is the default,
        // a null message just opens its compose screen with no body.
        if (!PhoneUtils.isDefaultSmsApp())
            sendMsgAsIntent(remoteNumber, message);
        else
        if (message != null) {
            Logger2.info(TAG, "message != null");
            sendSms(remoteNumber, message);
        } else {
            Logger2.info(TAG, "message == null");
            customRejectPending = true;
            Intent customIntent = new Intent(SmartChatApplication.getContext(), AdHocMessageFragment.class);
            customIntent.putExtra("number", remoteNumber);
            // MULTIPLE_TASK together with NEW_TASK starts a fresh task even if one for this screen
            // already exists.
            customIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            customIntent.setAction("intent_custom_reject_message");
            SmartChatApplication.getContext().startActivity(customIntent);
        }
    }

    /**
     * @return true if we're allowed to send a response via SMS to the current
     *     ringing call.
     */
    public static boolean allowRespondViaSmsForCall2(Call call) {
        // A call passes only if it is INCOMING or CALL_WAITING, has a non-empty number and its
        // presentation is not restricted, and each failed check logs and returns false. For
        // example, an incoming call with a number but restricted presentation is refused.
        log("allowRespondViaSmsForCall(" + call + ")...");

        if (call == null) {
            Logger2.warn(TAG, "allowRespondViaSmsForCall: null ringingCall!");
            return false;
        } else if (call.getState() != Call.State.INCOMING &&
                   call.getState() != Call.State.CALL_WAITING){
            // only the two ringing states qualify
            Logger2.warn(TAG, "allowRespondViaSmsForCall: ringingCall not ringing! state = "
                  + call.getState());
            return false;
        }

        String number = call.getNumber();

        log("- number: '" + number + "'");

        if (TextUtils.isEmpty(number)) {
            Logger2.warn(TAG, "allowRespondViaSmsForCall: no incoming number!");
            return false;
        }

        int presentation = call.getNumberPresentation();
        log("- presentation: " + presentation);

        if (presentation == Call.PRESENTATION_RESTRICTED) {
            Logger2.info(TAG, "allowRespondViaSmsForCall: PRESENTATION_RESTRICTED.");
            return false;
        }

        return true;
    }

    /**
     * Debug-level shorthand used by the canned-response load and the reply-permission check.
     */
    private static void log(String msg) {
        Logger2.debug(TAG, msg);
    }
}
