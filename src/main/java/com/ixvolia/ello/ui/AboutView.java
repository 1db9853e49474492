/*
 * Shows the about screen, but only while the chat engine is running; otherwise it opens the
 * launcher and closes itself. When the engine is running, it picks a layout by device width and
 * fills the version line from the package info. It styles the description and settings button
 * through BrandingConfig, and shows that button only when the tutorial flag is set. The privacy
 * policy button opens the terms screen when online and shows a snackbar otherwise, and each resume
 * re-picks the calling icon from the IP-calling feature flag.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;

public class AboutView extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Redirects and returns early so nothing below runs against a layout that was never set.
        if (!SmartChatEngine.getInstance().isEngineStarted()) {
            Log2.Logger2.info("SmartChat:AboutView", "Engine is not started, so exiting");
            startActivity(new Intent(AppContext.getContext(), WiFiCallingLauncher.class));
            finish();
            return;
        }
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Widths up to 480 get the compact layout, so a width of 480 uses about_view_layout_normal
        // while 720 uses about_view_layout.
        if (PhoneUtils.getDeviceWidth() <= 480) {
            setContentView(R.layout.about_view_layout_normal);
        } else {
            setContentView(R.layout.about_view_layout);
        }
        BrandingConfig config = BrandingConfig.getInstance(this);

        TextView version = (TextView)findViewById(config.getVersionViewId());
        // Falls back to a single space if the package lookup fails, so the label still shows the
        // version string followed by spaces.
        String versionName = " ";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // strip the "Android " prefix from the version name
            if (versionName.contains("Android"))
                versionName = versionName.substring(8);
        } catch (NameNotFoundException e) {
            Log2.Logger2.error("SmartChat:AboutView", "Get version name exception");
            e.printStackTrace();
        }
        version.setText(getString(com.ixvolia.ello.R.string.str_version)+ " " + versionName);
        config.styleDescription(this, (TextView)findViewById(config.getDescriptionViewId()));

        Button settingBtn = (Button)findViewById(config.getSettingsButtonId());
        boolean showTutorial = ConfigStore.Activation.isTutorialShown();
        if (showTutorial) {
            settingBtn.setVisibility(View.VISIBLE);
            config.styleButton(this, settingBtn);
        } else {
            settingBtn.setVisibility(View.GONE);
        }
        // The lookup can return null; in that case no listener is attached and the rest of the
        // screen still works.
        final Button ppButton = (Button) findViewById(R.id.pp_view);
        if (ppButton != null) {
            ppButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked on each click, not when the screen is created.
                    if (ServiceActivationUtil.checkInternetConnectivity(AboutView.this)
                            == ServiceActivationUtil.ConnectivityState.ICT_CONNECTED) {
                        Intent intent = new Intent(AboutView.this, TermsAndConditionsActivity.class);
                        // The boolean extra is set to true for every launch from this button.
                        intent.putExtra("display_privacy_policy",true);
                        startActivity(intent);
                    } else {
                        Snackbar.make(ppButton, com.ixvolia.ello.R.string.network_error, Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
        UiUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
    }

    @Override
    protected void onResume() {
        Log2.Logger2.debug("SmartChat:AboutView", "onResume");
        // Runs on every resume rather than once in onCreate, so the icon follows the current
        // IP-calling flag when the user returns.
        ImageView wifiCallingIcon = (ImageView) findViewById(R.id.about_screen_wifi_icon);
        if (wifiCallingIcon != null) {
             if (FeaturesUtil.isIPCallingEnabled()) {
                 wifiCallingIcon.setBackgroundResource(BrandingConfig.getInstance(this).getIconResId());
             } else {
                 wifiCallingIcon.setBackgroundResource(R.mipmap.ic_launcher_wifi_calling);
             }
        }
        super.onResume();
    }
}
