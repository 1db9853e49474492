/*
 * Builds three screens under Robolectric and checks what they show. The denied permissions screen
 * lists one entry for each permission group that is still missing. The gate screen, opened as the
 * messaging launch, shows the permission request title. The default SMS promo shows one of two
 * messages, chosen by whether RegistrationRules reports the pull-back service as enabled.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {

    @Test
    public void theDeniedScreenListsEachMissingPermissionGroup() {
        // Only contacts is granted, so other groups stay denied; the expected count comes from the
        // same helper after the grant, so both follow the same state.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppPermissionsDeniedScreen screen = Robolectric.buildActivity(AppPermissionsDeniedScreen.class)
                .create().start().resume().get();
        ListView list = (ListView) screen.findViewById(R.id.app_permission_denied_list);
        assertEquals(PhoneUtils.getDeniedGroupPermissions().size(), list.getAdapter().getCount());
        // Without this, an empty list and an empty denied set would pass the equality above.
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void theGateScreenAsksForTheMissingPermissions() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPermissionsDozeModeRequestScreen.class);
        // The same launch type extra the launchers pass.
        intent.putExtra("LaunchType", "Messages");
        AppPermissionsDozeModeRequestScreen screen =
                Robolectric.buildActivity(AppPermissionsDozeModeRequestScreen.class, intent).create().get();
        TextView title = (TextView) screen.findViewById(R.id.permissions_doze_mode_request_title);
        assertEquals(screen.getString(R.string.permissions_request_title), title.getText().toString());
    }

    @Test
    public void theDefaultSmsPromoExplainsWhyForTheNetworkMode() {
        DefaultSmsAppPromoActivity promo = Robolectric.buildActivity(DefaultSmsAppPromoActivity.class).create().get();
        TextView message = (TextView) promo.findViewById(R.id.mTxt_promo_screen_msg);
        // The expected text follows the mode that RegistrationRules reports, so the test holds
        // whichever mode is set.
        int expected = RegistrationRules.isPullBackServiceEnabled()
                ? R.string.vlr_mode_to_make_phone_calls_and_send_and_receive_txt_over_wifi_make_massaging_your_default_sms_app
                : R.string.scf_mopde_to_send_and_receive_txt_over_wifi_and_cellular_make_massaging_your_default_sms_app;
        assertEquals(promo.getString(expected), message.getText().toString());
    }
}
