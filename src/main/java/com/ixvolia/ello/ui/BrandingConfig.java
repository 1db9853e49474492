package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The look of the activation screens: which views of the start screen hold the terms, privacy
 * and no-CLIR parts, the spinner layouts of the country lists, the SIM-check message, and the
 * per-screen state of the OTP prompt and the soft keyboard.
 */
public class BrandingConfig {

    private static BrandingConfig instance;

    private final Map<Activity, Boolean> promptDismissed = new WeakHashMap<>();
    private final Map<Activity, Boolean> keyboardShown = new WeakHashMap<>();
    private final Map<Activity, Boolean> keyboardHidden = new WeakHashMap<>();

    private BrandingConfig() {
    }

    public static synchronized BrandingConfig getInstance(Context context) {
        if (instance == null) {
            instance = new BrandingConfig();
        }
        return instance;
    }

    /** The icon of the notification action that turns Wi-Fi calling on. */
    public int getEnableWifiIcon() {
        return com.rbbn.wfc.R.drawable.ic_wifi_enable;
    }

    public int getSimCheckFailedMessageId() {
        return com.rbbn.wfc.R.string.alert_message_sim_check_failed;
    }

    public int getTermsCheckboxId() {
        return com.rbbn.wfc.R.id.start_terms_checkbox;
    }

    public int getStartMessage1Id() {
        return com.rbbn.wfc.R.id.start_message1;
    }

    public int getStartMessage2Id() {
        return com.rbbn.wfc.R.id.start_message2;
    }

    public int getPrivacyMessage3Id() {
        return com.rbbn.wfc.R.id.start_privacy_message3;
    }

    public int getPrivacyMessage4Id() {
        return com.rbbn.wfc.R.id.start_privacy_message4;
    }

    public int getNoClirCheckboxId() {
        return com.rbbn.wfc.R.id.start_no_clir_checkbox;
    }

    public int getNoClirMessageCheckboxId() {
        return com.rbbn.wfc.R.id.start_no_clir_layout;
    }

    public int getStartWifiIconId() {
        return com.rbbn.wfc.R.id.start_wifi_icon;
    }

    public int getSpinnerLayoutId() {
        return android.R.layout.simple_spinner_dropdown_item;
    }

    public int getSpinnerItemLayout() {
        return android.R.layout.simple_spinner_dropdown_item;
    }

    /** The terms text opens the terms and conditions screen. */
    public void setTnCClickListener(final Activity activity, TextView textView) {
        if (textView == null) {
            return;
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, TermsAndConditionsActivity.class));
            }
        });
    }

    public void setPromptDismissed(Activity activity, boolean dismissed) {
        promptDismissed.put(activity, dismissed);
    }

    public boolean isPromptDismissed(Activity activity) {
        return Boolean.TRUE.equals(promptDismissed.get(activity));
    }

    public void setKeyboardShown(Activity activity, boolean shown) {
        keyboardShown.put(activity, shown);
    }

    public boolean isKeyboardShown(Activity activity) {
        return Boolean.TRUE.equals(keyboardShown.get(activity));
    }

    public void setKeyboardHidden(Activity activity, boolean hidden) {
        keyboardHidden.put(activity, hidden);
    }

    public boolean isKeyboardHidden(Activity activity) {
        return Boolean.TRUE.equals(keyboardHidden.get(activity));
    }
}
