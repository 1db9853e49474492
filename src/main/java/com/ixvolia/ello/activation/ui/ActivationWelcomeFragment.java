/*
 * Shows the welcome screen after activation and sends the user on. onCreateView first checks
 * runtime permissions on Marshmallow or higher; if any are missing, it shows the permission
 * screen, broadcasts a finish to the activation activity and returns the layout unwired. Otherwise
 * it stores the SIM country code in AOC mode, reshapes the text when messaging is unsupported, and
 * wires a continue button that may start the activation validity timer before calling onNext. Like
 * the start screen, onNext and onResume share static pending extras, flow and a shown flag to
 * resume after the permission screen. The static launchMainActivity picks the app's first activity
 * from calling, SMS and carrier settings.
 */
package com.ixvolia.ello.activation.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rbbn.wfc.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.ui.AboutView;
import com.ixvolia.ello.ui.ConversationListActivity;
import com.ixvolia.ello.ui.DefaultSmsAppPromoActivity;
import com.ixvolia.ello.ui.HOSettingsScreen;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.WiFiCallingSettingsScreen;
import com.ixvolia.ello.widget.StringResourceEvaluatingTextView;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.util.AppManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.rssi.services.TimerHandler;

import java.util.Locale;

/**
 * The ActivationWelcomeFragment is the initial welcome fragment that is shown then
 * activation is complete and will forward the user to the next state.
 */
public class ActivationWelcomeFragment extends ActivationFragment {

    /**
     * Log tag used for every Logger call in this fragment.
     */
    private static final String TAG = "SmartChat:FragmentServiceActivationWelcomeScreen";

    /**
     * Taken from the engine when the fragment is constructed; later used to store the SIM country
     * code.
     */
    private Preferences preferences = SmartChatEngine.getInstance().getPreferences();

    /**
     * Read from ConfigStore on every call, so it follows configuration changes made after the
     * class is loaded.
     */
    private static boolean IS_MESSAGING_UNSUPPORTED() {
        return !ConfigStore.AppSettings.isMessagingSupported();
    }

    /**
     * Static, so it is shared by all instances. onNext sets it after showing the permission
     * screen, and onResume clears it once everything is granted.
     */
    private static boolean mHaveShownPermissionDozeMode = false;
    /**
     * Extras saved by onNext for onResume to replay; the continue button always passes null.
     */
    private static Bundle mPendingExtras;
    /**
     * Flow saved by onNext for onResume to replay.
     */
    private static ActivationStartActivity.ActivationFlow mPendingFlow;

    /**
     * Instantiates a new ActivationWelcomeFragment.
     *
     * @return the activation welcome fragment
     */
    public static ActivationWelcomeFragment newInstance() {
        return new ActivationWelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Logger.info(TAG, "Enter onCreateView");

        final View layoutResult = inflater.inflate(R.layout.service_activation_welcome, container, false);

        // All three conditions match onNext and onResume: missing runtime permissions, the app not
        // being in the whitelist, or the device needing the write-settings permission.
        if ((PhoneUtils.isMarshmallowOrHigher()) && ((PhoneUtils.areAllPermsGranted() == false) || (PhoneUtils.isAppInWhiteList() == false) || (SonusDevice.getInstance().needsWriteSettingsPermission()))) {
            Logger.warn(TAG, "All permissions are not granted/ App is not in whitelist.");

            // show the permission notice without a message
            UiUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
            // The finish broadcast ends the activation activity, so the layout returned below is
            // never wired.
            ActivationStartActivity.sendFinishBroadcast(getActivity());
            return layoutResult;
        }
        // In AOC activation mode, store the country code read from the SIM
        if (ServiceActivationUtil.getPreferredActivationMode().equals("AOC")) {
            // Reads the country ISO of SIM slot 0. If it is null, the country code already stored
            // under config_COUNTRYCODE stays in place.
            String SimCountryIso = TelephonyInfo.getInstance(getActivity()).getSimCountryIso(0);
            if (SimCountryIso != null)
            {
                preferences.putStr("config_COUNTRYCODE",SimCountryIso);
                preferences.commit();
                Logger.debug(TAG, "Commited country code  during AOC is " + SimCountryIso);
            }
            else
            {
                Logger.debug(TAG, "Carrier Rules commited value is used");
            }
        }

        UiUtils.setStatusBarTint(getActivity(), getResources().getColor(R.color.ColorPrimary));
        // With messaging unsupported, the messaging icon and spacer are hidden and the texts
        // switch to calling-only strings.
        if (IS_MESSAGING_UNSUPPORTED()) {
            layoutResult.findViewById(R.id.spacer_view).setVisibility(View.GONE);
            layoutResult.findViewById(R.id.messaging_icon_label_container).setVisibility(View.GONE);
            StringResourceEvaluatingTextView textView = (StringResourceEvaluatingTextView) layoutResult.findViewById(R.id.activated_textView);
            textView.setTextAndEvaluate(com.ixvolia.ello.R.string.wificalling_is_activated);
            StringResourceEvaluatingTextView youreSmartChatSvc = (StringResourceEvaluatingTextView) layoutResult.findViewById(R.id.youre_almost_done_textView);
            
            // For one particular carrier name, compared case-insensitively, and a Spanish device
            // language, the second line is hidden instead of being replaced.
            if(ConfigStore.Activation.getCarrierName().equalsIgnoreCase("Claro") && Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
                Logger.debug(TAG, "This is Example Carrier and Spanish. We will not show this string");
                youreSmartChatSvc.setVisibility(View.GONE);
            }else{
                youreSmartChatSvc.setTextAndEvaluate(com.ixvolia.ello.R.string.youre_almost_done_wificalling_only);       
            }
        }

        Button btn = ((Button)layoutResult.findViewById(R.id.continue_btn));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Logger.debug(TAG, "onClick()");

                // The validity timer starts only while an activation is still pending; its
                // duration comes from ConfigPullManager.
                if (AppManager.getInstance().isPendingActivation()) {
                    long ConfigPullTimerDuration = ConfigPullManager.getInstance().getValidityTimerInterval(0L);

                    // start timer
                    TimerHandler.getInstance().manageActivationVersionValidityTimer(true, ConfigPullTimerDuration);
                }	


                // Always passes null extras and ACTIVATION_NONE, so onResume can replay only that
                // pair.
                ActivationWelcomeFragment.this.onNext(null, ActivationStartActivity.ActivationFlow.ACTIVATION_NONE);
            }
        });

        return layoutResult;
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume Enter");

        super.onResume();

        Logger.debug(TAG, "onResume:Engine.getInstance().isStarted(): " + SmartChatEngine.getInstance().isStarted() + " mHaveShownPermissionDozeMode: " + mHaveShownPermissionDozeMode);

        // Acts only after onNext has shown the permission screen; when everything is then granted,
        // it clears the flag and forwards the saved request to the listener.
        if ((PhoneUtils.isMarshmallowOrHigher()) && (mHaveShownPermissionDozeMode)) {
            if ((PhoneUtils.areAllPermsGranted() == false) || (PhoneUtils.isAppInWhiteList() == false) || (SonusDevice.getInstance().needsWriteSettingsPermission())) {
                Logger.warn(TAG, "All permissions are not granted/ App is not in whitelist.");
            } else {
                //we reset the flag here as well
                mHaveShownPermissionDozeMode = false;

                Logger.debug(TAG, "All permissions are granted/ App is in whitelist.");

                if (ActivationWelcomeFragment.this.listener != null) {
                    ActivationWelcomeFragment.this.listener.onNext(mPendingExtras, mPendingFlow);
                }
            }
        }
    }

    /**
     * Launch main activity.
     * @param context the context
     */
    public static void launchMainActivity(Context context) {
        Intent intent = null;

        Logger.debug(TAG, "launchMainActivity() IxvoliaAppUtils.isWiFiCallingLaunch : " + UiUtils.wifiCallingEnabled);

        if (UiUtils.wifiCallingEnabled) {

            if (FeaturesUtil.isIPCallingEnabled()) { 
                if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() &&
                        RegistrationRules.isPullBackServiceEnabled()){
                    intent = new Intent(context, DefaultSmsAppPromoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(context, AboutView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("isDefaultSMSApp", true);
                }
            } else {
                if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() &&
                        RegistrationRules.isPullBackServiceEnabled()){
                    intent = new Intent(context, DefaultSmsAppPromoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    if (CarrierRules.getInstance().isCallFeatureEnabled()) {
                        intent = new Intent(context, WiFiCallingSettingsScreen.class);
                    } else {
                        intent = new Intent(context, HOSettingsScreen.class);
                    }
                }
            }
        } else if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()){
            intent = new Intent(context, DefaultSmsAppPromoActivity.class);
        } else {
            intent = new Intent(context, ConversationListActivity.class);
        }
        // Applied to every branch, since the context may not be an Activity, and starting an
        // activity from such a context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
        Logger.debug(TAG, "launchMainActivity() With NewTask");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Logger.error(TAG, "startDialerActivity: " + anfe);
            return;
        }
    }

    /**
     * Same permission gate as the start screen, but without the SafetyNet step or the URL-change
     * shortcut; below Marshmallow it forwards straight to the listener.
     */
    private void onNext(Bundle extras, ActivationStartActivity.ActivationFlow flow) {
        // Saved before the checks, so onResume can deliver this request once permissions are
        // granted.
        mPendingExtras = extras;
        mPendingFlow = flow;

        if (PhoneUtils.isMarshmallowOrHigher()) {
            if ((PhoneUtils.areAllPermsGranted() == false) || (PhoneUtils.isAppInWhiteList() == false) || (SonusDevice.getInstance().needsWriteSettingsPermission())) {
                Logger.warn(TAG, "All permissions are not granted/ App is not in whitelist.");

                // show the permission notice without a message
                UiUtils.showPermissionRequestDozeModeScreen(getActivity(),"");

                mHaveShownPermissionDozeMode = true;
            } else {
                if (listener != null) {
                    listener.onNext(extras, flow);
                }
            }
        }
        else {
            if (listener != null) {
                listener.onNext(extras, flow);
            }
        }
    }
}
