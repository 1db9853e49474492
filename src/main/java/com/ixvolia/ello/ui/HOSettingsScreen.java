/*
 * Shows one switch for automatic handover, set from the handout status read through
 * HandoverConfig, and writes each change back to the app's config store. The switch is checked
 * only when that status equals HANDOUT_AUTOMATIC. Turning it on stores HANDOUT_AUTOMATIC and
 * turning it off stores HANDOUT_MANUAL, under configAcs_HANDOUT_STATUS.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.ixvolia.ello.config2.HandoverConfig;
import com.rbbn.wfc.R;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.CallController;

/**
 * Handover settings, shown where the network offers no Wi-Fi calling of its own: whether a call
 * moves between Wi-Fi and cellular automatically (configAcs_HANDOUT_STATUS automatic) or only
 * when the user asks (manual).
 */
public class HOSettingsScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ho_settings_screen);
        Switch automaticHandover = (Switch) findViewById(R.id.ho_settings_automatic_switch);
        // Set before the listener is attached, so showing the stored value doesn't write it back
        // to the store.
        automaticHandover.setChecked(HandoverConfig.getHandoutStatus() == CallController.HANDOUT_AUTOMATIC);
        automaticHandover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the two CallController constants are ever written, so any other stored
                // status shows as off and becomes HANDOUT_MANUAL or HANDOUT_AUTOMATIC on the first
                // toggle.
                int status = isChecked ? CallController.HANDOUT_AUTOMATIC : CallController.HANDOUT_MANUAL;
                Logger2.info("SmartChat:HOSettingsScreen", "handout status : " + status);
                SmartChatEngine.getInstance().getConfigStore().putInt("configAcs_HANDOUT_STATUS", status);
                // Commits right after each put, so every toggle is saved on its own.
                SmartChatEngine.getInstance().getConfigStore().commit();
            }
        });
        UiUtils.setStatusBarTint(this, getResources().getColor(R.color.ColorPrimary));
    }
}
