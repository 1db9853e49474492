/*
 * Runs the Wi-Fi calling settings screen. A toolbar switch stores the Wi-Fi calling preference and
 * starts registration or deregistration through RegistrationRules, and there is an
 * ask-before-enabling checkbox, several optional banners and a list of remembered access points
 * whose checkboxes are stored through ProviderUtil. onCreate builds the views and starts a
 * background refresh of the access point table, onStart reloads the list from that table and
 * checks client version expiry, and onResume registers the broadcast receiver that onPause
 * removes. The switch exists only after onCreateOptionsMenu, so code that touches it checks for
 * null. The fields wifiCallingEnabled, savedListPosition and wfcState carry state between these
 * callbacks and listeners.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rbbn.wfc.R;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.CellularPrefs;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.ixvolia.ello.ui.tutorial.ActivityResolver;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.AccessPointItem;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import java.util.ArrayList;

/**
 * Apart from NetworkListLoader, which only refreshes the access point table in the background, all
 * work here runs in lifecycle callbacks, view listeners and the broadcast receiver.
 */
public class WiFiCallingSettingsScreen extends AppCompatActivity {

    /**
     * a LinearLayout representing the layout of elements that specify whether to register on WFC
     */
    private LinearLayout registerOnWfcLayout = null;
    /**
     * a TextView representing the text that specify whether to register on WFC
     */
    private TextView wfcStatusText = null;


    /**
     * Taken from the options menu's action view in onCreateOptionsMenu and null until then, which
     * is why onResume and the receiver check it before syncing it with preferences.
     */
    private CompoundButton wifiCallingSwitch;
    /**
     * Last state the switch logic accepted, kept equal to the stored WIFI_CALLING_SETTINGS_PREFS
     * value; the switch listener puts the switch back to it when a change is refused during an
     * active call.
     */
    private boolean wifiCallingEnabled;
    /**
     * Its checked state is written to SharedConfig under ask_to_enable, and setCheckBoxInteractive
     * disables it while the app must first become the default SMS app.
     */
    private CheckBox askBeforeEnableBox;
    private LinearLayout callingOverCellularLayout;
    private LinearLayout nativeDialerLayout;

    /**
     * Placeholder text for an empty list, looked up in onCreate after initView; loadApList and
     * hideWifiUi both hide it.
     */
    private TextView emptyView;
    /**
     * Recreated on each loadApList call and holding the same list object as networks, so
     * reordering networks and calling notifyDataSetChanged changes the rows on screen.
     */
    private RememberedNetworksAdapter networksAdapter;
    private ArrayList<AccessPointItem> networks;
    /**
     * First visible list position captured before a reload or a checkbox change; loadApList
     * scrolls back to it once and then resets it to zero.
     */
    private int savedListPosition;

    private ListView networkListView;
    /**
     * Cancelled, when set, in onStop, onDestroy and onBackPressed.
     */
    private AsyncTask<String, Void, String> pendingTask;
    /**
     * Dismissed, when set, in both onPause and onDestroy.
     */
    private Dialog popupDialog = null;
    private android.support.design.widget.CoordinatorLayout coordinatorLayout;

    /**
     * Created with the activity and started once from onCreate; an AsyncTask instance can execute
     * only once, and onStop cancels it.
     */
    public NetworkListLoader apListLoader = new NetworkListLoader();
    /**
     * Elapsed-realtime stamp in milliseconds of the last list load; zero means no load yet, and
     * updateApList skips any reload that comes within 1000 ms of it.
     */
    private long lastApListUpdate = 0;

    /**
     * Dismissed in onPause if it is showing.
     */
    private AlertDialog dialog;
    /**
     * Both version dialogs are kept so showClientVersionPopup does not create a second one while
     * one is already showing.
     */
    private AlertDialog versionWarningDialog = null;
    private AlertDialog expiredVersionDialog = null;

    /**
     * Looked up again on every updateMsisdnDisplayForVodc call.
     */
    private LinearLayout msisdnVodcLayout;


    /**
     * Current Wi-Fi calling availability shown in the banner at the top of the screen
     * (acquired / available / not available).
     */
    RegistrationRules.WfcAvailabilityState wfcState = RegistrationRules.WfcAvailabilityState.WFC_AVAILABILITY_STATE_UNKNOWN;


    /**
     * This is the container class for the Remembered Network panel.
     * <p>
     */
    class RememberedNetworkHolder {
        /**
         * A new holder is made for every row in getView and is not stored on the view; it only
         * gives the checkbox listener access to that row's status text.
         */
        LinearLayout networkLayout;
        TextView headerText;
        TextView statusText;
        CheckBox checkBox;
    }

    /**
     * This is the adapter class for the Remembered Network panel.
     * <p>
     */
    public class RememberedNetworksAdapter extends ArrayAdapter<AccessPointItem> {
        /**
         * Used to inflate rows, read strings and reach WifiManager.
         */
        Context context;

        /**
         * The list object the activity passes in; getCount and getView read it directly because
         * the superclass was built without items.
         */
        ArrayList<AccessPointItem> networks;

        /**
         * Passes only the row layout to ArrayAdapter, so the superclass holds no items and the
         * overridden getCount and getView supply the rows from netsks.
         */
        public RememberedNetworksAdapter(Context context, ArrayList<AccessPointItem> netsks) {
            super(context, R.layout.remembered_network_list_item);
            Log2.Logger2.info("SmartChat:RememberedNetworksAdapter", "new RememberedNetworksAdapter");
            this.context = context;
            this.networks = netsks;
        }

        /**
         * A null list yields zero rows, so the ListView then shows only its header.
         */
        @Override
        public int getCount() {
            if (this.networks != null) {
                Log2.Logger2.info("SmartChat:RememberedNetworksAdapter", "getCount : " + "size : " + networks.size());
                return this.networks.size();
            } else {
                Log2.Logger2.info("SmartChat:RememberedNetworksAdapter", "getCount : " + "0");
                return 0;
            }
        }

        /**
         * Returning false for every position makes the rows unselectable as list items, while
         * touches still reach the checkbox inside each row.
         */
        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        /**
         * Inflates a new row on each call and ignores convertView, so each row starts from the
         * layout defaults and only the settings below need applying. The checkbox listener is
         * attached after setChecked, so filling in a row never writes to the database.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log2.Logger2.info("SmartChat:RememberedNetworksAdapter", "getView position : " + position);
            View rootView;

            LayoutInflater infater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = infater.inflate(R.layout.remembered_network_list_item, parent, false);

            final RememberedNetworkHolder holder = new RememberedNetworkHolder();
            // The ListView maps positions past its header before calling the adapter, so position
            // indexes networks directly.
            final AccessPointItem item = this.networks.get(position);

            Log2.Logger2.info("SmartChat:RememberedNetworksAdapter", "getView name : " + item.getAccessPointName());
            holder.networkLayout = (LinearLayout) rootView.findViewById(R.id.remembered_network);
            holder.headerText = (TextView) rootView.findViewById(R.id.remembered_network_header);
            holder.headerText.setText(item.getAccessPointName());
            holder.statusText = (TextView) rootView.findViewById(R.id.remembered_network_status);
            holder.checkBox = (CheckBox) rootView.findViewById(R.id.remembered_network_checkbox);

            // During an active call session the row and its checkbox are disabled, so no access
            // point state changes mid-call; the else branch need not re-enable the checkbox
            // because the row was just inflated.
            if (CallController.hasActiveSession()) {
                holder.checkBox.setEnabled(false);
                rootView.setEnabled(false);
            } else {
                rootView.setEnabled(true);
            }

            // isSecure() alone decides the initial checkbox state and which status string the row
            // shows.
            if (item.isSecure()) {
                holder.checkBox.setChecked(true);
                holder.statusText.setText(this.context.getResources().getString(R.string.remembered_network_status_enabled));
                Log2.Logger2.info("SmartChat:RememberedNetworksAdapter", "remembered_network_enabled : " + item.getAccessPointName());
            } else {
                holder.checkBox.setChecked(false);
                holder.statusText.setText(this.context.getResources().getString(R.string.remembered_network_status_disabled));
                Log2.Logger2.info("SmartChat:RememberedNetworksAdapter", "remembered_network_disabled : " + item.getAccessPointName());
            }

            // When the pull-back service is on, the device is KitKat or higher and this app is not
            // the default SMS app, the row is made unclickable and its header greyed; the same
            // condition triggers the snackbar in onResume.
            if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp())
                    && (RegistrationRules.isPullBackServiceEnabled())) {
                holder.networkLayout.setClickable(false);
                holder.networkLayout.setEnabled(false);
                holder.checkBox.setClickable(false);
                holder.headerText.setTextColor(WiFiCallingSettingsScreen.this.getResources().getColor(R.color.settings_list_selection_sub_dark_secondary_text));
            } else {
                holder.networkLayout.setClickable(true);
                holder.networkLayout.setEnabled(true);
                holder.checkBox.setClickable(true);
                holder.headerText.setTextColor(WiFiCallingSettingsScreen.this.getResources().getColor(R.color.settings_list_selection_dark_primary_text));

            }

            // Records the scroll position for the next reload and stores 1 or 0 for this access
            // point through ProviderUtil.updateApState. RegistrationRules is notified only when
            // the row is the network the device is connected to right now.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log2.Logger2.info("SmartChat:RememberedNetworksAdapter", "onCheckedChanged : isChecked: " + isChecked + " item.getName() : " + item.getAccessPointName());
                    savedListPosition = networkListView.getFirstVisiblePosition();
                    // Stays null when Wi-Fi is off or there is no connection info, which skips the
                    // RegistrationRules calls below.
                    String current_ssid = null;
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        if (wifiManager.isWifiEnabled()) {
                            WifiInfo info = wifiManager.getConnectionInfo();
                            if (info != null) {
                                // WifiInfo.getSSID wraps a plain SSID in double quotes, so they
                                // are stripped before the comparison; a reported "HomeNet" in
                                // quotes becomes HomeNet and matches an item named HomeNet.
                                current_ssid = FeaturesUtil.removeDoubleQuotes(info.getSSID());
                                Log2.Logger2.debug("SmartChat:RememberedNetworksAdapter", "getServiceStatus : current ssid : " + current_ssid);
                            }
                        }
                    }
                    if (isChecked) {
                        holder.statusText.setText(context.getResources().getString(R.string.remembered_network_status_enabled));
                        ProviderUtil.updateApState(context, item.getAccessPointName(), 1);
                        // Only the connected network triggers onApEnabled; enabling any other
                        // remembered network just changes its stored state.
                        if (current_ssid != null && item != null && current_ssid.equals(item.getAccessPointName())) {
                            RegistrationRules.onApEnabled();
                        }
                    } else {
                        holder.statusText.setText(context.getResources().getString(R.string.remembered_network_status_disabled));
                        ProviderUtil.updateApState(context, item.getAccessPointName(), 0);

                        if (current_ssid != null && item != null && current_ssid.equals(item.getAccessPointName())) {
                            Log2.Logger2.info("SmartChat:RememberedNetworksAdapter", "Wifi calling : Unchecked : stop RSSI Polling");
                            RegistrationRules.onApDisabled();
                        }
                    }
                }
            });

            return rootView;
        }//END OF getView()
    }

    /**
     * Shows the availability banner only when CellularPrefs.getCellularPreferredControl() is true.
     * A tap then acts on the wfcState that the last banner update recorded, and the banner is
     * filled at once through updateWfcStatusBanner.
     */
    private void setupRegisterOnWfcBanner() {
        wfcStatusText = (TextView) findViewById(R.id.mtxt_register_on_wfc);
        registerOnWfcLayout = (LinearLayout) findViewById(R.id.mLy_register_on_wfc);
        View lineEndWfcStatus = findViewById(R.id.line_end_register_on_wfc);
        if (CellularPrefs.getCellularPreferredControl()) {
            registerOnWfcLayout.setVisibility(View.VISIBLE);
            lineEndWfcStatus.setVisibility(View.VISIBLE);
            registerOnWfcLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log2.Logger2.debug("SmartChat:WiFiCallingSettingsScreen", "RegisterOnWFC onClick: ");
                    // In ACTIVE, a tap during a call session shows a carrier toast, and otherwise
                    // it calls handleRoveOut only if registrationCallback reports a strong cell
                    // signal. In AVAILABLE, a tap sets the WFC-requested flag. The other states do
                    // nothing, and for UNAVAILABLE and WAITING the banner setters also disable the
                    // view.
                    switch (wfcState) {
                        case WFC_AVAILABILITY_STATE_ACTIVE:
                            if (CallController.hasActiveSession()) {
                                showCarrierToast(getString(R.string.toast_wifi_call_in_progress));
                            } else if (RegistrationRules.registrationCallback.isCellSignalStrong()) {
                                RegistrationRules.handleRoveOut();
                            }
                            break;
                        case WFC_AVAILABILITY_STATE_AVAILABLE:
                            RegistrationRules.registrationCallback.setWfcRequested(true);
                            break;

                        case WFC_AVAILABILITY_STATE_WAITING:
                        case WFC_AVAILABILITY_STATE_UNAVAILABLE:
                        case WFC_AVAILABILITY_STATE_UNKNOWN:
                            break;

                        default:
                            break;
                    }
                }
            });
            updateWfcStatusBanner();
        } else {
            registerOnWfcLayout.setVisibility(View.GONE);
            lineEndWfcStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Used by updateApList when the Wi-Fi calling menu check in ConfigStore is false. Clearing the
     * adapter leaves the list with its header but no rows, and the remembered-network heading, its
     * separator and the enable layout are hidden. A missing view is skipped by each null check.
     */
    private void hideWifiUi() {
        Log2.Logger2.debug("SmartChat:WiFiCallingSettingsScreen", "WiFi RAT not enabled, hide WiFi UI components");
        this.emptyView.setVisibility(8);
        if (this.networkListView != null) {
            this.networkListView.setAdapter(null);
            this.networkListView.setVisibility(0);
        }
        View vOfRem = findViewById(R.id.manage_wifi_enable_layout);
        if (vOfRem != null) {
            vOfRem.setVisibility(View.GONE);
        }
        View sep2 = findViewById(R.id.linewifi);
        if (sep2 != null) {
            sep2.setVisibility(View.GONE);
        }
        View rememberedNetworkTxt = findViewById(R.id.manage_wifi_remembered_header);
        if (rememberedNetworkTxt != null) {
            rememberedNetworkTxt.setVisibility(View.GONE);
        }
        View seperator = findViewById(R.id.manage_wifi_remembered_header_seperator);
        if (seperator != null) {
            seperator.setVisibility(View.GONE);
        }
    }


    /**
     * Must run after setContentView and after the list header is added, because it finds the
     * banners through findViewById. It sets each optional entry's visibility from the carrier
     * rules, attaches click handlers, and then fills the handover option and the availability
     * banner.
     */
    private void initView() {
        Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "initView");

        // coordinator layout where snack bar animation will be performed
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.mCoordinatorLayout);

        // Calling over cellular layout
        callingOverCellularLayout = (LinearLayout) findViewById(R.id.mLy_calling_over_cellular_data);
        // The calling-over-cellular entry is shown only when RATs are enabled over cellular and
        // the carrier rules' isPersistent() is true; otherwise the entry and its top separator are
        // hidden.
        CarrierRules icr = AppLibBridge.getAppLib();
        if (PhoneUtils.isRatsEnabledOverCellular() && icr.isPersistent()) {
            callingOverCellularLayout.setVisibility(View.VISIBLE);
        } else {
            callingOverCellularLayout.setVisibility(View.GONE);
            View sepLineTop1 = (View) findViewById(R.id.linetop1);
            if (sepLineTop1 != null)
                sepLineTop1.setVisibility(View.GONE);

        }
        // open the calling over cellular data screen on click
        callingOverCellularLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler is attached even when the entry is hidden, but a hidden view
                // receives no taps.
                Intent mIntent = new Intent(WiFiCallingSettingsScreen.this, CallingOverCellularDataActivity.class);
                startActivity(mIntent);
            }
        });

        // when native dialer layout is clicked, open dialer app
        nativeDialerLayout = (LinearLayout) findViewById(R.id.info_native_dialer_layout);
        CarrierRules icr1 = AppLibBridge.getAppLib();
        // isCompressed() on the carrier rules decides whether the native dialer banner appears;
        // when it does, the dialer found by ActivityResolver supplies the icon and label shown.
        if (icr1.isCompressed()) {
            nativeDialerLayout.setVisibility(View.VISIBLE);

            // Resolve the native dialer app and show its icon and label in the banner
            PackageManager mPackageManager = this.getPackageManager();
            ActivityInfo activityInfo = ActivityResolver.resolveDialerApp();
            ImageView appIcon = (ImageView) findViewById(R.id.banner_native_dialer_icon);
            appIcon.setImageDrawable(activityInfo.loadIcon(mPackageManager));
            TextView appLabel = (TextView) findViewById(R.id.info_nativeDialerAppLabel);
            appLabel.setText(activityInfo.loadLabel(mPackageManager));
        } else {
            nativeDialerLayout.setVisibility(View.GONE);
            View sepLineTop1 = (View) findViewById(R.id.lineEndInfoBanner);
            if (sepLineTop1 != null)
                sepLineTop1.setVisibility(View.GONE);

        }

        nativeDialerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_DIAL with the add_call_mode extra opens a dialer in a new task; if no
                // activity handles it, the error is only logged.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("add_call_mode", true);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log2.Logger2.error("SmartChat:WiFiCallingSettingsScreen", "Activity for adding calls isn't found.");
                }
            }
        });

        // ask before enabling Wi-Fi calling
        askBeforeEnableBox = (CheckBox) findViewById(R.id.manage_wifi_checkbox);

        // get saved preferences for WifiCallingSettings
        boolean prefsWifiService = WifiCallingPrefs.getAskToEnable();
        Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "WIFI_SERVICE ASK_TO_ENABLE : " + prefsWifiService);
        // The saved value is set before the listener is attached, so loading it does not write it
        // straight back.
        askBeforeEnableBox.setChecked(prefsWifiService);

        // checkbox state change handling
        askBeforeEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "Ask before Enabling : " + isChecked);
                // Each toggle writes the new value under ask_to_enable.
                SharedConfig.getInstance().putBoolean("ask_to_enable", isChecked).apply();

            }
        });


        // Handover settings option
        displayHoSettingsOption();
        // A new screen starts with no saved scroll position for loadApList to restore.
        savedListPosition = 0;

        setupRegisterOnWfcBanner();
    }

    /**
     * Finds the first remembered item whose name equals the connected SSID and moves it to index
     * 0, and the loop stops right after the move. With no connection or no match the order stays
     * as it is, but the adapter is still notified. For example, [Office, HomeNet, Cafe] while
     * connected to HomeNet becomes [HomeNet, Office, Cafe].
     */
    private void moveConnectedApToTop() {
        Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "move Connected AP to Top of the List");
        String connectedAP = UiUtils.getConnectedSsid();
        if (connectedAP != null) {
            Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "connectedAP = " + connectedAP);
            for (AccessPointItem eachNetworkItem : networks) {
                if (eachNetworkItem.getAccessPointName().equals(connectedAP)) {
                    networks.remove(eachNetworkItem);
                    networks.add(0, eachNetworkItem);
                    break;
                }
            }
        } else {
            Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "connectedAP = " + connectedAP);
        }
        this.networksAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the first visible position on every call, but runs loadApList only if at least 1000 ms
     * have passed since the last load. For example, a load at 50000 ms followed by a broadcast at
     * 50400 ms gives a period of 400 and no reload, while a broadcast at 51200 ms reloads.
     */
    private void updateApList() {
        Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "Enter updateAPList");

        if (ConfigStore.CallSettings.WifiCallingMenu.isWifiCallingWifiEngMenuEnabled()) {
            savedListPosition = this.networkListView.getFirstVisiblePosition();
            long period = SystemClock.elapsedRealtime() - this.lastApListUpdate;
            if (period >= 1000) {
                loadApList();
                this.lastApListUpdate = SystemClock.elapsedRealtime();
            }
        } else {
            hideWifiUi();
        }
    }

    /**
     * The same receiver is registered for system-wide broadcasts and with LocalBroadcastManager,
     * so the four actions reach it however they are sent; onPause removes both registrations and
     * onResume adds them again.
     */
    private void registerEventReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
        intentFilter.addAction("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
        intentFilter.addAction("com.selnevan.ello.ACTION_P_ASSOCIATED_URI_UPDATE");
        intentFilter.addAction("com.selnevan.ello.ACTION_REGISTER_ON_WFC_UPDATE");

        this.registerReceiver(this.eventReceiver, intentFilter);

        LocalBroadcastManager.getInstance(SmartChatApplication.getContext())
                .registerReceiver(eventReceiver, intentFilter);
    }

    /**
     * If the engine is not started, the launcher is opened and this activity finishes before any
     * view is set, so none of the setup below runs. The header is added before any adapter, which
     * loadApList sets later from onStart; older ListView versions require that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "onCreate");
        super.onCreate(savedInstanceState);

        if (!SmartChatEngine.getInstance().isStarted()) {
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "Engine is not started, so exiting");
            this.startActivity(new Intent(AppContext.getContext(), WiFiCallingLauncher.class));
            finish();
            return;
        }

        setContentView(R.layout.wifi_calling_settings_screen);
        this.networkListView = (ListView) findViewById(R.id.rememberedNetworksList);
        // Inflated with the list as its parent but not attached, then added as a non-selectable
        // header so it scrolls together with the network rows.
        ViewGroup settingsHeaderLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.wificalling_setting_header,
                this.networkListView, false);

        this.networkListView.addHeaderView(settingsHeaderLayout, null, false);

        initView();
        this.emptyView = (TextView) findViewById(R.id.mTxt_empty);
        getSupportActionBar().setTitle(R.string.wifi_calling_settings_header);

        UiUtils.setStatusBarColor(this, getResources().getColor(R.color.ColorPrimary));
        invalidateOptionsMenu();

        // The switch is assigned only in onCreateOptionsMenu, which repeats this call once the
        // switch exists.
        updateWifiCallingToggle();
        // The thread pool executor keeps the database refresh from waiting behind other AsyncTasks
        // on the serial executor.
        this.apListLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Takes the switch from the menu item's action view, sets it from preferences and attaches its
     * listener; invalidateOptionsMenu in onCreate and onResume makes this run again and replace
     * the switch reference.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "onResume =>" + "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_wifi_calling_settings, menu);
        final MenuItem item = menu.findItem(R.id.myswitch);
        View actionView = item.getActionView();
        this.wifiCallingSwitch = (CompoundButton) actionView.findViewById(R.id.switchAB);
        syncWifiToggleWithPrefs();

        updateWifiCallingToggle();

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The popup is dismissed before the window goes away, and any pending task is then cancelled
     * with interruption.
     */
    @Override
    public void onDestroy() {
        Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "onDestroy Enter");

        if (popupDialog != null) {
            popupDialog.dismiss();
        }
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
        }
        Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "onDestroy Exit");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about: {
                Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "about");
                this.startActivity(new Intent(this, AboutView.class));
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Removes both receiver registrations made in onResume so each one stays paired, and dismisses
     * any open dialogs before the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "onPause Enter");

        if (this.eventReceiver != null) {
            this.unregisterReceiver(eventReceiver);
            LocalBroadcastManager.getInstance(SmartChatApplication.getContext())
                    .unregisterReceiver(eventReceiver);
        }

        if ((this.dialog != null) && (this.dialog.isShowing())) {
            this.dialog.dismiss();
        }

        if (popupDialog != null) {
            popupDialog.dismiss();
        }
        super.onPause();
    }


    /**
     * Re-registers the receiver and resyncs the switch if the menu already exists, then runs the
     * periodic registration check. Next it either shows the default-SMS-app snackbar and disables
     * the ask checkbox, or re-enables that checkbox, and finally refreshes the rows, the MSISDN
     * line and the availability banner.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "onResume");
        registerEventReceivers();
        invalidateOptionsMenu();
        if (this.wifiCallingSwitch != null) {
            syncWifiToggleWithPrefs();
            updateWifiCallingToggle();


        }

        RegistrationRules.handlePeriodicCheck();
        if ((PhoneUtils.isKitKatOrHigher())
                && (!PhoneUtils.isDefaultSmsApp())
                && (RegistrationRules.isPullBackServiceEnabled())) {
            showDefaultAppSnackbar();
            setCheckBoxInteractive(false);

        } else {
            setCheckBoxInteractive(true);
        }

        // Applies the same pull-back rule as updateWifiCallingToggle: the switch stays on only if
        // the stored preference is on and either the KitKat-and-default-SMS check or the JellyBean
        // check passes. For example, preference on, not the default SMS app and the JellyBean
        // check true gives on, while preference off gives off whatever the checks return.
        if (RegistrationRules.isPullBackServiceEnabled()) {
            if ((SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.DEFAULT_WIFI_CALLING_SETTINGS))
                    && (((PhoneUtils.isKitKatOrHigher()) && (PhoneUtils.isDefaultSmsApp()))
                    || (PhoneUtils.isJellyBeanOrHigher()))) {
                if (this.wifiCallingSwitch != null) {
                    this.wifiCallingSwitch.setChecked(true);
                    this.wifiCallingEnabled = true;
                }
            } else {
                if (this.wifiCallingSwitch != null) {
                    this.wifiCallingSwitch.setChecked(false);
                    this.wifiCallingEnabled = false;
                }
            }
        }
        // Redraws the rows so their enabled state follows any call session or default-app change
        // since the last draw.
        if (this.networksAdapter != null) {
            this.networksAdapter.notifyDataSetChanged();
        }

        updateMsisdnDisplayForVodc();
        updateWfcStatusBanner();
    }


    /**
     * Each time the screen becomes visible, reloads the remembered list (subject to the 1000 ms
     * throttle) and re-evaluates client version expiry; the popup's return value is not used here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "onStart");
        updateApList();
        showClientVersionPopup(this);

    }

    /**
     * Cancels any pending task and the background loader when the screen leaves view.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
        }

        if (this.apListLoader != null) {
            this.apListLoader.cancel(true);
        }
    }

    /**
     * Reads the remembered list from the database on every call and builds a new adapter over it.
     * With more than one item it restores savedListPosition once, resets it to zero and then moves
     * the connected network to the top; with zero or one item the saved position is kept for a
     * later load.
     */
    private void loadApList() {
        Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "Enter ShowAPListFromDB");
        if (this.networkListView != null) {
            this.networks = ProviderUtil.getApListFromDb(this);
            Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "APList is " + this.networks);
        }

        this.networkListView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);

        this.networksAdapter = new RememberedNetworksAdapter(this, this.networks);
        this.networkListView.setAdapter(this.networksAdapter);
        if (this.networks.size() > 1) {
            Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "rememberedNetworkListPosition : " + this.savedListPosition);
            if (this.savedListPosition > 0) {
                this.networkListView.setSelection(this.savedListPosition);
                this.savedListPosition = 0;
            }

            moveConnectedApToTop();
        }

        Log2.Logger2.info("SmartChat:" + "WiFiCallingSettingsScreen", "Exit ShowAPListFromDB");

    }

    /**
     * The pending task is cancelled after the default back handling has started finishing the
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
        }
    }

    /**
     * Shows a short snackbar whose title includes the app name; its action calls
     * handleDefaultAppChange(true), which starts the default SMS app request through PhoneUtils.
     * The action text is yellow and the message uses light_primary_text.
     */
    protected void showDefaultAppSnackbar() {

        Snackbar snackbarView = Snackbar
                .make(this.coordinatorLayout, String.format(String.format(getResources().getString(R.string.snackbar_title), getString(R.string.app_name))), Snackbar.LENGTH_SHORT)
                .setAction(R.string.snackbar_action_button_title, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleDefaultAppChange(true);
                    }
                });
        snackbarView.setActionTextColor(Color.YELLOW);
        View sbView = snackbarView.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.light_primary_text));
        snackbarView.show();
    }

    /**
     * The carrier name and a space go in front of the message, which is shown as a long toast.
     */
    private void showCarrierToast(String message) {
        message = ConfigStore.Activation.getCarrierName() + " " + message;
        Log2.Logger2.debug("SmartChat:WiFiCallingSettingsScreen", "displayToastWithCarrier: " + message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Both branches store USER_CONF_DEFAULT_SMS_SETTING_PREFS as true and commit it before acting.
     * True requests the default SMS role through PhoneUtils and sets the play-tone and vibrate
     * flag, and false hands over to RegistrationRules.onDefaultMessagingDisabled. The one caller
     * here, the snackbar action, passes true.
     */
    private void handleDefaultAppChange(boolean isDefaultAppSelected) {
        Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "defaultAppSelected : isDefaultAppSelected : " + isDefaultAppSelected);
        if (isDefaultAppSelected) {
            SmartChatEngine.getInstance().getPreferences().putBool("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getPreferences().commit();
            PhoneUtils.requestDefaultSmsApp(this);
            SmartChatEngine.getInstance().getPreferences().putBool("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
        } else {
            SmartChatEngine.getInstance().getPreferences().putBool("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
            SmartChatEngine.getInstance().getPreferences().commit();
            RegistrationRules.onDefaultMessagingDisabled(this);
        }
    }

    /**
     * Checks three exclusive states in order: warning period, expired, or fine. In the warning
     * period it dismisses any expiry dialog, shows the update notification and, when
     * shouldShowWarningPopup allows and no warning is showing, records today's date and shows a
     * warning. When expired it dismisses the warning, shows the expiry notification and, if no
     * expiry dialog is showing, unregisters and shows one. When fine it cancels the notification
     * and dismisses both dialogs. It returns true only when it shows a new dialog.
     */
    private boolean showClientVersionPopup(Context context) {
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "inside displayClientVersionPopUp()");
        if (ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2()) {
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "displayClientVersionPopUp()  Client is in version expiry warning period");
            dismissExpiredVersionDialog();
            ClientVersionExpiryUtils.showVersionUpdateNotification();
            if (ClientVersionExpiryUtils.shouldShowWarningPopup()) {
                Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "displayClientVersionPopUp()  ok to show warning pop-up");
                if ((versionWarningDialog == null) || (!versionWarningDialog.isShowing())) {
                    versionWarningDialog = ClientVersionExpiryUtils.createVersionExpiryWarningPopup(context);
                    String todayDateString = ClientVersionExpiryUtils.getTodayDate();
                    ClientVersionExpiryUtils.setExpiryPopupDisplayDate(todayDateString);
                    versionWarningDialog.show();
                    return true;
                }
            }
        } else if (ClientVersionExpiryUtils.isClientVersionExpired2()) {
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "displayClientVersionPopUp()  Client version expired");
            dismissVersionWarningDialog();
            ClientVersionExpiryUtils.showExpiryNotification();
            if ((expiredVersionDialog == null) || (!expiredVersionDialog.isShowing())) {
                Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "displayClientVersionPopUp()  unRegistering");
                // Unregisters only while SipService reports a registration.
                if (SipService.registered) {
                    SmartChatEngine.getInstance().getRegistrationManager().unregister();
                }
                Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "displayClientVersionPopUp()  showing client expired pop-up");
                expiredVersionDialog = ClientVersionExpiryUtils.createClientVersionExpiredPopup2(context);
                // The key listener returns true for every key, so none reaches the dialog's own
                // handling; Back finishes this activity as well as dismissing the dialog.
                expiredVersionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                            dialog.dismiss();
                        }
                        return true;
                    }
                });
                expiredVersionDialog.show();
                return true;
            }
        } else {
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "displayClientVersionPopUp()  Client version check is ok");
            ClientVersionExpiryUtils.cancelExpiryNotification();
            dismissVersionWarningDialog();
            dismissExpiredVersionDialog();
        }
        return false;
    }

    /**
     * Clears the reference only when the dialog was showing; a hidden dialog keeps its reference,
     * which showClientVersionPopup still replaces because it checks isShowing.
     */
    private void dismissVersionWarningDialog() {
        if ((versionWarningDialog != null) && (versionWarningDialog.isShowing())) {
            versionWarningDialog.dismiss();
            versionWarningDialog = null;
        }
    }

    private void dismissExpiredVersionDialog() {
        if ((expiredVersionDialog != null) && (expiredVersionDialog.isShowing())) {
            expiredVersionDialog.dismiss();
            expiredVersionDialog = null;
        }
    }

    /**
     * Affects only the ask-before-enabling checkbox, since the remembered network checkboxes
     * follow their own rule in getView; the null check covers calls made before initView has found
     * the box.
     */
    private void setCheckBoxInteractive(boolean flag) {
        Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "Enable_Disable_option_when_Not_DefaultApp : flag : " + flag);
        if (askBeforeEnableBox != null) {

            askBeforeEnableBox.setClickable(flag);
            askBeforeEnableBox.setEnabled(flag);
        }
    }

    /**
     * Handles the four actions added in registerEventReceivers. A list change reloads the list,
     * and a finished voice chat also resyncs the switch, whose changes are refused during a call
     * session. A P-Associated-URI update refreshes the MSISDN line, and a WFC update refreshes the
     * banner.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "mEventReceiver onReceive : action : " + action);
            if (action.equals("com.selnevan.ello.INTENT_AP_LIST_CHANGED")) {

                updateApList();

            } else if (action.equals("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED")) {
                Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "mEventReceiver onReceive : INTENT_VOICE_CHAT_TERMINATED");

                updateApList();
                if (wifiCallingSwitch != null) {
                    syncWifiToggleWithPrefs();
                    updateWifiCallingToggle();
                }

            } else if (action.equals("com.selnevan.ello.ACTION_P_ASSOCIATED_URI_UPDATE")) {

                // Refreshes the MSISDN display when the P-Associated-URI changes
                updateMsisdnDisplayForVodc();

            } else if (action.equals("com.selnevan.ello.ACTION_REGISTER_ON_WFC_UPDATE")) {
                updateWfcStatusBanner();
            }
        }
    };

    /**
     * Asks registrationCallback for the current state and passes it to the matching setter, which
     * also records wfcState for the click handler. UNKNOWN hides the banner and its separator
     * without changing wfcState, and none of the four setters makes the banner visible again; only
     * setupRegisterOnWfcBanner does. onResume and the receiver call this whether or not setup
     * showed the banner.
     */
    private void updateWfcStatusBanner() {
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "updateWfcStatusBanner");

        RegistrationRules.WfcAvailabilityState state =
                RegistrationRules.registrationCallback.determineWfcAvailabilityState();
        switch (state) {
            case WFC_AVAILABILITY_STATE_AVAILABLE:
                setWfcStatusBannerAvailable();
                break;
            case WFC_AVAILABILITY_STATE_ACTIVE:
                setWfcStatusBannerActive();
                break;
            case WFC_AVAILABILITY_STATE_UNAVAILABLE:
                setWfcStatusBannerUnavailable();
                break;
            case WFC_AVAILABILITY_STATE_WAITING:
                setWfcStatusBannerWaiting();
                break;
            case WFC_AVAILABILITY_STATE_UNKNOWN:
            default:
                View lineEndWfcStatus = findViewById(R.id.line_end_register_on_wfc);
                registerOnWfcLayout.setVisibility(View.GONE);
                lineEndWfcStatus.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * The banner text is the carrier name, a space and the state text, and the color fills the
     * whole banner background.
     */
    private void setWfcStatusBanner(String text, int color) {
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "setWfcStatusBanner: " + text);
        String carrierName = ConfigStore.Activation.getCarrierName();
        wfcStatusText.setText(carrierName + " " + text);
        registerOnWfcLayout.setBackgroundColor(color);
    }

    /**
     * Accent background and tappable, so a tap can lead to handleRoveOut.
     */
    private void setWfcStatusBannerActive() {
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "setWfcStatusBannerActive");
        final String text = getString(R.string.cellular_preferred_wfc_active);
        setWfcStatusBanner(text, getResources().getColor(R.color.accent));
        registerOnWfcLayout.setEnabled(true);
        wfcState = RegistrationRules.WfcAvailabilityState.WFC_AVAILABILITY_STATE_ACTIVE;
    }

    /**
     * Light primary background and tappable, so a tap sets the WFC-requested flag.
     */
    private void setWfcStatusBannerAvailable() {
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "setWfcStatusBannerAvailable");
        final String text = getString(R.string.cellular_preferred_wfc_available);
        setWfcStatusBanner(text, getResources().getColor(R.color.primary_light));
        registerOnWfcLayout.setEnabled(true);
        wfcState = RegistrationRules.WfcAvailabilityState.WFC_AVAILABILITY_STATE_AVAILABLE;
    }

    /**
     * Grey and disabled, so taps are ignored.
     */
    private void setWfcStatusBannerUnavailable() {
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "setWfcStatusBannerUnavailable");
        final String text = getString(R.string.cellular_preferred_wfc_not_available);
        setWfcStatusBanner(text, getResources().getColor(R.color.color_grey));
        registerOnWfcLayout.setEnabled(false);
        wfcState = RegistrationRules.WfcAvailabilityState.WFC_AVAILABILITY_STATE_UNAVAILABLE;
    }

    /**
     * Shows the same text as the available state, but grey and disabled, so taps are ignored until
     * the state becomes AVAILABLE.
     */
    private void setWfcStatusBannerWaiting() {
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "setWfcStatusBannerWaiting");
        final String text = getString(R.string.cellular_preferred_wfc_available);
        setWfcStatusBanner(text, getResources().getColor(R.color.color_grey));
        registerOnWfcLayout.setEnabled(false);
        wfcState = RegistrationRules.WfcAvailabilityState.WFC_AVAILABILITY_STATE_WAITING;
    }

    /*
     * Shows the MSISDN taken from the P-Associated-URI or from the IMPU when the carrier
     * configuration asks for it and the number is a global phone number.
     */
    private void updateMsisdnDisplayForVodc() {
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "Enter updateMsisdnDisplayForVodc");
        msisdnVodcLayout = (LinearLayout) findViewById(R.id.mLy_display_msisdn_vodc);

        // isVodc_Display() tells whether the MSISDN is displayed at all; isVodc_Display_Impu()
        // allows falling back to the IMPU when the P-Associated-URI is not usable
        CarrierRules icr = AppLibBridge.getAppLib();
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "icrInstance.isVodc_Display(): " + icr.isRegistered() + " icrInstance.isVodc_Display_Impu(): " + icr.isIpsecEnabled());

        // icr.isRegistered() decides whether the line can appear at all. A valid P-Associated-URI
        // number is used whatever isIpsecEnabled() returns, the IMPU number is used only when
        // isIpsecEnabled() is true, and in every other case the line is hidden.
        boolean displayMsisdnVodc = icr.isRegistered();
        String msisdn_Impu;
        String msisdn_PassociatedUri;
        String msisdnVodc = null;
        if (displayMsisdnVodc) {
            msisdn_PassociatedUri = UiUtils.getPAssociatedUriMsisdn();
            msisdn_Impu = UiUtils.getImpuMsisdn();
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "msisdn_PassociatedUri: " + msisdn_PassociatedUri + " msisdn_Impu: " + msisdn_Impu);
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "msisdn_PassociatedUri isGlobalPhoneNumber: " + PhoneNumberUtils.isGlobalPhoneNumber(msisdn_PassociatedUri));
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "msisdn_Impu isGlobalPhoneNumber: " + PhoneNumberUtils.isGlobalPhoneNumber(msisdn_Impu));

            // The two halves differ only in isIpsecEnabled(), so together they accept any non-null
            // P-Associated-URI number that PhoneNumberUtils treats as global. For example, a null
            // P-Associated-URI with isIpsecEnabled() true and IMPU +15550100 picks the IMPU, and
            // the same values with isIpsecEnabled() false hide the line.
            if (((!icr.isIpsecEnabled()) && (msisdn_PassociatedUri != null) && (PhoneNumberUtils.isGlobalPhoneNumber(msisdn_PassociatedUri)))
                    || ((icr.isIpsecEnabled()) && (msisdn_PassociatedUri != null) && (PhoneNumberUtils.isGlobalPhoneNumber(msisdn_PassociatedUri)))) {
                msisdnVodc = msisdn_PassociatedUri;
            } else if (((icr.isIpsecEnabled()) && (msisdn_Impu != null) && (PhoneNumberUtils.isGlobalPhoneNumber(msisdn_Impu)))) {
                msisdnVodc = msisdn_Impu;
            } else {
                displayMsisdnVodc = false;
            }
        }

        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "displayMsisdnVodc: " + displayMsisdnVodc + " msisdnVodc: " + msisdnVodc);
        if (displayMsisdnVodc) {
            msisdnVodcLayout.setVisibility(View.VISIBLE);
            TextView msisdnTextView = (TextView) findViewById(R.id.mtxt_msisdn_vodc);
            // The msisdn_vodc string resource formats the chosen number into the visible line.
            msisdnTextView.setText(getString(R.string.msisdn_vodc, msisdnVodc));
        } else {
            msisdnVodcLayout.setVisibility(View.GONE);
            View lineEndVodc = findViewById(R.id.line_end_vodc);
            if (lineEndVodc != null)
                lineEndVodc.setVisibility(View.GONE);

        }

    }


    /**
     * While the switch is null this only logs. When IP calling is on and the show-toggle
     * preference is off, the switch is hidden and the method returns before any listener is
     * attached. Otherwise the checked state comes from WIFI_CALLING_SETTINGS_PREFS, the pull-back
     * rule may override it, and the listener is attached last.
     */
    private void updateWifiCallingToggle() {

        boolean isWifiCallingFeaturePrefs = SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.DEFAULT_WIFI_CALLING_SETTINGS);
        // Read only for the log line below.
        boolean isWifiCallingSupported = SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.DEFAULT_WIFI_CALLING_ENGMENU);
        boolean ifWFCToggle = WifiCallingPrefs.getWifiCallingShowToggle();

        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "updateCheckBoxForWiFiCalling : wifiCallingSettingsPrefs : " + isWifiCallingFeaturePrefs + " isWifiCallingSupported : " + isWifiCallingSupported + "ifWFCToggle : " + ifWFCToggle);

        if (wifiCallingSwitch != null) {
            if (FeaturesUtil.isIPCallingEnabled() && !ifWFCToggle) {
                wifiCallingSwitch.setVisibility(View.GONE);
                Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "IPCalling is enabled. So, hiding the toggle button");
                return;
            } else if (isWifiCallingFeaturePrefs) {
                // Only this branch re-enables the switch; the off branch leaves its enabled state
                // unchanged.
                wifiCallingSwitch.setChecked(true);
                wifiCallingEnabled = true;
                wifiCallingSwitch.setEnabled(true);
            } else {
                wifiCallingSwitch.setChecked(false);
                wifiCallingEnabled = false;
            }
            if (RegistrationRules.isPullBackServiceEnabled()) {
                if ((isWifiCallingFeaturePrefs) && (((PhoneUtils.isKitKatOrHigher()) && (PhoneUtils.isDefaultSmsApp()))
                        || (PhoneUtils.isJellyBeanOrHigher()))) {
                    if (wifiCallingSwitch != null) {
                        wifiCallingSwitch.setChecked(true);
                        wifiCallingEnabled = true;
                    }
                } else {
                    if (wifiCallingSwitch != null) {
                        wifiCallingSwitch.setChecked(false);
                        wifiCallingEnabled = false;
                    }
                }
            }

            // Attached after the state above is set, so on a first call that state is not treated
            // as a user change.
            wifiCallingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log2.Logger2.debug("SmartChat:WiFiCallingSettingsScreen", "onCheckChanged: " + isChecked);

                    // During an active call session the change is refused: the switch goes back to
                    // wifiCallingEnabled and a carrier toast explains why. For example, if the
                    // switch is on during a call and the user turns it off, isChecked is false and
                    // the switch is set back to on.
                    if (CallController.hasActiveSession()) {
                        Log2.Logger2.debug("SmartChat:WiFiCallingSettingsScreen", "onCheckChanged: session currently active");
                        wifiCallingSwitch.setChecked(wifiCallingEnabled);
                        showCarrierToast(getString(R.string.toast_wifi_call_in_progress));
                    } else {
                        // When the app must first become the default SMS app, the flip is undone
                        // and stored that way, the snackbar offers the change, and the ask
                        // checkbox is disabled meanwhile.
                        if (((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp() && (RegistrationRules.isPullBackServiceEnabled())))) {
                            showDefaultAppSnackbar();
                            setCheckBoxInteractive(false);
                            wifiCallingSwitch.setChecked(!isChecked);
                            wifiCallingEnabled = !isChecked;
                        } else {
                            String carrier = ConfigStore.Activation.getCarrierName() + " ";

                            wifiCallingEnabled = isChecked;
                            String text;
                            if (isChecked) {
                                text = carrier + getString(R.string.toast_app_is_enabled);
                            } else {
                                text = carrier + getString(R.string.toast_app_is_disabled);
                            }
                            Toast.makeText(WiFiCallingSettingsScreen.this, text, Toast.LENGTH_LONG).show();

                            // The preference is committed before RegistrationRules is told, so the
                            // stored value already matches the switch when registration starts;
                            // feature caps are requested only if a SIP stack exists.
                            if (isChecked) {
                                setCheckBoxInteractive(true);
                                Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "Wifi calling : checked : start RSSI Polling");
                                SmartChatEngine.getInstance().getPreferences().putBool("WIFI_CALLING_SETTINGS_PREFS", true);
                                SmartChatEngine.getInstance().getPreferences().commit();
                                // register as soon as the toggle is on
                                RegistrationRules.onWifiCallingSelected();
                                FeaturesUtil.writeWiFiCallingEnabledPrefsDataToAnalytics();
                                Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "Re-Register");

                                if (SmartChatEngine.getInstance().getSipStack() != null) {
                                    RegistrationRules.getFeatureCaps();

                                }
                            } else {

                                Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "Wifi calling : Unchecked : stop RSSI Polling");
                                SmartChatEngine.getInstance().getPreferences().putBool("WIFI_CALLING_SETTINGS_PREFS", false);
                                SmartChatEngine.getInstance().getPreferences().commit();
                                // deregister as soon as the toggle is off
                                Log2.Logger2.info("SmartChat:WiFiCallingSettingsScreen", "Wifi calling : Unchecked : sending deregister");
                                // Turning off commits false first and then triggers deregistration
                                // through RegistrationRules with this activity as context.
                                RegistrationRules.onWifiCallingDeselected(WiFiCallingSettingsScreen.this);

                            }
                        }
                    }
                }
            });


        } else {
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "enableWifiCallingToggleBtn == null");
        }
    }

    /**
     * Applies the same state rule as updateWifiCallingToggle, without hiding the switch or
     * attaching a listener. The first setChecked calls have no null check, so the switch must
     * already exist; each caller here has just assigned it or checks it first.
     */
    private void syncWifiToggleWithPrefs() {
        boolean isWifiCallingSupported = SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.DEFAULT_WIFI_CALLING_ENGMENU);
        boolean isWifiCallingFeaturePrefs = SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.DEFAULT_WIFI_CALLING_SETTINGS);
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "updateWifiSettings :  isWifiCallingSupported : " + isWifiCallingSupported);

        if (isWifiCallingFeaturePrefs) {
            wifiCallingSwitch.setChecked(true);
            wifiCallingEnabled = true;
        } else {
            wifiCallingSwitch.setChecked(false);
            wifiCallingEnabled = false;
        }
        if (RegistrationRules.isPullBackServiceEnabled()) {
            if ((isWifiCallingFeaturePrefs) && (((PhoneUtils.isKitKatOrHigher()) && (PhoneUtils.isDefaultSmsApp()))
                    || (PhoneUtils.isJellyBeanOrHigher()))) {
                if (wifiCallingSwitch != null) {
                    wifiCallingSwitch.setChecked(true);
                    wifiCallingEnabled = true;
                }
            } else {
                if (wifiCallingSwitch != null) {
                    wifiCallingSwitch.setChecked(false);
                    wifiCallingEnabled = false;
                }
            }
        }


    }

    /**
     * Reads configAcs_HANDOUT_STATUS, 0 when absent, and compares it with CallController values.
     * Matching phoneStateOffHook or pendingCallCount hides the option, matching
     * handoutStatusEnabled shows it only when configAcs_HO_ROAMING_AUTH_VAL is neither 0 nor 1,
     * and any other value shows it. For example, handoutStatusEnabled with a roaming value of 2
     * shows it, and with 1 hides it and its separator.
     */
    private void displayHoSettingsOption() {

        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        int hoStatus = preferences.getInt("configAcs_HANDOUT_STATUS", 0);
        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "displayHoSettingsOption hoStatus: " + hoStatus);
        LinearLayout HoSettingsOptionLayout = (LinearLayout) findViewById(R.id.ho_settings_option_ll);

        if ((hoStatus == CallController.phoneStateOffHook) || (hoStatus == CallController.pendingCallCount)) {
            HoSettingsOptionLayout.setVisibility(View.GONE);
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "Not showing Ho settings option as HOStatus is manual or disabled and roaming auth is not allowed.");
        } else if (hoStatus == CallController.handoutStatusEnabled) {
            int ho_roaming_auth_val = preferences.getInt("configAcs_HO_ROAMING_AUTH_VAL", NgnConfig.DEFAULT_HO_ROAMING_AUTH_VAL);
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "displayHoSettingsOption roamingAuth is: " + ho_roaming_auth_val);
            if ((ho_roaming_auth_val == 0) || (ho_roaming_auth_val == 1)) {
                HoSettingsOptionLayout.setVisibility(View.GONE);
                View sepLinehomeSettings = (View) findViewById(R.id.linehome);
                if (sepLinehomeSettings != null)
                    sepLinehomeSettings.setVisibility(View.GONE);

                Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "Not showing Ho settings option as HOStatus is Auto and roaming auth is set to 0 or 1");
            } else {
                Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "showing Ho settings option");

                HoSettingsOptionLayout.setVisibility(View.VISIBLE);
                // Opens HOSettingsScreen when the finger lifts and returns false, so the view's
                // own touch handling still runs.
                HoSettingsOptionLayout.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "ho_settings_ll clicked");

                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            startActivity(new Intent(WiFiCallingSettingsScreen.this, HOSettingsScreen.class));
                        }

                        return false;
                    }
                });
            }
        } else {
            Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "showing Ho settings option");

            HoSettingsOptionLayout.setVisibility(View.VISIBLE);
            HoSettingsOptionLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log2.Logger2.debug("SmartChat:" + "WiFiCallingSettingsScreen", "ho_settings_ll clicked");

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        startActivity(new Intent(WiFiCallingSettingsScreen.this, HOSettingsScreen.class));
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Refreshes the remembered access point rows in the database off the main thread. It has no
     * onPostExecute, so the list on screen changes only when loadApList reads the table.
     */
    private class NetworkListLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ProviderUtil.updateRememberedApListInDb(WiFiCallingSettingsScreen.this);

            return null;
        }
    }
}
