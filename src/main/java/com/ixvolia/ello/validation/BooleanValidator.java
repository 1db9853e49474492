/*
 * Validator for boolean settings. parse turns trimmed text into a Boolean or throws a
 * ValidationException carrying the parameter name and the constructor's id. validate only checks
 * that an already typed value is a non-null Boolean, and logs when it is not.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnevan.ello.activation.Log2.Logger;

public class BooleanValidator implements Validator
{
    private int id = 0; //error message id

    public BooleanValidator(int id)
    {
        this.id = id;
    }

    /**
     * Accepts "true"/"enabled" and "false"/"disabled" in any case, then falls back to integers,
     * where only 1 and 0 count; for example "Enabled" gives true, "0" gives false, "2" fails as an
     * invalid value and "yes" fails as a bad format.
     */
    @NonNull
    private Boolean parseBoolean(@NonNull String param, String value) throws ValidationException
    {
        if (value != null)
            value = value.trim();

        // Null and blank input both end here after trimming, so an empty value is never read as
        // false.
        if (TextUtils.isEmpty(value))
            throw new ValidationException("Boolean value required: param=" + param + ", value=" + value, param, this.id);

        boolean result;

        if ("true".equalsIgnoreCase(value) || "enabled".equalsIgnoreCase(value)) {
            result = true;
        } else if ("false".equalsIgnoreCase(value) || "disabled".equalsIgnoreCase(value)) {
            result = false;
        } else {
            try {
                int intVal = Integer.parseInt(value);
                switch (intVal) {
                    case 1:
                        result = true;
                        break;
                    case 0:
                        result = false;
                        break;
                    default:
                        // This exception is not a NumberFormatException, so it passes the catch
                        // below unchanged.
                        throw new ValidationException("Invalid Boolean value: param=" + param + ", value=" + value, param, this.id);
                }
            } catch (NumberFormatException e) {
                throw new ValidationException("Invalid Boolean value format: param=" + param + ", value=" + value, e, param, this.id);
            }
        }
        return result;
    }

    @Override
    public boolean validate(@NonNull String param, Object value, Context context)
    {
        // There is no allow-null option here; null is always rejected.
        if (value == null) {
            logError(param, "value is null");
            return false;
        }
        if (!(value instanceof Boolean)) {
            logError(param, "Invalid type " + value.getClass().getSimpleName() + " where Boolean expected");
            return false;
        }

        return true;
    }

    @Override
    @NonNull
    public Boolean parse(@NonNull String param, String value, Context context) throws ValidationException
    {
        return parseBoolean(param, value);
    }

    private void logError(@NonNull String param, @NonNull String message)
    {
        Logger.error("BooleanValidator", "Validation error: ID=" + id + " param=" + param + " " + message);
    }
}
