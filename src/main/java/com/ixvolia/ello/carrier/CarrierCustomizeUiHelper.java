/*
 * Supplies carrier-specific UI behaviour on top of BrandingConfig: view and resource ids for
 * activation, privacy, tutorial and terms screens, paired show and hide of activation layout rows,
 * unread text styling, and click handlers that open the tutorial or terms screen. One lazily
 * created instance is shared through getInstance. Five boolean feature flags are read from app
 * resources once, when the class initialises. Layout setters and visibility checks look views up
 * in the given activity; they change nothing, or report not visible, when the views are absent.
 */
package com.ixvolia.ello.carrier;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.BrandingConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.TermsAndConditionsActivity;
import com.ixvolia.ello.ui.tutorial.TutorialActivity;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.PhoneUtils;

public class CarrierCustomizeUiHelper extends BrandingConfig
{

    /**
     * Each flag is read through the application context during static initialisation, so that
     * context must already exist when this class is first touched, and the value stays fixed for
     * as long as the class is loaded.
     */
    public static final boolean sendMessageConsentRequired = SmartChatApplication.getContext().getResources().getBoolean(R.bool.SEND_MESSAGE_USER_CONSET_REQUIRED);
    public static final boolean tncPnpCheckRequired = SmartChatApplication.getContext().getResources()
        .getBoolean(R.bool.TNC_PNP_CHECK_REQUIRED);
    public static final boolean tncPnpUiForActivationRequired = SmartChatApplication.getContext().getResources()
        .getBoolean(R.bool.TNC_PNP_UI_FOR_ACTIVATION_REQUIRED);
    public static final boolean clirNoSupportCheckRequired = SmartChatApplication.getContext().getResources()
        .getBoolean(R.bool.CLIR_NO_SUPPORT_CHECK_REQUIRED);
    public static final boolean otpVerificationRequired = SmartChatApplication.getContext().getResources()
        .getBoolean(R.bool.OTP_VERIFICATION_REQUIRED);
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static CarrierCustomizeUiHelper instance = null;

    private CarrierCustomizeUiHelper() {

    }

    /**
     * Synchronized on the class so that concurrent first calls still produce a single instance.
     */
    public static synchronized CarrierCustomizeUiHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new CarrierCustomizeUiHelper();
        }
        return instance;
    }

    /**
     * Shows or hides both number-verification rows together. GONE rather than INVISIBLE means
     * hidden rows also give up their layout space.
     */
    @Override
    public void setActivationNumVerLayoutVisible(final Activity activity, final boolean visiblility)
    {

            Log2.info("SmartChat:CarrierCustomizeUIHelper", "updateActivationNumVerLayout : visiblility : "+visiblility);
            LinearLayout icons_layout = (LinearLayout) activity.findViewById(R.id.service_activation_number_verification_icons_layout);
            LinearLayout text_layout = (LinearLayout) activity.findViewById(R.id.service_activation_number_verification_text_layout);
            // If either view is missing from the activity's current layout, neither is changed, so
            // the two rows never end up in different states through this method.
            if(icons_layout != null && text_layout != null)
            {
                if(visiblility) {
                    icons_layout.setVisibility(View.VISIBLE);
                    text_layout.setVisibility(View.VISIBLE);
                } else {
                    icons_layout.setVisibility(View.GONE);
                    text_layout.setVisibility(View.GONE);
                }
            }
        }

    /**
     * Reads the Wi-Fi SMS registration flag on every call, so the hint follows registration
     * changes without caching.
     */
    @Override
    public int getSmsHintTextId()
    {
        Log2.debug("SmartChat:CarrierCustomizeUIHelper", "isRegResWithWiFiSms = " + RegistrationRules.FeatureTags.wifiSmsRegistered);

            if (RegistrationRules.FeatureTags.wifiSmsRegistered)
            {
                return R.string.text_sms_hint;
            }
            else
            {
                return R.string.text_sms_hint_not_registered;
            }
    }

    @Override
    public int getPrivacyMessage4Id()
    {
        // Resource ids are never 0, so returning 0 when ShowPrivacyPolicy is false means no such
        // message exists. The flag is re-read from resources on each call.
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.ShowPrivacyPolicy)? R.id.ser_act_start_message4:0;
    }

    @Override
    public int getPrivacyMessage3Id()
    {
        // Follows the same ShowPrivacyPolicy rule as getPrivacyMessage4Id.
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.ShowPrivacyPolicy)?R.id.ser_act_start_message3:0;
    }

    @Override
    public int getSimErrorMessageId()
    {
        // The dual-SIM check picks between two alert texts, e.g. a dual-SIM phone gets
        // alert_message_dual_sim_error.
        return PhoneUtils.isDualSim() ? R.string.alert_message_dual_sim_error : R.string.alert_message_single_sim_error;
    }

    /**
     * Works like setActivationNumVerLayoutVisible, but on the activate icons and text rows.
     */
    @Override
    public void setActivationActivateLayoutVisible(Activity activity, boolean visiblility)
    {

            Log2.info("SmartChat:CarrierCustomizeUIHelper", "updateActivationActivateLayout : visiblility : "+visiblility);
            LinearLayout icons_layout = (LinearLayout) activity.findViewById(R.id.service_activation_activate_icons_layout);
            LinearLayout text_layout = (LinearLayout) activity.findViewById(R.id.service_activation_activate_text_layout);
            // Both views must be found, or the call is a no-op.
            if(icons_layout != null && text_layout != null)
            {
                if(visiblility) {
                    icons_layout.setVisibility(View.VISIBLE);
                    text_layout.setVisibility(View.VISIBLE);
                } else {
                    icons_layout.setVisibility(View.GONE);
                    text_layout.setVisibility(View.GONE);
                }
            }
        }

    /**
     * Only the icons row is inspected, not the text row.
     */
    @Override
    public boolean isActivationNumVerIconVisible(Activity activity)
    {

            LinearLayout icons_layout = (LinearLayout) activity.findViewById(R.id.service_activation_number_verification_icons_layout);
            // A missing view counts as not visible, so false does not prove the row exists but is
            // hidden.
            boolean isIconVisible = (icons_layout != null && icons_layout.getVisibility()== LinearLayout.VISIBLE);
            Log2.info("SmartChat:CarrierCustomizeUIHelper", "getActivationNumVerIconVisibility : isIconVisible : "+isIconVisible);
            return isIconVisible;
        }

    /**
     * The given view must be a Button, otherwise the cast throws ClassCastException. Any listener
     * set earlier on that button is replaced.
     */
    @Override
    public void setTutorialClickListener(final Context context,View view)
    {
        Log2.info("SmartChat:CarrierCustomizeUIHelper", "handleTutorialClick");
        Button launchTutorialButton = (Button) view;
        launchTutorialButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // A missing activity is only logged, so the tap then has no visible effect for the
                // user.
                try
                {
                    Intent msgServiceIntent = new Intent(context,TutorialActivity.class);
                    // The action is set before startActivity so it is part of the intent the
                    // tutorial screen receives.
                    msgServiceIntent.setAction("action_start_from_about_screen");
                    context.startActivity(msgServiceIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    Log2.error("SmartChat:CarrierCustomizeUIHelper", "startServiceActivationMessagingActivity: " + e);
                }
            }
        });
    }

    /**
     * Like isActivationNumVerIconVisible, this checks only the activate icons row and treats a
     * missing view as hidden.
     */
    @Override
    public boolean isActivationActivateIconVisible(Activity activity)
    {

            LinearLayout icons_layout = (LinearLayout) activity.findViewById(R.id.service_activation_activate_icons_layout);
            boolean isIconVisible = (icons_layout != null && icons_layout.getVisibility()== LinearLayout.VISIBLE);
            Log2.info("SmartChat:CarrierCustomizeUIHelper", "getActivationActivateIconVisibility : isIconVisible : "+isIconVisible);
            return isIconVisible;
        }

    /**
     *
     * @param value : 0 for setting it as Bold
                      any other value for setting it as Normal
     */
    @Override
    public void applyUnreadStyle(Context context, TextView sub_line1, TextView sub_line2, int value)
    {
        // Both branches set the same sizes, 16 for sub_line2 and 14 for sub_line1, in scaled
        // pixels. Only colour and weight differ, e.g. value 3 gives clv_name_text_color in normal
        // weight.
        if (value == 0)
        {
            sub_line2.setTextSize(16);
            sub_line2.setTextColor(context.getResources().getColor(R.color.clv_unread_text_color));
            sub_line2.setTypeface(null, Typeface.BOLD);

            sub_line1.setTextSize(14);
            sub_line1.setTextColor(context.getResources().getColor(R.color.clv_unread_text_color));
            sub_line1.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            sub_line2.setTextSize(16);
            sub_line2.setTextColor(context.getResources().getColor(R.color.clv_name_text_color));
            sub_line2.setTypeface(null, Typeface.NORMAL);

            sub_line1.setTextSize(14);
            sub_line1.setTextColor(context.getResources().getColor(R.color.clv_name_text_color));
            sub_line1.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * The given view must be a TextView. Connectivity is checked at tap time, not when the
     * listener is set.
     */
    @Override
    public void setTnCClickListener(final Context context,View view)
    {
        Log2.info("SmartChat:CarrierCustomizeUIHelper", "handleTnCClick");
        // Final so the anonymous listener can capture it as the Snackbar's anchor view.
        final TextView tncView = (TextView) view;
        tncView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                ServiceActivationUtil.ConnectivityState scs = ServiceActivationUtil.checkInternetConnectivity(context);
                // Only ICT_CONNECTED opens the terms screen, with display_t_and_c set to true.
                // Every other connectivity state shows a short network-error snackbar instead.
                if(scs == ServiceActivationUtil.ConnectivityState.ICT_CONNECTED)
                {
                    Intent tncIntent = new Intent(context,TermsAndConditionsActivity.class);
                    tncIntent.putExtra("display_t_and_c", true);
                    context.startActivity(tncIntent);
                }
                else
                    Snackbar.make(tncView, R.string.network_error, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fixed icon and view ids that do not depend on any runtime state.
     */
    @Override
    public int getIconResId() {
        return R.mipmap.ic_launcher_wifi_calling;
    }

    @Override
    public int getVersionViewId() {
        return R.id.str_version;
    }

    @Override
    public int getUnsetResourceId()
    {
        // Returns -1 rather than a resource id, marking that no resource is set.
        return -1;
    }

    @Override
    public int getUnsetResourceIdAlt()
    {
        // Also returns -1, like getUnsetResourceId.
        return -1;
    }

    /**
     * Checkbox ids used by activation screens that look views up by id.
     */
    @Override
    public int getNoClirCheckboxId()
    {
        return R.id.mChk_no_clir;
    }

    @Override
    public int getTermsCheckboxId()
    {
        return R.id.mChk_terms;
    }

    @Override
    public int getNoClirMessageCheckboxId()
    {
        return R.id.no_clir_support_message_checkbox;
    }

    @Override
    public int getNotificationIconResId()
    {
        return R.drawable.status_notification_wificall_green;
    }

    /**
     * Start-screen ids, unlike the privacy message ids, are returned unconditionally.
     */
    @Override
    public int getStartMessage1Id(){
        return R.id.ser_act_start_message1;
    }

    @Override
    public int getStartMessage2Id(){
        return R.id.ser_act_start_message2;    }

    @Override
    public int getStartWifiIconId(){
        return R.id.service_activation_start_wifi_icon;    }

    @Override
    public int getSpinnerItemLayoutId(){
        // Uses the platform's stock dropdown item layout instead of an app layout.
        return android.R.layout.simple_spinner_dropdown_item;    }

    @Override
    public int getTncViewId(){
        // Id of the view that setTnCClickListener expects to be a TextView.
        return R.id.tnc_view;    }

    @Override
    public int getTutorialButtonId(){
        // Id of the view that setTutorialClickListener expects to be a Button.
        return R.id.launch_tutorial_button;
    }
}
