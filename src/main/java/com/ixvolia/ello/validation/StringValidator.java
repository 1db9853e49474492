/*
 * Validates a string by checking, in order, emptiness, type, an inclusive length range, then each
 * extra rule, stopping at the first failure. Each failure is logged with errorId. parse trims the
 * text first, then runs the same checks and throws ValidationException on failure. The trimmed
 * text is what it returns.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.activation.Log2.Logger;

/**
 * Accepts a string whose length lies within [minLength, maxLength] and that passes every rule
 * given; an empty value is accepted only when allowNull is set.
 */
public class StringValidator implements Validator
{
    protected final int minLength;
    protected final int maxLength;
    protected final boolean allowNull;
    protected final int errorId;
    protected final Validator[] rules;

    public StringValidator(int minLength, int maxLength, boolean allowNull, int errorId, Validator... rules)
    {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.allowNull = allowNull;
        this.errorId = errorId;
        this.rules = rules;
    }

    @Override
    public boolean validate(@NonNull String param, Object value, Context context)
    {
        // Only null or "" counts as empty here, so "  " goes on to the length check; parse trims
        // before reaching validate.
        if (value == null || (value instanceof String && TextUtils.isEmpty((String) value))) {
            if (!allowNull) {
                logError(param, "value is empty");
                return false;
            }
            return true;
        }
        if (!(value instanceof String)) {
            logError(param, "Invalid type " + value.getClass().getSimpleName() + " where String expected");
            return false;
        }
        String s = (String) value;
        // Both bounds are inclusive: with min 1 and max 5, "abcde" passes and "abcdef" fails.
        if (s.length() < minLength || s.length() > maxLength) {
            logError(param, "length " + s.length() + " outside [" + minLength + "," + maxLength + "]");
            return false;
        }
        // Rules run in the order given and receive the untrimmed string.
        for (Validator rule : rules) {
            if (!rule.validate(param, s, context)) {
                logError(param, "rule " + rule.getClass().getSimpleName() + " failed for value=" + s);
                return false;
            }
        }
        return true;
    }

    @Override
    public String parse(@NonNull String param, String value, Context context) throws ValidationException
    {
        if (value != null)
            value = value.trim();
        // Blank text yields null when allowNull is set, otherwise an exception.
        if (TextUtils.isEmpty(value)) {
            if (allowNull)
                return null;
            throw new ValidationException("String value required: param=" + param + ", value=" + value, param, errorId);
        }
        // validate has already logged the reason; the exception carries the errorId.
        if (!validate(param, value, context)) {
            throw new ValidationException("Invalid string: param=" + param + ", value=" + value, param, errorId);
        }
        return value;
    }

    private void logError(@NonNull String param, @NonNull String message)
    {
        Logger.error("StringValidator", "Validation error: ID=" + errorId + " param=" + param + " " + message);
    }
}
