package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.registration.PhoneUtils;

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
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppPermissionsDeniedScreen screen = Robolectric.buildActivity(AppPermissionsDeniedScreen.class)
                .create().start().resume().get();
        ListView list = (ListView) screen.findViewById(R.id.app_permission_denied_list);
        assertEquals(PhoneUtils.getDeniedGroupPermissions().size(), list.getAdapter().getCount());
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void theGateScreenAsksForTheMissingPermissions() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPermissionsDozeModeRequestScreen.class);
        intent.putExtra("LaunchType", "Messages");
        AppPermissionsDozeModeRequestScreen screen =
                Robolectric.buildActivity(AppPermissionsDozeModeRequestScreen.class, intent).create().get();
        TextView title = (TextView) screen.findViewById(R.id.permissions_doze_mode_request_title);
        assertEquals(screen.getString(R.string.permissions_request_title), title.getText().toString());
    }
}
