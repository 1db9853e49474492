package com.ixvolia.ello.configuration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceFragmentCompat;

import com.ixvolia.ello.configuration.preference.StringPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The engineering menu lists the settings, and each edit is validated before it is applied. */
@RunWith(RobolectricTestRunner.class)
public class EngMenuActivityTest {

    @Test
    public void listsSettingsAndRefusesAnInvalidEdit() {
        EngMenuActivity menu = Robolectric.buildActivity(EngMenuActivity.class).setup().get();
        PreferenceFragmentCompat list = (PreferenceFragmentCompat)
                menu.getSupportFragmentManager().findFragmentByTag("GeneralPreferenceFragme");
        StringPreference pcscf = (StringPreference) list.findPreference("configAcs_NETWORK_PCSCF_HOST");
        assertNotNull(pcscf);

        pcscf.setText("not a host!");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid value"));

        ShadowToast.reset();
        pcscf.setText("127.0.0.1");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", com.ixvolia.ello.config.SharedConfig.getAllPreferences().get("configAcs_NETWORK_PCSCF_HOST"));
    }
}
