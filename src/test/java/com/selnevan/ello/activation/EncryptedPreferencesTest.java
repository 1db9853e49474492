/*
 * Writes a value through EncryptedPreferences and reads it back. Checks that the backing file
 * "enc_test" holds neither the key nor the value in plain text, and that removing the key makes
 * the read return null.
 */
package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPreferencesTest {

    @Test
    public void valuesAreStoredEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        EncryptedPreferences store = new EncryptedPreferences(context, "enc_test", "secret", true);
        store.putString3("configAcs_IDENTITY_PASSWORD", "p4ssw0rd");

        assertEquals("p4ssw0rd", store.getString("configAcs_IDENTITY_PASSWORD"));
        // The raw map of the underlying file is turned into text so both the key and the value can
        // be searched for in it.
        String raw = context.getSharedPreferences("enc_test", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw.contains("p4ssw0rd"));
        assertFalse(raw.contains("configAcs_IDENTITY_PASSWORD"));

        store.remove2("configAcs_IDENTITY_PASSWORD");
        assertNull(store.getString("configAcs_IDENTITY_PASSWORD"));
    }
}
