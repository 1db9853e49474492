/*
 * Presents a list preference whose stored value is an int while the list API works in strings.
 * Entry values are built from the integer-array resource named in the CustomListPreference
 * attributes, and they double as labels when XML gives none. String reads and writes go through
 * Integer.parseInt and Integer.toString. Conversion failures are logged with the key and rethrown,
 * except during init, where they are only logged. Integer.MAX_VALUE is the default for every read.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;

import common.check.Assert;

import com.ixvolia.ello.R;
import com.selnevan.ello.activation.Log2;

public class IntegerListPreference extends StringListPreference {
    /**
     * "2147483647", which is Integer.MAX_VALUE as text.
     */
    protected static final String defaultString = Integer.toString(Integer.MAX_VALUE);

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public IntegerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IntegerListPreference(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Same rule as EnumPreference's helper: null, empty or all-null arrays count as having no
     * labels.
     */
    private boolean allEntriesNull(CharSequence[] entries) {
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i] != null) {
                    return false;
                }
            }
        }
        return true;
    }
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            getEntryValues();
            // Index 1 of R.styleable.CustomListPreference holds the integer-array resource id,
            // read with 0 as the fallback.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomListPreference);
            try {
                int entryValuesArrayid = a.getResourceId(1, 0);
                int[] values = a.getResources().getIntArray(entryValuesArrayid);
                Assert.notNull("Missing attribute entryValues integer-array for IntegerListPreference key= " + getKey(), values);
                CharSequence[] entryValues = new CharSequence[values.length];
                // An array {5, 10, 30} becomes the entry values {"5", "10", "30"}.
                for (int i = 0; i < values.length; i++) {
                    entryValues[i] = Integer.toString(values[i]);
                }
                setEntryValues(entryValues);
                CharSequence[] cur = getEntries();
                if (allEntriesNull(cur)) {
                    setEntries(entryValues);
                }

            } catch (Exception e)
            {
                // Any failure in the block above, such as a missing or invalid array id, is logged
                // and swallowed, leaving entries as XML set them; the finally block recycles the
                // TypedArray either way.
                Log2.Logger2.debug("IntegerListPreference", "init() IntegerListPreference key= " + getKey(), e);
            } finally {
                if (a != null)
                    a.recycle();
            }
        }
    }
    @NonNull
    @Override
    protected String getDefaultSummary() {
        return "%s";
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing default attribute yields Integer.MAX_VALUE.
        return a.getInt(index, Integer.MAX_VALUE);
    }

    @NonNull
    @Override
    protected String getDefaultStringValue() {
        return defaultString;
    }

    @Override
    protected String getDefaultStringValue(Object defaultValue) {
        return ((Integer) defaultValue).toString();
    }

    @NonNull
    @Override
    protected Object getDefaultValue() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected Object currentValue() {
        // Integer.MAX_VALUE when nothing is stored.
        return getPersistedInt(Integer.MAX_VALUE);
    }

    @Override
    public Object getPersistedObject() {
        return currentValue();
    }

    @NonNull
    @Override
    public String getPersistedString(@NonNull String defaultValue) throws NumberFormatException {
        try {
            // The default is parsed before storage is read, so "abc" throws NumberFormatException,
            // which is logged and rethrown even when a value exists; "5" with 12 stored returns
            // "12".
            return Integer.toString( getPersistedInt( Integer.parseInt(defaultValue)) );
        } catch (Exception e)
        {
            Log2.Logger2.debug("IntegerListPreference", "getPersistedString() IntegerListPreference key= " + getKey(), e);
            throw e;
        }
    }

    @Override
    public boolean persistString(@NonNull String value) throws NumberFormatException {
        try {
            // A non-numeric string is logged and rethrown before anything is written.
            return persistInt(Integer.parseInt(value));
        } catch (Exception e) {
            Log2.Logger2.debug("IntegerListPreference", "persistString() IntegerListPreference key= " + getKey(), e);
            throw e;
        }
    }

    @Override
    public boolean persistInt(int newValue) {
        try {
            boolean wasPersisted = super.persistInt(newValue);
            // Runs only when super.persistInt returns without throwing.
            notifyChanged();
            return wasPersisted;
        } catch (Exception e)
        {
            Log2.Logger2.debug("IntegerListPreference", "persistInt() IntegerListPreference key= " + getKey(), e);
            throw e;
        }
    }

    /**
     * @param newValue the new value, either an Integer or a String
     * @return true if newValue does not match the persisted value and preference should be updated
     */
    @Override
    public boolean shouldUpdate(Object newValue) {
        // Null and empty strings stay at Integer.MAX_VALUE, which is also the read default, so
        // with nothing stored they give false. "7" against a stored 5 gives true; a Long throws
        // IllegalArgumentException and "x" throws NumberFormatException.
        int aNewValue = Integer.MAX_VALUE;
        String newValueStr;
        if (newValue != null) {
            if (newValue instanceof Integer) {
                aNewValue = (Integer) newValue;
            } else if (newValue instanceof String) {
                newValueStr = (String) newValue;
                if (!TextUtils.isEmpty(newValueStr))
                    aNewValue = Integer.parseInt(newValueStr);
            } else {
                throw new IllegalArgumentException("shouldUpdate() IntegerListPreference key= " + getKey()
                        + " Wrong type: " + newValue.getClass().getSimpleName()
                        + ",  arg newValue must be of type Integer or String");
            }
        }
        return aNewValue != getPersistedInt(Integer.MAX_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restoring reads the stored int back as text; otherwise the default object must be an
        // Integer, whose text becomes the value.
        setValue(restorePersistedValue ? getPersistedString(getDefaultStringValue()) : getDefaultStringValue(defaultValue));
    }

    @Override
    public CharSequence getSummary() {
        // Without a summaryFormat, the superclass summary is used.
        if (summaryFormat == null)
            return super.getSummary();
        Object entry = getEntry();
        // When the current value has no matching entry, the default Integer.MAX_VALUE is formatted
        // instead, so "%s" shows "2147483647".
        if (entry == null)
            entry = getDefaultValue();
        return String.format(summaryFormat, entry);
    }

}
