/*
 * Shows a promo screen that asks the user to make this app the default SMS app, then routes them
 * onward. Work is funnelled through a background HandlerThread: onResume posts a check message and
 * the Next button posts a selection message, and DefaultAppHandler runs each one off the main
 * thread. The check routes away only when both PhoneUtils checks return true. The stored launch
 * flag then picks the destination: PhoneActivity, AboutView, or a calling settings screen. Skip
 * takes the same routes without any check. onDestroy detaches the handler and quits its looper,
 * and onStop closes the task when another package's activity is on top.
 */
package com.ixvolia.ello.ui;

import android.app.ActivityManager;
import com.ixvolia.ello.phone.PhoneActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import java.util.List;

public class DefaultSmsAppPromoActivity  extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * Used both as the log tag and as the name of the background HandlerThread.
     */
    private static final String TAG = "SmartChat:DefaultSMSAppPromoScreenActivity";
    /**
     * Message codes read by DefaultAppHandler. Code 1 records the selection and code 2 runs the
     * default-app check.
     */
    private static final int MSG_DEFAULT_APP_SELECTION = 1;
    private static final int MSG_DEFAULT_APP_CHECK = 2;

    private TextView promoMessageView;
    private boolean launchedFromWfc;
    /**
     * Static, so the field is shared by every instance of this activity. onDestroy clears it only
     * when its looper matches this instance's looper, so a later instance's handler is left in
     * place.
     */
    private static DefaultAppHandler handler;
    /**
     * Looper of the thread made in startHandlerThread. It is quit in onDestroy.
     */
    private Looper looper;

    /**
     * Runs on the background looper, so startDefaultSMSAppCheck and onDefaultAppSelected,
     * including their startActivity and finish calls, execute off the main thread.
     */
    private final class DefaultAppHandler extends Handler {
        public DefaultAppHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log2.Logger2.info(TAG,
                    "handleMessage  msg : " + msg.what);
            // Any other message code is ignored.
            switch (msg.what) {
                case MSG_DEFAULT_APP_SELECTION:
                    onDefaultAppSelected(true);
                    break;
                case MSG_DEFAULT_APP_CHECK:
                    startDefaultSMSAppCheck();
                    break;
            }
        }
    }

    /**
     * Does nothing once onDestroy has cleared the handler. Any exception from obtaining or sending
     * the message is logged and not rethrown.
     */
    private void requestDefaultAppCheck() {
        Log2.Logger2.debug(TAG,
                "Enter handleDefaultAppCheck");
        if (handler != null) {
            try {
                Message handleDefaultAppSelection = handler
                        .obtainMessage(MSG_DEFAULT_APP_CHECK);
                handler.sendMessage(handleDefaultAppSelection);
            } catch (Exception e) {
                Log2.Logger2.error(TAG,
                        "error in handleDefaultAppSelection: " + e.getMessage());
            }
        }
    }

    /**
     * Same guard and error handling as requestDefaultAppCheck, but posts the selection code.
     */
    private void requestDefaultAppSelection() {
        Log2.Logger2.debug(TAG,
                "Enter handleDefaultAppSelection");
        if (handler != null) {
            try {
                Message handleDefaultAppSelection = handler
                        .obtainMessage(MSG_DEFAULT_APP_SELECTION);
                handler.sendMessage(handleDefaultAppSelection);
            } catch (Exception e) {
                Log2.Logger2.error(TAG,
                        "error in handleDefaultAppSelection: " + e.getMessage());
            }
        }
    }

    private void startDefaultSMSAppCheck() {
        Log2.Logger2.debug(TAG, "Enter startDefaultSMSAppCheck");
        // Re-read on each check, so the routing follows the stored value at that moment.
        // NgnConfig.launchedFromWfcPromoScreen is the fallback when no value is stored.
        launchedFromWfc = SmartChatEngine.getInstance().getConfigurationService().getBoolean
                ("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", NgnConfig.launchedFromWfcPromoScreen);
        boolean isDefaultMsgApp = PhoneUtils.isDefaultSmsApp();
        Log2.Logger2.debug(TAG, "SelneVanUtils.isDefaultMsgApp: " + isDefaultMsgApp);
        // If either call returns false, nothing happens and the promo screen stays visible.
        if (
                PhoneUtils.hasDefaultMessagingAppChanged() && isDefaultMsgApp) {
            Log2.Logger2.debug(TAG, "onResume Action is required");
            if (!launchedFromWfc) {
                Intent intent = new Intent(this, PhoneActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole task, so Back from PhoneActivity
                // cannot return to this promo.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Log2.Logger2.info(TAG, "launchMainActivity() With NewTask");
                try {
                    startActivity(intent);
                    // Reached only if startActivity succeeds. On ActivityNotFoundException the
                    // promo stays open.
                    finish();
                } catch (ActivityNotFoundException e) {
                    Log2.Logger2.error(TAG, "startDialerActivity: " + e);
                }
            } else if (FeaturesUtil.isIPCallingEnabled()) {
                Log2.Logger2.info(TAG, "IP Calling Enabled");
                Intent intent = new Intent(DefaultSmsAppPromoActivity.this, AboutView.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("isDefaultSMSApp", true);
                startActivity(intent);
                finish();
            } else {
                Log2.Logger2.info(TAG, "IP Calling not Enabled");
                Intent intent = null;
                if (CarrierRules.getInstance().isCallFeatureEnabled())
                    intent = new Intent(DefaultSmsAppPromoActivity.this, WiFiCallingSettingsScreen.class);
                else
                    intent = new Intent(DefaultSmsAppPromoActivity.this, HOSettingsScreen.class);
                startActivity(intent);
                finish();
            }
        }
    }

    private void startHandlerThread() {
        Log2.Logger2.debug(TAG, "Enter startHandlerThread");
        // getLooper waits until the new thread has prepared its looper, so the handler can be
        // built right after start.
        HandlerThread thread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new DefaultAppHandler(looper);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log2.Logger2.info(TAG, "onBackPressed()");
        // finishAffinity also finishes the activities below this one in the task with the same
        // affinity, so Back leaves the flow rather than revealing an earlier screen.
        finishAffinity();
    }

    private TextView mTxtNext, mTxtSkip;

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.mTxt_next:
                // Next only posts the selection message. Routing happens in a later default-app
                // check, which onResume triggers.
                requestDefaultAppSelection();
                break;
            case R.id.mTxt_skip:
                // Skip uses the field set in onCreate or by the last check. Unlike the check path,
                // it uses no CLEAR_TASK flag, and PhoneActivity gets no NEW_TASK flag.
                if (!launchedFromWfc) {
                    Intent intent = new Intent(this, PhoneActivity.class);
                    Log2.Logger2.info(TAG, "launchMainActivity() With NewTask");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log2.Logger2.error(TAG, "startDialerActivity: " + e);
                    }
                } else if (FeaturesUtil.isIPCallingEnabled()) {
                    Log2.Logger2.info(TAG, "IP Calling Enabled");
                    Intent intent = new Intent(DefaultSmsAppPromoActivity.this, AboutView.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("isDefaultSMSApp", true);
                    startActivity(intent);
                } else {
                    Log2.Logger2.info(TAG, "IP Calling not Enabled");
                    Intent intent = null;
                    if (CarrierRules.getInstance().isCallFeatureEnabled())
                        intent = new Intent(DefaultSmsAppPromoActivity.this, WiFiCallingSettingsScreen.class);
                    else
                        intent = new Intent(DefaultSmsAppPromoActivity.this, HOSettingsScreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                // Runs after every branch, even when starting PhoneActivity failed, so Skip always
                // closes the promo.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.Logger2.debug(TAG, "onCreate");
        UiUtils.getMaterialColors();
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_sms_app_promo_screen);
        getSupportActionBar().hide();
        // Creates the handler before onResume can post its first check.
        startHandlerThread();

        promoMessageView = (TextView) findViewById(R.id.mTxt_promo_screen_msg);
        mTxtSkip = (TextView) findViewById(R.id.mTxt_skip);
        mTxtNext = (TextView) findViewById(R.id.mTxt_next);
        mTxtSkip.setOnClickListener(this);
        mTxtNext.setOnClickListener(this);
        UiUtils.setStatusBarTint(this, getResources().getColor(R.color.ColorPrimary));
        // Picks the promo text below and also decides where Skip routes.
        launchedFromWfc = SmartChatEngine.getInstance().getConfigurationService().getBoolean
                ("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN", NgnConfig.launchedFromWfcPromoScreen);
        if (!launchedFromWfc) {
            // Without the WFC launch flag, the text depends on whether the pull-back service is
            // enabled. With it, a third message is shown.
            if (RegistrationRules.isPullBackServiceEnabled())
                promoMessageView.setText(getResources().getString(com.ixvolia.ello.R.string.vlr_mode_to_make_phone_calls_and_send_and_receive_txt_over_wifi_make_massaging_your_default_sms_app));
            else
                promoMessageView.setText(getResources().getString(com.ixvolia.ello.R.string.scf_mopde_to_send_and_receive_txt_over_wifi_and_cellular_make_massaging_your_default_sms_app));
        } else {
            promoMessageView.setText(getResources().getString(com.ixvolia.ello.R.string.wificaller_launching_vlr_mode_to_make_phone_calls_over_wifi_you_need_to_make_massaging_your_default_sms_app));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log2.Logger2.info(TAG, "onDestroy");
        if (handler != null && handler.getLooper() == looper) {
            handler = null;
        }
        // The handler, when it belongs to this instance, is cleared first so later requests are skipped. Quitting the looper drops
        // any messages still queued and ends the thread.
        looper.quit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on the main thread, so the post happens at once. Every resume queues a fresh
        // check, for example on returning from another screen.
        runOnUiThread(this::requestDefaultAppCheck);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log2.Logger2.info(TAG, "onStop");
        // Only finishes the task when the top activity belongs to another package. Navigating
        // within this app leaves it open.
        if(isAppInBackground(this)) {
            Log2.Logger2.info(TAG, "App entered to background");
            finishAffinity();
        }
    }

    /**
     * Both branches store USER_CONF_DEFAULT_SMS_SETTING_PREFS=true and commit straight away. The
     * true branch also enables the SMS/MMS tone and vibrate setting. The false branch hands off to
     * RegistrationRules instead.
     */
    private void onDefaultAppSelected(boolean isDefaultAppSelected) {
        Log2.Logger2.info(TAG,
                "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
        if (isDefaultAppSelected) {
            SmartChatEngine.getInstance().getConfigurationService()
                    .putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getConfigurationService().commit();
            // The returned boolean is discarded here.
            PhoneUtils.hasDefaultMessagingAppChanged();
            SmartChatEngine.getInstance().getConfigurationService()
                    .putBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
            SmartChatEngine.getInstance().getConfigurationService().commit();
        } else {
            SmartChatEngine.getInstance().getConfigurationService()
                    .putBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getConfigurationService().commit();
            RegistrationRules.onDefaultMessagingDisabled(this);
        }
    }

    /**
     * getRunningTasks(1) asks for at most the single most recent task, and an empty list returns
     * false. For example, if another app's activity is on top, the package names differ and the
     * result is true. If this app's own activity is on top, the result is false.
     */
    public static boolean isAppInBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
