/*
 * A multi-choice list preference that stores a set of strings. It reads the same custom attributes
 * and listens to itself, accepting a change only when the chosen set differs from the current one.
 * The summary fills its format with the chosen values joined by ", ". The nested dialog class
 * wraps the support multi-select dialog and is created with the preference key as its argument.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v4.app.Fragment;
import android.support.v7.preference.MultiSelectListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixvolia.ello.R;

import java.util.Set;

import common.check.Assert;

public class StringMultiSelectListPreference extends MultiSelectListPreference implements Preference.OnPreferenceChangeListener, RestartAwarePersistable, UpdatablePreference {

    /**
     * Format pattern used by getSummary; null means the superclass summary is returned as is.
     */
    protected String summaryFormat;
    /**
     * From attribute index 2 of CustomPreference, reported by shouldRestartSipStackOnChange.
     */
    protected boolean restartOnChange = false;

    /**
     * Example: {"a","b"} joins to "a, b" in the set's iteration order; a null set stays null.
     */
    private String joinValues(Set<String> values) {
        if (values == null) return null;
        return TextUtils.join(", ", values.toArray(new String[values.size()]));
    }

    public StringMultiSelectListPreference(Context context) {
        super(context);
        init(context, null);
    }

    public StringMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StringMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public StringMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Same attribute handling as the single-choice list, without the entries-as-values fallback.
     */
    private void init(Context context, AttributeSet attrs) {
        Assert.assertNotNull(context);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
            setVisible(a.getBoolean(1, true));
            restartOnChange = a.getBoolean(2, false);
            String summary = a.getString(0);
            setSummary(TextUtils.isEmpty(summary) ? getDefaultSummary() : summary);
            a.recycle();
        }
        setOnPreferenceChangeListener(this);
    }

    protected String getDefaultSummary() { return "%s"; }

    protected Object getDefaultValue() {
        return null;
    }

    @Override
    public Object getPersistedObject() {
        // Reads the stored set directly, giving null when the key is absent.
        return getSharedPreferences().getStringSet(getKey(), null);
    }


    @Override
    public Set<String> getPersistedStringSet(Set<String> defaultReturnValue) {
        // Returns the fallback when persistence is off or when the key holds a value that is not a
        // string set, which makes getStringSet throw ClassCastException.
        if (!shouldPersist()) {
            return defaultReturnValue;
        }
        try {
            return getPreferenceManager().getSharedPreferences().getStringSet(getKey(), defaultReturnValue);
        }
        catch (ClassCastException ex) {
            return defaultReturnValue;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restoring falls back to the current in-memory values; otherwise the default inflated by
        // the superclass is cast to a set.
        setValues(restorePersistedValue ?
                getPersistedStringSet(getValues()) : (Set<String>)defaultValue);
        // With no default and nothing to restore, a null set is written under the key.
        if (!restorePersistedValue && defaultValue == null) {
            getPreferenceManager().getSharedPreferences().edit().putStringSet(getKey(), null).apply();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return shouldUpdate(newValue);
    }

    /**
     * Compares with the in-memory values, and set equality ignores order. Example: old {"a","b"}
     * and new {"b","a"} gives false, so the change is dropped.
     */
    public boolean shouldUpdate(Object newValue) {
        @SuppressWarnings("unchecked")
        final Set<String> newStringSet = (Set<String>) newValue;
        final Set<String> oldStringSet = getValues();

        boolean changed;
        if (newStringSet == null) {
            changed = oldStringSet != null;
        } else {
            changed = !newStringSet.equals(oldStringSet);
        }
        return changed;
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        if (summary == null && summaryFormat != null) {
            summaryFormat = null;
        } else if (summary != null && !summary.equals(summaryFormat)) {
            summaryFormat = summary.toString();
        }
    }
    @Override
    public CharSequence getSummary() {
        // Example: format "%s" with values {"x","y"} gives "x, y".
        if (summaryFormat == null) {
            return super.getSummary();
        }
        Object value = joinValues(getValues());
        return String.format(summaryFormat, (value == null)? getDefaultValue(): value);
    }

    @Override
    public boolean shouldRestartSipStackOnChange() {
        return restartOnChange;
    }

    @NonNull
    @Override
    public PreferenceDialogFragmentCompat showDialogFragment(@NonNull Fragment prefFragment, int requestCode) {
        // Opens the nested dialog for this key, with prefFragment as the target that receives the
        // result.
        MultiSelectDialog dialog = MultiSelectDialog.newInstance(getKey());
        dialog.setTargetFragment(prefFragment, requestCode);
        dialog.show(prefFragment.getFragmentManager(), "PreferenceDialogFragment");
        return dialog;
    }

    public static class MultiSelectDialog extends MultiSelectListPreferenceDialogFragmentCompat {
        /**
         * Stores the key under "key" in a one-entry argument bundle, from which the base dialog
         * looks up its preference.
         */
        public static MultiSelectDialog newInstance(String key) {
            final MultiSelectDialog
                    fragment = new MultiSelectDialog();
            final Bundle b = new Bundle(1);
            b.putString("key", key);
            fragment.setArguments(b);
            return fragment;
        }
    }
}
