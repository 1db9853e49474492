/*
 * Edits a set of strings as one comma-separated text. On write the text is split into a string set
 * stored under the key, and on read the stored set is joined back into text. The dialog, summary
 * and change check therefore see text while storage holds a set. A change is accepted only when
 * the set differs from the stored one, ignoring order.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.Set;

public class StringSetPreference extends StringPreference implements RestartAwarePersistable, UpdatablePreference {

    public StringSetPreference(Context context) {
        super(context);
    }

    public StringSetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StringSetPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StringSetPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected String getDefaultStringValue(Object value) { return joinSet((Set)value); }
    
    @Override
    protected Object getDefaultValue() {
        return null;
    }

    @Override
    public Object getPersistedObject() {
        return getSharedPreferences().getStringSet(getKey(), null);
    }

    /**
     * Reads an array resource. Example: ["a","b","a"] gives {"a","b"}, since duplicates collapse;
     * a missing or empty array gives null.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        CharSequence[] defaultValues = a.getTextArray(index);
        if (defaultValues == null || defaultValues.length == 0) {
            return null;
        }
        Set<String> values = new ArraySet<>(defaultValues.length);
        for (int i = 0; i < defaultValues.length; i++) {
            values.add(defaultValues[i].toString());
        }
        return values;
    }

    @Override
    protected String getPersistedString(String defaultStringValue) {
        return joinSet((Set<String>)getPersistedObject());
    }

    @Override
    protected boolean persistString(String value) {
        final boolean result = getSharedPreferences().
            edit().putStringSet(getKey(), splitToSet(value)).commit();
        notifyChanged();
        return result;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setText(restorePersistedValue ?
                getPersistedString(getDefaultStringValue()) : getDefaultStringValue(defaultValue));
        if (!restorePersistedValue && defaultValue == null) {
            getPreferenceManager().getSharedPreferences().edit().putStringSet(getKey(), null).apply();
        }
    }

    @Override
    public boolean shouldUpdate(Object newValue) {
        final ArraySet<String> newSet = new ArraySet<>();
        if (newValue instanceof String) {
            newSet.addAll(splitToSet((String)newValue));
        } else if (newValue instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<String> newAsSet = (Set<String>)newValue;
            newSet.addAll(newAsSet);
        } else {
            throw new IllegalArgumentException("Wrong type: " + newValue.getClass().getSimpleName() +
                    ",  arg newValue must be of type Set<String> or String");
        }

        final ArraySet<String> oldSet = new ArraySet<>();
        Set<String> temp = getSharedPreferences().getStringSet(getKey(), null);
        if (temp != null) {
            oldSet.addAll(temp);
        }
        return !newSet.equals(oldSet);
    }

    /**
     * Empty text gives an empty set rather than {""}. Pieces are not trimmed, so "a, b" gives
     * {"a"," b"}, and split drops trailing empty pieces, so "a,b," gives {"a","b"}.
     */
    private Set<String> splitToSet(String values) {
        Set<String> newSet = new ArraySet<>();
        if (values.length() > 0) {
            for (String s : values.split(",")) {
                newSet.add(s);
            }
        }
        return newSet;
    }

    /**
     * A null set gives ""; otherwise values are joined in the set's iteration order.
     */
    private String joinSet(Set<String> values) {
        if (values == null) {
            return new String();
        }
        return TextUtils.join(",", values.toArray(new String[values.size()]));
    }
}
