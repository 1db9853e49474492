/*
 * Validates a comma-separated set of strings by checking each trimmed item with a StringValidator
 * that takes the same length limits and rules. validate handles a Set, a String and any other
 * object on separate paths. parse turns valid text into an insertion-ordered LinkedHashSet. Empty
 * input as a whole is allowed only with allowNull.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A comma-separated set of strings, e.g. "10.0.0.1,10.0.0.2": each item is checked like a
 * StringValidator value; parse gives the Set that the store keeps.
 */
public class StringSetValidator2 implements Validator
{
    private final StringValidator itemValidator;
    private final boolean allowNull;
    private final int errorId;

    public StringSetValidator2(int minLength, int maxLength, boolean allowNull, int errorId, Validator... rules)
    {
        // allowNull is false for items, so an empty item fails: "a, ,b" trims the middle item to
        // "" and is rejected. String.split drops trailing empty strings, so "a,b," still passes.
        this.itemValidator = new StringValidator(minLength, maxLength, false, errorId, rules);
        this.allowNull = allowNull;
        this.errorId = errorId;
    }

    @Override
    public boolean validate(@NonNull String param, Object value, Context context)
    {
        if (value instanceof Set) {
            if (((Set<?>) value).isEmpty()) {
                return allowNull;
            }
            for (Object item : (Set<?>) value) {
                // A non-String member fails at StringValidator's type check.
                if (!itemValidator.validate(param, item, context)) {
                    return false;
                }
            }
            return true;
        }
        if (value == null) {
            return allowNull;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            // Whitespace-only text counts as empty, the same as null.
            if (TextUtils.isEmpty(text)) {
                return allowNull;
            }
            for (String item : text.split(",")) {
                if (!itemValidator.validate(param, item.trim(), context)) {
                    return false;
                }
            }
            return true;
        }
        // Any non-String object reaches StringValidator and fails there on type.
        return itemValidator.validate(param, value, context);
    }

    @Override
    public Set<String> parse(@NonNull String param, String value, Context context) throws ValidationException
    {
        if (value != null)
            value = value.trim();
        if (TextUtils.isEmpty(value)) {
            if (allowNull)
                return null;
            throw new ValidationException("String set required: param=" + param + ", value=" + value, param, errorId);
        }
        Set<String> result = new LinkedHashSet<>();
        for (String item : value.split(",")) {
            item = item.trim();
            if (!itemValidator.validate(param, item, context)) {
                throw new ValidationException("Invalid set item: param=" + param + ", item=" + item, param, errorId);
            }
            result.add(item);
        }
        return result;
    }
}
