package com.ixvolia.ello.configuration.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config.ConfigApplier;
import com.ixvolia.ello.config.ConfigLoadTask;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config.xml.ConfigXmlFile;
import com.ixvolia.ello.config2.ConfigRegistry;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.configuration.preference.RestartAwarePersistable;
import com.ixvolia.ello.configuration.preference.UpdatablePreference;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.validation.Validator;
import com.selnevan.ello.activation.Log2.Logger;
import common.check.Assert;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.fenvavia.tinyWRAP.SipStack;

/**
 * A class to edit and save the preferences. Displays PreferenceScreens using fragments.
 */
public class EngMenuActivity extends AppCompatActivity implements
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        ConfigChangeListener {

    /**
     * Set by SettingsFragment through onConfigChanged() when a preference that needs a SIP stack
     * restart changes. It is consumed in onPause().
     */
    private boolean settingsChanged = false;

    // For callbacks done after a runtime permissions request.
    private Map<Integer, PermissionCallback> pendingPermissionRequests
            = new HashMap<>();

    //----------------------------------------------------------------------------------------------
    // Returns an intent to start a file chooser app.
    // mimeType specifies the MIME type to pick, ie text/xml or text/plain.
    //
    private static Intent createPickFileIntent(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }

        Intent intent = null;
        // Special workaround for Samsung devices
        if ("samsung".equalsIgnoreCase(Build.BRAND.trim())) {
            intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            intent.putExtra("CONTENT_TYPE", "*/*");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, ACTION_OPEN_DOCUMENT goes through the system document picker.
            // Earlier releases fall back to ACTION_GET_CONTENT.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType(mimeType);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(mimeType);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        return intent;
    }

    //----------------------------------------------------------------------------------------------
    // Returns the SharedPreferences file.
    //
    private static File getSharedPreferencesFile(String prefName) {
        File file = null;
        Context context = SmartChatApplication.getContext();
        try {
            // Hidden Context methods are reached by reflection, with one fallback after another.
            // Throwable is caught because reflection failures vary by platform level.
            Method m = context.getClass().getMethod("getSharedPrefsFile", String.class);
            file = (File)m.invoke(context, prefName);
        } catch (Throwable e) {
            Log.w("EngMenuActivity", "Failed call getSharedPrefsFile", e);
            try {
                Method m2 = context.getClass().getMethod("getSharedPreferencesPath", String.class);
                file = (File)m2.invoke(context, prefName);
            } catch (Exception e2) {
                Log.w("EngMenuActivity", "Failed call getSharedPreferencesPath", e2);
                // Last resort: the shared_prefs directory is assumed to sit beside the files
                // directory. prefName is joined as given, with no extension added.
                File f = new File(context.getFilesDir(), "../shared_prefs");
                f.setReadable(true);
                file = new File(f, prefName);
            }
        }
        file.setReadable(true);
        return file;
    }

    //----------------------------------------------------------------------------------------------
    // Writes the preferences to a file in Downloads. This saves the settings as seen by the user,
    // as opposed to the shared preferences file, which shows the preferences data structures.
    //
    private void dumpPreferencesToFile2() {

        // File I/O runs off the main thread. All feedback goes through showToast(), which posts to
        // the main looper.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                FileOutputStream outputStream = null;
                try {
                    // Make sure the directory "Downloads" exists
                    File baseDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    baseDir.mkdirs();
                    String srcName = SharedConfig.getPreferencesName();
                    // The ".xml" suffix is stripped so the dump sits beside the XML dump under a
                    // different name. For example, "abc.xml" becomes "abc.properties". Every
                    // occurrence of ".xml" is removed, not only a trailing one.
                    srcName = srcName.replace(".xml", "");
                    File destFile = new File(baseDir, srcName + ".properties");

                    // Write to the destination
                    outputStream = new FileOutputStream(destFile);

                    Map<String, ?> prefs = SharedConfig.getAllPreferences();
                    // Keys are sorted so the dump is in a stable order between runs. Each line is
                    // "key = value", a form Properties.load() accepts when the file is loaded
                    // back.
                    List<String> sortedKeys = new ArrayList<>(prefs.keySet());
                    Collections.sort(sortedKeys);
                    for (String key : sortedKeys) {
                        // getBytes() uses the platform default charset. A null value throws here
                        // and is reported by the catch below.
                        outputStream.write(key.getBytes());
                        outputStream.write(" = ".getBytes());
                        outputStream.write(prefs.get(key).toString().getBytes());
                        outputStream.write("\n".getBytes());
                    }

                    scanMediaFile(destFile);
                    showToast("Settings written to " + destFile.getPath(), Toast.LENGTH_LONG);

                } catch (Exception e) {
                    Logger.exception("EngMenuActivity", "dumpPreferencesToFile() Error", e);
                    showToast(e.getMessage(), Toast.LENGTH_LONG);
                } finally {
                    EngMenuActivity.closeQuietly(outputStream);
                }
            }
        });
        thread.start();
    }

    //----------------------------------------------------------------------------------------------
    // Writes the shared preference file to Downloads. This saves the shared preferences file, not
    // the preference map used to populate the user screens.
    //
    private void dumpSharedPreferences2() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Make sure the directory "Downloads" is writable
                File baseDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                // Checked before anything else, so no copy or XML write is attempted into an
                // unwritable Downloads directory.
                if (!baseDir.canWrite()) {
                    Logger.error("EngMenuActivity",
                            "Error saving shared preferences. Downloads directory not writable.");
                    showToast("Error: Downloads directory not writable", Toast.LENGTH_LONG);
                    return;
                }

                File srcFile = getSharedPreferencesFile(SharedConfig.getPreferencesName());
                // When the platform file is missing, the in-memory preference map is written as
                // XML under the same destination name. The output file is named the same either
                // way.
                if (srcFile.exists()) {
                    FileChannel src = null;
                    FileChannel dst = null;
                    try {
                        Looper.prepare();
                        // Make sure we can read the src file
                        srcFile.setReadable(true);
                        if (!srcFile.canRead()) {
                            Logger.error("EngMenuActivity",
                                    "Error saving shared preferences. Can't read shared preferences"
                                            + " file: " + srcFile.getPath());
                            showToast("Can't read shared preferences file: "
                                    + srcFile.getPath(), Toast.LENGTH_LONG);
                            return;
                        }

                        File destFile = new File(baseDir, SharedConfig.getPreferencesName());
                        src = new FileInputStream(srcFile).getChannel();
                        dst = new FileOutputStream(destFile).getChannel();
                        // Opening the FileOutputStream truncates any earlier dump. transferFrom()
                        // then copies src.size() bytes starting at offset 0.
                        dst.transferFrom(src, 0, src.size());

                        scanMediaFile(destFile);
                        showToast("Shared preferences saved to: " + destFile.getPath(),
                                Toast.LENGTH_LONG);

                    } catch (Exception e) {
                        Logger.exception("EngMenuActivity", "dumpSharedPreferences() Error", e);
                        showToast(e.getMessage(), Toast.LENGTH_LONG);
                    } finally {
                        EngMenuActivity.closeQuietly(src);
                        EngMenuActivity.closeQuietly(dst);
                    }
                } else {
                    Logger.error("EngMenuActivity", "Error: shared preferences file "
                            + srcFile.getPath() + " does not exist");

                    // Write the preferences map as an XML file instead.
                    OutputStream outputStream = null;
                    try {
                        File destFile = new File(baseDir, SharedConfig.getPreferencesName());
                        outputStream = new FileOutputStream(destFile);
                        ConfigXmlFile.write(SharedConfig.getAllPreferences(), outputStream);

                        scanMediaFile(destFile);
                        showToast("Shared preferences saved to: " + destFile.getPath(),
                                Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        Logger.exception("EngMenuActivity", "dumpSharedPreferences() Error", e);
                        showToast(e.getMessage(), Toast.LENGTH_LONG);
                    } finally {
                        EngMenuActivity.closeQuietly(outputStream);
                    }
                }
            }
        });
        thread.start();
    }

    //----------------------------------------------------------------------------------------------
    // Returns an intent to show the application Settings.
    //
    private static Intent createAppSettingsIntent() {
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.fromParts("package",
                SmartChatApplication.getContext().getPackageName(), null));
        return appSettingsIntent;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Shows the Up button in the action bar, if there is one.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Called if the user denies the storage permission.
    //
    private void showStoragePermissionSnackbar() {
        // Warn user that we need read/write external storage permission, for Android 6+
        Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                // TODO: Put this string in values.xml
                "Storage permission required",
                8000);
        // Let them start app settings and grant Storage permission there
        snackbar.setAction("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(createAppSettingsIntent());
            }
        });
        snackbar.show();
    }

    //----------------------------------------------------------------------------------------------
    // ConfigChangeListener implementation
    //
    @Override
    public void onConfigChanged() {
        settingsChanged = true;
    }

    //----------------------------------------------------------------------------------------------
    // Returns the name of the shared preferences file.
    //
    protected String getSettingsFileName() {
        return SharedConfig.getPreferencesName();
    }

    //----------------------------------------------------------------------------------------------
    // onActivityResult() contains returned results, in this case a properties file
    // from a file chooser activity, if requestCode = 3.
    //
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Toast.makeText(EngMenuActivity.this,
                "onActivityResult() requestCode = " + requestCode, Toast.LENGTH_SHORT).show();

        // 3 must match the request code passed to startActivityForResult() in openFileChooser().
        // Both load menu items come back here, whichever MIME type they asked for.
        if (requestCode == 3) {     // file chooser activity returned
            if (resultCode != RESULT_OK) {
                // something went wrong
                Logger.error("EngMenuActivity",
                        "onActivityResult() File chooser activity returned error resultCode="
                                + resultCode);
                Toast.makeText(SmartChatApplication.getContext(),
                        "File chooser activity error", Toast.LENGTH_LONG).show();
                return;
            }

            if (intent == null) {
                // something went wrong
                Logger.error("EngMenuActivity",
                        "onActivityResult() File chooser activity returned null intent");
                Toast.makeText(SmartChatApplication.getContext(),
                        "No file selected", Toast.LENGTH_LONG).show();
                return;
            }

            Uri contentUri = intent.getData();
            if (contentUri != null) {

                // A document picker's URI ends in an opaque id, so the file's display name is
                // checked; the whole URI string only where the provider gives no name.
                String filePath = DocumentFile.fromSingleUri(this, contentUri).getName();
                filePath = filePath != null ? filePath : contentUri.toString();
                // The check has no dot required. For example, "settings.properties" loads as
                // properties and "x.xml" loads as XML. A name ending in anything else is
                // rejected, whichever menu item was used.
                if (filePath.endsWith("properties")) {
                    requestPermissionsThen(new PropertiesFileAction(contentUri));

                } else if (filePath.endsWith("xml")) {
                    requestPermissionsThen(new XmlFileAction(contentUri));

                } else {
                    Toast.makeText(SmartChatApplication.getContext(),
                            "Error: file type must be 'properties' or 'xml'", Toast.LENGTH_LONG)
                            .show();
                }

            } else {
                Logger.error("EngMenuActivity",
                        "onActivityResult() File chooser activity returned null contentUri in"
                                + " intent.getData()");
                Toast.makeText(SmartChatApplication.getContext(),
                        "No file selected", Toast.LENGTH_LONG).show();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {

        // popBackStack() is asynchronous. The lookup below can still return the fragment being
        // popped, and after super.onBackPressed() the activity may already be finishing.
        FragmentManager mgr = getSupportFragmentManager();
        if (mgr.getBackStackEntryCount() == 0) {
            // Pop this activity
            super.onBackPressed();
        } else {
            // Pop one Fragment
            mgr.popBackStack();
        }
        PreferenceFragmentCompat preFragment = (PreferenceFragmentCompat)
                mgr.findFragmentById(android.R.id.content);
        if (preFragment != null) {
            // When a screen has no title, its key is shown in the action bar instead.
            CharSequence screenTitle = preFragment.getPreferenceScreen().getTitle();
            String title = screenTitle != null ? screenTitle.toString() : null;
            if (title != null) {
                getSupportActionBar().setTitle(title);
            } else {
                String key = preFragment.getPreferenceScreen().getKey();
                getSupportActionBar().setTitle(key);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Lifecycle
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsChanged = false;

        setupActionBar();
        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragments and back stack itself.
        if (savedInstanceState == null) {
            Fragment fragment =
                    getSupportFragmentManager().findFragmentByTag("GeneralPreferenceFragme");
            if (fragment == null) {
                fragment = SettingsFragment.newInstance(
                        getSettingsFileName(),
                        getPreferencesResId(),
                        SettingsFragment.PREFERENCE_TAG);
            }

            // The root fragment is not put on the back stack. Back from the root therefore
            // finishes the activity. The tag must match the findFragmentByTag() call above.
            showFragment(fragment,
                    "GeneralPreferenceFragme",
                    false);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Subclass should override to specify a different preferences.xml file.
    //
    protected int getPreferencesResId() {
        return R.xml.config_preferences;
    }

    //----------------------------------------------------------------------------------------------
    // Called by UI
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.engmenu_menu, menu);
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // Called when options are selected in the menu. Handled here for Android 6+ runtime permissions.
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_dump_settings) {
            requestPermissionsThen(new DumpSettingsAction());
        } else if (item.getItemId() == R.id.action_load_settings) {
            // Both load items end in onActivityResult() with request code 3. The loader is picked
            // there from the file name's suffix, not from which item was chosen.
            openFileChooser("*/*");     // this mimeType shows almost everything
        } else if (item.getItemId() == R.id.action_dump_shared_preferences) {
            requestPermissionsThen(new DumpSharedPreferencesAction());
        } else if (item.getItemId() == R.id.action_load_shared_preferences) {
            openFileChooser("text/xml");

        } else if (item.getItemId() == R.id.action_pull_database) {
            requestPermissionsThen(new PullDatabaseAction());
        } else if (item.getItemId() == R.id.action_reset_has_set_default_values) {
            SharedPreferences sharedPrefs = getSharedPreferences(getSettingsFileName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // "_has_set_default_values" is the flag PreferenceManager.setDefaultValues() checks.
            // Clearing it lets the XML defaults be written again on the next call that does not
            // force a re-read.
            editor.putBoolean("_has_set_default_values", false);
            editor.apply();
            Toast.makeText(this, "_has_set_default_values set to false", Toast.LENGTH_SHORT).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();

        // If settings have changed, call onSettingsSaved().
        if (settingsChanged) {
            // Cleared before the call, so onSettingsSaved() runs once per batch of changes rather
            // than on every pause.
            settingsChanged = false;
            onSettingsSaved();
        }
    }

    //----------------------------------------------------------------------------------------------
    // This is called to handle PreferenceScreen components.
    //
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat,
                                           PreferenceScreen preferenceScreen) {
        // A nested screen must have a key. The key becomes both the new fragment's rootKey and its
        // transaction tag. The resource from getPreferencesResId() is inflated again, so nested
        // screens must live in that same XML.
        Assert.notNullMsg("PreferenceScreen " + preferenceScreen.getTitle() + " missing key",
                preferenceScreen.getKey());
        showFragment(SettingsFragment.newInstance(
                getSettingsFileName(),
                getPreferencesResId(),
                preferenceScreen.getKey()),
                preferenceScreen.getKey(), true);
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // Android 6.0 (API 23, "M") onwards callback that receives permission request grant results.
    // This is done as a result of a requestPermissions() call.
    //
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty grantResults array leaves isGranted true, so the granted path runs. Only an
        // explicit PERMISSION_DENIED for any entry selects onPermissionDenied().
        boolean isGranted = true;
        // Make sure all the permissions were granted
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                isGranted = false;
                break;
            }
        }

        // Find and call the requested action callback with the result
        PermissionCallback action = pendingPermissionRequests.get(requestCode);
        // The entry is removed before the callback runs, so each request code is delivered at most
        // once. An unknown request code does nothing.
        pendingPermissionRequests.remove(requestCode);
        if (action != null) {
            if (isGranted) {
                action.onPermissionGranted();
            } else {
                action.onPermissionDenied();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Called from onPause() if settings have changed. Does nothing.
    //
    private void onSettingsSaved() {
    }

    //----------------------------------------------------------------------------------------------
    // Returns an intent to start the Play store app and search for query.
    //
    private static Intent createPlayStoreSearchIntent(@NonNull String query) {

        // The query is appended as is, without encoding. The same query is reused for the web
        // fallback below.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + query));
        boolean isHandled = false;
        PackageManager pkgMgr = SmartChatApplication.getContext().getPackageManager();
        List<ResolveInfo> activities = pkgMgr.queryIntentActivities(intent, 0);
        for (ResolveInfo info : activities) {
            // Pinning the intent to the Play Store component keeps other apps that handle market:
            // URIs from taking the search.
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo cmpInfo = info.activityInfo;
                ComponentName comp = new ComponentName(
                        cmpInfo.applicationInfo.packageName, cmpInfo.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.setComponent(comp);
                isHandled = true;
                break;
            }
        }

        // The intent keeps the ACTION_VIEW action and has no component, so any app that handles
        // the http URL can open it.
        if (!isHandled) {
            // play store is not installed; launch the site http://play.google.com/store/search
            intent.setData(Uri.parse("http://play.google.com/store/search?q=" + query));
        }
        return intent;
    }

    //----------------------------------------------------------------------------------------------
    // Opens a file chooser app to choose the given filetype, specified by mimeType.
    // Note the call to startActivityForResult() specified requestCode 3.
    //
    private void openFileChooser(String mimeType) {

        try {
            Intent intent = createPickFileIntent(mimeType);
            // The chooser title is shown over the list of matching apps. Request code 3 is what
            // onActivityResult() checks for.
            startActivityForResult(Intent.createChooser(intent,
                    "Select file manager app"),
                    // Request code. This is returned to the activity. It is specified so it can be
                    // used to receive and process the file activity result.
                    3);
        } catch (ActivityNotFoundException ex) {
            Logger.warn("EngMenuActivity", "No file manager activity found");
            Snackbar snackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    "Please install a file chooser app",
                    8000);

            // Let them install a file manager
            snackbar.setAction("Play Store", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send user to the Google Play store
                    startActivity(createPlayStoreSearchIntent("file chooser"));
                }
            });
            snackbar.show();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Copies the smartchat.db database to the given path, for later retrieval.
    //
    private void pullSmartChatDatabase(@NonNull final String destPath) {

        Assert.notNull(destPath);
        Assert.isTrue(destPath.length() > 0);

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                FileChannel src = null;
                FileChannel dst = null;
                try {
                    Looper.prepare();
                    File sd = Environment.getExternalStorageDirectory();
                    File data = Environment.getDataDirectory();
                    // If external storage is not writable the copy is skipped silently, with no
                    // log or toast.
                    if (sd.canWrite()) {
                        // File collapses the doubled separators. For example, with package
                        // "com.example" the source is
                        // /data/data/com.example/databases/smartchat.db.
                        String srcDbName = "data//" + getPackageName() + "//databases//smartchat.db";
                        File srcFile = new File(data, srcDbName);
                        File destFile = new File(destPath);
                        src = new FileInputStream(srcFile).getChannel();
                        dst = new FileOutputStream(destFile).getChannel();
                        dst.transferFrom(src, 0, src.size());

                        scanMediaFile(destFile);
                        showToast("Database saved to: " + destFile.getPath(), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    Logger.exception("EngMenuActivity", "startSmartChatDBPull() Error", e);
                    showToast(e.getMessage(), Toast.LENGTH_LONG);
                } finally {
                    EngMenuActivity.closeQuietly(src);
                    EngMenuActivity.closeQuietly(dst);
                }
            }
        });
        thread.start();
    }

    //----------------------------------------------------------------------------------------------
    // Loads a configuration map from an XML file and applies it.
    //
    protected void loadPreferencesXmlFile(@NonNull final Uri contentUri) {
        Assert.notNull(contentUri);

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                ContentResolver contentResolver = getContentResolver();
                if (contentResolver == null) {
                    Logger.error("EngMenuActivity", "loadPreferencesXmlMapFile() "
                            + "Error getting ContentResolver");
                    showToast("Error getting ContentResolver", Toast.LENGTH_SHORT);
                    return;
                }
                BufferedInputStream inputStream = null;
                try {
                    // The content URI is read through the ContentResolver, so no file path is
                    // needed. 16384 is the buffer size in bytes.
                    inputStream = new BufferedInputStream(
                            contentResolver.openInputStream(contentUri), 16384);

                    Map<String, String> configMap = ConfigXmlFile.parse(inputStream);
                    int err = ConfigLoadTask.STATUS_UNSET;
                    // A null or empty map leaves err at STATUS_UNSET, which is reported as an
                    // error, the same as a failed validation.
                    if ((configMap != null) && (configMap.size() > 0)) {
                        err = ConfigLoadTask.validateParams(configMap);
                    }

                    if (err == ConfigLoadTask.STATUS_OK) {
                        Logger.info("EngMenuActivity", "loadPreferencesXmlMapFile() "
                                + "Configuration saved");
                        showToast("Configuration saved", Toast.LENGTH_SHORT);
                    } else {
                        Logger.info("EngMenuActivity", "loadPreferencesXmlMapFile() "
                                + "Error saving configuration: " + err);
                        showToast("Error saving configuration: " + err,
                                Toast.LENGTH_LONG);
                    }
                } catch (Exception ex) {
                    Log.w("EngMenuActivity", "loadPreferencesXmlMapFile() ERROR", ex);
                    showToast(ex.getMessage(), Toast.LENGTH_LONG);
                } finally {
                    closeQuietly(inputStream);
                }
            }
        });
        thread.start();
    }

    //----------------------------------------------------------------------------------------------
    // Replaces the content (or adds) with the given fragment.
    //
    protected void showFragment(
            @NonNull Fragment fragment,
            @NonNull String tag,
            boolean addToStack) {
        Assert.notNull(fragment);
        Assert.notNull(tag);

        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();

        transaction.replace(android.R.id.content, fragment, tag);
        if (addToStack) {
            // Every back stack entry is named with the class's simple name. All nested screens
            // therefore share one entry name, and they are popped one per back press.
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
    }

    //----------------------------------------------------------------------------------------------
    // Displays a toast. Can be called from any thread.
    //
    private static void showToast(
            @NonNull final CharSequence message,
            // duration is either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
            final int duration) {
        Assert.notNull(message);
        // LENGTH_SHORT and LENGTH_LONG are the only values in this range.
        Assert.isTrue((duration >= Toast.LENGTH_SHORT) && (duration <= Toast.LENGTH_LONG));

        // A Toast must be shown from a thread with a Looper. Calls from worker threads are
        // therefore posted to the main looper rather than shown directly.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // this is the main thread
            Toast.makeText(SmartChatApplication.getContext(), message, duration).show();

        } else {
            Looper looper = Looper.getMainLooper();
            Handler mainHandler = new Handler(looper);
            mainHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(SmartChatApplication.getContext(), message, duration).show();
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * If all permissions required by the action are already granted, calls
     * action.onPermissionGranted(). Otherwise requests the missing permissions;
     * onRequestPermissionsResult() then calls action.onPermissionGranted() or
     * action.onPermissionDenied().
     */
    private void requestPermissionsThen(@NonNull PermissionCallback action) {
        // On Android 6 and up, request the permission at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permsRequired = new ArrayList<>();
            // Determine which not already granted
            for (String permission : action.getRequiredPermissions()) {
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    permsRequired.add(permission);
                }
            }
            if (permsRequired.size() > 0) {
                // tell me when I grant the permissions
                int requestId = action.hashCode() & 0xffff;
                // The action's hashCode(), cut to 16 bits as request codes must be, is the request code. onRequestPermissionsResult() uses
                // it to find this same action and then removes the entry. Each menu choice creates
                // a new action object, so each request gets its own entry.
                pendingPermissionRequests.put(requestId, action);
                String[] permsRequiredArray = new String[0];
                permsRequiredArray = permsRequired.toArray(permsRequiredArray);
                // Do the permission request
                requestPermissions(permsRequiredArray, requestId);
            } else {
                action.onPermissionGranted();
            }
        } else {
            action.onPermissionGranted();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Scan given new file for kicking it to MediaStore
    //
    private static void scanMediaFile(@NonNull File file) {
        Assert.notNull(file);
        Context context = SmartChatApplication.getContext().getApplicationContext();
        MediaScannerConnection.OnScanCompletedListener scanCompletedListener =
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.info("ExternalStorage", "Scanned " + path + ":");
                        Logger.info("ExternalStorage", "-> uri=" + uri);
                    }
                };

        // The null MIME type lets the scanner infer the type from the file name. Scanning makes
        // the new file show up to other apps through MediaStore.
        MediaScannerConnection.scanFile(context, new String[]{file.toString()},
                null, scanCompletedListener);
    }

    //----------------------------------------------------------------------------------------------
    // Loads and processes a preference Properties file. Accepts only a valid configuration file,
    // not a configuration map.
    //
    protected void loadPreferencesPropertiesFile2(@NonNull final Uri contentUri) {
        Assert.notNull(contentUri);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                ContentResolver contentResolver = getContentResolver();

                if (contentResolver == null) {
                    Logger.error("EngMenuActivity", "loadPreferencesPropertiesFile() " +
                            "Error getting ContentResolver");
                    showToast("Error getting ContentResolver", Toast.LENGTH_SHORT);
                    return;
                }

                InputStream inputStream = null;
                try {
                    inputStream = contentResolver.openInputStream(contentUri);
                    Properties props = new Properties();
                    props.load(inputStream);

                    // Properties is a Hashtable. The LinkedHashMap keeps Properties' hash
                    // iteration order, not the order of lines in the file.
                    Map<String, String> configMap = new LinkedHashMap<>(props.size());
                    Iterator<Map.Entry<Object, Object>> iterator = props.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Object, Object> entry = iterator.next();
                        configMap.put((String) entry.getKey(), (String) entry.getValue());
                    }

                    // An empty file leaves err at STATUS_UNSET and is reported as an error. Only
                    // STATUS_OK counts as success.
                    int err = ConfigLoadTask.STATUS_UNSET;
                    if (configMap.size() > 0) {
                        err = ConfigLoadTask.validateConfig(configMap);
                    }
                    if (err == ConfigLoadTask.STATUS_OK) {
                        Logger.info("EngMenuActivity", "loadPreferencesPropertiesFile()"
                                + " Configuration saved");
                        showToast("Configuration saved", Toast.LENGTH_SHORT);
                    } else {
                        Logger.info("EngMenuActivity", "loadPreferencesPropertiesFile() "
                                + "Error saving configuration: " + err);
                        showToast("Error saving configuration: " + err,
                                Toast.LENGTH_LONG);
                    }

                } catch (Exception e) {
                    Log.w("EngMenuActivity", "loadPreferencesPropertiesFile() ERROR", e);
                    showToast(e.getMessage(), Toast.LENGTH_LONG);
                } finally {
                    EngMenuActivity.closeQuietly(inputStream);
                }
            }
        });
        thread.start();
    }

    //----------------------------------------------------------------------------------------------
    // Helper to close a Closeable and swallow any checked exceptions.
    //
    public static void closeQuietly(Closeable closeable) {
        // Null is accepted. Runtime exceptions from close() still propagate; only checked
        // exceptions are swallowed.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
            // ignore
        }
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------

    private class XmlFileAction extends FileAction {

        XmlFileAction(@NonNull Uri contentUri) {
            super(contentUri);
        }

        @Override
        public void onPermissionGranted() {
            loadPreferencesXmlFile(contentUri);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Properties file action.
    //
    private class PropertiesFileAction extends FileAction {

        PropertiesFileAction(@NonNull Uri contentUri) {
            super(contentUri);
        }

        @Override
        public void onPermissionGranted() {
            loadPreferencesPropertiesFile2(contentUri);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Generic base class, for loading properties files or xml files.
    //
    private abstract class FileAction implements PermissionCallback {

        Uri contentUri;

        FileAction(@NonNull Uri contentUri) {
            Assert.notNull(contentUri);
            this.contentUri = contentUri;
        }

        @Override
        public void onPermissionDenied() {
            showStoragePermissionSnackbar();
        }

        @Override
        public String[] getRequiredPermissions() {
            // Loading only reads the chosen file, so read permission is enough here.
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
    }

    interface PermissionCallback {

        // Callback to be called when permissions are granted
        public void onPermissionGranted();

        // Callback to be called when permissions are denied
        public void onPermissionDenied();

        // Returns the permissions required
        public String[] getRequiredPermissions();
    }

    //----------------------------------------------------------------------------------------------
    // Callback to handle pulling the database to a file.
    //
    private class PullDatabaseAction extends StoragePermissionAction {

        // Callback called when storage permission is granted.
        @Override
        public void onPermissionGranted() {
            // Pull the smartchat db to a file.
            pullSmartChatDatabase(ConfigStore.Logging.getSmartChatDbPullPath());
        }
    }

    private class DumpSharedPreferencesAction extends StoragePermissionAction {

        // Callback called when storage permission is granted.
        @Override
        public void onPermissionGranted() {
            // Write the shared preferences to a file in Downloads.
            dumpSharedPreferences2();
        }
    }

    private class DumpSettingsAction extends StoragePermissionAction {

        // Callback called when storage permission is granted.
        @Override
        public void onPermissionGranted() {
            // Write the preferences to a file in Downloads.
            dumpPreferencesToFile2();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Generic base class.
    //
    private abstract class StoragePermissionAction implements PermissionCallback {

        // onPermissionGranted must be implemented by the subclass.

        @Override
        public void onPermissionDenied() {
            showStoragePermissionSnackbar();
        }

        @Override
        public String[] getRequiredPermissions() {
            // Dumping and pulling write into external storage, so write permission is required.
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    //----------------------------------------------------------------------------------------------
    // Settings fragment class
    //
    public static class SettingsFragment
            extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Null on purpose. Passed as preferenceRoot, it makes the first fragment show the whole
         * preference hierarchy rather than one nested screen.
         */
        public static final String PREFERENCE_TAG = null;

        private ConfigChangeListener restarter;     // to msg app when config changes

        @NonNull
        public static SettingsFragment newInstance(
                @NonNull String preferenceFileName,
                @XmlRes int preferenceResId,
                @Nullable String preferenceRoot) {
            Assert.check("sharedPreferenceFileName is null or empty",
                    !TextUtils.isEmpty(preferenceFileName));

            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putString("arg_preference_file_name", preferenceFileName);
            args.putInt("arg_preference_res_id", preferenceResId);
            // This key is the one PreferenceFragmentCompat reads in its onCreate() and passes to
            // onCreatePreferences() as rootKey. A null root inflates the whole resource; a screen
            // key inflates only that PreferenceScreen.
            args.putString(
                    "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT",
                    preferenceRoot);
            fragment.setArguments(args);
            return fragment;
        }

        // Constructor required by Android framework
        public SettingsFragment() {
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // This makes sure that the container activity has implemented
            // the listener callback interface. If not, trigger exception.
            try {
                // The host activity must implement ConfigChangeListener. Any other host fails here
                // on attach rather than later.
                restarter = (ConfigChangeListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement SipStackRestarter");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs after super.onCreate(), which has already called onCreatePreferences(). So
            // getSharedPreferences() here returns the named file set there, not the default one.
            getPreferenceManager().getSharedPreferences().
                    registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceManager preferenceManager = getPreferenceManager();
            // The file name and mode must be set before setPreferencesFromResource(). Otherwise
            // the inflated preferences bind to the default shared preferences file instead of the
            // named one.
            preferenceManager.setSharedPreferencesName(getArguments()
                    .getString("arg_preference_file_name"));
            preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

            setPreferencesFromResource(getArguments().getInt("arg_preference_res_id"),
                    rootKey);

            hideDisabledPreferences(getPreferenceScreen());
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared on detach so a late preference change does not call back into an activity
            // that is gone. The null check in onSharedPreferenceChanged() relies on this.
            restarter = null;
        }

        // TODO: Handle other preference types here if necessary per the Settings 'preferences.xml'
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // super is never called. Only UpdatablePreference types get a dialog; any other dialog
            // preference just produces an error log and toast.
            if (preference instanceof UpdatablePreference) {
                ((UpdatablePreference) preference).showDialogFragment(this, 0);
            } else {
                // If preference is not updatable, ignore.
                Logger.error("EngMenuActivity", "Unknown preference type: "
                        + preference.getClass().getSimpleName() + ",  ignoring");
                Toast.makeText(
                        getActivity(),
                        "Unknown preference type: " + preference.getClass().getSimpleName(),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Logger.debug("EngMenuActivity", "onSharedPreferenceChanged() key=" + key);
            // Lookup is limited to the screen this fragment shows. A changed key outside it, or a
            // preference that is not RestartAwarePersistable, gets no validation or apply step
            // here.
            Preference pref = getPreferenceScreen().findPreference(key);
            // When the user changes the value of the setting in the UI, this handler gets the
            // value, checks whether it is valid, and if so, saves it to the shared preferences of
            // the app.
            if (pref instanceof RestartAwarePersistable) {
                RestartAwarePersistable rp =
                        (RestartAwarePersistable) pref;
                // The restart flag is set before validation. So even a value the validator rejects
                // marks the activity's settings as changed for onPause().
                if (rp.shouldRestartSipStackOnChange() && restarter != null) {
                    restarter.onConfigChanged();
                }
                Object theValue = rp.getPersistedObject();
                // Call the validator for this param; if valid, save to config file.
                Validator validator =
                        ConfigRegistry.getInstance(SmartChatApplication.getContext()).get(key);
                // With no validator registered for the key, nothing is written through
                // SharedConfig, and the user sees an error toast.
                if (validator == null) {
                    // No validator found; do nothing
                    Logger.error("EngMenuActivity", "ERROR: No validator found for key=" + key);
                    Toast.makeText(SmartChatApplication.getContext(),
                            "ERROR: No validator found for key=" + key, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (validator.validate(key, theValue,
                        SmartChatApplication.getContext())) {
                    // The value is valid, save it.
                    SharedPreferences.Editor editor = SharedConfig.getEditor();
                    // The value is written through SharedConfig's editor and ConfigApplier,
                    // together with the full current preference map. apply() then persists it
                    // asynchronously.
                    ConfigApplier.applyEntry(
                            editor,
                            key,
                            theValue,
                            SharedConfig.getAllPreferences());
                    editor.apply();     // commit change to file
                    // MEDIA_CODECS and MMFR_LOG_LEVEL_SETTINGS require further action.
                    if (key.equals("MEDIA_CODECS")) {
                        // The codec bitmap is pushed to the SIP stack straight after the edit is
                        // applied, so the new codecs take effect without a restart.
                        SipStack.setCodecs_2(SharedConfig.getMediaCodecsBitmap());
                    } else if (key.equals("MMFR_LOG_LEVEL_SETTINGS")) {
                        ConfigStore.Logging.getMmfrLogLevel();
                    }
                } else {
                    // Not a valid value; display the error.
                    Toast.makeText(getActivity(),
                            "Invalid value: " + theValue.toString() + " for " + pref.getTitle(),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Change the ActionBar title. As in onBackPressed, a screen without a title shows its
            // key.
            Preference p = getPreferenceScreen();
            if (p != null) {
                String title = p.getTitle() != null ? p.getTitle().toString() : p.getKey();
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null) {
                    activity.getSupportActionBar().setTitle(title);
                }
            }
        }

        // Hides preferences that are disabled in the xml file, or whose parent is hidden.
        // Recurses into hidden categories.
        private void hideDisabledPreferences(PreferenceGroup pg) {
            // Decided once per group. When this group is hidden, every child is hidden regardless
            // of its own state.
            boolean disableByParent = !pg.isVisible();
            for (int i = 0; i < pg.getPreferenceCount(); ++i) {
                android.support.v7.preference.Preference pref = pg.getPreference(i);
                // A disabled preference is hidden only if it would otherwise be drawn greyed out
                // (getShouldDisableView()). A disabled preference that keeps its normal look stays
                // visible.
                boolean disableByPref = !pref.isEnabled() && pref.getShouldDisableView();
                boolean disable = disableByParent || disableByPref;
                if (disable) {
                    pref.setVisible(false);

                    // Only hidden categories are recursed into, and their children are then all
                    // hidden. Preferences inside a visible category are not examined by this pass.
                    if (pref instanceof PreferenceCategory) {
                        hideDisabledPreferences((PreferenceCategory) pref);
                    }
                }
            }
        }
    }
}
