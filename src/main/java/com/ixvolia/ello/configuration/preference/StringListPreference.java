/*
 * A single-choice list preference that stores one string. At construction it reads custom XML
 * attributes for visibility, the SIP restart flag and a summary format, then registers itself as
 * its own change listener. A new choice is accepted only when it differs from the string already
 * stored. The summary is built by filling the format with the label of the current entry. Every
 * write notifies listeners so the summary is rebound, and the dialog is the support library's list
 * dialog opened against a caller-supplied fragment.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.activation.Log2.Logger2;

import common.check.Assert;

public class StringListPreference extends ListPreference implements Preference.OnPreferenceChangeListener, RestartAwarePersistable, UpdatablePreference {

    /**
     * Format pattern used by getSummary and kept in step by setSummary; while null, the superclass
     * summary is shown unformatted.
     */
    protected String summaryFormat;
    /**
     * Taken from attribute index 2 of CustomPreference and reported by
     * shouldRestartSipStackOnChange.
     */
    protected boolean restartOnChange = false;

    public StringListPreference(Context context) {
        super(context);
        init(context, null);
    }

    public StringListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StringListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public StringListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Attributes are read only when inflated from XML: index 1 sets visibility (default true), 2
     * the restart flag and 0 the summary format, which falls back to "%s" when empty. The change
     * listener is set in every case.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
            setVisible(a.getBoolean(1, true));
            restartOnChange = a.getBoolean(2, false);
            String summary = a.getString(0);
            setSummary(TextUtils.isEmpty(summary) ? getDefaultSummary() : summary);
            a.recycle();
            // With no entry values declared, the entries double as values, so the stored string
            // equals the shown label.
            if (getEntryValues() == null) {
                setEntryValues(getEntries());
            }
        }
        setOnPreferenceChangeListener(this);
    }

    protected String getDefaultStringValue() { return ""; }

    protected String getDefaultSummary() { return "%s"; }

    protected Object getDefaultValue() {
        return getDefaultStringValue();
    }
    
    protected Object currentValue() {
        return getValue();
    }
    
    @Override
    public Object getPersistedObject() {
        // Falls back to the in-memory value when nothing is stored under the key.
        return getPersistedString(getValue());
    }

    @Override
    protected boolean persistString(String value) {
        boolean ret = super.persistString(value);
        // Notifying after each write lets the summary, which is computed from the value, refresh.
        notifyChanged();
        return ret;
    }

    /**
     * Converts the XML default, which onGetDefaultValue guarantees is a non-null String, into the
     * initial value.
     */
    protected String getDefaultStringValue(Object value) { return (String)value; }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restoring reads the stored string with "" as fallback; otherwise the XML default is
        // used.
        setValue(restorePersistedValue ?
                getPersistedString(getDefaultStringValue()) : getDefaultStringValue(defaultValue));
        // With no default and nothing to restore, a null entry is written under the key.
        if (!restorePersistedValue && defaultValue == null) {
            getPreferenceManager().getSharedPreferences().edit().putString(getKey(), null).apply();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        final String value = a.getString(index);
        // A missing android:defaultValue fails the assertion, naming the key in the message.
        Assert.assertNotNull("Default value for StringListPreference cannot be null: key=" + getKey(), value);
        return value;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return shouldUpdate(newValue);
    }

    /**
     * Compares against the stored string, not the in-memory value. Example: stored "a" and new "a"
     * gives false, so the change is rejected and nothing is written; with nothing stored the old
     * value is "", so new null counts as changed.
     */
    public boolean shouldUpdate(Object newValue) {
        final String newStringValue = (String) newValue;
        final String oldStringValue = getPersistedString(getDefaultStringValue());

        boolean changed;
        if (newStringValue == null) {
            changed = oldStringValue != null;
        } else {
            changed = !newStringValue.equals(oldStringValue);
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
        // Example: format "Mode: %s" with current entry "Fast" gives "Mode: Fast"; when no entry
        // matches the value, "" is substituted. A format error is logged with key and value, then
        // rethrown.
        try {
            if (summaryFormat == null) {
                return super.getSummary();
            }
            Object value = getEntry();
            return String.format(summaryFormat, (value == null)? getDefaultValue(): value);
        } catch (Exception ex) {
            Logger2.error("StringListPreference", "getSummary() Exception pref key=" + getKey() + " value=" + currentValue(), ex);
            throw ex;
        }
    }

    @Override
    public boolean shouldRestartSipStackOnChange() {
        return restartOnChange;
    }
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        TextView title = (TextView)view.findViewById(android.R.id.title);
            title.setSingleLine(false);
        TextView summary = (TextView)view.findViewById(android.R.id.summary);
            summary.setMaxLines(3);
    }

    @NonNull
    @Override
    public PreferenceDialogFragmentCompat showDialogFragment(@NonNull Fragment prefFragment, int requestCode) {
        ListPreferenceDialogFragmentCompat dialog = ListPreferenceDialogFragmentCompat.newInstance(getKey());
        dialog.setTargetFragment(prefFragment, requestCode);
        dialog.show(prefFragment.getFragmentManager(), "PreferenceDialogFragment");
        return dialog;
    }
}
