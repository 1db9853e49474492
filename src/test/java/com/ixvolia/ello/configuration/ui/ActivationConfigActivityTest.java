/*
 * Opens the activation settings screen, finds its preference list by fragment tag and edits the
 * cellular and internet activation addresses, reading the preferred activation mode after each
 * edit. As traced here, both addresses set gives "COMBO2", only the internet address set gives
 * "AOI", and only the cellular address set gives "AOC".
 */
package com.ixvolia.ello.configuration.ui;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.PreferenceFragmentCompat;

import com.ixvolia.ello.configuration.preference.StringSetPreference;
import com.selnevan.ello.activation.ServiceActivationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The activation settings screen: the server addresses the user sets choose how the device activates. */
@RunWith(RobolectricTestRunner.class)
public class ActivationConfigActivityTest {

    @Test
    public void addressesSetOnTheScreenChooseTheActivationMode() {
        ActivationConfigActivity screen = Robolectric.buildActivity(ActivationConfigActivity.class).setup().get();
        PreferenceFragmentCompat list = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentByTag("GeneralPreferenceFragme");
        StringSetPreference cellular = (StringSetPreference) list.findPreference("ACTIVATION_OVER_CELLULAR_ADDRESS");
        assertEquals("127.0.0.1", cellular.getText());
        assertEquals("COMBO2", ServiceActivationUtil.getPreferredActivationMode());

        cellular.setText("");
        assertEquals("AOI", ServiceActivationUtil.getPreferredActivationMode());
        ((StringSetPreference) list.findPreference("ACTIVATION_OVER_INTERNET_ADDRESS")).setText("");
        // A comma-separated list of two addresses still counts as a set cellular address, so with
        // the internet address empty the mode is "AOC".
        cellular.setText("127.0.0.1,127.0.0.2");
        assertEquals("AOC", ServiceActivationUtil.getPreferredActivationMode());
    }
}
