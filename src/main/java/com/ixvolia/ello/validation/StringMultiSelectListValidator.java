/*
 * Validates a multi-select setting by splitting it into items and delegating each one to a
 * StringListValidator built with allowNull false. A Set, a comma-separated String and any other
 * object each take their own path through validate. parse splits the text and collects the items'
 * parsed values into an insertion-ordered LinkedHashSet. An empty Set, null or blank text is
 * allowed only when allowNull is set.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A multi-select list setting: a comma-separated text or a Set whose every item must be one of
 * the values of the string-array resource; parse gives the Set that the store keeps.
 */
public class StringMultiSelectListValidator implements Validator
{
    private final StringListValidator itemValidator;
    private final boolean allowNull;
    private final int errorId;

    public StringMultiSelectListValidator(@ArrayRes int arrayResId, @ArrayRes int valuesArrayResId, boolean allowNull, int errorId)
    {
        // The item validator always rejects empty items; this class's own allowNull covers only
        // the value as a whole.
        this.itemValidator = new StringListValidator(arrayResId, valuesArrayResId, false, errorId);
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
                // A non-String member rejects the whole Set before the item validator sees it.
                if (!(item instanceof String) || !itemValidator.validate(param, item, context)) {
                    return false;
                }
            }
            return true;
        }
        if (value == null) {
            return allowNull;
        }
        if (value instanceof String) {
            // Items are trimmed one by one: "a, b" checks "a" and "b".
            for (String item : ((String) value).split(",")) {
                if (!itemValidator.validate(param, item.trim(), context)) {
                    return false;
                }
            }
            return true;
        }
        // Any other object is handed whole to the item validator.
        return itemValidator.validate(param, value, context);
    }

    @Override
    public Set<String> parse(String param, String value, Context context) throws ValidationException
    {
        if (value != null)
            value = value.trim();
        // Blank text means null when allowed, otherwise a ValidationException carrying errorId.
        if (TextUtils.isEmpty(value)) {
            if (allowNull)
                return null;
            throw new ValidationException("String value required: param=" + param + ", value=" + value, param, errorId);
        }
        Set<String> result = new LinkedHashSet<>();
        // Items reach the item validator's parse untrimmed. Null results are skipped, and equal
        // values collapse to one, keeping the first position.
        for (String item : value.split(",")) {
            String parsed = itemValidator.parse(param, item, context);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }
}
