/*
 * Fills a string list preference from an enum named in the enumClass XML attribute. The constant
 * names become the stored values, and also the labels when XML gives none. A missing, unknown or
 * non-enum class, or labels whose count differs from the number of constants, throws while the
 * preference is constructed, so bad XML fails at inflation. The preference always registers itself
 * as its own change listener.
 */
package com.ixvolia.ello.configuration.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ixvolia.ello.R;
import com.selnevan.ello.device.ReflectException;

public class EnumPreference extends StringListPreference {
    public EnumPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public EnumPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public EnumPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EnumPreference(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * True for a null array, an empty array, or one holding only nulls.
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
            // Index 0 of R.styleable.EnumPreference holds the enum class name.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnumPreference);
            String enumClassName = a.getString(0);
            a.recycle();

            if (TextUtils.isEmpty(enumClassName)) {
                throw new IllegalArgumentException("Attribute enumClass cannot be null or empty");
            }
            Class<?> enumClass;

            // Validate the enum
            try {
                // Needs the fully qualified binary name, so a nested enum is written with '$', as
                // in Outer$Mode.
                enumClass = Class.forName(enumClassName);
            } catch (ClassNotFoundException e) {
                throw new ReflectException("Can't find enum: " + enumClassName, e);
            }
            if (!enumClass.isEnum()) {
                throw new IllegalArgumentException("Attribute enumClass: " + enumClassName + " is not an enum.");
            }

            // Set the entries (which in this case are the enum names, not values)
            Object[] values = enumClass.getEnumConstants();
            String[] entries = new String[values.length];
            // For an enum declared as OFF, ON the values become {"OFF", "ON"}, in declaration
            // order.
            for (int i = 0; i < values.length; ++i) {
                entries[i] = ((Enum<?>)values[i]).name();
            }

            CharSequence[] cur = getEntries();
            // Labels given in XML are kept; only an absent or all-null array is replaced by the
            // names.
            if (allEntriesNull(cur))
                setEntries(entries);
            setEntryValues(entries);// entryValues use the name too

            // Trips when XML supplied labels whose count differs from the number of constants.
            if (getEntries().length != getEntryValues().length) {
                throw new IllegalStateException(
                    "entries and entryValues arrays must be the same length");
            }
        }
        // Set even when attrs is null, so a preference built in code also gets the listener.
        setOnPreferenceChangeListener(this);
    }

}
