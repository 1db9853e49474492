/*
 * Parses a provisioning XML stream on a background thread and splits the parsed settings into keys
 * known to the IMS key table and unknown ones. The known keys are validated and applied, and the
 * unknown ones are stored in shared preferences. doInBackground passes the parse result to
 * applyEntries, which calls validateConfig, and onPostExecute hands the final status to the
 * ResultListener on the main thread. validateParams runs the same validate-then-apply flow on
 * values that are already typed. Negative STATUS_ codes mark local failures, while other non-zero
 * codes come from validator exceptions or from ConfigApplier.
 */
package com.ixvolia.ello.config;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ixvolia.ello.config2.ConfigRegistry;
import com.ixvolia.ello.config2.ImsConfigKeys;
import com.ixvolia.ello.validation.ConfigValueValidator;
import com.ixvolia.ello.validation.ValidationException;
import com.ixvolia.ello.validation.Validator;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class ConfigLoadTask extends AsyncTask<InputStream, String, Integer> {

    private static final String TAG = ConfigLoadTask.class.getSimpleName();

    public static int STATUS_UNSET = -1;
    public static int STATUS_MISSING_VALIDATOR = -2;
    public static int STATUS_PARSE_ERROR = -3;
    public static int STATUS_FAILED = -4;
    public static int STATUS_OK = 0;

    /**
     * Read once in onPostExecute, so it must be set before the task finishes; if it is still null
     * then, the status is dropped.
     */
    ResultListener listener;

    public interface ResultListener {
        void onResult(int statusCode);
    }

    /**
     * Validate the given configuration map and apply the valid values.
     * @param configs map of configuration values
     * @return the first validation error code, or the result of applying the values
     */
    public static int validateConfig(@NonNull Map<String, String> configs) {
        ConfigRegistry configRegistry = ConfigRegistry.getInstance(SmartChatApplication.getContext());
        int statusCode = STATUS_OK;
        Map<String, Object> sharedParams = new LinkedHashMap<>(configs.size());
        // Each entry is converted by its registry validator, and the converted value is then
        // checked again by ConfigValueValidator; only entries that pass both checks go into
        // sharedParams.
        for (Map.Entry<String, String> param: configs.entrySet()) {
            String key = param.getKey();
            Validator validator = configRegistry.get(key);
            if (null != validator) {
                try {
                    Object result = validator.validateAndConvert(key, param.getValue(), SmartChatApplication
                            .getContext());
                    ConfigValueValidator.getInstance().validate(key, result, SmartChatApplication
                            .getContext());
                    sharedParams.put(key, result);
                } catch (ValidationException v) {
                    Logger.error(TAG, "Validation Error", v);
                    // Keeps the first validator error id, but the loop goes on so that every
                    // failure is logged; a later key with no validator overwrites it with
                    // STATUS_MISSING_VALIDATOR.
                    if (statusCode == STATUS_OK) {
                        statusCode = v.getErrorId();
                    }
                }
            } else if (!key.contains("=") && (key.startsWith("config") ||
                    key.startsWith("state") || key.length() <= 40)) {
                // A key with no validator counts as an error only when it has no "=" and either
                // starts with "config" or "state" or is at most 40 characters long; a 41-character
                // key without those prefixes is skipped silently and never applied.
                statusCode = STATUS_MISSING_VALIDATOR;
                Logger.warn(TAG, "Missing Validator. param key=" + key);
            }
        }
        // Any recorded error means nothing at all is applied, so ConfigApplier never receives a
        // partial set.
        if (statusCode != STATUS_OK) {
            return statusCode;
        }

        // apply the validated parameters
        return ConfigApplier.applyAll(sharedParams);
    }

    @Override
    protected Integer doInBackground(InputStream... params) {
        // Only the first stream is read, so the caller must pass at least one.
        InputStream inputStream = params[0];
        // If one of the caught parse errors occurs, the status stays STATUS_UNSET (-1), and that
        // is the value the listener receives; other runtime exceptions leave the task uncaught.
        int statusCode = STATUS_UNSET;
        List<WapParser.Setting> configs = null;
        try {
            configs = new WapParser().parse(inputStream);
            WapParser.logAll(configs, "AcS Config");
            statusCode = STATUS_OK;
        } catch (IllegalStateException e) {
            Logger.error(TAG, "Error in HTTP response content", e);
        } catch (IOException e) {
            Logger.error(TAG, "Error in HTTP response content of config XML", e);
        } catch (XmlPullParserException e) {
            Logger.error(TAG, "Error in config XML", e);
        }
        if (statusCode != STATUS_OK) {
            return statusCode;
        }
        return applyEntries(configs);
    }

    @Override
    protected void onPostExecute(Integer statusCode) {
        // Runs on the main thread, so the listener is called there as well.
        ResultListener resultListener = listener;
        if (resultListener != null) {
            resultListener.onResult(statusCode);
        }
    }

    private int applyEntries(List<WapParser.Setting> configs) {
        ImsConfigKeys imsConfigKeys = ImsConfigKeys.getInstance(SmartChatApplication.getContext());
        // Known keys are stored under their registry names; if two parsed settings map to the same
        // name, the later value replaces the earlier one.
        Map<String, String> knownConfigs = new LinkedHashMap<>(configs.size());
        Map<String, String> unknownConfigs = new LinkedHashMap<>();
        for (WapParser.Setting param : configs) {
            if (imsConfigKeys.getConfigKey(param.key) != null) {
                knownConfigs.put(imsConfigKeys.getConfigKey(param.key), param.value);
            } else {
                unknownConfigs.put(param.key, param.value);
            }
        }
        int statusCode = STATUS_OK;
        // With no known keys, validation is skipped and the status stays STATUS_OK.
        if (knownConfigs.size() > 0) {
            statusCode = validateConfig(knownConfigs);
        }
        // Unknown settings are stored only after the known ones validated and applied with
        // STATUS_OK.
        if ((statusCode == STATUS_OK) && (unknownConfigs.size() > 0)) {
            // put the unknown parameters into shared prefs as well
            SharedPreferences.Editor editor = SharedConfig.getEditor();
            Map<String, ?> allPrefs = SharedConfig.getAllPreferences();
            // Every earlier "unknown_" entry is removed first, so the stored set reflects only
            // this parse.
            for (String key: allPrefs.keySet()) {
                if (key.startsWith("unknown_")) {
                    editor.remove(key);
                }
            }
            for (Map.Entry<String, String> entry : unknownConfigs.entrySet()) {
                editor.putString("unknown_" + entry.getKey(), entry.getValue());
            }
            // apply updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            editor.apply();
        }
        return statusCode;
    }

    /**
     * Validate the given configuration map and apply the valid values.
     * Stops with status 9999 at the first value that does not pass validation.
     * @param configs map of configuration values
     * @return the first error code, or the result of applying the values
     */
    public static int validateParams(@NonNull Map<String, ?> configs) {
        ConfigRegistry configRegistry = ConfigRegistry.getInstance(SmartChatApplication.getContext());
        int statusCode = STATUS_OK;
        Map<String, Object> sharedParams = new LinkedHashMap<>(configs.size());
        for (Map.Entry<String, ?> param: configs.entrySet()) {
            String key = param.getKey();
            Validator validator = configRegistry.get(key);
            if (null != validator) {
                try {
                    // A false result ends the loop at once with 9999 and skips the remaining
                    // entries, while a thrown ValidationException only records the first error id
                    // and the loop continues.
                    boolean result = validator.validate(key, param.getValue(), SmartChatApplication
                                .getContext());
                    if (!result) {
                        statusCode = 9999;
                        break;
                    }
                    // The value is stored as given, not converted, so the map must already hold
                    // values of the type the applier expects.
                    Object value = param.getValue();
                    ConfigValueValidator.getInstance().validate(key,
                            value, SmartChatApplication.getContext());
                    sharedParams.put(key, value);
                } catch (ValidationException v) {
                    Logger.error(TAG, "Validation Error", v);
                    if (statusCode == STATUS_OK) {
                        statusCode = v.getErrorId();
                    }
                }
            } else if (!key.contains("=")
                    && (key.startsWith("config") || key.startsWith("state") || key.length() <= 40)) {
                statusCode = STATUS_MISSING_VALIDATOR;
                Logger.warn(TAG, "Missing Validator. param key=" + key);
            }
        }
        if (statusCode != STATUS_OK) {
            return statusCode;
        }

        // apply the validated parameters
        return ConfigApplier.applyAll(sharedParams);
    }
}
