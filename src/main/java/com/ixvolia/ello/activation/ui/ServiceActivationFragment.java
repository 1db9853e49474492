/*
 * Collects a phone number and country from the user, sends one activation request in the
 * background, and then either shows an error dialog or hands the number and cookie to the next
 * activation step. onCreateView builds the screen and prefills it from the SIM. Confirming the
 * number calls startPhase2Engine, which runs ServiceActivationRequestTask; the task turns the HTTP
 * status, or the exception left in HttpUtil.lastException, into a result code and posts it to
 * activationResultHandler. A success only proceeds through handleActivation once the cellular
 * state reported to onServiceAvailabilityChanged allows it, and dispatchActivation then calls
 * listener.onNext or shows the permission screen. The pending bundle, flow and permission flag are
 * static, so onResume can replay the hand-off after the user returns from that screen.
 */
package com.ixvolia.ello.activation.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.device.SonusDevice;
import com.selnevan.ello.activation.Log2.AppLogger;
import com.ixvolia.ello.ui.BrandingConfig;
import com.ixvolia.ello.ui.PhoneNumberFormattingTextWatcher;
import com.ixvolia.ello.ui.EditTextBackEvent;
import com.ixvolia.ello.ui.EditTextImeBackListener;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.CountryCodeFinder;
import com.selnevan.ello.activation.CountryCodes;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Registered as a cellular availability listener in onCreateView and removed in onDestroy. Besides
 * the user's number and the task, it shares two pieces of state across callbacks: httpState and
 * cellularState.
 */
@SuppressLint("ValidFragment")
public class ServiceActivationFragment extends ActivationFragment implements CellularSignalListener.CellularServiceListener {
    private static final String TAG = "SmartChat:FragmentServiceActivationAltNo";

    /**
     * What-codes for progressHandler only. They go to a different Handler from the result codes
     * below, so their small values cannot collide with them.
     */
    private static final int SHOW_PROGRESS_DIALOG = 1;
    private static final int DISMISS_PROGRESS_DIALOG = 2;
    /**
     * Result codes for activationResultHandler. They travel alongside raw HTTP statuses such as
     * 400, 401, 403, 404, 500 and 503, and the values from 1000 up keep the two sets apart.
     */
    private static final int ERROR_HTTP_REQUEST_TIMEOUT_PHASE1 = 1000;
    private static final int ERROR_AIRPLANE_MODE_ON = 1001;
    private static final int ERROR_ICT_FAILED = 1002;
    private static final int ERROR_NOT_CAPABLE_OF_SMS = 1005;
    private static final int ERROR_HTTP_REQUEST_PHASE1 = 1012;
    private static final int ERROR_BLACKLISTED = 1015;
    private static final int ERROR_HTTP_NOT_FOUND_PHASE1 = 1102;
    private static final int ERROR_HTTP_GET_ERROR_PHASE1 = 1103;
    /**
     * The only success code; doInBackground maps an HTTP 200 response to it.
     */
    private static final int INITIAL_CHECKS_DONE = 1105;

    /**
     * Set by every ServiceActivationRequestTask constructor and read by doInBackground and by
     * showProgressDialog, which prefers it over getActivity(). The most recent task's context is
     * therefore the one in use.
     */
    private Context requestContext;
    private AlertDialog progressDialog;
    /**
     * Request codes for activities opened for a result. onStart and onResume pass both to
     * finishActivity, and wirelessRequestCode is also the code the wireless settings screen is
     * started with.
     */
    private static int permissionRequestCode = 100, wirelessRequestCode = 101;
    /**
     * The task in flight. startPhase2Engine cancels the previous one before replacing it, while
     * the retry branch of the result handler replaces it directly, because the task whose result
     * is being handled has already finished.
     */
    private ServiceActivationRequestTask serviceActivationTask;
    /**
     * Static, so it outlives this fragment instance. dispatchActivation writes it, together with
     * pendingArguments, before any permission check, and onResume reads both back to replay the
     * hand-off.
     */
    private static ActivationStartActivity.ActivationFlow pendingStartMode;
    private static Bundle pendingArguments;
    /**
     * Set when dispatchActivation has to show the permission screen instead of continuing.
     * onResume clears it once every check passes.
     */
    private static boolean haveShownPermissionDozeMode;
    /**
     * Derived in onCreateView from the SIM number: the country prefix for the SIM's country is
     * applied, then all formatting is stripped.
     */
    private String formattedMsisdn = null;
    /**
     * Obtained from the engine when the fragment is constructed. startPhase2Engine stores the
     * chosen region under the "config_COUNTRYCODE" key.
     */
    Preferences configStore = SmartChatEngine.getInstance().getPreferences();
    /**
     * The formatter currently attached to the number field. onItemSelected removes it and installs
     * a new one for the newly selected region.
     */
    private PhoneNumberFormattingTextWatcher phoneNumberWatcher = null;
    /**
     * True between onSaveInstanceState and the next onCreateView, onStart or onResume. While it is
     * true, every error branch of the result handler skips its dialog or navigation and only logs.
     */
    private boolean instanceStateSaved = false;
    private AlertDialog confirmDialog;
    private Spinner countryCodeSpinner;
    private EditTextBackEvent phoneNumberEdit;
    /**
     * Shared by all error branches and by handleActivation. Each click listener dismisses whatever
     * dialog this field holds at the time of the click.
     */
    AlertDialog errorDialog;
    private View rootView;
    private Dialog selectCountryDialog = null;
    /**
     * The value of a Set-Cookie header from a 200 response; with several such headers the last one
     * wins. It is passed on under "cookie" and stays null if no such header arrives.
     */
    private String cookie = null;

    /**
     * Changed only by onServiceAvailabilityChanged. NOT_INITIALIZED means no report has arrived
     * yet, and handleActivation treats it like AVAILABLE.
     */
    private CellularState cellularState = CellularState.NOT_INITIALIZED;
    /**
     * Becomes INITIALIZED only on INITIAL_CHECKS_DONE, and handleActivation resets it at its end,
     * so each successful response is acted on at most once.
     */
    private HttpState httpState = HttpState.NOT_INITIALIZED;

    /**
     * The last reported state, so that onServiceAvailabilityChanged reacts only to transitions.
     */
    private CellularState prevCellularState = CellularState.NOT_INITIALIZED;

    private enum CellularState {NOT_INITIALIZED,
        AVAILABLE,
        UNAVAILABLE}


    /**
     * Show and dismiss requests go through this Handler as queued messages. A dismiss sent after a
     * show is therefore handled after it, even when both come from different callbacks of the task
     * and the result handler.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS_DIALOG:
                    Logger2.debug(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
                    showProgressDialog();
                    break;

                case DISMISS_PROGRESS_DIALOG:
                    Logger2.debug(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
                    // The null check lets several paths send a dismiss even when no dialog is
                    // showing, such as the retry path or a detached fragment.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };


    /**
     * Factory with no arguments. Whether the dialer should start is read later from getArguments()
     * under "start_dialer".
     */
    public static ServiceActivationFragment newInstance() {
        return new ServiceActivationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.info(TAG, "Enter onCreateView");
        // Registered before the permission check below can return early, so onDestroy's removal
        // always has a matching registration.
        CellularSignalListener.getInstance().addCellularStateListener(this);
        int mDeviceWidth = PhoneUtils.getDeviceWidth();

        //inflate the view
        if (mDeviceWidth <= 480) {
            rootView = inflater.inflate(com.rbbn.wfc.R.layout.service_activation_number_verification_normal, container, false);
        } else {
            rootView = inflater.inflate(com.rbbn.wfc.R.layout.service_activation_alt_number, container, false);
        }
        if (PhoneUtils.isMarshmallowOrHigher()) {
            // If any required permission, the whitelist entry or the write-settings permission is
            // missing, the permission screen is shown, the other activation screens are told to
            // finish, the whole task affinity closes, and the bare view is returned. Every view
            // field and listener below then stays unset, which is why onPause checks
            // phoneNumberEdit for null.
            if (!PhoneUtils.areAllPermsGranted() || !PhoneUtils.isAppInWhiteList() || SonusDevice.getInstance().needsWriteSettingsPermission()) {
                Logger2.warn(TAG, "All permissions are not granted/ App is not in whitelist.");
                UiUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
                ActivationStartActivity.sendFinishBroadcast(getActivity());
                getActivity().finishAffinity();
                return rootView;

            }
        }

        TextView message = (TextView) rootView.findViewById(com.rbbn.wfc.R.id.ser_act_number_verification_message);
        // The explanatory text depends on whether messaging is enabled in the app library.
        if (AppLibBridge.getAppLib().isMessagingEnabled()) {
            message.setText(R.string.service_activation_alt_screen2_message1);
        } else {
            message.setText(R.string.service_activation_alt_screen2_withoutMessaging);
        }

        instanceStateSaved = false;

        countryCodeSpinner = (Spinner) rootView.findViewById(com.rbbn.wfc.R.id.ser_act_countryCodes);

        boolean isBelgiumSim = false;
        TelephonyInfo telInfo = TelephonyInfo.getInstance(getActivity());
        // The SIM's own number from slot 0; when it is null or empty, the field is left blank.
        String msisdn = telInfo.getLine1Number2(0);
        Logger2.debug(TAG, "Msisdn is : " + msisdn + " Country code is " + telInfo.getSimCountryIso(0));

        // Called before any region lookup, since the spinner positions and codeIndexMap below
        // depend on CountryCodes being loaded.
        CountryCodes.init();
        // Spinner position p maps to CountryCodes index p - 1, and position 0 holds no country.
        // The -1 in onItemSelected and the +1 offsets below follow from this.
        String[] countryCodeValues = getResources().getStringArray(com.rbbn.wfc.R.array.country_arrays);

        final BrandingConfig brandingConfig = BrandingConfig.getInstance((Context) getActivity());

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                brandingConfig.getSpinnerItemLayout(), countryCodeValues);
        countryCodeSpinner.setAdapter(adapter);

        // Reformats the number whenever the user picks a country, so the field follows the
        // spinner.
        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String countryRegionCode = CountryCodes.getRegionCode(position - 1);
                Logger2.debug(TAG, "Index is : " + position + " selected countryRegionCode is : " + countryRegionCode);

                // With an empty field nothing changes, and the current watcher stays attached.
                if ((phoneNumberEdit != null && phoneNumberEdit.getText() != null) && !phoneNumberEdit.getText().toString().equals("")) {
                    // The old formatter is removed before the text is replaced, so it does not
                    // reformat the new text for the previous region.
                    phoneNumberEdit.removeTextChangedListener(phoneNumberWatcher);
                    // Position 0 means no country: the formatting is stripped and no watcher is
                    // re-attached, so any later typing stays unformatted until a country is
                    // chosen.
                    if (position == 0) {
                        int start = phoneNumberEdit.getSelectionEnd();
                        Logger2.debug(TAG, "start :: " + start);
                        phoneNumberEdit.setText(ServiceActivationUtil.stripPhoneFormatting(phoneNumberEdit.getText().toString()));
                        Spannable etext = phoneNumberEdit.getText();

                        // The cursor is clamped to the new length. For example, if stripping
                        // shortens a 14-character text to 10 while the cursor was at 14, the
                        // cursor moves to 10.
                        start = etext.length() < start ? etext.length() : start;
                        phoneNumberEdit.setSelection(start);
                    } else {
                        // A country prefix recognised in the typed number overrides the spinner
                        // choice for formatting, although the spinner itself is not moved here.
                        int selectedCountryIndex = CountryCodeFinder.getCountryIndex(phoneNumberEdit.getText().toString());
                        if (selectedCountryIndex > -1) {
                            countryRegionCode = CountryCodes.getRegionCode(selectedCountryIndex);
                        }

                        // If no region code is found, the watcher stays removed and the text is
                        // left as it is.
                        if (countryRegionCode != null) {
                            // The new watcher is attached before setText, so the replacement text
                            // also passes through it.
                            phoneNumberWatcher = new PhoneNumberFormattingTextWatcher(countryRegionCode.toUpperCase());
                            phoneNumberEdit.addTextChangedListener(phoneNumberWatcher);
                            int start = phoneNumberEdit.getSelectionEnd();
                            Logger2.debug(TAG, "countryRegionCode is : " + countryRegionCode +" cursorPosition :: " + start);
                            phoneNumberEdit.setText(ServiceActivationUtil.formatNumber(phoneNumberEdit.getText().toString(), countryRegionCode.toUpperCase()));
                            Spannable etext = phoneNumberEdit.getText();

                            start = etext.length() < start ? etext.length() : start;
                            phoneNumberEdit.setSelection(start);
                        }
                    }
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Logger2.debug(TAG, "Nothing has been selected");
            }
        });


        // The SIM's country in slot 0 picks the initial spinner entry and the region of the first
        // formatter.
        String simCountryIso = PhoneUtils.getCountryIso(0);
        if (simCountryIso != null) {
            // codeIndexMap can be null here even after the earlier init, and it is reloaded before
            // the lookups that follow.
            if (CountryCodes.codeIndexMap == null) {
                CountryCodes.init();
            }
            // Only ISO codes known to codeIndexMap move the spinner. "be" also sets isBelgiumSim,
            // which is passed to getMsisdn when the SIM number is prefilled.
            if ((CountryCodes.codeIndexMap.size() > 0) && (CountryCodes.codeIndexMap.containsKey(simCountryIso))) {
                if (simCountryIso.equals("be")) {
                    Logger2.debug(TAG, "be");
                    isBelgiumSim = true;
                } else {
                    Logger2.debug(TAG, "!be");
                }
                Logger2.debug(TAG, "set selection ");
                // The +1 offset skips the no-country entry; for example, map index 5 selects
                // spinner position 6.
                countryCodeSpinner.setSelection(CountryCodes.codeIndexMap.get(simCountryIso) + 1);
            }
            // The formatter uses the SIM region even when that code is not in codeIndexMap and the
            // spinner therefore stays unchanged.
            phoneNumberWatcher = new PhoneNumberFormattingTextWatcher(simCountryIso.toUpperCase());
        } else {
            Logger2.debug(TAG, "set selection 0");
            countryCodeSpinner.setSelection(0);
            // Without a SIM country, position 0 is selected and a formatter with no region is
            // used.
            phoneNumberWatcher = new PhoneNumberFormattingTextWatcher();
        }

        // Assigned only after the spinner is set up; onItemSelected checks it for null in case it
        // runs before this point.
        phoneNumberEdit = (EditTextBackEvent) rootView.findViewById(com.rbbn.wfc.R.id.phone_number_edit);

        if ((msisdn != null) && (!msisdn.equals(""))) {
            SpannableStringBuilder editableText = new SpannableStringBuilder();

            // The SIM number is normalised first, with the Belgian flag affecting how getMsisdn
            // builds it.
            formattedMsisdn = ServiceActivationUtil.getMsisdn(msisdn, isBelgiumSim);
            if (simCountryIso != null) {
                // The field shows the number formatted for the SIM region, while formattedMsisdn
                // gets the country prefix (spinner position = map index + 1) and then has its
                // formatting stripped, so the two can differ.
                editableText.append(ServiceActivationUtil.formatNumber(formattedMsisdn, simCountryIso));
                if (CountryCodes.codeIndexMap.containsKey(simCountryIso)) {
                    formattedMsisdn = ServiceActivationUtil.getMsisdnForAlert(formattedMsisdn, CountryCodes.codeIndexMap.get(simCountryIso) + 1);
                }
                formattedMsisdn = ServiceActivationUtil.stripPhoneFormatting(formattedMsisdn);
            } else {
                editableText.append(formattedMsisdn);
            }
            phoneNumberEdit.setText(editableText);
        }
        phoneNumberEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger2.debug(TAG, "mEditTextPhoneNumber OnTouch");
                // A finger lift on the field marks the keyboard as shown. Returning false lets the
                // EditText still handle the touch, for focus and cursor placement.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Logger2.debug(TAG, "KeyEvent.ACTION_UP");
                    brandingConfig.setKeyboardHidden(getActivity(), false);
                }
                return false;
            }
        });

        phoneNumberEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger2.debug(TAG, "typeMessage OnKey");
                // Enter marks the keyboard as hidden. Returning false still delivers the key to
                // the field.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    Logger2.debug(TAG, "KeyEvent.KEYCODE_ENTER");
                    if (!brandingConfig.isKeyboardHidden(getActivity())) {
                        brandingConfig.setKeyboardHidden(getActivity(), true);
                    }
                }
                return false;
            }
        });

        // The IME back key is the third way to close the keyboard. Together, these three listeners
        // keep the keyboard flag in BrandingConfig in step, and onPause relies on that flag.
        phoneNumberEdit.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditText ctrl, String text) {
                Logger2.debug(TAG, "onImeBack");
                if (!brandingConfig.isKeyboardHidden(getActivity())) {
                    brandingConfig.setKeyboardHidden(getActivity(), true);
                }
            }
        });
        // Attached only after the prefill, so the already formatted SIM number is not fed through
        // the watcher.
        phoneNumberEdit.addTextChangedListener(phoneNumberWatcher);

        Button verifyButton = (Button) rootView.findViewById(com.rbbn.wfc.R.id.btn_number_verify_continue);
        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is recorded as hidden and closed before any dialog or Snackbar
                // appears.
                brandingConfig.setKeyboardHidden(getActivity(), true);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(phoneNumberEdit.getApplicationWindowToken(), 0);

                PhoneUtils phoneUtils = new PhoneUtils();
                int countryCodeIndex = countryCodeSpinner.getSelectedItemPosition();

                Logger2.debug(TAG, " mEditTextPhoneNumber : " + phoneNumberEdit.getText().toString());
                // The number must be non-empty and pass PhoneUtils.isValidNumber; otherwise a
                // short Snackbar appears and nothing is sent.
                if ((phoneNumberEdit != null && phoneNumberEdit.getText() != null) && !phoneNumberEdit.getText().toString().equals("") && (phoneUtils.isValidNumber(phoneNumberEdit.getText().toString()))) {

                    int selectedCountryIndex = CountryCodeFinder.getCountryIndex(phoneNumberEdit.getText().toString());
                    // A country is requested only when the spinner is at the no-country entry and
                    // no prefix is recognised in the number. A recognised prefix with the spinner
                    // at 0 still goes on to the confirmation.
                    if ((countryCodeIndex == 0) && (selectedCountryIndex < 0)) {
                        View.OnClickListener clickListener3 = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectCountryDialog.dismiss();
                            }
                        };
                        // A dialog with only an OK button that closes it; the user stays on the
                        // screen to pick a country.
                        selectCountryDialog = DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_select_country, clickListener3, 0, 0, R.string.ok_button);
                        selectCountryDialog.show();
                    } else {

                        // Nothing is sent until the user confirms the number in this dialog.
                        showPhoneConfirmDialog();
                    }
                } else {
                    Snackbar.make(v, R.string.alert_phone_number_invalid, Snackbar.LENGTH_SHORT).show();

                }
            }
        });

        UiUtils.setStatusBarTint(getActivity(), getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary));
        return rootView;
    }

    /**
     * The cellular listener added in onCreateView is removed here, and any open progress dialog is
     * dismissed, whatever the engine, permission or whitelist state.
     */
    @Override
    public void onDestroy() {
        Logger2.debug(TAG, "OnDestroy");
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        CellularSignalListener.getInstance().removeCellularStateListener(this);
        if (PhoneUtils.isMarshmallowOrHigher()) {
            if (SmartChatEngine.getInstance().isStarted()) {
                if (PhoneUtils.areAllPermsGranted() && PhoneUtils.isAppInWhiteList()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    CellularSignalListener.getInstance().removeCellularStateListener(this);
                    super.onDestroy();
                }
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            CellularSignalListener.getInstance().removeCellularStateListener(this);
            super.onDestroy();
        }
    }

    @Override
    public void onPause() {
        Logger2.debug(TAG, "onPause Enter");
        BrandingConfig brandingConfig = BrandingConfig.getInstance((Context) getActivity());
        if (!brandingConfig.isKeyboardHidden(getActivity()) && phoneNumberEdit != null) {
            brandingConfig.setKeyboardHidden(getActivity(), true);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phoneNumberEdit.getApplicationWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger2.debug(TAG, "onResume");
        super.onResume();
        Logger2.debug(TAG, "onResume:" + "Engine.getInstance().isStarted(): " + SmartChatEngine.getInstance().isStarted() + " mHaveShownPermissionDozeMode: " + haveShownPermissionDozeMode);
        // Only acts after dispatchActivation has shown the permission screen. All three checks it
        // made must now pass.
        if (PhoneUtils.isMarshmallowOrHigher() && haveShownPermissionDozeMode) {
            if (PhoneUtils.areAllPermsGranted() && PhoneUtils.isAppInWhiteList()
                    && !SonusDevice.getInstance().needsWriteSettingsPermission()) {
                // Cleared before the replay, so a later resume does not call onNext a second time.
                haveShownPermissionDozeMode = false;
                Logger2.debug(TAG, "All permissions are granted/ App is in whitelist.");
                instanceStateSaved = false;
                // Activities started for a result with these codes are closed before moving on.
                getActivity().finishActivity(permissionRequestCode);
                getActivity().finishActivity(wirelessRequestCode);
                if (listener != null) {
                    // Uses the static bundle and flow saved by dispatchActivation, which may come
                    // from an earlier instance of this fragment.
                    listener.onNext(pendingArguments,
                            pendingStartMode);
                }
            } else {
                Logger2.warn(TAG, "All permissions are not granted/ App is not in whitelist.");
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger2.debug(TAG, "Enter onSaveInstanceState");
        // Marks the state as saved, which suppresses the result handler's dialogs until onStart,
        // onResume or onCreateView clears the flag again.
        instanceStateSaved = true;
        super.onSaveInstanceState(outState);
        Logger2.debug(TAG, "Exit onSaveInstanceState");
    }

    @Override
    public void onStart() {
        Logger2.debug(TAG, "onStart Enter");
        instanceStateSaved = false;
        getActivity().finishActivity(permissionRequestCode);
        getActivity().finishActivity(wirelessRequestCode);
        super.onStart();
        if (phoneNumberEdit != null) {
            phoneNumberEdit.addTextChangedListener(countryCodeWatcher);
        }
    }

    /**
     * Moves the spinner to match a country prefix the user types into the number field.
     */
    TextWatcher countryCodeWatcher = new TextWatcher() {
        int countryIndex = -1;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records which prefix matched before the edit so that afterTextChanged can detect a
            // change.
            countryIndex = CountryCodeFinder.getCountryIndex(s.toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            int selectedCountryIndex = CountryCodeFinder.getCountryIndex(s.toString());
            // The spinner moves only when a prefix is found and it differs from the one before the
            // edit. For example, going from no match (-1) to index 12 selects position 13, while
            // deleting the prefix (back to -1) leaves the spinner alone. Moving the spinner fires
            // onItemSelected, which then reformats the text.
            if (countryIndex != selectedCountryIndex && selectedCountryIndex > -1) {
                countryCodeSpinner.setSelection(selectedCountryIndex + 1);
            }
        }
    };

    /**
     * Receives each task's result code from onPostExecute and turns it into a retry, an error
     * dialog or navigation, or, on success, a call to handleActivation.
     */
    private final Handler activationResultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Logger2.debug(TAG, "serviceActivationEventHandler called : msg.what : " + msg.what);
            // The address list is kept only for 401 and the timeout code, whose branch below
            // retries while HttpUtil.hasMoreAddress() is true. Every other result discards it.
            if (msg.what == ERROR_HTTP_REQUEST_TIMEOUT_PHASE1 || msg.what == HttpURLConnection.HTTP_UNAUTHORIZED) { //408 || 401
                Logger2.debug(TAG, "Status is HttpTimeOut or HttpURLConnection.HTTP_UNAUTHORIZED.Need to Handle DnsIpAddresslist for request timeout");
            } else {
                Logger2.debug(TAG, "Setting DnsIpAdressList to Null for response other than HttpTimeOut or UnAuthorized");
                HttpUtil.acsIpAddressList = null;
            }

            // When the fragment is detached, only the progress dialog is dismissed; no dialog is
            // built and the result is dropped.
            if (getActivity() == null) {
                Logger2.info(TAG, "Fragment is not attached, result is not handled");
                progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                return;
            }

            switch (msg.what) {
                // 1012 comes from HTTP 511, and 400, 500 and 503 pass through unchanged. All of
                // them show the generic activation error, whose OK button finishes the activation
                // screens and the task affinity and then restarts activation through
                // ConfigPullManager.
                case ERROR_HTTP_REQUEST_PHASE1:
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_UNAVAILABLE:

                    Logger2.debug(TAG, "handleMessage : ERROR_HTTP_REQUEST_PHASE1 :" + msg.what);
                    progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    // Every error branch uses this guard, so nothing is shown while the activity
                    // is finishing or its state is already saved.
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener errorDialogClickListener = new View.OnClickListener() {
                            public void onClick(View v) {

                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                ConfigPullManager.getInstance().restartActivation();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_activation_error_http, errorDialogClickListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        Logger2.info(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;

                // Covers a server 403 that is not a blacklist reply, as well as the key store and
                // certificate failures that doInBackground maps to 403. Its message differs from
                // the generic error, but the OK button behaves the same.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    Logger2.debug(TAG, "handleMessage : SC_FORBIDDEN");
                    progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener errorDialogClickListener = new View.OnClickListener() {
                            public void onClick(View v) {

                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                ConfigPullManager.getInstance().restartActivation();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_network_auth_inet, errorDialogClickListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        Logger2.debug(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;

                // Covers a server 404, a host that cannot be resolved, and any exception
                // doInBackground could not classify.
                case HttpURLConnection.HTTP_NOT_FOUND:
                    Logger2.debug(TAG, "handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1");
                    progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener errorDialogClickListener = new View.OnClickListener() {
                            public void onClick(View v) {
                                Logger2.info(TAG, "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");

                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                ConfigPullManager.getInstance().restartActivation();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_activation_error_http, errorDialogClickListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        Logger2.info(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;

                // The only success path. Marking the HTTP step done lets handleActivation
                // continue, and handleActivation dismisses the progress dialog itself.
                case INITIAL_CHECKS_DONE:
                    Logger2.debug(TAG, "handleMessage : INITIAL_CHECKS_DONE");
                    httpState = HttpState.INITIALIZED;
                    handleActivation();
                    break;

                // 401 and timeouts are retried against the next address with a fresh task. The
                // progress dialog is dismissed here, and the new task's onPreExecute shows it
                // again.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case ERROR_HTTP_REQUEST_TIMEOUT_PHASE1: //408
                    Logger2.debug(TAG, "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1");
                    progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    if (HttpUtil.hasMoreAddress()) {
                        Logger2.debug(TAG, "Request TimeOut.Retry with another mAcSIpAddressList. mAcSIpAddressList.size(): " + HttpUtil.acsIpAddressList.size());
                        serviceActivationTask = new ServiceActivationRequestTask(getActivity());
                        if (null != serviceActivationTask) {
                            serviceActivationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        Logger2.debug(TAG, "DnsIpAddress" + "List is exhausted.Treating it as a timeout error");
                        // When no addresses remain, the list is cleared and the result is reported
                        // like any other HTTP error.
                        HttpUtil.acsIpAddressList = null;
                        if (!getActivity().isFinishing() && !instanceStateSaved) {
                            View.OnClickListener errorDialogClickListener = new View.OnClickListener() {

                                public void onClick(View v) {

                                    errorDialog.dismiss();
                                    ActivationStartActivity.sendFinishBroadcast(getActivity());
                                    getActivity().finishAffinity();
                                    ConfigPullManager.getInstance().restartActivation();
                                }
                            };
                            errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_activation_error_http, errorDialogClickListener, R.string.alert_title_activation_error,
                                    android.R.drawable.ic_dialog_alert, R.string.ok_button);
                            errorDialog.show();
                        } else {
                            Logger2.info(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                        }
                    }
                    break;

                // Also reached when there is no SIM and activation without cellular is not
                // allowed, and when doInBackground throws. OK opens the wireless settings with
                // wirelessRequestCode, which onStart and onResume later pass to finishActivity;
                // activation is not restarted.
                case ERROR_AIRPLANE_MODE_ON:
                    Logger2.debug(TAG, "handleMessage : ERROR_AIRPLANE_MODE_ON");
                    progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener errorDialogClickListener = new View.OnClickListener() {

                            public void onClick(View v) {

                                Intent wirelessSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                wirelessSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(wirelessSettingsIntent, wirelessRequestCode);
                                errorDialog.dismiss();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_airplane_mode, errorDialogClickListener, R.string.alert_title_airplane_mode,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        Logger2.info(TAG, "finish is in progress do not create dialog");
                    }
                    break;

                // Finishes only this activity, without broadcasting or restarting activation.
                case ERROR_NOT_CAPABLE_OF_SMS:
                    Logger2.debug(TAG, "handleMessage : ERROR_NOT_CAPABLE_OF_SMS");
                    progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener errorDialogClickListener = new View.OnClickListener() {
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                getActivity().finish();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_sms_capability_error, errorDialogClickListener, R.string.alert_title_simcard_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        Logger2.info(TAG, "finish is in progress do not create dialog");
                    }
                    break;

                // The connectivity check reported ICT_FAILED. As in the airplane-mode case, OK
                // opens the wireless settings.
                case ERROR_ICT_FAILED:
                    Logger2.debug(TAG, "handleMessage : ERROR_ICT_FAILED");
                    progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener errorDialogClickListener = new View.OnClickListener() {

                            public void onClick(View v) {

                                Intent wirelessSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                wirelessSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivityForResult(wirelessSettingsIntent, wirelessRequestCode);
                                errorDialog.dismiss();
                            }
                        };
                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_internet_connection, errorDialogClickListener, R.string.alert_title_internet_connection,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        Logger2.info(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;

                // 1103 covers every status that doInBackground does not list, including 0 when
                // there is neither a response nor an exception.
                case ERROR_HTTP_GET_ERROR_PHASE1:
                case ERROR_HTTP_NOT_FOUND_PHASE1:
                    Logger2.debug(TAG, "handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
                    progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        View.OnClickListener errorDialogClickListener = new View.OnClickListener() {
                            public void onClick(View v) {

                                Logger2.info(TAG, "ERROR_HTTP_NOT_FOUND_PHASE1:dismiss");

                                errorDialog.dismiss();
                                ActivationStartActivity.sendFinishBroadcast(getActivity());
                                getActivity().finishAffinity();
                                ConfigPullManager.getInstance().restartActivation();
                            }
                        };

                        errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.alert_message_activation_error_http, errorDialogClickListener, R.string.alert_title_activation_error,
                                android.R.drawable.ic_dialog_alert, R.string.ok_button);
                        errorDialog.show();
                    } else {
                        Logger2.info(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;

                // Instead of a dialog, the blacklist source is recorded, activation is marked off,
                // the other activation screens are told to finish, and HandleBlackListActivity is
                // opened.
                case ERROR_BLACKLISTED:
                    Logger2.debug(TAG, "handleMessage : ERROR_BLACKLISTED");
                    progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
                    if (!getActivity().isFinishing() && !instanceStateSaved) {
                        ServiceActivationUtil.setBlacklistErrorCode(ServiceActivationUtil.BlacklistErrorCode.BLACKLIST_ACTIVATION_SERVER);
                        UiUtils.setActivationState(getActivity(), false, false);
                        ActivationStartActivity.sendFinishBroadcast(getActivity());
                        Intent blackListedIntent = new Intent(getActivity(), HandleBlackListActivity.class);
                        startActivity(blackListedIntent);
                    } else {
                        Logger2.debug(TAG, "showICTFailedDialog finish is in progress do not create dialog");
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;

            }
        }
    };

    /**
     * Sends one activation request per instance and returns a code for activationResultHandler.
     * Being an AsyncTask, an instance can run only once, so every retry creates a new one.
     */
    public class ServiceActivationRequestTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Set on every path that does not return early, including the catch, so onPostExecute
         * never receives null.
         */
        Integer resultCode;

        public ServiceActivationRequestTask(Context context) {
            Logger2.debug(TAG, " servActnReqtask context : " + context);
            // The context is stored in the fragment's shared field, not in the task.
            requestContext = context;
        }

        @Override
        protected void onPreExecute() {

            Logger2.debug(TAG, "Enter ServiceActivationRequestTask onPreExecute");
            // onPreExecute runs on the main thread; the progress dialog is requested through the
            // handler queue.
            progressHandler.sendMessage(progressHandler.obtainMessage(SHOW_PROGRESS_DIALOG));
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            Logger2.debug(TAG, "Enter ServiceActivationRequestTask doInBackground");

            try {
                // The request goes ahead if activation without cellular is allowed or a SIM is
                // present; otherwise the result is ERROR_AIRPLANE_MODE_ON.
                if (ConfigStore.Activation.isActivationAllowedWithoutCellular()
                        || !ServiceActivationUtil.isSimAbsent(requestContext)) {

                    TelephonyInfo telInfo = TelephonyInfo.getInstance(requestContext);
                    int phoneType = telInfo.getPhoneType();
                    // A phone type of 0 or 3 counts as not SMS-capable and ends the task with
                    // ERROR_NOT_CAPABLE_OF_SMS before any network use; any other type, such as 1,
                    // continues.
                    boolean isPhoneCapableOfSMS = (phoneType != 0) ? (telInfo.getPhoneType() != 3)
                            ? true : false : false;
                    if (!isPhoneCapableOfSMS) {
                        return ERROR_NOT_CAPABLE_OF_SMS;
                    }

                    ServiceActivationUtil.ConnectivityState connState = ServiceActivationUtil.checkInternetConnectivity(requestContext);

                    // A failed connectivity check ends the task before the request is sent.
                    if (connState == ServiceActivationUtil.ConnectivityState.ICT_FAILED) {
                        return ERROR_ICT_FAILED;
                    } else {
                        Logger2.debug(TAG, "prefActMODE : " + ServiceActivationUtil.getPreferredActivationMode() +
                                " oprID : " + ConfigStore.Activation.getOperatorId() + " provMode : " + ConfigStore.Activation.getProvisioningMode());


                        // The number sent is the field text with the spinner's country applied and
                        // its formatting removed, the same derivation startActivationActivity uses
                        // for "number".
                        String alternateMsisdn = ServiceActivationUtil.stripPhoneFormatting(ServiceActivationUtil.getMsisdnForAlert(phoneNumberEdit.getText().toString(),
                                countryCodeSpinner.getSelectedItemPosition()));

                        ConfigStore.Activation.isOtpHidden();


                        Logger2.debug(TAG, "alt_msisdn used in OTP Request is : "+alternateMsisdn);
                        //http request
                        HttpResponse response = null;
                        String stored = ServiceActivationUtil.stored;
                        String terminal_sw_version = String.valueOf(AppContext.getSoftwareVersion());
                        String terminal_model = AppContext.getDeviceModel();
                        String terminal_build_number = AppContext.getBuildNumber();
                        Logger2.debug(TAG,"terminal_sw_version : "+terminal_sw_version +" terminal_model : "+terminal_model+ " terminal_build_number : "+terminal_build_number);


                        // A null response means the request failed, and the cause is then read
                        // from HttpUtil.lastException.
                        response = HttpUtil.sendHttpOtpRequest(getActivity(), stored, terminal_model, terminal_sw_version, alternateMsisdn, terminal_build_number);

                        // Stays 0 when there is neither a response nor a recorded exception, and
                        // the default case below turns that into ERROR_HTTP_GET_ERROR_PHASE1.
                        int statusCode = 0;
                        if (response != null) {
                            Logger2.info(TAG, "statusCode from network is " + response.getStatusLine().getStatusCode());
                            statusCode = response.getStatusLine().getStatusCode();
                        } else {
                            Logger2.debug(TAG, "statusCode 1");
                            if (HttpUtil.lastException != null) {
                                Logger2.debug(TAG, "HttpUtil.exceptionType " + HttpUtil.lastException);
                                // Exceptions are turned into synthetic statuses: key store and
                                // certificate errors become 403, connect and socket timeouts
                                // become 408, IOExceptions are sorted by message, and anything
                                // else becomes 404. For example, an IOException whose message
                                // contains "Unable to resolve host" becomes 404 and ends in the
                                // generic HTTP error dialog.
                                if ((HttpUtil.lastException instanceof KeyStoreException) || (HttpUtil.lastException instanceof NoSuchAlgorithmException)
                                        || (HttpUtil.lastException instanceof CertificateException) || (HttpUtil.lastException instanceof UnrecoverableKeyException)
                                        || (HttpUtil.lastException instanceof KeyManagementException)) {
                                    statusCode = HttpURLConnection.HTTP_FORBIDDEN;
                                    Logger2.error(TAG, "HttpUtil.exceptionType " + HttpUtil.lastException);
                                } else if ((HttpUtil.lastException instanceof ConnectTimeoutException) ||
                                        (HttpUtil.lastException instanceof SocketTimeoutException)) {
                                    Logger2.debug(TAG, "HttpUtil.exceptionType : ConnectTimeoutException");
                                    statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                                } else if (HttpUtil.lastException instanceof IOException) {
                                    // getMessage() may be null for some IOExceptions, so it is
                                    // checked before contains().
                                    if (HttpUtil.lastException.getMessage() != null && HttpUtil.lastException.getMessage().contains("KeyStore integrity check failed")) {
                                        statusCode = HttpURLConnection.HTTP_FORBIDDEN;
                                        Logger2.error(TAG, "KeyStore integrity check failed ");
                                    } else if (HttpUtil.lastException.getMessage() != null && HttpUtil.lastException.getMessage().contains("Unable to resolve host"))
                                    {
                                        Logger2.error(TAG, "Unable to resolve host ");
                                        statusCode = HttpURLConnection.HTTP_NOT_FOUND;
                                    } else {
                                        statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                                    }
                                } else {
                                    statusCode = HttpURLConnection.HTTP_NOT_FOUND;
                                }

                                // Cleared so that a later request does not pick up a stale cause.
                                HttpUtil.lastException = null;
                            }

                        }
                        Logger2.debug(TAG, "statusCode is : " + statusCode);
                        switch (statusCode) {
                            // A synthetic status is never 200, so the response is non-null here.
                            // Every header is scanned, and any header whose name contains
                            // "Set-Cookie" overwrites the cookie.
                            case HttpURLConnection.HTTP_OK:

                                Logger2.debug(TAG, "SC_OK called");
                                Header[] headers = response.getAllHeaders();
                                for (int i = 0; i < headers.length; i++) {
                                    Logger2.debug(TAG, headers[i].getName() + "\r\n");
                                    if (headers[i].getName().contains("Set-Cookie")) {
                                        Logger2.debug(TAG, "cookie received\r\n");

                                        cookie = headers[i].getValue();
                                    }
                                }
                                resultCode = INITIAL_CHECKS_DONE;
                                break;
                            case HttpURLConnection.HTTP_NOT_FOUND:
                                resultCode = HttpURLConnection.HTTP_NOT_FOUND;
                                // A synthetic 404 has no response, so the body is consumed only
                                // for a real 404 from the server.
                                if (response != null && (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)) {
                                    HttpEntity entity = response.getEntity();
                                    if (entity != null) {
                                        try {
                                            entity.consumeContent();
                                        } catch (IOException e) {
                                            Logger2.debug(TAG, "IOException ", e);
                                        }
                                    }
                                }
                                break;

                            // These statuses are passed on unchanged, and the handler treats them
                            // the same as 1012.
                            case HttpURLConnection.HTTP_BAD_REQUEST:
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            case HttpURLConnection.HTTP_UNAVAILABLE:
                                resultCode = statusCode;
                                break;
                            case 511: // network authentication required
                                resultCode = ERROR_HTTP_REQUEST_PHASE1;
                                break;
                            // Turned into the code the handler retries; the body is consumed only
                            // for a real 408 from the server.
                            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                                resultCode = ERROR_HTTP_REQUEST_TIMEOUT_PHASE1;
                                if (response != null && (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)) {
                                    HttpEntity entity = response.getEntity();
                                    if (entity != null) {
                                        try {
                                            entity.consumeContent();
                                        } catch (IOException e) {
                                            Logger2.debug(TAG, "IOException ", e);
                                        }
                                    }
                                }
                                break;

                            case HttpURLConnection.HTTP_FORBIDDEN:
                                resultCode = HttpURLConnection.HTTP_FORBIDDEN;
                                // For a real 403 the body is read as text; a reply that
                                // isServiceActivationUtil.isJsonBlacklisted accepts turns the
                                // result into ERROR_BLACKLISTED, and a read failure keeps 403.
                                if (response != null && (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN)) {
                                    HttpEntity entity = response.getEntity();
                                    if (entity != null) {
                                        try {
                                            String jsonResponse = EntityUtils.toString(entity);
                                            if (ServiceActivationUtil.isJsonBlacklisted(jsonResponse)) {
                                                resultCode = ERROR_BLACKLISTED;
                                            }
                                        } catch (IOException e) {
                                            Logger2.debug(TAG, "IOException ", e);
                                        }
                                    }
                                }

                                break;

                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                // The body is consumed and 401 is returned, which the handler
                                // retries with the next address.
                                if (response != null && (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                                    HttpEntity entity = response.getEntity();
                                    if (entity != null) {
                                        try {
                                            entity.consumeContent();
                                        } catch (IOException e) {
                                            Logger2.debug(TAG, "IOException ", e);
                                        }
                                    }
                                }
                                resultCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                                break;

                            // Any other status, including 0, becomes ERROR_HTTP_GET_ERROR_PHASE1.
                            default:
                                resultCode = ERROR_HTTP_GET_ERROR_PHASE1;
                                break;

                        }
                    }

                } else {
                    return ERROR_AIRPLANE_MODE_ON;

                }

            } catch (Exception e) {
                Logger2.error(TAG, "ServiceActivationRequestTask " + e);
                // A failure while checking the SIM or radio state is also reported
                // as airplane mode.
                resultCode = ERROR_AIRPLANE_MODE_ON;
            }
            // Reached only by the paths that set resultCode. The early returns above leave before
            // any request is sent and skip this call.
            HttpUtil.shutdownConnection();
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {

            Logger2.debug(TAG, "Enter onPostExecute");
            // onPostExecute runs on the main thread. The code is unboxed into the message's what
            // value and queued for activationResultHandler.
            activationResultHandler.sendMessage(activationResultHandler.obtainMessage(result));
            super.onPostExecute(result);
        }
    }

    /**
     * Continues activation only when a successful HTTP result is pending. It is called on
     * INITIAL_CHECKS_DONE and on every change in cellular availability. Without a cellular report,
     * or with AVAILABLE, it continues straight away; with UNAVAILABLE it shows a dialog first.
     */
    private void handleActivation() {
        Logger2.debug(TAG, "Enter handleActivation(). http state : " + httpState);
        Logger2.debug(TAG, "Enter handleActivation(). cellular state : " + cellularState);

        // A cellular change that arrives before the HTTP result is only recorded, and the later
        // INITIAL_CHECKS_DONE call reads it.
        if (httpState == HttpState.NOT_INITIALIZED) {
            Logger2.debug(TAG, "http ok response has not been received!!  http response: " + httpState + ".  cellular serv: " + cellularState);
            return;
        }

        if (cellularState == CellularState.UNAVAILABLE)
        {
            Logger2.debug(TAG, "Enter cellular service not available condition ");
            View.OnClickListener errorDialogClickListener = new View.OnClickListener() {
                public void onClick(View v) {


                    errorDialog.dismiss();
                    // OK continues only if activation without cellular is allowed; otherwise the
                    // dialog just closes and the user stays on the screen.
                    if (ConfigStore.Activation.isActivationAllowedWithoutCellular()) {
                        startActivationActivity();
                    } else {
                        Logger2.debug(TAG, "Do not continue activation no cellular service");
                    }
                }
            };


            progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));


            // The message depends on the allowance and, when there is none, on whether messaging
            // is enabled.
            if (ConfigStore.Activation.isActivationAllowedWithoutCellular()) {
                errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), R.string.dialog_msg_no_cellular_service,
                        errorDialogClickListener, R.string.dialog_title_no_cellular_service
                        , -1, R.string.ok_button);
            } else {
                int strId = AppLibBridge.getAppLib().isMessagingEnabled()? R.string.dialog_msg_no_cellular_service_osb: R.string.dialog_msg_no_cellular_service_osb_voice_only;
                errorDialog = (AlertDialog) DialogFactory.createAlertDialog(getActivity(), strId, errorDialogClickListener, R.string.dialog_title_no_cellular_service_osb
                        , -1, R.string.ok_button);
            }
            errorDialog.show();
        } else {
            Logger2.debug(TAG, "start startActivationActivate");
            progressHandler.sendMessage(progressHandler.obtainMessage(DISMISS_PROGRESS_DIALOG));
            startActivationActivity();
        }
        // Reset on both branches. After the dialog, a later change to AVAILABLE therefore returns
        // early above, and the dialog's OK button is the only way forward.
        httpState = HttpState.NOT_INITIALIZED;
    }

    private enum HttpState {NOT_INITIALIZED, INITIALIZED}


    @Override
    public void onServiceAvailabilityChanged(boolean available) {
        Logger2.debug(TAG, "onCellularStateChanged : isCellularServiceAvailable: " + available);
        cellularState = available ? CellularState.AVAILABLE : CellularState.UNAVAILABLE;
        Logger2.debug(TAG, "mCellularServiceAvailableState: " + cellularState + " mPrevCellularServiceAvailableState: " + prevCellularState);
        if(prevCellularState != cellularState)
        {
            Logger2.debug(TAG, "Call handleActivation as cellular service state has changed!");
            handleActivation();
        }
        prevCellularState= cellularState;
    }


    private void resetProgressBar() {

        // Does nothing if the layout in use has no view with this id.
        ProgressBar progress = (ProgressBar) rootView.findViewById(com.rbbn.wfc.R.id.progress);
        if (progress != null) {
            progress.setProgress(0);
        }
    }

    /**
     * Asks the user to confirm the number with the country applied; the localized Yes label is
     * passed into the message as its second argument.
     */
    private void showPhoneConfirmDialog() {

        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(getActivity());
        confirmDialogBuilder.setTitle(getString(R.string.alert_title_alt_phone_number_verification));

        confirmDialogBuilder.setMessage(getString(R.string.alert_message_alt_phone_number_verification,
                ServiceActivationUtil.getMsisdnForAlert(phoneNumberEdit.getText().toString(),
                        countryCodeSpinner.getSelectedItemPosition()), AppContext.getContext().getResources().getString(R.string.yes)));

        confirmDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger2.debug(TAG, "Approve Button:: onClicked()");

                // Yes starts the request and the engine before the dialog is dismissed; No only
                // closes the dialog.
                startPhase2Engine();
                confirmDialog.dismiss();
            }
        });
        confirmDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                confirmDialog.dismiss();
            }
        });
        confirmDialog = confirmDialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Builds the bundle for the next step and passes it to dispatchActivation with the
     * ACTIVATION_ACTIVATE flow.
     */
    private void startActivationActivity() {

        Bundle b = new Bundle();
        if (getArguments() != null) {
            // "start_dialer" is copied only when it is true; otherwise the key is left out.
            if (getArguments().getBoolean("start_dialer", false)) {
                b.putBoolean("start_dialer", true);
            }
        }

        if (phoneNumberEdit != null) {
            if ((phoneNumberEdit.getText() != null) && (!phoneNumberEdit.getText().toString().equals(""))) {
                // "msisdn" holds the field text as displayed, with its formatting, and is set only
                // when the field is not empty.
                b.putString("msisdn", phoneNumberEdit.getText().toString());
            }
            // "number" holds the same value that doInBackground sent: country applied, formatting
            // stripped.
            b.putString("number",
            ServiceActivationUtil.stripPhoneFormatting(ServiceActivationUtil.getMsisdnForAlert(phoneNumberEdit.getText().toString(),
                    countryCodeSpinner.getSelectedItemPosition())));

        }

        // The cookie is put in even when it is null.
        b.putString("cookie", cookie);
        dispatchActivation(b, ActivationStartActivity.ActivationFlow.ACTIVATION_ACTIVATE);

    }

    /**
     * Starts a new request task, stores the chosen region code, and starts engine phase 2 unless
     * it is already started or starting.
     */
    private void startPhase2Engine() {
        Logger2.debug(TAG, "Enter startPhase2Engine");
        resetProgressBar();
        if (serviceActivationTask != null) {
            Logger2.debug(TAG, "mServiceActivationTask != null");
            // cancel(true) may interrupt a running request; the old task's reference is then
            // replaced.
            serviceActivationTask.cancel(true);
        }

        serviceActivationTask = new ServiceActivationRequestTask(getActivity());

        if (null != serviceActivationTask) {
            serviceActivationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The region comes from the typed number and the spinner position, and is written whether
        // or not the request later succeeds.
        configStore.putString("config_COUNTRYCODE", ServiceActivationUtil.getRegionCode(phoneNumberEdit.getText().toString(),
                countryCodeSpinner.getSelectedItemPosition()));

        // The start intent goes to NgnWorkerService only when phase 2 is neither running nor
        // starting, so repeated confirmations do not start it again.
        if (!SmartChatEngine.getInstance().isPhase2Started() && !SmartChatEngine.getInstance().isPhase2Starting()) {

            Intent intent = new Intent("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT");
            intent.setClass(getActivity(), NgnWorkerService.class);
            GlobalBroadcastReceiver.startWorkerService(getActivity(),intent);
        } else {
            if (AppLogger.debugEnabled) {
                AppLogger.debug(TAG, "startPhase2Engine() Engine phase 2 already started");
            }
        }

    }

    public void showProgressDialog() {
        Logger2.debug(TAG, "showProgressDialog()");

        // Prefers the context of the last task that was created and falls back to the activity.
        Context context = requestContext;
        if (context == null) {
            context = getActivity();
        }
        progressDialog = (AlertDialog) DialogFactory.createProgressDialog(context, context.getString(R.string.progress_dialog_please_wait));

        if (progressDialog != null) {
            // Not cancelable, so it stays until a DISMISS_PROGRESS_DIALOG message or onDestroy
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        } else {
            Logger2.error(TAG, "progressDialog == null : cannot show progress dialog");
        }

    }


    /**
     * Hands the bundle to the listener if every permission check passes; otherwise it shows the
     * permission screen and leaves the replay to onResume.
     */
    private void dispatchActivation(Bundle args, ActivationStartActivity.ActivationFlow startMode) {
        // Stored before the checks, so the deferred path in onResume has the same bundle and flow.
        pendingArguments = args;
        pendingStartMode = startMode;
        if (PhoneUtils.isMarshmallowOrHigher()) {
            if (PhoneUtils.areAllPermsGranted() && PhoneUtils.isAppInWhiteList()) {
                boolean needsWriteSettingPerm = SonusDevice.getInstance().needsWriteSettingsPermission();
                // With everything granted, the hand-off goes ahead at once; a missing
                // write-settings permission alone still sends the user to the permission screen.
                if (!needsWriteSettingPerm) {
                    if (listener != null) {
                        listener.onNext(args, startMode);
                    }
                } else {
                    Logger2.warn(TAG, "All permissions are not granted/ App is not in whitelist.");
                    UiUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
                    haveShownPermissionDozeMode = true;
                }
            } else {
                Logger2.warn(TAG, "All permissions are not granted/ App is not in whitelist.");
                UiUtils.showPermissionRequestDozeModeScreen(getActivity(), "");
                haveShownPermissionDozeMode = true;
            }
        } else {
            // Below Marshmallow there are no runtime checks, and the bundle goes straight to the
            // listener when one is set.
            if (listener != null) {
                listener.onNext(args, startMode);
            }
        }
    }
}
