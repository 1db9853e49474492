/*
 * A text preference whose value is read and written through SharedConfig's secure-value calls
 * instead of plain shared preferences. Its defaults are null, it uses password input, it ignores
 * any XML default, and without a summary attribute it shows the plain summary. A write goes
 * through only when the value is non-null and the identity display name read from config is
 * non-empty; that name is passed along to putSecureValue.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.AppConfig;

@Keep
public class TxtPreference extends StringPreference implements RestartAwarePersistable, UpdatablePreference {
    public TxtPreference(Context context) {
        super(context);
    }

    @Override
    protected String getDefaultSummary() { return null; }

    @Override
    protected String getDefaultStringValue() {
        return null;
    }

    @Override
    protected Object getDefaultValue() {
        return null;
    }

    @Override
    protected int getDefaultInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return null;
    }

    @Override
    public String getPersistedString(@NonNull String defaultReturnValue) throws NumberFormatException {
        String key = getKey();
        return SharedConfig.getInstance().getSecureValue(key, defaultReturnValue);
    }
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setText(restorePersistedValue ?
                getPersistedString(null) : null);
    }

    @Override
    public boolean persistString(@NonNull String value) {
        if (value == null) {
            return false;
        }

        String identity = SharedConfig.getInstance().readString(AppConfig.identityDisplayNameKey, AppConfig.identityDisplayName);
        if (TextUtils.isEmpty(identity)) {
            return false;
        }

        SharedConfig.getInstance().putSecureValue(getKey(), value, identity);
        notifyChanged();
        return isPersistent();
    }
    public TxtPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TxtPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TxtPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
