/*
 * Shows the service's registration state on one screen and keeps it current. onCreate binds three
 * views and registers a local receiver for the registration-state-changed action. That broadcast
 * and every onResume both call updateStatus, which reads the phone number and the current status
 * from RegistrationRules and dispatches to one show method. Each show method sets the headline
 * text and colour and usually the detail line. For states the user can act on, it also sets the
 * action button's label, visibility and click listener. onDestroy unregisters the receiver.
 */
package com.ixvolia.ello.Screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.HOSettingsScreen;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.WiFiCallingSettingsScreen;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.RegistrationRules.RegistrationStatus;

/**
 * The screen displays the registration status of the service.
 */
public class ServiceStatusView extends Activity {

    /**
     * Headline view; every show method sets it to connected or not-connected and picks its colour.
     */
    private TextView networkStatus;

    /**
     * Detail line under the headline, set or blanked according to the status.
     */
    private TextView wifiCallingStatus;

    /**
     * Action button; its label, visibility and listener are rewritten by the states that offer an
     * action.
     */
    private Button enableButton;

    /**
     * Reacts only to the registration-state-changed action and ignores any other action. Because
     * it is registered with LocalBroadcastManager, onReceive runs on the main thread and can
     * update views directly.
     */
    private class RegistrationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED".equals(intent.getAction())) {
                updateStatus();
            }
        }
    }

    /**
     * Non-null from onCreate until onDestroy unregisters and clears it.
     */
    private RegistrationReceiver receiver;

    /**
     * Used for STATUS_NOT_REGISTERED: a red not-connected headline, an unable-to-register detail
     * line, and a Connect button.
     */
    private void showRegistrationFailed(String PhoneNumber) {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(SmartChatApplication
                        .getContext()
                        .getString(
                            com.ixvolia.ello.R.string.error_unable_to_register_for_service));
        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(com.ixvolia.ello.R.string.status_connect);

        // setOnClickListener replaces any listener an earlier state installed, so the button runs
        // only the action of the state drawn last. Clicking restarts registration and hides the
        // button until a later status shows it again.
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegistrationRules.restartRegistration();
                enableButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The number is concatenated with no separator. For example, if the resource reads "Active on
     * " and the number is 5551234, the detail shows "Active on 5551234"; with an empty number it
     * shows the resource text alone.
     */
    private void showConnected(String wfcPhoneNumber) {
        networkStatus.setText(com.ixvolia.ello.R.string.app_connected);
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.settings_header_text_background));
        enableButton.setVisibility(View.GONE);
        wifiCallingStatus.setText(
                SmartChatApplication.getContext().getString(
                        com.ixvolia.ello.R.string.wifi_active_on) + wfcPhoneNumber);
    }

    /**
     * Drawn like a registration failure but with a weak-signal detail line; its Connect button
     * also restarts registration.
     */
    private void showWeakSignal(String PhoneNumber) {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(SmartChatApplication
                        .getContext()
                        .getString(com.ixvolia.ello.R.string.weak_wifi_signal));
        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(com.ixvolia.ello.R.string.status_connect);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegistrationRules.restartRegistration();
                enableButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets only the two text views for the message-processing state.
     */
    private void showMessageProcessing() {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(SmartChatApplication
                .getContext()
                .getString(
                        com.ixvolia.ello.R.string.unsupposrtedsms_mms_processing));
    }
    /**
     * Reached only when updateStatus finds the pull-back service enabled; the button leads to a
     * settings screen.
     */
    private void showWifiCallingDisabled() {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(SmartChatApplication.getContext().getString(
                com.ixvolia.ello.R.string.wiFi_calling_disabled));
        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(com.ixvolia.ello.R.string.status_enable_wifi);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                boolean autoConnect = false;

                // The carrier feature flag chooses the destination: true opens
                // WiFiCallingSettingsScreen, false opens HOSettingsScreen.
                autoConnect = CarrierRules.getInstance().isCallFeatureEnabled();
                if (autoConnect) {
                    intent = new Intent(SmartChatApplication.getContext(),
                            WiFiCallingSettingsScreen.class);
                } else {
                    intent = new Intent(SmartChatApplication.getContext(),
                            HOSettingsScreen.class);
                }

                // The activity is started from the application context, which requires
                // FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP together with SINGLE_TOP brings an existing
                // instance of the screen to the front instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SmartChatApplication.getContext().startActivity(intent);
                enableButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Blanks only the detail line; the headline and button keep their current state.
     */
    private void clearWifiCallingStatus() {
        wifiCallingStatus.setText("");
    }

    /**
     * Same effect as clearWifiCallingStatus, but used for the Wi-Fi-not-enabled deregistered
     * state.
     */
    private void hideWifiCallingStatus() {
        wifiCallingStatus.setText("");
    }


    /**
     * Called on every resume and on each state broadcast, so each branch overwrites the views it
     * sets rather than adding to them.
     */
    private void updateStatus() {

        // A null or empty number becomes "", so the concatenations in the show methods never print
        // "null". For example, a null number leaves showConnected displaying only the resource
        // text.
        String phoneNumber = UiUtils.getPhoneNumber();
        if (phoneNumber == null || phoneNumber.isEmpty())
            phoneNumber = "";

        RegistrationStatus status = RegistrationRules.getCurrentRegStatus();
        Logger2.info("SmartChat:StatusView", "Registration Status = " + status);

        switch (status) {
            case STATUS_REGISTERED:
                showConnected(phoneNumber);
                break;
            case STATUS_NOT_REGISTERED:
                showRegistrationFailed(phoneNumber);
                break;
            case STATUS_NOT_REGISTERED_WEAK_RSSI:
                showWeakSignal(phoneNumber);
                break;
            case STATUS_NOT_REGISTERED_AP_NOT_ENABLED:
                showApNotEnabled(phoneNumber);
                break;
            case STATUS_DEREGISTERED_WIFI_NOT_ENABLED:
                hideWifiCallingStatus();
                break;
            case STATUS_WIFI_CALLING_NOT_ENABLED:
                // When pull-back is disabled, nothing is redrawn for this status and the screen
                // keeps whatever the previous state displayed.
                if(RegistrationRules.isPullBackServiceEnabled()) {
                    showWifiCallingDisabled();
                }
                break;
            case STATUS_APP_NOT_DEFAULT:
                // Passes this activity as the context that later requests the default SMS app
                // role.
                showDefaultAppPrompt(this);
                break;
            case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
                clearWifiCallingStatus();
                break;
            case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
                showCellularCallActive();
                break;
            case STATUS_NOT_REGISTERED_MSG_PROCESSING:
                showMessageProcessing();
                break;
            case STATUS_CONNECTING:
                showConnecting(phoneNumber);
                break;
            case STATUS_CELLULAR_FIRST_NEEDED:
                showStrongCellular();
                break;
            case STATUS_APP_PERMISSIONS_DENIED:
                showPermissionDenied();
                break;
            case STATUS_APP_NOT_IN_WHITELIST:
                showDozeModeStatus();
                break;
            // Any status without its own case gets only the not-connected headline and a hidden
            // button; the detail line is left unchanged.
            default:
                showDefaultStatus();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info("SmartChat:StatusView","Enter onCreate");
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Content is set only after the no-title feature is requested, because window features
        // must be requested before content is added.
        setContentView(com.rbbn.wfc.R.layout.status_settings_screen);
        networkStatus = (TextView) findViewById(com.rbbn.wfc.R.id.network_status);
        wifiCallingStatus = (TextView) findViewById(com.rbbn.wfc.R.id.wifi_calling_status);
        enableButton = (Button) findViewById(com.rbbn.wfc.R.id.button_enable);
        // The views are bound before the receiver is registered, so a broadcast arriving early
        // never meets null fields.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnevan.ello.INTENT_REGISTRATION_STATE_CHANGED");
        receiver = new RegistrationReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // The null check together with clearing the field means the receiver is unregistered at
        // most once.
        super.onDestroy();
        if(receiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onResume() {
        // Refreshing on each resume shows the current state when the screen first appears and when
        // the user returns from a settings screen opened by the button.
        super.onResume();

        updateStatus();
    }


    /**
     * A single space always separates the text from the number. For example, with number 5551234
     * the detail reads "<ap_not_enabled text> 5551234", and an empty number leaves a trailing
     * space. The button label gets the number the same way.
     */
    private void showApNotEnabled(String PhoneNumber) {
        String status2 = SmartChatApplication.getContext().getString(
                com.ixvolia.ello.R.string.ap_not_enabled)
                + " " + PhoneNumber;
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(status2);
        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(SmartChatApplication.getContext().getString(
                com.ixvolia.ello.R.string.status_enable_ap)
                + " " + PhoneNumber);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the Wi-Fi-calling-disabled case, this click always opens
                // WiFiCallingSettingsScreen, whatever the carrier flag says.
                Intent intent = new Intent(SmartChatApplication.getContext(),
                        WiFiCallingSettingsScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SmartChatApplication.getContext().startActivity(intent);
                enableButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Used while registration is in progress: the button is hidden and the number is appended to
     * the polling message with no separator.
     */
    private void showConnecting(String PhoneNumber) {

        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        enableButton.setVisibility(View.GONE);
        wifiCallingStatus.setText(SmartChatApplication.getContext().getString(
                com.ixvolia.ello.R.string.str_started_rssi_polling)+PhoneNumber);
    }

    /**
     * Sets only the headline and a detail saying cellular signal is strong.
     */
    private void showStrongCellular() {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(SmartChatApplication
                .getContext()
                .getString(com.ixvolia.ello.R.string.strong_cellular_signal));
    }

    /**
     * Sets only the headline and a detail reporting denied app permissions.
     */
    private void showPermissionDenied() {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(SmartChatApplication
                .getContext().getString(com.ixvolia.ello.R.string.app_perm_denied_status));
    }

    /**
     * Sets only the headline and a detail reporting an active cellular call.
     */
    private void showCellularCallActive() {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(SmartChatApplication
                .getContext()
                .getString(com.ixvolia.ello.R.string.cellularcallactive_notrovedin));
    }

    /**
     * Fallback view: red headline and a hidden button, with the detail line left as it was.
     */
    private void showDefaultStatus()
    {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));

        enableButton.setVisibility(View.GONE);
    }

    /**
     * The context is final so the click listener can capture it.
     */
    private void showDefaultAppPrompt(final Context context) {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(SmartChatApplication
                .getContext()
                .getString(com.ixvolia.ello.R.string.default_messaging_app));
        enableButton.setVisibility(View.VISIBLE);
        enableButton.setText(com.ixvolia.ello.R.string.status_make_app_default);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Default-app status is checked again at click time, because the user may have
                // changed it after the prompt was drawn; the button is hidden either way.
                if (!PhoneUtils.isDefaultSmsApp()) {
                    PhoneUtils.requestDefaultSmsApp(context);
                }
                enableButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets only the headline and a detail for the status where the app is not on the whitelist.
     */
    private void showDozeModeStatus() {
        networkStatus.setText(getString(com.ixvolia.ello.R.string.app_not_connected));
        networkStatus.setTextColor(getResources().getColor(com.rbbn.wfc.R.color.error_status_red));
        wifiCallingStatus.setText(SmartChatApplication
                .getContext().getString(
                        com.ixvolia.ello.R.string.app_not_in_doze_mode_status));
    }
}
