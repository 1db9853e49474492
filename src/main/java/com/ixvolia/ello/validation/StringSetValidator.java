/*
 * Validates a comma-separated list of entries, each a key optionally followed by "::" and a flag.
 * Keys must pass the parent's check and may not repeat. A non-empty flag must be "true" or "false"
 * in any case, and the list may hold no more entries than the input array has items. The trimmed
 * text is returned, not mapped values.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class StringSetValidator extends StringListValidator implements Validator
{
    private String separator = ",";
    private String pairSeparator = "::";

    public StringSetValidator(@ArrayRes int listResId, @ArrayRes int valuesResId, boolean allowNull, int errorId)
    {
        super(listResId, valuesResId, allowNull, errorId);
    }

    @Override
    protected String parseString(String param, String value, Context context) throws ValidationException
    {
        if (value != null)
        {
            value = value.trim();
        }

        if (TextUtils.isEmpty(value)) {
            if (allowNull)
                return null;
            else
                throw new ValidationException("String value required: param=" + param + ", value=" + value, param, errorId);
        }

        // Trailing empty entries are dropped by split, so "a,b," yields two entries.
        String[] list = value.split(separator);
        String[] valuesArray;
        try
        {
            valuesArray = context.getResources().getStringArray(arrayResId);

        }
        catch (Resources.NotFoundException e)
        {
            // A missing input array is a setup error rather than bad input, so it is raised as
            // IllegalStateException instead of ValidationException.
            throw new IllegalStateException("Resource not found for string-array id=" + arrayResId + "  param=" + param, e);
        }
        if (list != null && (list.length > valuesArray.length))
        {
            throw new ValidationException("Max set size exceeded: param=" + param + ", value=" + value, param, errorId);
        }

        Set<String> prevSet = new HashSet<>(list.length);
        for (int i = 0; i < list.length; i++)
        {
            // The limit of 2 keeps any further "::" inside the flag part; "wifi::true" gives key
            // "wifi" and flag "true", while "wifi" alone has no flag.
            String[] keyValues = list[i].split(pairSeparator, 2);
            // The parent's result is discarded; the call is made only for the ValidationException
            // it throws on a key that is not allowed.
            super.parseString(param, keyValues[0], context);

            if (prevSet.contains(keyValues[0]))
                throw new ValidationException("Multiple items in list with the same value = " + keyValues[0] + " : param=" + param + ", value=" + value, param, errorId);

            prevSet.add(keyValues[0]);

            if (keyValues.length > 1 && !TextUtils.isEmpty(keyValues[1]) && !keyValues[1].equalsIgnoreCase("true") && !keyValues[1].equalsIgnoreCase("false"))
                throw new ValidationException("Invalid list entry = " + keyValues[1] + " : param=" + param + ", value=" + value, param, errorId);
        }
        return value;
    }
}
