/*
 * Entry activity for messaging that routes the user before anything is shown. onCreate passes
 * through a chain of gates: VoLTE co-existence deactivation, blacklist status, service activation,
 * runtime permissions and whitelist, pending app restart, pending recovery and an expired token.
 * When a gate trips, it opens the matching screen and usually finishes. Otherwise
 * checkStartSimState2 checks the SIM and then calls checkEngineState2, which may start the engine
 * and wait for NativeService.stateEventAction. handleEngineStart then opens the default-SMS promo
 * screen or the conversation list and finishes. An ACTION_SENDTO intent with an sms or smsto URI
 * opens a conversation for that number.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.ixvolia.ello.activation.ui.HandleBlackListActivity;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnRegistrationService;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.rssi.services.TimerHandler;

import java.util.LinkedHashSet;

public class MessagesLauncher extends Activity {
    /**
     * Static and not final; the static startRegistrationService also logs with it.
     */
    private static String TAG = "SmartChat:MessagesLauncher";
    /**
     * Shared by the SIM check, the engine check, handleEngineStart and onStop; it is set to null
     * after each dismiss so that a later path does not dismiss it a second time.
     */
    private Dialog  progressDialog;
    /**
     * Set only after registerReceiver succeeds in checkEngineState2, so onDestroy unregisters only
     * a receiver that was actually registered; unregistering an unknown receiver throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver engineStateReceiver;

    /**
     * Public static flag, true by default. When it is false, checkEngineState2 skips starting the
     * engine and goes straight to the promo screen or the conversation list.
     */
    public static boolean isSerActFlag = true;

    /**
     * Ignores the id and always builds the same please-wait progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return DialogFactory.createProgressDialog(this,
                getString(R.string.progress_dialog_please_wait));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.Logger2.debug(TAG,"onCreate()");

        UiUtils.wifiCallingEnabled = false;

        com.selnevan.ello.ngn.services.Preferences prefs = SmartChatEngine.getInstance().getPreferences();
		/*Logic to skip all processing if co-existence is defined.
		 * In case of co-existence, app will always be in deactivated mode.*/
        RegistrationRules.appDeactivated = prefs.getBoolean("DEACTIVATE_SC_VOLTE_COEXISTS",NgnConfig.DEACTIVATE_SC_VOLTE_COEXISTS_DEFAULT);

        // The preference value is written into the static RegistrationRules.appDeactivated, so
        // other code sees it too. When it is true, no other gate runs.
        if(RegistrationRules.appDeactivated)
        {
            Log2.Logger2.debug(TAG,"doInBackground , not starting any service as deactivate is set to true due to volte Co-exists. ");
            Intent i= new Intent(this, DeactivatedActivity.class);
            startActivity(i);
            finish();
            return;
        }


        final int status = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();
        // Any status other than AppConfig.appBlacklisted opens whichever activity
        // HandleBlackListActivity.getBlacklistActivityClass picks for that status.
        if (status != AppConfig.appBlacklisted) {
            Log2.Logger2.debug(TAG, "Display blacklisting screen");
            Intent intent = new Intent(SmartChatApplication.getContext(), HandleBlackListActivity.getBlacklistActivityClass(status));
            startActivity(intent);
            finish();
            return;
        }

        Intent intent = getIntent();
        if (!ServiceActivationUtil.isServiceActivationComplete(
                SmartChatApplication.getInstance())) {

            Log2.Logger2.info(TAG, "Action state event Starting ActivationStartActivity, from MessagesLauncher");
            Intent startServiceActivation = new Intent(SmartChatApplication.
                    getContext(), ActivationStartActivity.class);
            // With start_dialer set to true, activation is restarted as a new task that is cleared
            // to the top and hidden from recents.
            startServiceActivation.putExtra("start_dialer",true);
            startServiceActivation.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startServiceActivation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startServiceActivation.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(startServiceActivation);
            finish();
            return;

        }

        // The permission gate applies only on Marshmallow or later. It trips if any permission is
        // missing, if the app is not whitelisted, or if the device still needs the write-settings
        // permission.
        if (PhoneUtils.isMarshmallowOrHigher() && (!PhoneUtils.areAllPermsGranted() || !PhoneUtils.isAppInWhiteList() || SonusDevice.getInstance().needsWriteSettingsPermission())) {
            Log2.Logger2.warning(TAG, "All permissions are not granted/ App is not in whitelist.");
            UiUtils.showPermissionRequestDozeModeScreen(this, "Messages");
            finish();

            return;
        }

        // When an app restart is pending, every later step is skipped; the user only sees a
        // please-wait toast before the activity finishes.
        if (!UiUtils.isAppRestartPending()) {

            // Returns without finish(), so the activity stays open behind the recovery prompt;
            // onResume finishes it once RecoveryOptionUI.isRecoveryUIBackPress is set.
            if (RecoveryOptionUI.isRecoveryPending) {
                RecoveryOptionUI.askUser();
                return;
            }


            // The token-expired flag defaults to false, so a missing preference takes the normal
            // path.
            if (!prefs.getBoolean(NgnConfig.TOKEN_EXPIRED_FLAG,false))//If not expired Token then proceed normally
            {
                // finish() inside this call does not stop onCreate; the SENDTO handling below
                // still runs.
                checkStartSimState2();
                // On SDK levels above 9, every StrictMode thread-policy check is lifted for this
                // thread, so disk or network work done on it is not flagged.
                if(android.os.Build.VERSION.SDK_INT>9)
                {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                // While this activity is in front, the hardware volume keys adjust the voice-call
                // stream.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                Log2.Logger2.debug(TAG, "intent : " + intent + " action : " + intent.getAction());

                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_SENDTO))
                {
                    // Assumes a SENDTO intent always carries a data URI with a scheme.
                    String scheme = intent.getData().getScheme();
                    Log2.Logger2.debug(TAG, "scheme : " + scheme);
                    if (scheme.equalsIgnoreCase("sms") || scheme.equalsIgnoreCase("smsto"))
                    {
                        // stripSeparators drops spacing and punctuation but keeps dialable
                        // characters, so "smsto:555-123 4567" gives the scheme-specific part
                        // "555-123 4567" and then "5551234567".
                        String phoneNumber = PhoneNumberUtils.stripSeparators(intent.getData().getSchemeSpecificPart());
                        Log2.Logger2.debug(TAG, "phoneNumber : " + phoneNumber);
                        NgnContact ngnContact = SmartChatEngine.getInstance().getContactManager().getContactByNumber(phoneNumber);
                        LinkedHashSet<NgnPhoneNumber> addressSet = new LinkedHashSet<NgnPhoneNumber>();
                        addressSet.add((new NgnPhoneNumber(phoneNumber)));
                        // The thread is looked up or created for a set holding only this one
                        // number.
                        int threadId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), addressSet);
                        // Stays -1 when no contact matches the number; the contact_id extra is
                        // added only for ids above 0.
                        int contactId = -1;
                        if (ngnContact != null) {
                            contactId = ngnContact.getContactId();
                        }
                        Log2.Logger2.info(TAG, "contactId : " + contactId);
                        Log2.Logger2.info(TAG, "threadId : " + threadId);

                        Intent smsIntent;


                        // Group threads open ConversationDetailActivity with the thread id; any
                        // other thread opens AdHocMessageFragment, started as an activity, with
                        // just the number.
                        if (SmartChatEngine.getInstance().getMessagingService().isGroupThread(threadId)) {
                            smsIntent = new Intent(MessagesLauncher.this, ConversationDetailActivity.class);

                            if (contactId > 0) {
                                smsIntent.putExtra("contact_id", contactId);
                                smsIntent.putExtra("contact_number", phoneNumber);
                            } else {
                                smsIntent.putExtra("contact_number", phoneNumber);
                            }

                            smsIntent.putExtra("thread_id", threadId);
                            smsIntent.putExtra("type", "smscallintent");
                        } else {
                            smsIntent = new Intent(MessagesLauncher.this, AdHocMessageFragment.class);
                            smsIntent.putExtra("number", phoneNumber);
                            smsIntent.putExtra("type", "smscallintent");
                        }

                        // A missing target activity is only logged; the launcher carries on.
                        try {
                            startActivity(smsIntent);
                        } catch (ActivityNotFoundException e) {
                            Log2.Logger2.error(TAG, "showConversationDetailScreen : ActivityNotFoundException : " + e.toString());
                        }
                    }
                }
            }
            else {
                Log2.Logger2.debug(TAG, "Your token value expired. Now, instead of going to CLV/ServiceActivationStart screen, you will need to re-activate again");
                // With an expired token, HandleNotificationClick is opened instead of the
                // conversation list or the activation start screen, so the user must activate
                // again.
                Intent backAppIntent = new Intent(this, HandleNotificationClick.class);
                startActivity(backAppIntent);
                finish();
            }
            // Runs after both token branches, including the one that has already called finish().
            UiUtils.setStatusBarTint(this, getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary));

        } else {
            Log2.Logger2.debug(TAG, "App is restarting,Please wait");
            Toast.makeText(this, R.string.progress_dialog_please_wait, Toast.LENGTH_SHORT).show();
            finish();

        }
    }

    @Override
    protected void onDestroy() {
        Log2.Logger2.debug(TAG, "onDestroy()");
        if (receiverRegistered) {
            unregisterReceiver(engineStateReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log2.Logger2.debug(TAG, "Enter onNewIntent");
    }

    @Override
    protected void onPause() {
        Log2.Logger2.debug(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log2.Logger2.debug(TAG, "onResume()");
        // The back-press flag is used once: it is cleared, and the launcher that was left open for
        // recovery is closed.
        if(RecoveryOptionUI.isRecoveryUIBackPress) {
            RecoveryOptionUI.isRecoveryUIBackPress = false;
            finish();
        }
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log2.Logger2.debug(TAG, "onConfigurationChanged()");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the activity's window once the activity
        // is no longer visible.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Maps the SIM check result to a path: -1 opens the blacklist or activation screen and
     * finishes, 0 shows a SIM error alert whose OK button continues to checkEngineState2, and any
     * other value goes to checkEngineState2 directly.
     */
    private void checkStartSimState2() {
        Log2.Logger2.debug(TAG, "checkStartSimState()");
        final PhoneUtils.SimCheckType simCheckType = PhoneUtils.SimCheckType.REGSITRATION_SIM_CHECK;
        CarrierRules carrierRules = CarrierRules.getInstance();
        String [] simPlmnList = carrierRules.getPlmnList(this);
        int simCheckResult = PhoneUtils.performSimCheck(simCheckType, simPlmnList);
        if (simCheckResult == -1) {
            displayActivationScreen2();
            finish();
            return;
        } else if (simCheckResult == 0) {
            Log2.Logger2.info(TAG, "SimState Not Ready");
            DialogInterface.OnClickListener simNotReadyListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log2.Logger2.debug(TAG, "Fabrikam: displayAlertForSimStateNotReady OK");
                    checkEngineState2();
                }
            };

            // The progress dialog is only stored here, not shown; the SIM alert is shown only
            // while that dialog is not showing. onStop or handleEngineStart dismisses it later.
            progressDialog = DialogFactory.createProgressDialog(this,
                    getString(R.string.progress_dialog_please_wait));
            if (!progressDialog.isShowing()) {
                AlertDialog dialog = (AlertDialog) DialogFactory.createAlertDialog(
                        this, android.R.drawable.ic_dialog_alert,
                        R.string.alert_title_simcard_error,
                        R.string.toast_message_simcard_error_1,
                        simNotReadyListener, android.R.string.ok);

                Log2.Logger2.info(TAG, "Show Please Wait Progress Dialog ");
                dialog.show();
            }
        } else {
            Log2.Logger2.info(TAG, "SimState  Ready..Only do checkEngineState");
            checkEngineState2();
        }
    }

    private void displayActivationScreen2() {
        Log2.Logger2.debug(TAG, "displayActivationScreen()");
        final int status = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();

        // Follows the same status rule as onCreate, but this method does not finish; the caller
        // does that.
        if (status != AppConfig.appBlacklisted) {
            Log2.Logger2.warning(TAG, "App BlackListed in MessageLauncher");
            Intent intent = new Intent(MessagesLauncher.this, HandleBlackListActivity.getBlacklistActivityClass(status));
            startActivity(intent);
        } else {
            Intent serviceActivate = new Intent(MessagesLauncher.this, ActivationStartActivity.class);
            startActivity(serviceActivate);
        }
    }


    private void checkEngineState2() {
        Log2.Logger2.debug(TAG, "checkEngineState()");
        // When the flag is false and recovery is pending, no screen is opened and the activity
        // simply finishes.
        if (!isSerActFlag) {
            Log2.Logger2.debug(TAG, "MessagesLauncher.isSerActFlag == false");
            if (RecoveryOptionUI.isRecoveryPending) {
                Log2.Logger2.debug(TAG, "Recovery pending after service activation");
            } else {

                if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
                    Intent showDefaultSmsAppPromoScreen = new Intent(MessagesLauncher.this, DefaultSmsAppPromoActivity.class);
                    SmartChatEngine.getInstance().getPreferences().putBooleanFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", false,true);
                    showDefaultSmsAppPromoScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(showDefaultSmsAppPromoScreen);
                } else {
                    Intent intent = new Intent(MessagesLauncher.this, ConversationListActivity.class);
                    startActivity(intent);
                }
            }
            finish();
            return;
        }

        Log2.Logger2.debug(TAG, "MessagesLauncher.isSerActFlag == true");

        // The engine path shows a progress dialog and arms the IPC engine timer for 30000 ms, that
        // is 30 seconds, before starting the engine.
        if (!SmartChatEngine.getInstance().isEngineStarted()) {
            Log2.Logger2.info(TAG, "Engine not started, start the Engine");

            progressDialog = DialogFactory.createProgressDialog(
                    MessagesLauncher.this, getString(R.string.progress_dialog_please_wait));

            Log2.Logger2.info(TAG, "Show Please Wait Progress Dialog ");
            progressDialog.show();

            final long TIME_INTERVAL = 30000;
            TimerHandler timerHandler;
            timerHandler = TimerHandler.getInstance();
            timerHandler.manageIPCEngineTimerOnLaunch(true, TIME_INTERVAL);
            // Start Engine

            SmartChatEngine.getInstance().startEngine();

            // Reacts only to NativeService.stateEventAction: it stops the start timer and passes
            // the broadcast intent on, so handleEngineStart can forward it to the registration
            // service.
            engineStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log2.Logger2.debug(TAG, "onReceive()");

                    if (NativeService.stateEventAction.equals(action)) {
                        Log2.Logger2.debug(TAG, "ACTION_STATE_EVENT");
                        stopEngineStartTimer();
                        handleEngineStart(intent);
                    }
                }
            };

            // The receiver is registered after startEngine, so a state event sent before this
            // point would be missed. The isEngineStarted check below covers that case by calling
            // handleEngineStart directly with a null intent.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(NativeService.stateEventAction);
            registerReceiver(engineStateReceiver, iFilter);
            receiverRegistered = true;

            if (SmartChatEngine.getInstance().isEngineStarted()) {
                stopEngineStartTimer();
                handleEngineStart(null);
            } else {
                // If the engine is still not running, the timer is armed again and startEngine is
                // called a second time.
                TimerHandler.getInstance().manageIPCEngineTimerOnLaunch(true, TIME_INTERVAL);
                SmartChatEngine.getInstance().startEngine();
            }
        } else {
            handleEngineStart(null);
        }
    }

    /**
     * The intent is the engine-state broadcast, or null when the engine was already running; only
     * a non-null intent is forwarded to registration.
     */
    private void handleEngineStart(Intent registerationIntennt) {
        Log2.Logger2.debug(TAG, "handleEngineStart");
        boolean showClvActivity = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The conversation list is shown only when the SIM is unchanged, activation is complete, a
        // SIM is present and no recovery is pending. If the SIM is absent, the activity just
        // finishes.
        if (ServiceActivationUtil.isSimNotChanged(SmartChatApplication.getInstance()) &&
                ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
            if (!ServiceActivationUtil.isSimAbsent(SmartChatApplication.getInstance())) {
                Log2.Logger2.debug(TAG, "starting conversationlists");

                if(RecoveryOptionUI.isRecoveryPending) {
                    Log2.Logger2.debug(TAG, "Recovery pending do not launch CLV");
                } else {
                    if(registerationIntennt != null) {
                        // The broadcast intent is reused by redirecting it to
                        // NgnRegistrationService, which keeps its action and extras for the
                        // service.
                        registerationIntennt.setClass(this, NgnRegistrationService.class);
                        startRegistrationService(this, registerationIntennt);
                    }

                    showClvActivity = true;
                }
            }
        } else {
            Log2.Logger2.debug(TAG, "Action state event Starting service activation, from MessagesLauncher");
            Intent intent = new Intent(MessagesLauncher.this, ActivationStartActivity.class);
            intent.putExtra("start_dialer", true);
            startActivity(intent);
        }

        if(showClvActivity) {

            // On KitKat and later, when this app is not the default SMS app, the promo screen
            // replaces the conversation list.
            if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {//Start default Sms App Promotion if not already default, on KitKat or later
                Intent showDefaultSmsAppPromoScreen = new Intent(MessagesLauncher.this, DefaultSmsAppPromoActivity.class);
                SmartChatEngine.getInstance().getPreferences().putBooleanFlag("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", false,true);
                showDefaultSmsAppPromoScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(showDefaultSmsAppPromoScreen);
            } else {
                Intent intent = new Intent(MessagesLauncher.this, ConversationListActivity.class);
                intent.putExtra("value", true);
                startActivity(intent);
            }

        }

        // Reached on every path, so the launcher never stays in the back stack once it has routed.
        finish();
    }

    private void stopEngineStartTimer() {
        Log2.Logger2.debug(TAG, "Enter stopEngineStartTimer");

        // Calling manageIPCEngineTimerOnLaunch with false and 0 stops the timer that
        // checkEngineState2 armed with true and 30000.
        final long TIME_INTERVAL = 0;
        TimerHandler timerHandler;
        timerHandler = TimerHandler.getInstance();
        timerHandler.manageIPCEngineTimerOnLaunch(false, TIME_INTERVAL);
    }


    /**
     * Static so that it can be called with any Context; it starts the intent as a service.
     */
    public static void startRegistrationService(Context context, Intent intent) {
        Log2.Logger2.debug(TAG, "Enter startRegistrationService");
        context.startService(intent);
    }

    /**
     * Returning false here and in onPrepareOptionsMenu means no options menu is ever shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
}
