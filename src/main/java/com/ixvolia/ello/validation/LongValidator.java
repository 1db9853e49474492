/*
 * Validator for long settings within an inclusive range given at construction. parse trims the
 * text, handles blank input according to allowNull, converts it with Long.valueOf and runs
 * validate on the result. When validate returns false it throws a ValidationException with the
 * bounds in its message.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.activation.Log2.Logger;

public class LongValidator implements Validator
{
    private boolean allowNull = false;
    private long minValue = Long.MIN_VALUE;
    private long maxValue = Long.MAX_VALUE;
    private int errorId = 0;

    public LongValidator(long minValue, long maxValue, boolean allowNull, int errorId)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;

        // Only a minimum above the maximum is rejected; equal bounds leave exactly one valid
        // value.
        if (this.minValue > this.maxValue) {
            throw new IllegalArgumentException("Argument error for LongValidator: maxValue ( " + this.maxValue + ") must be greater than minValue ( " + this.minValue + ")");
        }
        this.allowNull = allowNull;
        this.errorId = errorId;
    }

    private Long parseLong(String param, String value, Context context) throws ValidationException
    {
        long n;
        if (value != null)
            value = value.trim();

        if (TextUtils.isEmpty(value)) {
            if (allowNull)
                return null;
            else
                throw new ValidationException("Long value required: param=" + param + ", value=" + value, param, errorId);
        }
        try {
            // n is boxed to Long when passed to validate, which is what its type check requires.
            n = Long.valueOf(value);
            if (!validate(param, n, context)) {
                throw new ValidationException("Invalid long. Value must be between " + minValue + " and " + maxValue + ": param=" + param + ", value=" + value, param, errorId);
            }
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid long value format: param=" + param + ", value=" + value, e, param, errorId);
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

        // The check is on the exact boxed type, so an Integer holding the same number is rejected
        // and callers must pass a Long.
        if (!(value instanceof Long)) {
            logError(param, "Invalid type " + value.getClass().getSimpleName() + " where Long expected");
            return false;
        }

        Long n = (Long) value;
        // Inclusive bounds: with 0 and 86400, "86400" passes and "86401" fails, while text beyond
        // the long range already fails in Long.valueOf as a format error.
        if ((n < minValue) || (n > maxValue)) {
            logError(param, "value " + n + " out of range min=" + minValue + " max=" + maxValue);
            return false;
        }
        return true;
    }

    @Override
    public Long parse(String param, String value, Context context) throws ValidationException
    {
        return parseLong(param, value, context);
    }

    private void logError(@NonNull String param, @NonNull String message)
    {
        Logger.error("LongValidator", "Validation error: ID=" + errorId + " param=" + param + " " + message);
    }
}
