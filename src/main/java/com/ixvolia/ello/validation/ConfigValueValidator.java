/*
 * Singleton that applies extra per-key checks to an already parsed config value. It returns the
 * value unchanged when it passes or when the key has no rule, and throws ValidationException
 * otherwise.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.regex.Pattern;

public class ConfigValueValidator
{
    private static final ConfigValueValidator INSTANCE = new ConfigValueValidator();

    private ConfigValueValidator()
    {
    }

    public static ConfigValueValidator getInstance()
    {
        return INSTANCE;
    }

    public Object validate(@NonNull String param, Object value, @NonNull Context context) throws ValidationException
    {
        if ("configAcs_IDLE_DPD".equals(param))
        {
            // For this key the value must be a non-null Integer; the cast fails for any other
            // type.
            int dpd = (Integer) value;

            // Zero is accepted on its own; otherwise the range is 20 to 300 inclusive, so 20
            // passes and 19 or 301 fail.
            if (dpd != 0 && (dpd < 20 || dpd > 300))
            {
                throw new ValidationException("value: " + dpd + " out of range", "configAcs_IDLE_DPD", 75);
            }
        }
        else if ("configAcs_WIFI_CALLING_SERVICE".equals(param))
        {
            // The pattern needs at least one digit and nothing else, so "" and "12a" are both
            // rejected.
            Pattern pattern = Pattern.compile("^[0-9]+$");
            String numbers = (String) value;

            if (!pattern.matcher(numbers).matches())
            {
                throw new ValidationException("value: " + numbers + " contains invalid characters", "configAcs_WIFI_CALLING_SERVICE", 22);
            }

        }
        return value;
    }
}
