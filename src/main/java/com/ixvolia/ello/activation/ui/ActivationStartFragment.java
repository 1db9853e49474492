/*
 * Runs the first activation screen: it inflates a layout chosen by screen density, wires the terms
 * and no-CLIR checkboxes according to carrier flags, and lets the continue button proceed only
 * once the required boxes are ticked. Proceeding goes through the private onNext, which stores the
 * extras and flow in static fields, skips the SafetyNet step for the URL-change flow, and
 * otherwise runs the SafetyNetHandler check. SafetyNet dialog results come back through
 * onActivityResult, and progress and completion come back through the callback methods; progress
 * is posted to a main-looper handler that shows or dismisses the dialog. On Marshmallow or higher
 * with permissions missing, the permission screen is shown, and onResume later forwards the stored
 * extras and flow to the listener.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierCustomizeUiHelper;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.ui.BrandingConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.TermsAndConditionsActivity;
import com.ixvolia.ello.ui.UiUtils;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.SafetyNetHandler;

/**
 * The ActivationStartFragment is the fragment that starts the activation flow.
 */
public class ActivationStartFragment extends ActivationFragment implements SafetyNetHandler.SafetyNetCallback {
    /**
     * Created in onCreate and shown or dismissed only through progressDialogHandler; onDestroy
     * dismisses it and sets it to null, so every use checks for null first.
     */
    private AlertDialog mProgressDialog;
    /**
     * Set only by the terms checkbox listener and read by the continue click; both onCreate and
     * onCreateView put it back to false.
     */
    private boolean termsAccepted = false;
    /**
     * Set only by the no-CLIR checkbox listener; it blocks the continue button only when
     * clirNoSupportCheckRequired is true.
     */
    private boolean clirAccepted = false;
    private SafetyNetHandler mSafetyNetHandler = null;

    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread, whichever thread
     * calls onProgressStart or onProgressStop.
     */
    private final Handler progressDialogHandler = new  Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            final ActivationStartFragment that = ActivationStartFragment.this;
            Logger.debug(TAG, "progressDialogHandler called : msg.what : " + msg.what);
            switch (msg.what) {
                case ProgressType.SHOW_PROGRESS_DIALOG:
                    Logger.info(TAG, "handleMessage : SHOW_PROGRESS_DIALOG");
                    that.showProgressDialog();
                    break;
                case ProgressType.DISMISS_PROGRESS_DIALOG:
                    Logger.info(TAG, "handleMessage : DISMISS_PROGRESS_DIALOG");
                    // The field is null once onDestroy has run, and a dismiss message can still
                    // arrive after that.
                    if (that.mProgressDialog != null) {
                        that.mProgressDialog.dismiss();
                    }
                    break;
                default:
                    // Message codes other than the two ProgressType values get the default Handler
                    // behaviour.
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Message codes handled by the progress dialog handler.
     */
    public class ProgressType{
        /**
         * Shows the progress dialog.
         */
        public final static int  SHOW_PROGRESS_DIALOG = 1;
        /**
         * Dismisses the progress dialog.
         */
        public final static int  DISMISS_PROGRESS_DIALOG = 2;
    }
    

    /**
     * DialogFactory returns a general type; the cast assumes it hands back an AlertDialog for this
     * message.
     */
    private void createProgressDialog() {
        Logger.info(TAG, "createProgressDialog()");
        mProgressDialog = (AlertDialog) DialogFactory.createDialog(getActivity(),
                getString(R.string.safetynet_progress_dialog));
    }

    /**
     * Static, so it outlives this instance and is shared by all instances. onNext sets it after
     * showing the permission screen, and onResume clears it once every permission is granted.
     */
    private static boolean mHaveShownPermissionDozeMode = false;
    /**
     * Static copy of the flow that the last onNext call asked for, which onResume replays to the
     * listener after permissions are granted.
     */
    private static ActivationStartActivity.ActivationFlow mPendingFlow;
    /**
     * Extras saved together with mPendingFlow; it is null for the continue-button and
     * SafetyNet-completion paths.
     */
    private static Bundle mPendingExtras;

    /**
     * Log tag used for every Logger call in this fragment.
     */
    private static final String TAG = "SmartChat:ActivationFragmentStartScreen";

    /**
     * Request code used for the SafetyNet dialog.
     */
    private static final int FRAG_SAFETY_NET = 2000;

    /**
     * Instantiates a new ActivationStartFragment.
     *
     * @return the activation start fragment
     */
    public static ActivationStartFragment newInstance() {
        return new ActivationStartFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "Enter onActivityResult");

        Logger.debug(TAG, "onActivityResult: requestCode (" + requestCode + "), resultCode (" + resultCode + ")");

        // Only the SafetyNet request code is routed to the handler; other results go to the
        // superclass. The handler is null only if onCreate has not run yet.
        if (requestCode == FRAG_SAFETY_NET) {
            if (mSafetyNetHandler != null) {
                mSafetyNetHandler.onSafetyNetDialogResult(resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate Enter");

        super.onCreate(savedInstanceState);
        //we reset the flag when we enter the fragment so that any changes will be reflected.
        this.termsAccepted = false;

        // The dialog is created before the SafetyNetHandler exists, so a progress callback can
        // never find it missing because of ordering.
        createProgressDialog();

        // The handler gets the activity, FRAG_SAFETY_NET as its request code and this fragment as
        // its callback, which ties it to onActivityResult and to the three callback methods.
        mSafetyNetHandler = new SafetyNetHandler(
            getActivity(), FRAG_SAFETY_NET, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View layoutResult = null;

        // Screens at or below 480 dpi get the normal layout, and denser screens get the other one.
        if (PhoneUtils.getScreenDensityDpi() <= 480) {
            layoutResult = inflater.inflate(com.rbbn.wfc.R.layout.service_activation_start_normal, container, false);
        } else {
            layoutResult = inflater.inflate(com.rbbn.wfc.R.layout.service_activation_start, container, false);
        }

        final Button contButton = (Button) layoutResult.findViewById(com.rbbn.wfc.R.id.btn_continue);
        contButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is disabled and then re-enabled 2000 ms later, so a quick double tap
                // cannot start onNext twice.
                contButton.setEnabled(false);
                // Created inside onClick, which runs on the UI thread, so the re-enable runnable
                // also runs on that thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        contButton.setEnabled(true);
                    }
                }, 2000L);
                // The terms check comes first, so a user who has ticked neither required box sees
                // only the terms snackbar. onNext runs only when every required box is ticked.
                if (termsAccepted == false && CarrierCustomizeUiHelper.tncPnpCheckRequired) {
                    Logger.debug(TAG, "T&C and PP not accepted");
                    Snackbar.make(contButton, R.string.terms_and_condition_popup, BaseTransientBottomBar.LENGTH_SHORT).show();
                }
                else if (clirAccepted == false && CarrierCustomizeUiHelper.clirNoSupportCheckRequired) {
                    Logger.debug(TAG, "No CLIR Support not accepted");
                    Snackbar.make(contButton, R.string.no_clir_support_popup, BaseTransientBottomBar.LENGTH_SHORT).show();
                }   
                else
                {
                    Logger.debug(TAG, "T&C and PP  accepted");
                    onNext(null, ActivationStartActivity.ActivationFlow.ACTIVATION_NONE);
                }
            }

        });

        // Reset again here, so acceptance must come from the listener on the checkbox of this
        // newly inflated view.
        this.termsAccepted = false;
        final BrandingConfig config = BrandingConfig.getInstance(AppContext.getContext());

        // When terms are not required, the checkbox is hidden and termsAccepted stays false; that
        // is harmless because the continue check reads the flag only when tncPnpCheckRequired is
        // true.
        if (true == CarrierCustomizeUiHelper.tncPnpCheckRequired) {
            ((CheckBox)layoutResult.findViewById(config.getTermsCheckboxId())).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            if (isChecked) {
                                Logger.debug(TAG, "isTermsCondPrivPolAccepted accepted");
                                termsAccepted = true;
                            } else {
                                Logger.debug(TAG, "isTermsCondPrivPolAccepted not accepted");
                                termsAccepted = false;
                            }
                        }
                    });
        } else {
            ((CheckBox)layoutResult.findViewById(config.getTermsCheckboxId())).setVisibility(View.GONE);
        }

        //Make the Text hyper link only if CarrierCustomizeUiHelper.tncPnpUiForActivationRequired is true.
        if (true == CarrierCustomizeUiHelper.tncPnpUiForActivationRequired) {

            TextView tv_startMessage1 = ((TextView)layoutResult.findViewById(config.getStartMessage1Id()));
            config.setTnCClickListener(getActivity(), tv_startMessage1);

            // A zero id means the branding config has no such view, so the lookup is skipped;
            // findViewById can still return null, hence the second check.
            if (config.getPrivacyMessage4Id() != 0) {
                final TextView tv_About2 = ((TextView)layoutResult.findViewById(config.getPrivacyMessage4Id()));
                if (tv_About2 != null) {
                    tv_About2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The privacy policy page is opened only with an internet connection;
                            // otherwise a network-error snackbar appears and nothing is launched.
                            final ServiceActivationUtil.ConnectivityState conState = ServiceActivationUtil.checkInternetConnectivity(getActivity());
                            if (conState != ServiceActivationUtil.ConnectivityState.ICT_CONNECTED) {
                                Snackbar.make(tv_About2, R.string.network_error, BaseTransientBottomBar.LENGTH_SHORT).show();
                                return;
                            }

                            Intent intent = new Intent(SmartChatApplication.getContext(), TermsAndConditionsActivity.class);
                            // This extra makes TermsAndConditionsActivity show the privacy policy.
                            intent.putExtra("display_privacy_policy", true);
                            getActivity().startActivity(intent);
                        }
                    });
                }
            }
        } else {
            ((TextView)layoutResult.findViewById(config.getStartMessage1Id())).setVisibility(View.GONE);
            // Zero ids are skipped, so brandings without these optional views do not cause a null
            // dereference.
            if (config.getPrivacyMessage4Id() != 0) {
                ((TextView)layoutResult.findViewById(config.getPrivacyMessage4Id())).setVisibility(View.GONE);
            }
            ((TextView)layoutResult.findViewById(config.getStartMessage2Id())).setVisibility(View.GONE);
            if (config.getPrivacyMessage3Id() != 0) {
                ((TextView)layoutResult.findViewById(config.getPrivacyMessage3Id())).setVisibility(View.GONE);
            }
        }

        // When the no-CLIR check is not required, the whole container holding the message and
        // checkbox is hidden, not just the checkbox.
        if (true == CarrierCustomizeUiHelper.clirNoSupportCheckRequired) {
            ((CheckBox)layoutResult.findViewById(config.getNoClirCheckboxId())).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            if (isChecked) {
                                Logger.debug(TAG, "isNoCLIRAccepted accepted");
                                clirAccepted = true;
                            } else {
                                Logger.debug(TAG, "isNoCLIRAccepted not accepted");
                                clirAccepted = false;
                            }
                        }
                    });
        } else {

            ((LinearLayout)layoutResult.findViewById(config.getNoClirMessageCheckboxId())).setVisibility(View.GONE);
        }

        // Writes and commits the default SMS setting preference as true every time the view is
        // created.
        SmartChatEngine.getInstance().getPreferences().putBool("USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
        SmartChatEngine.getInstance().getPreferences().commit();
        ImageView startWifiIcon = (ImageView)layoutResult.findViewById(config.getStartWifiIconId());

        //UI Status change
        UiUtils.setStatusBarTint(getActivity(), getResources().getColor(com.rbbn.wfc.R.color.ColorPrimary));
        return layoutResult;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog is not left attached to a finishing activity; setting it to
        // null makes later handler messages no-ops.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "Enter onResume");

        super.onResume();

        Logger.debug(TAG, "onResume:Engine.getInstance().isStarted(): " + SmartChatEngine.getInstance().isStarted() + " mHaveShownPermissionDozeMode: " + mHaveShownPermissionDozeMode);
       
        // Acts only when onNext showed the permission screen earlier. It checks the same three
        // conditions as onNext and, if they all pass, clears the flag and forwards the saved
        // extras and flow, so activation resumes where it stopped.
        if (PhoneUtils.isMarshmallowOrHigher() && mHaveShownPermissionDozeMode) {
            if ((PhoneUtils.areAllPermsGranted() == false) || (PhoneUtils.isAppInWhiteList() == false) || (SonusDevice.getInstance().needsWriteSettingsPermission())) {
                Logger.warn(TAG, "All permissions are not granted/ App is not in whitelist.");
            } else {
                //we reset this flag here as well
                mHaveShownPermissionDozeMode = false;

                Logger.debug(TAG, "All permissions are granted/ App is in whitelist.");

                if (ActivationStartFragment.this.listener != null) {
                    ActivationStartFragment.this.listener.onNext(mPendingExtras, mPendingFlow);
                }
            }
        }
    }

    /**
     * Show progress dialog
     * 
     */

    public void showProgressDialog() {
        Logger.info(TAG, "showProgressDialog()");
        // The field is null after onDestroy or if DialogFactory returned null.
        if (mProgressDialog != null) {
            // The dialog cannot be cancelled, so it stays up until onProgressStop sends the
            // dismiss message.
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mProgressDialog.show();
        } else {
            Logger.debug(TAG, "progressDialog == null : cannot show progress dialog");
        }
    }

    @Override
    public void onProgressStart() {
        // Posted through the handler instead of calling showProgressDialog directly, so the dialog
        // is shown on the UI thread.
        progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(ProgressType.SHOW_PROGRESS_DIALOG));
    }

    @Override
    public void onProgressStop() {
        progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(ProgressType.DISMISS_PROGRESS_DIALOG));
    }

    @Override
    public void onCompletion(SafetyNetHandler.SafetyNetCallback.CompletionResult completionResult) {
        // Only an OK result moves the flow on; any other result leaves the user on this screen.
        if (completionResult == SafetyNetHandler.SafetyNetCallback.CompletionResult.SAFETY_NET_HANDLER_COMPLETION_RESULT_OK) {
            onNext(null, ActivationStartActivity.ActivationFlow.ACTIVATION_NONE);
        }
    }

    /**
     * Gate in front of listener.onNext. For example, a continue tap on Marshmallow with a
     * permission missing passes SafetyNet, shows the permission screen, sets the flag and returns;
     * onResume then delivers ACTIVATION_NONE.
     */
    private void onNext(Bundle extras, ActivationStartActivity.ActivationFlow flow) {
        // Stored before any check, so onResume can replay exactly this request after the
        // permission screen.
        mPendingExtras = extras;
        mPendingFlow = flow;

        Logger.debug(TAG, "onNext: aFlow (" + flow + "), hasMarshmallow (" + PhoneUtils.isMarshmallowOrHigher() + ")");

        //if we are coming from change url we don't need to do any safety net check
        if (flow == ActivationStartActivity.ActivationFlow.ACTIVATION_URL_CHANGE) {
            // The URL-change flow goes straight to the listener, with no SafetyNet or permission
            // check.
            if(listener != null){
                listener.onNext(extras, flow);
            }
            return;
        }

        // When checkSafetyNet returns false nothing proceeds here; onCompletion with an OK result
        // calls onNext again.
        if (mSafetyNetHandler.checkSafetyNet()) {
            if (PhoneUtils.isMarshmallowOrHigher()) {
                if ((PhoneUtils.areAllPermsGranted() == false )  || (PhoneUtils.isAppInWhiteList() == false) || (SonusDevice.getInstance().needsWriteSettingsPermission())) {
                    Logger.warn(TAG, "All permissions are not granted/ App is not in whitelist.");

                    // show the permission notice without a message
                    UiUtils.showPermissionRequestDozeModeScreen(getActivity(),"");

                    // Tells onResume to re-check permissions and to forward mPendingExtras and
                    // mPendingFlow when they pass.
                    mHaveShownPermissionDozeMode = true;
                } else {
                    if (listener != null) {
                        listener.onNext(extras, flow);
                    }
                }
            }
            else {
                // Below Marshmallow there is no runtime permission or whitelist check, so a
                // SafetyNet pass goes directly to the listener.
                if(listener != null){
                    listener.onNext(extras, flow);
                }
            }
        }
    }
}
