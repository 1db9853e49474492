/*
 * Provides a checkbox preference whose visibility and restart flag come from the CustomPreference
 * XML attributes, and whose title and summary can wrap over several lines. Every persistBoolean
 * call triggers notifyChanged, so bound views refresh after each write.
 * shouldRestartSipStackOnChange reports the XML flag to code that acts on changed settings.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import common.check.Assert;

import com.ixvolia.ello.R;

public class BooleanPreference extends CheckBoxPreference
        implements RestartAwarePersistable {
    protected boolean restartOnChange = false;

    public BooleanPreference(Context context) {
        super(context);
        init(context, null);
    }

    public BooleanPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BooleanPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public BooleanPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Indices 1 and 2 are positions in R.styleable.CustomPreference: 1 sets visibility (default
     * visible) and 2 sets the restart flag (default false). With no attributes, as in the
     * one-argument constructor, both keep their defaults.
     */
    private void init(Context context, AttributeSet attrs) {
        Assert.notNull(context);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomPreference);
            setVisible(a.getBoolean(1, true));
            restartOnChange =     a.getBoolean(2, false);
            a.recycle();
        }
    }

    @Override
    public Object getPersistedObject() {
        // Gives false when no value has been stored yet.
        return getPersistedBoolean(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Assumes the bound layout contains both android.R.id.title and android.R.id.summary
        // views; the title may wrap freely, while the summary stops at three lines.
        TextView titleText = (TextView) holder.findViewById(android.R.id.title);
        titleText.setSingleLine(false);

        TextView summaryText = (TextView) holder.findViewById(android.R.id.summary);
        summaryText.setMaxLines(3);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // When no value is being restored, the default is written to storage only if the checked
        // state already equals it; a null default writes nothing, and a non-Boolean default fails
        // the cast.
        if (!restore) {
            boolean isChecked = isChecked();
            Boolean arg = (Boolean)defaultValue;
            if (arg != null && isChecked == arg) {
                persistBoolean(arg);
            }
        }
    }

    @Override
    public boolean persistBoolean(boolean value) {
        boolean wasPersisted = super.persistBoolean(value);
        // Called whether or not the value was actually stored.
        notifyChanged();
        return wasPersisted;
    }

    @Override
    public boolean shouldRestartSipStackOnChange() {
        return restartOnChange;
    }

}
