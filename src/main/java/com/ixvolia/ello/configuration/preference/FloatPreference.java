/*
 * Keeps a float behind a string-based preference API: persistString and getPersistedString convert
 * with Float.parseFloat and Float.toString, while the stored value is a float. Float.MAX_VALUE is
 * the default everywhere: in the default object, the default string and persisted reads.
 * persistFloat notifies listeners after every write.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

public class FloatPreference extends StringPreference {
    /**
     * Float.toString of Float.MAX_VALUE, which is "3.4028235E38".
     */
    protected static final String defaultString = Float.toString(Float.MAX_VALUE);

    public FloatPreference(Context context) {
        super(context);
    }

    public FloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FloatPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @NonNull
    @Override
    protected String getDefaultSummary() {
        return "%.1f";
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String value = a.getString(index);
        // An empty default falls back to Float.MAX_VALUE; a negative default allows signed input
        float f = Float.parseFloat(TextUtils.isEmpty(value) ? defaultString : value);
        if (f < 0) {
            mInputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        return f;
    }

    @Override
    protected Object getValue() {
        return getPersistedFloat(Float.MAX_VALUE);
    }

    @NonNull
    @Override
    protected String getDefaultStringValue() {
        return defaultString;
    }

    @Override
    protected String getDefaultStringValue(Object defaultValue) {
        // Expects the Float produced by onGetDefaultValue; any other type fails the cast.
        return ((Float) defaultValue).toString();
    }

    @NonNull
    @Override
    protected Object getDefaultValue() {
        return Float.MAX_VALUE;
    }

    @Override
    protected int getDefaultInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    @NonNull
    public String getPersistedString(@NonNull String defaultValue) throws NumberFormatException {
        // The default string is parsed before the stored value is read, so an unparseable default
        // throws even when a value is stored; with "1.0" as the default and 2.5 stored, it returns
        // "2.5".
        return Float.toString( getPersistedFloat( Float.parseFloat(defaultValue)));
    }

    @Override
    public boolean persistString(@NonNull String value) throws NumberFormatException {
        // A non-numeric string throws before anything is written.
        return persistFloat(Float.parseFloat(value));
    }

    @Override
    public Object getPersistedObject() {
        return getValue();
    }

    @Override
    public boolean persistFloat(float value) {
        boolean wasPersisted = super.persistFloat(value);
        // Runs even when nothing was persisted.
        notifyChanged();
        return wasPersisted;
    }
}
