package com.ixvolia.custom;

import android.content.Context;
import android.os.Build;

import com.ixvolia.android.incallui.R;
import com.selnevan.ello.ngn.AppContext;

/**
 * Which in-call UI variant this device gets, and the variant's resources. Samsung devices get the
 * Samsung screens, builds configured as branded (config_incallui_branded) the branded layouts, and
 * every other device the Lollipop screens.
 */
public class DeviceVariant {

    public static final int LOLLIPOP = 0;
    public static final int SAMSUNG = 1;
    public static final int BRANDED = 2;

    private DeviceVariant() {
    }

    public static int getVariant() {
        if (getBoolean(R.bool.config_incallui_branded)) {
            return BRANDED;
        }
        if ("SAMSUNG".equalsIgnoreCase(Build.MANUFACTURER.trim())) {
            return SAMSUNG;
        }
        return LOLLIPOP;
    }

    /** The custom reply to an incoming call is typed in a plain framework dialog. */
    public static boolean hasCustomInput() {
        return getBoolean(R.bool.config_incallui_custom_input);
    }

    /** Micromax devices use the alternate call button layout. */
    public static boolean useAlternateLayout() {
        return "MICROMAX".equalsIgnoreCase(Build.MANUFACTURER.trim());
    }

    public static boolean isCustomTheme() {
        return getVariant() == BRANDED;
    }

    public static int getConferencePhotoResId() {
        return R.drawable.picture_conference;
    }

    public static int getCannedResponsesArrayId() {
        return R.array.respond_via_sms_canned_responses;
    }

    private static boolean getBoolean(int id) {
        Context context = AppContext.getContext();
        return context != null && context.getResources().getBoolean(id);
    }
}
