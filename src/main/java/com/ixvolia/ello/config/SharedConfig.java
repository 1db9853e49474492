/*
 * Keeps the app's settings in one private SharedPreferences file through the static prefs, editor
 * and instance fields inherited from ConfigStore, so initialize must run before any read or write
 * helper is used. Codec and video-size names are mapped to native bit values by two static tables,
 * which turn name lists into bit masks and masks back into names. On the first initialize it loads
 * XML defaults and then migrates an older per-package preference file, moving its secrets into an
 * encrypted store and its plain values through registry validators. Secure values live in an
 * EncryptedPreferences store whose key is the reversed display name.
 */
package com.ixvolia.ello.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigRegistry;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.validation.StringValidator;
import com.ixvolia.ello.validation.ValidationException;
import com.ixvolia.ello.validation.Validator;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.EncryptedPreferences;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.util.NgnConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.fenvavia.tinyWRAP.tmedia_pref_video_size_t;

import common.check.Assert;

/**
 * Used as a singleton through getInstance; clone always throws, so the only instance is the one
 * held in ConfigStore's static field.
 */
public class SharedConfig extends ConfigStore {

    // all codecs and their bits
    private static HashMap<String, Integer> codecIds = new HashMap<>(12);
    // all video sizes and their bits
    private static HashMap<String, Integer> videoSizeBits;

    // encrypted configuration store, created lazily from the user key
    private EncryptedPreferences secureStore = null;


    static {
        // One time initialization of codec Ids
        codecIds.put("G.711A", tdav_codec_id_t.tdav_codec_id_pcma.swigValue());
        codecIds.put("G.711U", tdav_codec_id_t.tdav_codec_id_pcmu.swigValue());
        codecIds.put("AMR-NB(OA)", tdav_codec_id_t.tdav_codec_id_amr_nb_oa.swigValue());
        codecIds.put("AMR-NB(BE)", tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue());
        codecIds.put("G.729", tdav_codec_id_t.tdav_codec_id_g729ab.swigValue());
        codecIds.put("AMR-WB(OA)", tdav_codec_id_t.tdav_codec_id_amr_wb_oa.swigValue());
        codecIds.put("AMR-WB(BE)", tdav_codec_id_t.tdav_codec_id_amr_wb_be.swigValue());
        codecIds.put("H264-BP", tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue());
        codecIds.put("VP8", tdav_codec_id_t.tdav_codec_id_vp8.swigValue());
        codecIds.put("H263P", tdav_codec_id_t.tdav_codec_id_h263p.swigValue());
        codecIds.put("H263", tdav_codec_id_t.tdav_codec_id_h263.swigValue());
        codecIds.put("G.722", tdav_codec_id_t.tdav_codec_id_g722.swigValue());

        // One time initialization of video size bits
        videoSizeBits = new HashMap<>(12);
        // getCameraResolution ORs these values into a mask and getResolutionNames ANDs a mask
        // against them, so the table is used in both directions.
        videoSizeBits.put("sqcif", tmedia_pref_video_size_t.tmedia_pref_video_size_sqcif.swigValue());
        videoSizeBits.put("qcif", tmedia_pref_video_size_t.tmedia_pref_video_size_qcif.swigValue());
        videoSizeBits.put("qvga", tmedia_pref_video_size_t.tmedia_pref_video_size_qvga.swigValue());
        videoSizeBits.put("cif", tmedia_pref_video_size_t.tmedia_pref_video_size_cif.swigValue());
        videoSizeBits.put("hvga", tmedia_pref_video_size_t.tmedia_pref_video_size_hvga.swigValue());
        videoSizeBits.put("vga", tmedia_pref_video_size_t.tmedia_pref_video_size_vga.swigValue());
        videoSizeBits.put("4cif", tmedia_pref_video_size_t.tmedia_pref_video_size_4cif.swigValue());
        videoSizeBits.put("svga", tmedia_pref_video_size_t.tmedia_pref_video_size_svga.swigValue());
        videoSizeBits.put("480p", tmedia_pref_video_size_t.tmedia_pref_video_size_480p.swigValue());
        videoSizeBits.put("720p", tmedia_pref_video_size_t.tmedia_pref_video_size_720p.swigValue());
        videoSizeBits.put("16cif", tmedia_pref_video_size_t.tmedia_pref_video_size_16cif.swigValue());
        videoSizeBits.put("1080p", tmedia_pref_video_size_t.tmedia_pref_video_size_1080p.swigValue());
    }

    /**
     * Both act on the shared static editor: apply writes in the background and returns at once,
     * while commit writes synchronously and reports success.
     */
    public static   void applyEdits() {
        editor.apply();
    }

    public static  boolean commitEdits() {
        return editor.commit();
    }

    /**
     * Reads the file opened by initialize; prefs is null before that call.
     */
    public static Map<String, ?> getAllPreferences() { return prefs.getAll(); }

    /**
     * ORs the bits of every configured resolution name, e.g. {"vga","720p"} gives vga|720p. Names
     * missing from the table are logged and skipped, and an empty list yields 0.
     */
    public static int getCameraResolution() {
        int possibleResolution = 0;
        for (String resolution : ConfigStore.CallSettings.VideoCall.getCameraResolutions()) {
            if (videoSizeBits.containsKey(resolution)) {
                possibleResolution |= videoSizeBits.get(resolution);
            } else {
                Logger.w("ScConfig", "Unknown resolution: " + resolution + " in ScConfig.Calling.Videocalling.getCameraResolution()");
            }
        }
        return possibleResolution;
    }

    /**
     * Lazy creation without locking; the static field is typed as the base class, hence the cast.
     */
    public static SharedConfig getInstance() {
        if (instance == null) {
            instance = new SharedConfig();
        }
        return (SharedConfig) instance;
    }

    // gets the media codecs bitmap. also sets the NGN codec priority in list order
    public static int getMediaCodecsBitmap() {
        int possibleCodecs = 0;



        // The setting is a comma list of "NAME" or "NAME::flag" items, e.g.
        // "G.729::true,VP8::false,H263" enables G.729 with priority 1 and H263 with priority 3 and
        // skips VP8.
        String[] supportedCodecs = TextUtils.split(ConfigStore.Codecs.getMediaCodecs(), ",");
        for (int i = 0; i < supportedCodecs.length; i++) {
            String[] parts = TextUtils.split(supportedCodecs[i], "::");
            // Upper-casing lets lower-case names match the upper-case table keys.
            String codec = parts[0].toUpperCase();
            // Only the exact text "false" disables a codec; a missing flag, "FALSE" or any other
            // text leaves it enabled.
            boolean isEnabled = parts.length == 2 ? !"false".equals(parts[1]) : true;
            if (isEnabled) {
                if (codecIds.containsKey(codec)) {
                    int codecId = codecIds.get(codec);
                    possibleCodecs |= codecId;
                    // Sets the codec priority
                    NgnSipStack.setCodecPriority(codecId, i+1);
                } else {
                    Logger.w("ScConfig", "getMediaCodecsBitmap() Unknown codec: " + codec + " found in string_array resource CARRIER_SPECIFIC_MEDIA_CODECS");
                }
            }
        }
        return possibleCodecs;
    }

    /**
     * Returns a new editor separate from the shared static one; its edits need their own commit or
     * apply.
     */
    public static SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    public void initialize(Context context) {
        Logger.d("ScConfig", "initialize()");
        // Replaces the shared prefs and editor, so any uncommitted edits on the previous editor
        // are dropped.
        prefs = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Sets the default values
        if (!prefs.getBoolean("_has_set_default_values", false)) {
            // readAgain is true, so XML defaults are applied even if they were loaded before;
            // existing values are not overwritten.
            PreferenceManager.setDefaultValues(context, getPreferencesName(), Context.MODE_PRIVATE, R.xml.config_preferences, true);
            putInt("LOG_LEVEL_SETTINGS", 2).commit();
            // upgrades the shared preferences
            upgradeSharedPreferences(context);
            editor.putBoolean("_has_set_default_values", true).commit();
        }
    }

    // cloning is not allowed
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // upgrades the old NGN configuration preference file to the current preference file
    public static void upgradeSharedPreferences(Context context) {
        // Each failed precondition below logs and returns without writing anything, leaving the
        // new file with only its defaults.
        Logger.d("ScConfig", "upgradeSharedPreferences()");

        // get the shared preference path for current app
        final String sharedPrefsPath = getSharedPrefsPath(getPreferencesName());
        if (TextUtils.isEmpty(sharedPrefsPath)) {
            Logger.e("ScConfig", "upgradeSharedPreferences() Can't find shared preferences path");
            return;
        }

        // gets the shared preference directory
        final File sharedPrefs = new File(sharedPrefsPath);
        // does shared preference directory exist?
        if (!sharedPrefs.exists()) {
            Logger.e("ScConfig", "upgradeSharedPreferences() Can't get shared preferences directory");
            return;
        }

        // is the shared preference directory actually a directory?
        if (!sharedPrefs.isDirectory()) {
            Logger.e("ScConfig", "upgradeSharedPreferences() Can't get shared preferences directory");
            return;
        }

        // read permission on directory
        if (!sharedPrefs.canRead()) {
            Logger.e("ScConfig", "upgradeSharedPreferences() Can't get shared preferences directory");
            return;
        }

        // name of old shared preference file
        final String oldPrefsName = context.getPackageName() + ".ngn.utils.NgnConfigurationEntry";

        // get the list of files in the shared_prefs directory, looking for the backup
        // secure preference file and the old preference file
        final File[] files = sharedPrefs.listFiles();
        File oldPrefs = null;
        EncryptedPreferences secureStore = null;
        String userName = null;
        // When several BACKUP files exist, the last one listed wins; listFiles gives no fixed
        // order.
        for (File f : files) {
            // get the backup secure preference and encryption/ decryption key
            if (f.getName().contains("BACKUP")) {
                String backupName = f.getName().replace(".xml", "");
                // The user key is the backup file name without ".xml" and ".BACKUP" plus a fixed
                // prefix, e.g. "X.BACKUP.xml" gives backupName "X.BACKUP" and a key ending in "X".
                userName = "KINETO." + backupName.replace(".BACKUP", "");
                secureStore = new EncryptedPreferences(context, backupName, userName, true);
            } else if (f.getName().contains(oldPrefsName + ".xml")) {
                oldPrefs = f;
            }
        }

        // if file is not found
        if (oldPrefs == null) {
            Logger.e("ScConfig", "upgradeSharedPreferences() Can't get old shared preferences file");
            return;
        }

        // if secure store is not found
        if (secureStore == null) {
            Logger.e("ScConfig", "upgradeSharedPreferences() Can't get backup secure  preferences file");
            return;
        }

        // get the old preferences
        final SharedPreferences oldPrefFile = context.getSharedPreferences(oldPrefsName, Context.MODE_PRIVATE);

        // editor to access new preference file
        final SharedPreferences.Editor editor = getEditor();

        // suffix added to all key in preference file
        final String KEY_SUFFIX = SmartChatApplication.getContext().getPackageName() + ".ngn.utils.NgnConfigurationEntry";

        // get the user name from secure store
        userName = secureStore.getString(userName);
        if (userName == null) {
            Logger.w("ScConfig", "upgradeSharedPreferences() Can't get user name");
            return;
        }

        // store the user name now
        editor.putString(AppConfig.identityDisplayNameKey, userName);

        // reverse the user name to decrypt secure information such as password
        final String encryptionKey = new StringBuffer(userName).reverse().toString();
        // created a secure preference using that encryption key
        EncryptedPreferences oldSecurePrefFile = new EncryptedPreferences(context, oldPrefsName, encryptionKey, true);

        String data = null;
        // stored the secure data taken from old secure store
        data = oldSecurePrefFile.getString("IDENTITY_PASSWORD." + KEY_SUFFIX);
        if (data != null) {
           getInstance().putSecureValue("configAcs_IDENTITY_PASSWORD", data, userName);
        }
        data = oldSecurePrefFile.getString("DISCOVER_PASSWORD." + KEY_SUFFIX);
        if (data != null) {
            getInstance().putSecureValue("configAcs_DISCOVER_PASSWORD", data, userName);
        }
        data = oldSecurePrefFile.getString("EAPPwd." + KEY_SUFFIX);
        if (data != null) {
            getInstance().putSecureValue("configAcs_EAPPwd", data, userName);
        }
        data = oldSecurePrefFile.getString("WIFI_MMS_PWD." + KEY_SUFFIX);
        if (data != null) {
            getInstance().putSecureValue("configAcs_WIFI_MMS_PWD", data, userName);
        }

        // write all non secure information from old key value to new key value
        final Map<String, ?> oldPairs = oldPrefFile.getAll();
        final ConfigRegistry registry = ConfigRegistry.getInstance(context);

        for (Map.Entry<String, ?> entry : oldPairs.entrySet()) {
            String newKey;
            final String oldKey = entry.getKey();

            final String KEY_SUFFIX2 = context.getPackageName() + ".ngn.utils.NgnConfigurationEntry";
            // Strips the package suffix to get the new key, e.g.
            // "SIP_PORT.<pkg>.ngn.utils.NgnConfigurationEntry" gives "SIP_PORT"; the next branch
            // covers a suffix with no dot before it.
            if (oldKey.endsWith("." + KEY_SUFFIX2)) {
                final int pos = oldKey.indexOf("." + KEY_SUFFIX2);
                newKey = new String(oldKey.substring(0, pos));
            } else if (oldKey.endsWith(KEY_SUFFIX2)) {
                final int pos = oldKey.indexOf(KEY_SUFFIX2);
                newKey = new String(oldKey.substring(0, pos));
            } else {
                newKey = new String(oldKey);
            }
            newKey = newKey.trim();
            // A key is first looked up as is, then with the "configAcs_" prefix; keys known under
            // neither name are logged and not migrated.
            Validator validator = registry.get(newKey);
            if (validator == null) {
                String configAcsKey = "configAcs_" + newKey;
                validator = registry.get(configAcsKey);
                if (validator == null) {
                    Logger.e("ScConfig", "Can't find new key for oldPrefKey=" + oldKey + " newKey=" + newKey + "  newConfigAcsKey=" + configAcsKey);
                    continue;
                }
                newKey = configAcsKey;
            }
            Object obj = null;
            try {
                // Validation uses the old value's string form; any exception skips only that
                // entry.
                obj = validator.parse(newKey, oldPairs.get(oldKey).toString(), context);
            } catch (ValidationException e) {
                Logger.e("ScConfig", "Old preference " + oldKey + " failed validation oldValue=" + oldPairs.get(oldKey) + "  newKey=" + newKey);
                continue;
            } catch (Exception e) {
                Logger.d("ScConfig", e.getMessage() + " oldKey=" + " " + " newKey=" + newKey, e);
                continue;
            }
            // A null result counts only for string validators and becomes an empty string so the
            // type check below has a class to compare.
            if (obj != null || validator instanceof StringValidator) {
                if (validator instanceof StringValidator && obj == null) {
                    obj = new String();
                }
                // Check that old pair type and new type are equal
                if (oldPairs.get(oldKey).getClass().equals(obj.getClass())) {
                    putValue(editor, newKey, entry.getValue());
                } else {
                    Logger.e("ScConfig", "Preference " + oldKey + " has type " + oldPairs.get(oldKey).getClass().getSimpleName() + " in old prefs file but type " + obj.getClass().
                            getSimpleName() + " in new file");
                }
            } else {
                Logger.e("ScConfig", "null object returned from validator. newKey=" + newKey + "  oldKey=" + oldKey + "  oldValue=" + oldPairs.get(oldKey).toString());
            }
        }

        // now read all other unknown preferences and store
        String codecs = mediaCodecBitmapToString(oldPrefFile.getInt("MEDIA_CODECS." + KEY_SUFFIX, NgnConfig.DEFAULT_MEDIA_CODECS));
        editor.putString("MEDIA_CODECS", codecs);

        // The old resolution mask becomes a name set; a missing value of 0 gives an empty set.
        Set<String> resolutions = getResolutionNames(oldPrefFile.getInt("CAMERA_RESOLUTION." + KEY_SUFFIX, 0));
        editor.putStringSet("CAMERA_RESOLUTION", resolutions);

        editor.putBoolean("REGISTRATION_STATUS", oldPrefFile.getBoolean("REGISTRATION_STATSUS." + KEY_SUFFIX, false));
        editor.putInt("configAcs_WIFI_MMS_PORT", oldPrefFile.getInt("WIFI_MMS_PORT." + KEY_SUFFIX, 0));
        editor.putString("configAcs_WIFI_MMS_USERNAME", oldPrefFile.getString("WIFI_MMS_USERNAME." + KEY_SUFFIX, null));
        editor.putString("configAcs_STI", oldPrefFile.getString("STI." + KEY_SUFFIX, null));
        editor.putBoolean("CHAT_SERVICE_SETTINGS_PREFS", oldPrefFile.getBoolean("CHAT_SERVICE_SETTING_PREFS." + KEY_SUFFIX, false));
        // These old flags were stored as text, so each becomes a boolean that is true only for
        // "true" in any case.
        editor.putBoolean("config_IR92_3WC", oldPrefFile.getString("IR92_3WC." + KEY_SUFFIX, "false").equalsIgnoreCase("true"));
        editor.putBoolean("configAcs_PULL_BACK_SERVICE", oldPrefFile.getString("PULL_BACK_SERVICE." + KEY_SUFFIX, "false").equalsIgnoreCase("true"));
        editor.putBoolean("ISVIDEOECALLNABLED", oldPrefFile.getString("ISVIDEOECALLNABLED." + KEY_SUFFIX, "false").equalsIgnoreCase("true"));

        // Handover type is 2 when the old PS-to-PS flag is "true" in any case, otherwise 1.
        if (oldPrefFile.getString("PStoPSHOSupported." + KEY_SUFFIX, "false").equalsIgnoreCase("true")) {
            editor.putInt("SUPPORTED_HO_TYPE", 2);
        } else {
            editor.putInt("SUPPORTED_HO_TYPE", 1);
        }
        // Commits the display name and all migrated plain values together; secure values were
        // already written through the encrypted store.
        editor.commit();
    }

    /**
     * Stages the value on the shared editor, creating it if needed; nothing is saved until the
     * caller commits or applies the returned editor.
     */
    public SharedPreferences.Editor putString(String entry, String value) {
        getOrCreateEditor().putString(entry, value);
        return editor;
    }

    // resolves the shared_prefs directory through the hidden context methods, falling back to a path relative to the files directory
    private static String getSharedPrefsPath(final String currentTag)
    {
        final Context context= SmartChatApplication.getContext();

        File dir = null;
        try {
            // Tries the hidden getSharedPrefsFile method first, then getSharedPreferencesPath;
            // Throwable is caught so any reflection failure falls through.
            Method getSharedPreferencesPath = context.getClass().getMethod("getSharedPrefsFile", String.class);
            dir = (File)getSharedPreferencesPath.invoke(context, currentTag);
        } catch (Throwable t) {
            Log.w("ScConfig", "Failed call getSharedPrefsFile", t);
            try {
                Method getSharedPreferencesPath = context.getClass().getMethod("getSharedPreferencesPath", String.class);
                dir = (File)getSharedPreferencesPath.invoke(context, currentTag);
            } catch (Exception e) {
                Log.w("ScConfig", "Failed call getSharedPreferencesPath", e);
                // Last resort builds the file path from the files directory's sibling shared_prefs
                // directory.
                dir = new File(context.getFilesDir(), "../shared_prefs/" + currentTag + ".xml");
            }
        }

        String path = null;
        if (dir == null) {
            return path;
        }

        // Drops the file name to keep its directory, e.g. ".../shared_prefs/sc_configuration.xml"
        // gives ".../shared_prefs".
        String filePath = dir.getAbsolutePath();
        int slash = filePath.lastIndexOf("/");
        // A path with no slash, or only a leading one, has no usable parent and yields null.
        if (slash <= 0) {
            return path;
        }
        path = filePath.substring(0, slash);

        return path;
    }

    /**
     * Recreates the shared editor when it is null; prefs must already be set by initialize.
     */
    public SharedPreferences.Editor getOrCreateEditor() {
        if(ConfigStore.editor == null) {
            ConfigStore.editor = ConfigStore.prefs.edit();
        }
        return ConfigStore.editor;
    }

    // register a change listener
    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps listeners weakly, so the caller must hold its own reference or
        // the listener can stop firing.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Dispatches on the runtime type to the matching typed put. A null value goes to putString,
     * which the platform treats as removing the key.
     */
    public static void putValue(@NonNull SharedPreferences.Editor editor, @NonNull String key, Object value) {
        Assert.notNull(editor);
        Assert.notNull((Object) key);
        if (value == null) {
            Logger.e("ScConfig", "Saving null value for key=" + key + " as a string");
            editor.putString(key, null);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Set) {
            // Unchecked cast: the set's elements are taken to be strings.
            editor.putStringSet(key, (Set<String>)value);
        } else {
            // Types the platform cannot store, such as Double, throw here; during the upgrade this
            // aborts the migration.
            throw new IllegalArgumentException("Cannot save value type " + value.getClass().getSimpleName() + " to Shared Preferences for key=" + key);
        }
    }

    /**
     * Returns each name whose bits overlap the mask, e.g. a mask holding the vga and 720p bits
     * gives {"vga","720p"}; 0 gives an empty set, and set order is undefined.
     */
    public static Set<String> getResolutionNames(int possibleResolution) {
        Set<String> resolutions = new HashSet<>(12);
        for (Map.Entry<String, Integer> sizeBits : videoSizeBits.entrySet()) {
            if ((sizeBits.getValue() & possibleResolution) != 0) {
               resolutions.add(sizeBits.getKey());
            }
        }
        return resolutions;
    }

    public SharedPreferences.Editor putBoolean(String entry, boolean value) {
        getOrCreateEditor().putBoolean(entry, value);
        return editor;
    }

    /**
     * The key matters only on the first call; later calls return the existing store even when
     * given a different key.
     */
    public synchronized EncryptedPreferences getSecureStore(@NonNull String secureKey) {
        Assert.isTrue("Arg key cannot be empty", !TextUtils.isEmpty(secureKey));
        if (secureStore == null) {
            initSecureStore(secureKey);
        }
        return secureStore;
    }

    /**
     * The display name key is kept in plain prefs and committed at once, since it is itself the
     * source of the encryption key.
     */
    public synchronized void putSecureValue(@NonNull String key, String value, @NonNull String secureKey) {
        Assert.isTrue("Arg entry cannot be empty", !TextUtils.isEmpty(key));
        Assert.isTrue("Arg key cannot be empty", !TextUtils.isEmpty(secureKey));

        // display name is not stored in secure preference
        if (AppConfig.identityDisplayNameKey.equals(key)) {
            putString(AppConfig.identityDisplayNameKey, value).commit();
        } else {
            // Other keys go to the encrypted store, which is created from secureKey if it does not
            // exist yet.
            getSecureStore(secureKey).putString3(key, value);
        }
    }

    @Override
    public synchronized String getSecureValue(@NonNull String key, String defaultValue) {
        Assert.isTrue("Arg entry cannot be empty", !TextUtils.isEmpty(key));

        // display name is not stored in secure preference
        if (AppConfig.identityDisplayNameKey.equals(key)) {
            return readString(AppConfig.identityDisplayNameKey, defaultValue);
        } else {
            // The stored display name is the secure key; without one no secure value can be read
            // and the default is returned.
            String secureKey = readString(AppConfig.identityDisplayNameKey, null);
            if (!TextUtils.isEmpty(secureKey)) {
                String value = getSecureStore(secureKey).getString(key);
                return value != null ? value : defaultValue;
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Plain reads from the file opened by initialize; a missing key returns the given default.
     */
    public int readInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public float readFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public long readLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    // get the shared preference name used for the app
    public static String getPreferencesName() {
        // The same name is used for the plain file, the migration target and the encrypted store.
        return "sc_configuration";
    }

    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        getOrCreateEditor().putStringSet(key, values);
        return editor;
    }

    // refers the codec name list held in config_MEDIA_CODECS_entries
    public static String mediaCodecBitmapToString(int codecBitmap) {
        // Emits every resource codec known to the table in resource order with its enabled flag,
        // e.g. entries [G.711A, G.729] and a mask with only the G.729 bit give
        // "G.711A::false,G.729::true".
        Resources res = SmartChatApplication.getContext().getResources();
        String[] allMediaCodecs1 = res.getStringArray(R.array.config_MEDIA_CODECS_entries);
        List<String> allMediaCodecs = new ArrayList(Arrays.asList(allMediaCodecs1));
        StringBuilder result = new StringBuilder(allMediaCodecs1.length * 18);
        for (String codec : allMediaCodecs) {
            // Resource names missing from codecIds are logged and left out of the result.
            if (!codecIds.containsKey(codec)) {
                Logger.w("ScConfig", "mediaCodecBitmapToString() unknown codec: " + codec);
                continue;
            }
            int codecId = codecIds.get(codec);
            if (result.length() > 0) result.append(",");
            result.append(codec);
            // A codec is enabled when any of its bits is set in the mask.
            if ((codecBitmap & codecId) > 0) {
                result.append("::" + Boolean.TRUE.toString());
            } else {
                result.append("::" + Boolean.FALSE.toString());
            }
        }
        return result.toString();
    }


    public synchronized void initSecureStore(@NonNull String secureKey) {
        Assert.isTrue("Arg key cannot be empty", !TextUtils.isEmpty(secureKey));
        // Uses the reversed key, e.g. "alice" becomes "ecila", and replaces any store already
        // created.
        secureStore = new EncryptedPreferences(SmartChatApplication.getContext(), getPreferencesName(), new StringBuffer(secureKey).reverse().toString(), true);
    }

    /**
     * Returns the default when the key is missing.
     */
    public String readString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Like putString, these typed puts stage on the shared editor and leave committing to the
     * caller.
     */
    public SharedPreferences.Editor putInt(String entry, int value) {
        getOrCreateEditor().putInt(entry, value);
        return editor;
    }

    public SharedPreferences.Editor putFloat(String entry, float value) {
        getOrCreateEditor().putFloat(entry, value);
        return editor;
    }

    public SharedPreferences.Editor putLong(String entry, long value) {
        getOrCreateEditor().putLong(entry, value);
        return editor;
    }
}
