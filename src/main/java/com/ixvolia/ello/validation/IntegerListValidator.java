/*
 * Validator for integer settings restricted to the members of an integer-array resource. parse
 * trims the text, returns null or throws on blank input according to allowNull, converts the text
 * with Integer.valueOf and reuses validate. validate reads the array from the given Context on
 * every call and accepts only values found in it.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2.Logger;

public class IntegerListValidator implements Validator
{
    private int arrayResId = 0;
    private boolean allowNull = false;
    private int errorId = 0;

    public IntegerListValidator(@ArrayRes int arrayResId, boolean allowNull, int errorId)
    {
        // Reading the array once here makes a bad resource id fail when the validator is built,
        // not on first use; an id of 0 skips the check.
        if (arrayResId != 0) {
            //check resource availability
            SmartChatApplication.getContext().getResources().getIntArray(arrayResId);
        }
        this.arrayResId = arrayResId;
        this.allowNull = allowNull;
        this.errorId = errorId;
    }

    private Integer parseInteger(String param, String value, Context context) throws ValidationException
    {
        int n;
        if (value != null) value = value.trim();
        if (TextUtils.isEmpty(value)) {
            if (allowNull)
                return null;
            else
                throw new ValidationException("String value required: param=" + param + ", value=" + value, param, this.errorId);
        }
        try {
            // Text outside the int range, such as "3000000000", throws NumberFormatException and
            // ends up as a format error.
            n = Integer.valueOf(value);
            if (!validate(param, n, context)) {
                throw new ValidationException("Invalid integer param=" + param + ", value=" + value, param, this.errorId);
            }
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid integer value format: param=" + param + ", value=" + value, e, param, this.errorId);
        }
        return n;
    }

    @Override
    public boolean validate(@NonNull String param, Object value, Context context)
    {
        if (value == null) {
            if (!allowNull) {
                logError(param, "value is null");
                return false;
            }
            return true;
        }
        // validate expects an already boxed Integer; a Long or String holding the same number
        // fails this type check.
        if (!(value instanceof Integer)) {
            logError(param, "Invalid type " + value.getClass().getSimpleName() + " where Integer expected");
            return false;
        }
        int v = (Integer) value;

        int[] range;
        try {
            // A missing array is logged and reported as invalid rather than thrown.
            range = context.getResources().getIntArray(arrayResId);
        } catch (Resources.NotFoundException e) {
            logError(param, "Resource not found for integer-array id=" + arrayResId);
            return false;
        }

        boolean b = false;
        // Linear membership test; with an array of 0, 1 and 2, the value 2 passes and 3 fails, and
        // repeated entries in the array do no harm.
        for (int i = 0; i < range.length; i++) {
            if (v == range[i]) {
                b = true;
                break;
            }
        }

        if (!b)
        {
            logError(param, "Invalid parameter value=" + value);
            return false;
        }
        return true;
    }

    @Override
    public Integer parse(String param, String value, Context context) throws ValidationException
    {
        return parseInteger(param, value, context);
    }

    private void logError(@NonNull String param, @NonNull String message)
    {
        Logger.error("IntegerListValidator", "Validation error: ID=" + errorId + " param=" + param + " " + message);
    }
}
