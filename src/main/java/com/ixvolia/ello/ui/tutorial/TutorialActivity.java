/*
 * Hosts the tutorial and orders its screens as a state machine keyed on the fragment currently
 * filling the container. Each fragment calls advanceTutorial through TutorialScreenListener. That
 * method reads the top fragment's class name and replaces it with the next screen. After the WiFi
 * calling settings step it also asks to become the default dialer and for call permissions, and at
 * the end it finishes the activity. The static helpers are shared with the fragments, which use
 * them to choose what to show and to open the default SMS dialog. The launching intent's action
 * sets how the tutorial exits.
 */
package com.ixvolia.ello.ui.tutorial;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.telecom.TelecomManager;
import android.widget.Toast;

import com.rbbn.wfc.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.util.NgnConfig;

public class TutorialActivity extends AppCompatActivity implements TutorialScreenListener {
    private static final String TAG = "SmartChat:TutorialActivity";
    /**
     * Each exit point compares the launching intent's action with these two values; any other
     * action is logged as an error and the activity simply finishes.
     */
    public static final String ACTION_START_FROM_ABOUT = "action_start_from_about_screen";
    public static final String ACTION_START_FROM_ACTIVATION = "action_start_from_activation";
    /**
     * Below API 19 this returns true, so callers treat older devices as already having this app as
     * the default.
     */
    public static boolean isDefaultSmsApp(Context context) {
        boolean isDefaultSmsApp = true;

        if (Build.VERSION.SDK_INT >= 19) {
            String smsApp = Telephony.Sms.getDefaultSmsPackage(context);
            isDefaultSmsApp = context.getPackageName().equals(smsApp);
        }

        return isDefaultSmsApp;
    }

    public static boolean isWifiCallingDisabled(Context context) {
        return ! RegistrationRules.isPullBackServiceEnabled();
        }

    /**
     * Setup counts as incomplete while messaging is not enabled in the app library. This hides the
     * messaging icons and ends the tutorial after the calling screen.
     */
    public static boolean isSetupIncomplete(Context context) {
        return ! AppLibBridge.getAppLib().isMessagingEnabled();
    }

    /**
     * Opens the system dialog asking the user to make this package the default SMS app; callers
     * only see the outcome when their fragment resumes.
     */
    public static void requestDefaultSmsApp(Context context) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start the launcher from any context, not only from an
     * activity.
     */
    public static void goToHomeScreen(Context context){
        Intent homeScreenIntent = new Intent(Intent.ACTION_MAIN);
        homeScreenIntent.addCategory(Intent.CATEGORY_HOME);
        homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeScreenIntent);
    }

    @Override
    public void advanceTutorial() {
        FragmentManager manager = this.getFragmentManager();
        Fragment topFragment = manager.findFragmentById(R.id.fragment_container);
        // The name is read once, before any transaction, and each check below compares it with a
        // different class. So at most one branch acts per call, even though they are plain ifs and
        // showFragment runs in between. This needs a fragment already in the container, which
        // onCreate provides.
        String topFragmentTag = topFragment.getClass().getSimpleName();

        Logger.debug(TAG, "topFragmentTag : " + topFragmentTag);
        if(WifiCallStatusFragment.class.getSimpleName().equals(topFragmentTag))
        {
            boolean isWiFiCallingNetworkSupported = CarrierRules.getInstance().isCallFeatureEnabled();
            boolean isVoDC = PhoneUtils.isRatsEnabledOverCellular();
            // The handout status falls back to NgnConfig.DEFAULT_HANDOUT_STATUS when the
            // configuration service holds no value for this key.
            int iHandOutStatus = SmartChatEngine.getInstance().getConfigurationService().getInt("configAcs_HANDOUT_STATUS", NgnConfig.DEFAULT_HANDOUT_STATUS);

            Logger.debug(TAG, "isWiFiCallingNetworkSupported : " + isWiFiCallingNetworkSupported+" isVoDC : "+isVoDC+" hoStatus : "+iHandOutStatus);

            //Check the Network supports WiFi Calling OR Vo_DC is enabled OR HandOut is enabled
            if (!isWiFiCallingNetworkSupported && !isVoDC && (iHandOutStatus !=
                                                              CallController.handoutStatusEnabled)) {
                showFragment(HowToMakeCallsFragment.newInstance(), true);
            } else {
                showFragment(WifiCallingSettingsFragment.newInstance(), true);

                }
            }
        if(WifiCallingSettingsFragment.class.getSimpleName().equals(topFragmentTag))
        {
            // The next screen is committed first, so it is shown whatever happens with the default
            // dialer dialog.
            showFragment(HowToMakeCallsFragment.newInstance(), true);

            if(Build.VERSION.SDK_INT >= 23)
            {
                TelecomManager telecomManager = this.getSystemService(TelecomManager.class);
                // If this app is already the default dialer, the method returns here, so the
                // permission checks below are skipped as well.
                if (this.getPackageName().equals(telecomManager.getDefaultDialerPackage()))
                {
                    // already the default dialer, so just return
                    return;
                }
                Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                                this.getPackageName());
                // Starts the system change-default-dialer dialog; the screen flow does not wait
                // for its result.
                startActivityForResult(intent, 111);
            }
            if(Build.VERSION.SDK_INT >= 23)
            {
                Logger.info(TAG, "CALL_LOG permissions not yet granted...");
                // These three checks only log which call permissions are missing; nothing is
                // requested for the call log permissions here.
                if (AppContext.getContext().checkSelfPermission(
                        Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "PROCESS_OUTGOING_CALLS");
                }
                if (AppContext.getContext().checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "READ_CALL_LOG");
                }
                if (AppContext.getContext().checkSelfPermission(Manifest.permission.WRITE_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.info(TAG, "WRITE_CALL_LOG");
            }

                if (AppContext.getContext().checkSelfPermission(
                        Manifest.permission.PROCESS_OUTGOING_CALLS) !=
                    PackageManager.PERMISSION_GRANTED) {
                    Logger.info(TAG, "PROCESS_OUTGOING_CALLS permission not yet granted...");

                    // When the rationale should be shown, a toast explains the need instead of
                    // asking. Otherwise the system prompt opens with request code 127, whose
                    // result onRequestPermissionsResult reports.
                    if (shouldShowRequestPermissionRationale(
                            Manifest.permission.PROCESS_OUTGOING_CALLS)) {

                        Logger.info(TAG, "Should show PROCESS_OUTGOING_CALLS permission "
                                            + "rationale...");
                        String rationale = "PROCESS_OUTGOING_CALLS permission is needed to display "
                                           + "call history made with WiFi Calling.";
                        Toast.makeText(this, rationale, Toast.LENGTH_SHORT).show();

                    } else {
                        Logger.info(TAG, "Request PROCESS_OUTGOING_CALLS permission...");
                        requestPermissions(
                                new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS},
                                127);
                }
            } else {
                    Logger.info(TAG, "PROCESS_OUTGOING_CALLS permission has been granted...");
                }
        }
        }
        if(HowToMakeCallsFragment.class.getSimpleName().equals(topFragmentTag)) {
            // With messaging enabled, the tutorial goes on to the messaging screens. Otherwise it
            // ends here, and an activation launch also sends the user to the home screen.
            if (! TutorialActivity.isSetupIncomplete(this)) {
                showFragment(NewMessageAppFragment.newInstance(), true);
            } else if (ACTION_START_FROM_ABOUT.equals(getIntent().getAction())) {
                finish();
            } else if (ACTION_START_FROM_ACTIVATION.equals(getIntent().getAction())) {
                goToHomeScreen(this);
                finish();
            } else {
                Logger.error(TAG, "Error. Tutorial was started with an unknown " +
                                    "intent: action = " + getIntent().getAction());
                finish();
            }
        }

        if (NewMessageAppFragment.class.getSimpleName().equals(topFragmentTag)) {
            Logger.info(TAG, "CALL_LOG permissions granted...");

            // Check all call log permission
            if(Build.VERSION.SDK_INT >= 23)
            {
                // These checks only log; their results do not change the next screen.
                if (AppContext.getContext().checkSelfPermission(
                        Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                    Logger.info(TAG, "PROCESS_OUTGOING_CALLS");
                }
                if (AppContext.getContext().checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED) {
                    Logger.info(TAG, "READ_CALL_LOG");
                }
                if (AppContext.getContext().checkSelfPermission(Manifest.permission.WRITE_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED) {
                    Logger.info(TAG, "WRITE_CALL_LOG");
                }
            }

            // The rationale screen appears only when this app is not the default SMS app and WiFi
            // calling is enabled. Otherwise, for activation launches,
            // RegistrationRules.triggerRoveIn runs before the final screen.
            if (! TutorialActivity.isDefaultSmsApp(this)
                    && ! TutorialActivity.isWifiCallingDisabled(this)) {
                showFragment(MessagingDefaultRationaleFragment.newInstance(), true);
            } else {
                if (ACTION_START_FROM_ACTIVATION.equals(getIntent().getAction())) {
                    RegistrationRules.triggerRoveIn();
                }
                showFragment(PositionMessagingFragment.newInstance(), true);
                }
        }

        if(MessagingDefaultRationaleFragment.class.getSimpleName().equals(topFragmentTag)) {
            // The pop is queued before the new commit, so the rationale entry is gone and back
            // from the final screen returns to the new message app screen.
            getFragmentManager().popBackStack();
            if (ACTION_START_FROM_ACTIVATION.equals(getIntent().getAction())) {
                RegistrationRules.triggerRoveIn();
            }
            showFragment(PositionMessagingFragment.newInstance(), true);
        }

        if(PositionMessagingFragment.class.getSimpleName().equals(topFragmentTag)) {
            // An activation launch just finishes here, without the home-screen jump used when the
            // tutorial ends after the calling screen.
            if (ACTION_START_FROM_ABOUT.equals(getIntent().getAction())) {
                finish();
            }
            else if(ACTION_START_FROM_ACTIVATION.equals(getIntent().getAction()))
            {
                finish();
                Logger.error(TAG, "finish and display homescreen ");
            }
            else{
                Logger.error(TAG, "Error. Tutorial was started with an unknown " +
                                    "intent: action = " + getIntent().getAction());
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed()");
        // The first screen has no back stack entry, so back on it leaves the activity; on later
        // screens back returns to the previous step.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tutorial_activity);
        // On recreation the fragment manager restores the shown fragment, so the first screen is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            showFragment(WifiCallStatusFragment.newInstance(), false);
        }
    }

    @Override
    public void onDestroy()
    {
        Logger.debug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each known request code shows a toast saying whether its first permission was granted;
        // an empty result array, as when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 126:
                Logger.info(TAG, "onRequestPermissionsResult for READ_CALL_LOG");
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String msg = "Permission NOT granted for READ_CALL_LOG";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                } else {
                    String msg = "Permission granted for READ_CALL_LOG";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
                break;
            case 127: {
                Logger.info(TAG, "onRequestPermissionsResult for PROCESS_OUTGOING_CALLS");
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String msg = "Permission NOT granted for PROCESS_OUTGOING_CALLS";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                } else {
                    String msg = "Permission granted for PROCESS_OUTGOING_CALLS";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Tags and back stack names use the fragment's simple class name, the same kind of string
     * advanceTutorial compares against.
     */
    private void showFragment(TutorialFragment fragment, boolean addToBackStack) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment,
                            fragment.getClass().getSimpleName());
        // Only the first screen passes false, so it sits beneath every back stack entry.
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
    }

}
