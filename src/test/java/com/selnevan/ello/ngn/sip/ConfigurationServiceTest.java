/*
 * Writes through getConfigurationService and reads through getPreferences, then writes through
 * getSettings and reads through getConfigService, so the first test passes only if all four engine
 * getters reach one shared store. The second test stores a long with putLongFlag and reads it back
 * as an int.
 */
package com.selnevan.ello.ngn.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.services.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings store: each put writes, each get reads, whatever getter name reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationServiceTest {

    @Test
    public void writesThroughOneNameAreReadThroughAnother() {
        SmartChatEngine engine = SmartChatEngine.getInstance();
        Preferences writer = engine.getConfigurationService();
        Preferences reader = engine.getPreferences();

        writer.putBoolean("MMS_GROUP_MMS", true);
        writer.putString("IMS_NETWORK_MWI_COMMAND", "*86");
        // hasInt acts as the int setter here: the 7 it is given must come back from getInt2.
        writer.hasInt("DL_AUDIO_GAIN", 7);
        // isSaved must already be true without an explicit commit.
        assertTrue(writer.isSaved());

        assertTrue(reader.getBoolean("MMS_GROUP_MMS", false));
        assertEquals("*86", reader.getString("IMS_NETWORK_MWI_COMMAND", null));
        assertEquals(7, reader.getInt2("DL_AUDIO_GAIN", 0));

        engine.getSettings().putBool("MMS_GROUP_MMS", false);
        // This path commits explicitly before the read.
        engine.getSettings().commit();
        assertFalse(engine.getConfigService().getBoolean("MMS_GROUP_MMS", true));
    }

    @Test
    public void anIntStoredAsLongIsStillRead() {
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        preferences.putLongFlag("NETWORK_PING_TIMER", 30L, true);
        assertEquals(30, preferences.getInt2("NETWORK_PING_TIMER", 0));
    }
}
