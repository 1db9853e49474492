package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Checks a configuration value: parse turns the text of a setting into its typed value, validate
 * checks a typed value, and validateAndConvert does both.
 */
public interface Validator
{
    boolean validate(@NonNull String param, Object value, Context context);

    Object parse(@NonNull String param, String value, Context context) throws ValidationException;

    default Object validateAndConvert(@NonNull String param, String value, Context context) throws ValidationException
    {
        Object result = parse(param, value, context);
        if (!validate(param, result, context)) {
            throw new ValidationException("Invalid value: param=" + param + ", value=" + value, param, 9999);
        }
        return result;
    }
}
