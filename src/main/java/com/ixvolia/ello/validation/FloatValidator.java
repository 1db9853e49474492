/*
 * Validator for float settings bounded by an inclusive minimum and maximum set at construction.
 * parse trims the text and treats blank input as null or as an error, depending on allowNull. It
 * then converts the text with Float.valueOf and reuses validate for the null, type and range
 * checks, turning a false result into a ValidationException.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.activation.Log2.Logger;

public class FloatValidator implements Validator
{
    private boolean allowNull = false;

    private float minValue = Float.MIN_VALUE;

    private float maxValue = Float.MAX_VALUE;

    private int errorId = 0;

    public FloatValidator(float minValue, float maxValue, boolean allowNull, int errorId)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Equal bounds are allowed and accept a single value; only a minimum above the maximum is
        // refused.
        if (this.minValue > this.maxValue) {
            throw new IllegalArgumentException("Argument error for FloatValidator: maxValue ( " + this.maxValue + ") must be greater than minValue ( " + this.minValue + ")");
        }
        this.allowNull = allowNull;
        this.errorId = errorId;
    }

    private Float parseFloat(String param, String value, Context context) throws ValidationException
    {
        if (value != null) value = value.trim();
        if (TextUtils.isEmpty(value)) {
            if (allowNull)
                return null;
            else
                throw new ValidationException("Float value required: param=" + param + ", value=" + value, param, this.errorId);
        }
        float f;
        try {
            f = Float.valueOf(value);
            // The parsed float is boxed to Float here, so validate's type check passes and only
            // the range decides.
            if (!validate(param, f, context)) {
                throw new ValidationException("Invalid float. Value must be between " + this.minValue + " and " + this.maxValue + ": param=" + param + ", value=" + value, param, this.errorId);
            }
        } catch (NumberFormatException e) {
            throw new ValidationException("Invalid float value format: param=" + param + ", value=" + value, e, param, this.errorId);
        }
        return f;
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
        if (!(value instanceof Float)) {
            logError(param, "Invalid type " + value.getClass().getSimpleName() + " where Float expected");
            return false;
        }
        float val = (Float) value;
        // NaN needs its own test because every comparison with NaN is false, so it would slip past
        // both bounds; with bounds 0 and 1, "0.5" passes while "1.5" and "NaN" fail, and
        // "Infinity" fails against any finite maximum.
        if (Float.isNaN(val) || (val < minValue) || (val > maxValue)) {
            logError(param, "value " + val + " out of range min=" + minValue + " max=" + maxValue);
            return false;
        }
        return true;
    }

    @Override
    public Float parse(String param, String value, Context context) throws ValidationException
    {
        return parseFloat(param, value, context);
    }

    private void logError(@NonNull String param, @NonNull String message)
    {
        Logger.error("BooleanValidator", "Validation error: ID=" + errorId + " param=" + param + " " + message);
    }
}
