/*
 * Adapts the Preferences interface onto the SharedConfig singleton, which holds every value read
 * or written here. Each typed write funnels into a helper taking a commit flag. When the flag is
 * true, apply() is called on the object that SharedConfig's putX returns. When it is false,
 * apply() is not called and the write is left for a later commit() or apply() on this class, which
 * call SharedConfig.applyEdits. The plain put and set variants all pass false, while storeString,
 * storeLong and storeBoolean forward the caller's flag. Int and long reads retry with the other
 * width on a ClassCastException before falling back to the default, float and boolean reads fall
 * back on any exception, and start and stop only log.
 */
package com.selnevan.ello.ngn.sip;

import com.ixvolia.ello.config.SharedConfig;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.services.Preferences;

public class ConfigurationService implements Preferences {

    @Override
    public boolean commit() {
        // The singleton is obtained before the static applyEdits call; true is returned whatever
        // applyEdits does, so this result never signals a failed write.
        SharedConfig.getInstance();
        SharedConfig.applyEdits();
        return true;
    }

    @Override
    public void apply() {
        // Same effect as commit(); its boolean is dropped because this override returns void.
        commit();
    }

    @Override
    public boolean isSaved() {
        SharedConfig.getInstance();
        // Unlike commit(), the outcome reported here comes from SharedConfig.commitEdits rather
        // than a constant.
        return SharedConfig.commitEdits();
    }

    @Override
    public boolean putString(String entry, String value) {
        return putStringFlag(entry, value, false);
    }

    @Override
    public void setString(String entry, String value) {
        putStringFlag(entry, value, false);
    }

    @Override
    public void setStringEntry(String group, String entry, String value) {
        // The key joins group and entry with a dot, so group "sip" and entry "port" write under
        // "sip.port"; no commit is requested.
        putStringFlag(group + "." + entry, value, false);
    }

    @Override
    public boolean storeString(String entry, String value, boolean commit) {
        return putStringFlag(entry, value, commit);
    }

    @Override
    public String readString(String entry, String defaultValue) {
        return getString(entry, defaultValue);
    }

    @Override
    public void putStringPair(String entry, String value, String password) {
        // Bypasses putStringFlag and hands the value and password to putSecureValue;
        // getStringOrDefault is the read in this class that goes through getSecureValue.
        SharedConfig.getInstance().putSecureValue(entry, value, password);
    }

    @Override
    public boolean putStr(String entry, String value) {
        return putStringFlag(entry, value, false);
    }

    @Override
    public String getString(String entry, String defaultValue) {
        return SharedConfig.getInstance().readString(entry, defaultValue);
    }

    @Override
    public String getStringOrDefault(String entry, String defaultValue) {
        return SharedConfig.getInstance().getSecureValue(entry, defaultValue);
    }

    @Override
    public boolean hasInt(String entry, int defaultValue) {
        // Writes defaultValue under entry through putIntEntry with no commit and always returns
        // true; no presence check is made.
        return putIntEntry(entry, defaultValue, false);
    }

    @Override
    public boolean start() {
        Log2.Logger2.info("SmartChat:NgnConfigurationService", "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Log2.Logger2.info("SmartChat:NgnConfigurationService", "stopping...");
        return true;
    }

    @Override
    public boolean putStringFlag(String entry, String defaultValue, boolean commit) {
        // With commit true the object returned by putString gets apply() at once; otherwise
        // apply() is not called here and the value waits for commit() or apply() on this class.
        // The result is true in both branches.
        if (commit) {
            SharedConfig.getInstance().putString(entry, defaultValue).apply();
        } else {
            SharedConfig.getInstance().putString(entry, defaultValue);
        }
        return true;
    }

    @Override
    public boolean putBool(String entry, boolean defaultValue) {
        return putBooleanFlag(entry, defaultValue, false);
    }

    @Override
    public boolean putFloat(String entry, float defaultValue) {
        return putFloatEntry(entry, defaultValue, false);
    }

    @Override
    public boolean putLong(String entry, long defaultValue) {
        return putLongFlag(entry, defaultValue, false);
    }

    @Override
    public boolean storeLong(String entry, long value, boolean commit) {
        return putLongFlag(entry, value, commit);
    }

    @Override
    public boolean putInt(String entry, int value) {
        return putIntEntry(entry, value, false);
    }

    @Override
    public int getInt(String entry, int defaultValue) {
        return getInt2(entry, defaultValue);
    }

    @Override
    public long getLong(String entry, long defaultValue) {
        return getLong2(entry, defaultValue);
    }

    @Override
    public int getInt2(String entry, int defaultValue) {
        int value = 0;
        try {
            // Only ClassCastException is caught here, so any other exception from readInt reaches
            // the caller.
            value = SharedConfig.getInstance().readInt(entry, defaultValue);
        } catch (ClassCastException ce) {
            Log2.Logger2.warn("SmartChat:NgnConfigurationService", "getInt(entry=" + entry
                    + " defaultValue=" + defaultValue + ")  ClassCastException Exception : ", ce);
            try {
                // Retry as a long and narrow to int, which keeps the low 32 bits: a stored
                // 4294967297 comes back as 1.
                value = (int) SharedConfig.getInstance().readLong(entry, (long) defaultValue);
                Log2.Logger2.warn("SmartChat:NgnConfigurationService", "value : " + value);
            } catch (Exception ee) {
                // If the long read fails as well, any exception yields defaultValue.
                value = defaultValue;
                Log2.Logger2.error("SmartChat:NgnConfigurationService", "getInt(entry=" + entry
                        + " defaultValue=" + defaultValue + ")  Exception : " + ee.getMessage());
            }
        }
        return value;
    }

    public boolean putIntEntry(String entry, int defaultValue, boolean commit) {
        if (commit) {
            SharedConfig.getInstance().putInt(entry, defaultValue).apply();
        } else {
            SharedConfig.getInstance().putInt(entry, defaultValue);
        }
        return true;
    }

    public boolean putFloatEntry(String entry, float defaultValue, boolean commit) {
        if (commit) {
            SharedConfig.getInstance().putFloat(entry, defaultValue).apply();
        } else {
            SharedConfig.getInstance().putFloat(entry, defaultValue);
        }
        return true;
    }

    @Override
    public float getFloat(String entry, float defaultValue) {
        float value = 0;
        try {
            // Any exception, not only a type mismatch, is logged and replaced by defaultValue;
            // there is no retry with another type.
            value = SharedConfig.getInstance().readFloat(entry, defaultValue);
        } catch (Exception e) {
            Log2.Logger2.warn("SmartChat:NgnConfigurationService", "Exception : " + e.getMessage(), e);
            value = defaultValue;
        }
        return value;
    }

    @Override
    public long getLong2(String entry, long defaultValue) {
        long value = 0;
        try {
            // As in getInt2, only ClassCastException triggers the fallback; other exceptions
            // propagate.
            value = SharedConfig.getInstance().readLong(entry, defaultValue);
        } catch (ClassCastException ce) {
            Log2.Logger2.warn("SmartChat:NgnConfigurationService", "getLong(entry=" + entry
                    + " defaultValue=" + defaultValue + ")  ClassCastException Exception : ", ce);
            try {
                // The default is narrowed to int for the retry, so 5000000000 becomes 705032704,
                // and that narrowed value is what the int read gets as its default before the
                // result is widened back to long.
                Long l = Long.valueOf(defaultValue);
                value = SharedConfig.getInstance().readInt(entry, l.intValue());
                Log2.Logger2.warn("SmartChat:NgnConfigurationService", "value : " + value);
            } catch (Exception ee) {
                value = defaultValue;
                Log2.Logger2.error("SmartChat:NgnConfigurationService", "getLong(entry=" + entry
                        + " defaultValue=" + defaultValue + ")  Exception : " + ee.getMessage());
            }
        }
        return value;
    }

    @Override
    public boolean putLongFlag(String entry, long value, boolean commit) {
        if (commit) {
            SharedConfig.getInstance().putLong(entry, value).apply();
        } else {
            SharedConfig.getInstance().putLong(entry, value);
        }
        return true;
    }

    @Override
    public boolean putBoolean(String entry, boolean value) {
        return putBooleanFlag(entry, value, false);
    }

    @Override
    public boolean storeBoolean(String entry, boolean value, boolean commit) {
        return putBooleanFlag(entry, value, commit);
    }

    @Override
    public boolean getBoolean(String entry, boolean defaultValue) {
        boolean value = false;
        try {
            // Any exception here yields defaultValue after a warning.
            value = SharedConfig.getInstance().readBoolean(entry, defaultValue);
        } catch (Exception e) {
            Log2.Logger2.warn("SmartChat:NgnConfigurationService", "Exception : " + e.getMessage(), e);
            value = defaultValue;
        }
        return value;
    }

    @Override
    public boolean putBooleanFlag(String entry, boolean value, boolean commit) {
        // Same commit split as putStringFlag, and true is returned either way.
        if (commit) {
            SharedConfig.getInstance().putBoolean(entry, value).apply();
        } else {
            SharedConfig.getInstance().putBoolean(entry, value);
        }
        return true;
    }

}
