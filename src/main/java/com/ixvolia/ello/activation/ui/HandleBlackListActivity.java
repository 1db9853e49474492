/*
 * Shows the screen a blacklisted install lands on. It picks a Wi-Fi calling or Wi-Fi messaging
 * layout, then fills in a description and the numeric blacklist code read from ConfigStore. The OK
 * button closes the screen. When a resource flag enables it, an Activate button writes a set of
 * AppConfig values back into SharedConfig, cancels the native notification and restarts activation
 * at ActivationStartActivity. getBlacklistActivityClass lets callers pick between this screen and
 * SafetyNetActivity from the code.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.SafetyNetActivity;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;

public class HandleBlackListActivity extends Activity {
    /**
     * Writes only the in-memory AppConfig.appBlacklisted value under IS_APP_BLACKLISTED and
     * commits through the editor returned by putInt, unlike the Activate handler, which stages
     * several keys and commits them together.
     */
    protected static final void saveBlacklistedFlag()
    {
        SharedConfig.getInstance().putInt("IS_APP_BLACKLISTED", AppConfig.appBlacklisted)
                .commit();
    }

    /**
     * The OK listener calls this method rather than finish() directly, so subclasses such as
     * SafetyNetActivity can override it to change what OK does.
     */
    protected void handleOkayClick(View view) {
        Log2.Logger2.debug("SmartChat:HandleBlackListActivity", "handleOkayButtonClick");

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.Logger2.debug("SmartChat:HandleBlackListActivity", "Enter onCreate()");
        super.onCreate(savedInstanceState);
        UiUtils.setStatusBarTint(this, getResources().getColor(R.color.ColorPrimary));
        Log2.Logger2.info("SmartChat:HandleBlackListActivity",
            "App BLackListed due to incompatibility of device. Cannot activate");
        // Every view lookup below is null-checked, so either layout may leave out the description,
        // the error code or either button without crashing.
        if (UiUtils.wifiCallingEnabled) {
            setContentView(R.layout.blacklist_screen_wificalling);
        } else {
            setContentView(R.layout.blacklist_screen_wifimessaging);
        }

        int blacklistCode = ConfigStore.Activation.AppStatus.getAppBlacklistStatus();
        // set text message
        TextView descriptionText = (TextView) findViewById(R.id.errortext_blacklist);
        // Example: code 205 takes the native-client text. A code under 200 that matches neither
        // enum value leaves whatever text the layout already holds.
        if(descriptionText != null){
            // codes from 200 upwards come from the native client
            if (blacklistCode >= 200) {
                descriptionText.setText(getString(com.ixvolia.ello.R.string.black_list_native_client));
            } else if (blacklistCode == ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_ATTESTESTION.getCode()) {
                descriptionText.setText(getString(com.ixvolia.ello.R.string.black_list_safetynet));
            } else if (blacklistCode == ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_SAFETYNETAPI.getCode()) {
                descriptionText.setText(getString(com.ixvolia.ello.R.string.black_list_safetynet_changed));
            }
        }

        //set error code
        TextView errorCode = (TextView) findViewById(R.id.errcode_blacklist);
        // Code 0 is treated as no code and appends nothing. Otherwise, for example, code 7 turns
        // the label's existing text into that text followed by " 7".
        if (errorCode != null && blacklistCode != 0) {
            errorCode.append(" " + blacklistCode);
        }


        //add activation button, if required, globally switchable by configuration
        Button activateButton = (Button) findViewById(R.id.btn_activate);
        if(activateButton != null) {
            if (getResources().getBoolean(R.bool.config_showActivateButtonOnBlacklistedScreen_default)) {
                activateButton.setVisibility(View.VISIBLE);
                activateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        /**
                         * Reset blacklist and error codes
                         */
                        SharedConfig.getInstance().putInt("IS_APP_BLACKLISTED",
                                AppConfig.appBlacklisted);
                        // CONFIG_PULL_ACCESS_ERROR is forced to false, while every other key here
                        // takes its current AppConfig value, IS_APP_BLACKLISTED included.
                        SharedConfig.getInstance().putBoolean("CONFIG_PULL_ACCESS_ERROR",
                                false);
                        SharedConfig.getInstance().putBoolean("ACTIVATION_STATUS",
                                AppConfig.activationStatus.booleanValue());
                        SharedConfig.getInstance().putInt("VERSION_CODE",
                                AppConfig.versionCode);
                        SharedConfig.getInstance().putString("ACTIVATION_IMSI",
                                AppConfig.activationImsi);
                        SharedConfig.getInstance().putString(
                                "configAcs_ACTIVATION_SECONDARY_IMSI", AppConfig.activationSecondaryImsi);
                        // The staged puts are persisted in one call before the notification is
                        // cancelled and the activation flow is started.
                        SharedConfig.commitEdits();

                        NativeService.cancelNotification(HandleBlackListActivity.this);
                        startActivity(new Intent(SmartChatApplication.getContext(), ActivationStartActivity.class));
                        // Finishing after starting the activation screen removes this screen from
                        // the back stack, so Back does not return to it.
                        finish();
                    }
                });


            } else {
                activateButton.setVisibility(View.GONE);
            }
        }



        Button okayButton = (Button) findViewById(R.id.btn_blacklist_ok);

        if (okayButton != null) {
            okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOkayClick(v);
                }
            });
        }
    }


    /**
     * Only BLACKLIST_SAFETYNETAPI maps to SafetyNetActivity. Every other value, including 0 and
     * native codes of 200 and above, maps to this class.
     */
    public static Class<? extends HandleBlackListActivity>
    getBlacklistActivityClass(int blacklistCode) {

        Log2.Logger2.debug("SmartChat:HandleBlackListActivity", "getHandleBlackListActivityClass");

        if (blacklistCode == ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_SAFETYNETAPI.getCode()) {
            return SafetyNetActivity.class;
        }
        return HandleBlackListActivity.class;
    }
}
