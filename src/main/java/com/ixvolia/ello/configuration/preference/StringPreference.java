/*
 * A text-entry preference that stores a string. From XML it reads visibility, restart flag,
 * summary format, input type and line count, and it keeps one EditText built from the same
 * attributes. Each time the nested dialog creates its view, it swaps that EditText in for the
 * layout's default field. Binding then prefills it from storage, moves the cursor to the end and
 * enables multi-line input when more than one line is configured. A change is accepted only when
 * it differs from the stored string, every write notifies listeners, and the summary formats the
 * stored value.
 */
package com.ixvolia.ello.configuration.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.EditTextPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.activation.Log2.Logger2;

import common.check.Assert;

public class StringPreference extends EditTextPreference implements Preference.OnPreferenceChangeListener, RestartAwarePersistable, UpdatablePreference {

    private static final String TAG = "StringPreference";
    /**
     * Summary format pattern; null makes getSummary return the superclass summary.
     */
    protected String mSummary;
    protected boolean mRestartSipStackOnChange = false;
    /**
     * Stays TYPE_NULL when not inflated from XML, in which case it is never applied to the
     * EditText.
     */
    protected int mInputType = InputType.TYPE_NULL;
    /**
     * From CustomDialogPreference index 0, default 1; above 1 the dialog switches to multi-line
     * input.
     */
    protected int mLines = 1;
    /**
     * Created once per preference and reused by every dialog opened for it, being moved into each
     * new dialog layout.
     */
    protected EditText mEditTextView;

    public StringPreference(Context context) {
        super(context);
        init(context, null);
    }

    public StringPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StringPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public StringPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    /**
     * The EditText is built from the same attributes so XML text attributes reach it, and it gets
     * android.R.id.edit so the dialog's lookups find it. Two typed arrays are read and each is
     * recycled.
     */
    private void init(Context context, AttributeSet attrs) {
        Assert.assertNotNull(context);
        mEditTextView = new EditText(context, attrs);
        mEditTextView.setId(android.R.id.edit);
        mEditTextView.setEnabled(true);
        if (attrs != null) {
            @SuppressLint("Recycle")
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
            setVisible(a.getBoolean(1, true));
            mRestartSipStackOnChange = a.getBoolean(2, false);
            String summary = a.getString(0);
            setSummary(TextUtils.isEmpty(summary) ? getDefaultSummary() : summary);
            a.recycle();

            @SuppressLint("Recycle")
            TypedArray ca = context.obtainStyledAttributes(attrs, R.styleable.CustomDialogPreference);
            // Subclasses change the fallback input type through getDefaultInputType.
            mInputType = ca.getInt(1, getDefaultInputType());
            mLines = ca.getInt(0, 1);
            ca.recycle();
            mEditTextView.setInputType(mInputType);

        }
        setOnPreferenceChangeListener(this);
    }

    protected int getInputType() {
        return mInputType;
    }


    protected int getLines() { return mLines; }

    /**
     * Converts the XML default into the stored string form; StringSetPreference overrides this to
     * join a set.
     */
    protected String getDefaultStringValue(Object value) { return (String)value; }

    protected String getDefaultStringValue() { return ""; }

    protected int getDefaultInputType() { return InputType.TYPE_CLASS_TEXT; }


    protected String getDefaultSummary() { return "%s"; }

    protected Object getDefaultValue() {
        return "";
    }

    /**
     * Stored string, or null when absent; getSummary then substitutes getDefaultValue.
     */
    protected Object getValue() {
        return getPersistedString(null);
    }

    @Override
    public Object getPersistedObject() {
        // Falls back to the in-memory text when nothing is stored.
        return getPersistedString(getText());
    }

    @Override
    protected boolean persistString(String value) {
        boolean ret = super.persistString(value);
        // Notifying after each write lets the summary, computed from the stored value, refresh.
        notifyChanged();
        return ret;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restoring reads the stored string with "" as fallback; otherwise the XML default goes
        // through getDefaultStringValue(Object).
        setText(restorePersistedValue ?
                getPersistedString(getDefaultStringValue()) : getDefaultStringValue(defaultValue));
        // With no default and nothing to restore, a null entry is written under the key.
        if (!restorePersistedValue && defaultValue == null) {
            getPreferenceManager().getSharedPreferences().edit().putString(getKey(), null).apply();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return shouldUpdate(newValue);
    }

    /**
     * Compares against storage, not the field text. Example: stored "abc" and new "abc" gives
     * false; with nothing stored the old value is "", so new "" is also rejected.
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
        if (summary == null && mSummary != null) {
            mSummary = null;
        } else if (summary != null && !summary.equals(mSummary)) {
            mSummary = summary.toString();
        }
    }
    @Override
    public CharSequence getSummary() {
        try {
            if (mSummary == null) {
                return super.getSummary();
            }
            Object value = getValue();
            return String.format(mSummary, (value == null)? getDefaultValue(): value);
        } catch (Exception ex) {
            Logger2.error(TAG, "Preference exception: key = " + getKey(), ex);
            throw ex;
        }
    }

    @Override
    public boolean shouldRestartSipStackOnChange() {
        return mRestartSipStackOnChange;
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
        PreferenceDialogFragmentCompat dialog = EditTextPreferenceDialog.newInstance(getKey());
        dialog.setTargetFragment(prefFragment, requestCode);
        dialog.show(prefFragment.getFragmentManager(), "PreferenceDialogFragment");
        return dialog;
    }

    /**
     * Edit dialog that shows the owning preference's own EditText instead of the layout's default
     * field.
     */
    public static class EditTextPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {
        /**
         * Set during binding; after the swap in onCreateDialogView it is the preference's
         * mEditTextView.
         */
        protected EditText editText;
        /**
         * The preference found by key must be a StringPreference or a subclass, or the cast fails.
         */
        protected StringPreference getStringPreference() {
            return (StringPreference)getPreference();
        }
        /**
         * Stores the key under "key" in a one-entry argument bundle, from which the base dialog
         * finds its preference.
         */
        public static EditTextPreferenceDialog newInstance(String key) {
            final EditTextPreferenceDialog
                    fragment = new EditTextPreferenceDialog();
            final Bundle b = new Bundle(1);
            b.putString("key", key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            // Runs after super so the prefill from storage replaces whatever the base binding put
            // in the field.
            super.onBindDialogView(view);

            editText = (EditText) view.findViewById(android.R.id.edit);
            // Prefills from storage rather than the in-memory text, so overrides of
            // getPersistedString, such as the secure read in TxtPreference, decide what is shown.
            editText.setText(getStringPreference().getPersistedString(getStringPreference().getDefaultStringValue()));
            // Posting runs the selection after the pending text update, putting the cursor at the
            // end.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.setSelection(editText.getText().length());
                }
            });
            final int lines = getStringPreference().getLines();
            if (lines > 1) {
                // Multi-line flags are ORed into the existing input type, so password or other
                // flags are kept.
                editText.setInputType(editText.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setSingleLine(false);
                editText.setHorizontallyScrolling(false);
                editText.setMaxWidth(editText.getWidth());
            }
            // Applied in every case, so the default of 1 caps the field at one line.
            editText.setMaxLines(lines);

        }

        @Override
        protected View onCreateDialogView(Context context) {
            View dialogView = super.onCreateDialogView(context);
            // With no view from the base class there is nothing to swap, so null is passed on.
            if (dialogView == null) {
                return null;
            }

            // Replace the dialog's default EditText with the preference's own one, at the same position
            EditText editText = (EditText) dialogView.findViewById(android.R.id.edit);
            // The position is recorded so the replacement lands where the default field was.
            ViewGroup editTextParent = (ViewGroup) editText.getParent();
            int editTextPosition = editTextParent.indexOfChild(editText);
            editTextParent.removeView(editText);

            // Copy the default EditText's layout params and padding to the custom EditText
            ViewGroup.LayoutParams layoutParams = editText.getLayoutParams();
            getStringPreference().mEditTextView.setLayoutParams(layoutParams);
            getStringPreference().mEditTextView.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());

            // Detach custom EditText from previous parent
            ViewGroup oldParent = (ViewGroup) getStringPreference().mEditTextView.getParent();
            // A View can have only one parent; without this, reopening the dialog would make
            // addView throw IllegalStateException.
            if (oldParent != null) {
                oldParent.removeView(getStringPreference().mEditTextView);
            }
            editTextParent.addView(getStringPreference().mEditTextView, editTextPosition);
            return dialogView;
        }
    }
}
