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

    protected BrandingConfig() {
    }

    public static synchronized BrandingConfig getInstance(Context context) {
        if (instance == null) {
            instance = new BrandingConfig();
        }
        return instance;
    }

    /** The status icon of the registration notification while Wi-Fi calling is registered. */
    public int getRegisteredIcon() {
        return com.rbbn.wfc.R.drawable.status_notification_wificall_green;
    }

    /** The status icon of the notification during a Wi-Fi call. */
    public int getCallIcon() {
        return com.rbbn.wfc.R.drawable.ic_call_white_24dp;
    }

    /** The text of the notification during a Wi-Fi call. */
    public int getCallTextRes() {
        return com.rbbn.wfc.R.string.notification_ongoing_call_lp;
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

    /** Whether a roaming charge warning is shown before sending while roaming. */
    public static final boolean roamingWarningEnabled = SmartChatApplication.getContext().getResources()
            .getBoolean(com.rbbn.wfc.R.bool.roaming_charge_warning_enabled);

    // The carrier hooks. The carrier's subclass (CarrierCustomizeUiHelper) overrides them; these
    // are the plain answers without carrier customisation.

    /** The activation screens have no carrier icon and text rows to show or hide. */
    public void setActivationNumVerLayoutVisible(Activity activity, boolean visible) {
    }

    public void setActivationActivateLayoutVisible(Activity activity, boolean visible) {
    }

    public boolean isActivationNumVerIconVisible(Activity activity) {
        return false;
    }

    public boolean isActivationActivateIconVisible(Activity activity) {
        return false;
    }

    public int getSmsHintTextId() {
        return com.rbbn.wfc.R.string.text_sms_hint;
    }

    public int getSimErrorMessageId() {
        return com.rbbn.wfc.R.string.alert_message_single_sim_error;
    }

    /** Without carrier tutorial there is nothing to open. */
    public void setTutorialClickListener(Context context, View view) {
    }

    /** Unread rows keep the list's own style. */
    public void applyUnreadStyle(Context context, TextView subLine1, TextView subLine2, int value) {
    }

    public void setTnCClickListener(Context context, View view) {
        if (context instanceof Activity && view instanceof TextView) {
            setTnCClickListener((Activity) context, (TextView) view);
        }
    }

    public int getIconResId() {
        return com.rbbn.wfc.R.drawable.ic_launcher;
    }

    public int getNotificationIconResId() {
        return com.rbbn.wfc.R.drawable.status_notification;
    }

    /** -1 stands for a resource the branding leaves unset. */
    public int getUnsetResourceId() {
        return -1;
    }

    public int getUnsetResourceIdAlt() {
        return -1;
    }

    public int getVersionViewId() {
        return com.rbbn.wfc.R.id.str_version;
    }

    /** The about screen's description and settings button; the plain brand keeps the layout's text. */
    public int getDescriptionViewId() {
        return com.rbbn.wfc.R.id.about_description;
    }

    public void styleDescription(Activity activity, TextView description) {
    }

    public int getSettingsButtonId() {
        return com.rbbn.wfc.R.id.about_settings_button;
    }

    /** The about screen's settings button opens the Wi-Fi calling settings. */
    public void styleButton(final Activity activity, View button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, WiFiCallingSettingsScreen.class));
            }
        });
    }

    public int getSpinnerItemLayoutId() {
        return getSpinnerItemLayout();
    }

    public int getTncViewId() {
        return com.rbbn.wfc.R.id.tnc_view;
    }

    public int getTutorialButtonId() {
        return com.rbbn.wfc.R.id.launch_tutorial_button;
    }

    public int getWifiIconResId() {
        return com.rbbn.wfc.R.mipmap.ic_launcher_wifi_calling;
    }

    /** The row fonts follow the unread style: value 0 marks an unread row. */
    public void applyFonts(Context context, TextView subLine1, TextView subLine2, int value) {
        applyUnreadStyle(context, subLine1, subLine2, value);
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
