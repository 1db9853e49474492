/*
 * Exercises the engineering menu's preference list and its dump and load menu actions, and checks
 * the results through toasts and through SharedConfig's stored preferences. The load helper writes
 * the settings file, clicks Load settings, and answers the picker activity it started with a
 * result carrying the file's URI. Dump and load report through toasts that can appear later, so
 * waitForToast repeatedly idles the main looper until the expected text shows. The nested
 * Documents provider serves a content URI whose id says nothing about the file, so only its
 * display name reveals the file type.
 */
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
        // The invalid host is rejected with a toast whose text starts with "Invalid value".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid value"));

        // Clearing the toasts means the null check below shows that the valid edit raised no toast
        // at all.
        ShadowToast.reset();
        pcscf.setText("127.0.0.1");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", com.ixvolia.ello.config.SharedConfig.getAllPreferences().get("configAcs_NETWORK_PCSCF_HOST"));
    }

    /**
     * Dump writes every setting to Downloads; a settings file the user picks is loaded all or
     * nothing: one invalid value and none is applied.
     */
    @Test
    public void dumpsSettingsAndLoadsAPickedFile() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Both storage permissions are granted because the dump writes to Downloads and the load
        // reads from it.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        EngMenuActivity menu = Robolectric.buildActivity(EngMenuActivity.class).setup().get();
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(menu);
        java.io.File downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        assertTrue(screen.clickMenuItem(com.rbbn.wfc.R.id.action_dump_settings));
        waitForToast("Settings written to ");
        java.util.Properties dumped = new java.util.Properties();
        // The dump file is named after the preferences name with ".xml" removed and ".properties"
        // appended.
        try (java.io.InputStream in = new java.io.FileInputStream(new java.io.File(downloads,
                com.ixvolia.ello.config.SharedConfig.getPreferencesName().replace(".xml", "") + ".properties"))) {
            dumped.load(in);
        }
        // Equal sizes mean one entry was written per stored setting.
        assertEquals(com.ixvolia.ello.config.SharedConfig.getAllPreferences().size(), dumped.size());

        // The file holds a valid host line and an invalid port line.
        load(screen, new java.io.File(downloads, "bad.properties"),
                "configAcs_NETWORK_PCSCF_HOST = 127.0.0.2\nconfigAcs_NETWORK_PCSCF_PORT = not a port\n");
        waitForToast("Error saving configuration");
        // The host still reads empty even though its own line was valid.
        assertEquals("", com.ixvolia.ello.config.SharedConfig.getAllPreferences().get("configAcs_NETWORK_PCSCF_HOST"));

        load(screen, new java.io.File(downloads, "good.properties"), "configAcs_NETWORK_PCSCF_HOST = 127.0.0.2\n");
        waitForToast("Configuration saved");
        assertEquals("127.0.0.2", com.ixvolia.ello.config.SharedConfig.getAllPreferences().get("configAcs_NETWORK_PCSCF_HOST"));
    }

    /** The document picker returns an opaque document id: the file's display name tells its type. */
    @Test
    public void loadsAFilePickedThroughTheDocumentPicker() throws Exception {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers Documents under the Downloads documents authority, so the content URI picked
        // below resolves to it.
        Robolectric.setupContentProvider(Documents.class, "com.android.providers.downloads.documents");
        EngMenuActivity menu = Robolectric.buildActivity(EngMenuActivity.class).setup().get();
        load(org.robolectric.Shadows.shadowOf(menu), Documents.file(), "configAcs_NETWORK_PCSCF_HOST = 127.0.0.3\n",
                android.net.Uri.parse("content://com.android.providers.downloads.documents/document/42"));
        waitForToast("Configuration saved");
        assertEquals("127.0.0.3", com.ixvolia.ello.config.SharedConfig.getAllPreferences().get("configAcs_NETWORK_PCSCF_HOST"));
    }

    /** The Downloads documents: each is named by its display name, not by its id. */
    public static class Documents extends android.content.ContentProvider {
        /**
         * Both query and openFile go to this one cache file, whatever URI was asked for.
         */
        static java.io.File file() {
            return new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "picked.properties");
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns a single row with one DISPLAY_NAME column, ignoring the projection
         * and selection arguments.
         */
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor names = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME});
            names.addRow(new Object[]{file().getName()});
            return names;
        }
        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri u, String mode) throws java.io.FileNotFoundException {
            // The picked file is served read-only.
            return android.os.ParcelFileDescriptor.open(file(), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining operations report no MIME type and write nothing.
         */
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The user chooses Load settings and picks the file in the file manager. */
    private static void load(org.robolectric.shadows.ShadowActivity screen, java.io.File file, String text) throws Exception {
        // Wraps the file's path as a file URI, the way a file manager would return it.
        load(screen, file, text, android.net.Uri.fromFile(file));
    }

    private static void load(org.robolectric.shadows.ShadowActivity screen, java.io.File file, String text, android.net.Uri picked) throws Exception {
        // Written in ISO-8859-1, the encoding Properties.load(InputStream) reads.
        java.nio.file.Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
        // Resetting the toasts keeps waitForToast from matching a toast left by an earlier step.
        ShadowToast.reset();
        assertTrue(screen.clickMenuItem(com.rbbn.wfc.R.id.action_load_settings));
        // The picker is never shown; the intent it was started with is answered with RESULT_OK and
        // the picked URI as data, as if the user had chosen that file.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(picked));
    }

    private static void waitForToast(String start) throws InterruptedException {
        // Up to 100 rounds of idling and a 50 ms sleep, about five seconds in total; the sleep
        // gives work running off the main thread time to post its toast.
        for (int i = 0; i < 100; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && text.startsWith(start)) {
                return;
            }
            Thread.sleep(50);
        }
        // The failure message includes the last toast seen, so a wrong message shows up in the
        // error.
        throw new AssertionError("no toast " + start + "; last: " + ShadowToast.getTextOfLatestToast());
    }
}
