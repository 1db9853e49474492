/*
 * Validator for integer settings within an inclusive range fixed at construction. parse trims the
 * text, treats blank input as null or as an error according to allowNull, converts it with
 * Integer.valueOf and then calls validate. A false result becomes a ValidationException whose
 * message states the bounds.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.activation.Log2.Logger;

public class IntegerValidator implements Validator
{
    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;
    private boolean allowNull = false;
    private int errorId = 0;

    public IntegerValidator(int minValue, int maxValue, boolean allowNull, int errorId)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;

        // Equal bounds are accepted and restrict the setting to one value; only a minimum above
        // the maximum is rejected.
        if (this.minValue > this.maxValue) {
            throw new IllegalArgumentException("Argument error for IntegerValidator: maxValue ( " +
                    this.maxValue + ") must be greater than minValue ( " + this.minValue + ")");
        }
        this.allowNull = allowNull;
        this.errorId = errorId;
    }

    private Integer parseInteger(String param, String value, Context context) throws ValidationException
    {
        int n;
        // Trimming first lets " 42 " parse as 42, and a string of only spaces counts as blank.
        if (value != null)
            value = value.trim();

        if (TextUtils.isEmpty(value)) {
            if (allowNull)
                return null;
            else
                throw new ValidationException("Integer value required: param=" + param + ", value=" + value, param, errorId);
        }
        try {
            n = Integer.valueOf(value);
            // n is boxed to Integer here, so validate's type check passes and only the range
            // decides; validate logs before this exception is thrown.
            if (!validate(param, n, context))
            {
                throw new ValidationException("Invalid integer. Value must be between " + minValue + " and " + maxValue + ": param=" + param + ", value=" + value, param, errorId);
            }
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid integer value format: param=" + param + ", value=" + value, e, param, errorId);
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
        if (!(value instanceof Integer)) {
            logError(param, "Invalid type " + value.getClass().getSimpleName() + " where Integer expected");
            return false;
        }

        Integer n = (Integer) value;
        // Both bounds are inclusive: with minimum 1 and maximum 10, 1 and 10 pass while 0 and 11
        // fail.
        if ((n < minValue) || (n > maxValue)) {
            logError(param, "value " + n + " out of range min=" + minValue + " max=" + maxValue);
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
        Logger.error("IntegerValidator", "Validation error: ID=" + errorId + " param=" + param + " " + message);
    }
}
