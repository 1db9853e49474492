/*
 * Validator for string settings that may be limited by two string-array resources of matching
 * length: accepted input strings (arrayResId) and stored values (valuesArrayResId). parseString
 * maps input found in the first array to the entry at the same index in the second. Otherwise it
 * requires the input to be in the second array, and with neither array set it returns the trimmed
 * input as is. validate and isValid run the same parse and turn its exception into a logged false;
 * subclasses override parseString to add rules.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import common.check.Assert;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2.Logger;

public class StringListValidator implements Validator
{
    protected int arrayResId = 0;
    protected int valuesArrayResId = 0;

    protected boolean allowNull = false;
    protected int errorId = 0;

    public StringListValidator(@ArrayRes int arrayResId, @ArrayRes int valuesArrayResId, boolean allowNull, int errorId)
    {
        // Looking the arrays up once here makes a bad id fail when the validator is built; the
        // application context is used because no Context is passed in.
        if (arrayResId != 0) {
            //check resource availability
            Context context = SmartChatApplication.getContext();
            context.getResources().getStringArray(arrayResId);
        }

        if (valuesArrayResId != 0) {
            //check resource availability
            Context context = SmartChatApplication.getContext();
            context.getResources().getStringArray(valuesArrayResId);
        }

        this.arrayResId = arrayResId;
        this.valuesArrayResId = valuesArrayResId;
        this.allowNull = allowNull;
        this.errorId = errorId;
    }

    public boolean isValid(String param, String value, Context context)
    {
        try
        {
            parseString(param, value, context);
            //parse successful
            return true;
        }
        catch (ValidationException e)
        {
            // The exception is logged and turned into false, so callers of isValid never see it.
            logError(param, e.getMessage());
        }
        return false;
    }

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

        // Example with input array "On", "Off" and values array "1", "0": "Off" is found at index
        // 1 and returns "0"; "0" is not an input string, so it falls to the values check below and
        // comes back as "0"; "x" fails there.
        if (arrayResId != 0)
        {
            try
            {
                int index = indexOfValue(context, value, arrayResId);
                if (index >= 0)
                {
                    // Any failure here, such as a values array that is missing or shorter than the
                    // input array, is swallowed, and the input is then checked against the values
                    // array instead.
                    String[] a = context.getResources().getStringArray(valuesArrayResId);
                    return a[index];
                }
            }
            catch (Exception e)
            {
                //do nothing
            }
        }

        // When valuesArrayResId is 0 this check is skipped and any non-empty input is returned
        // trimmed; a missing values array becomes a ValidationException.
        if (valuesArrayResId != 0)
        {
            try {
                int index = indexOfValue(context, value, valuesArrayResId);

                if (index < 0)
                {
                    throw new ValidationException("Invalid String param=" + param + ", value=" + value, param, errorId);
                }
            }
            catch (Resources.NotFoundException e)
            {
                throw new ValidationException("Array resource not found. param=" + param + ", value=" + value, e, param, errorId);
            }
        }
        return value;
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

        if (!(value instanceof String))
        {
            logError(param, "Invalid type " + value.getClass().getSimpleName() + " where String expected");
            return false;
        }

        if (!isValid(param, (String) value, context))
        {
            return false;
        }

        return true;
    }

    @Override
    public String parse(String param, String value, Context context) throws ValidationException
    {
        return parseString(param, value, context);
    }

    private int indexOfValue(@NonNull Context context, @NonNull String value, @ArrayRes int stringArrayResId) throws Resources.NotFoundException
    {
        Assert.assertNotNull(context);
        Assert.assertNotNull((Object) value);
        // Ids must be positive; both callers test their id against 0 before calling.
        Assert.assertTrue("Illegal argument value. stringArrayResId = 0", (stringArrayResId > 0));

        String[] allowedString = context.getResources().getStringArray(stringArrayResId);
        for (int i = 0; i < allowedString.length; i++)
        {
            // Matching is exact and case-sensitive, and the first matching index wins when an
            // array repeats an entry.
            if (value.equals(allowedString[i]))
            {
                return i;
            }
        }
        return -1;
    }

    private void logError(@NonNull String param, @NonNull String message)
    {
        Logger.error("StringListValidator", "Validation error: ID=" + errorId + " param=" + param + " " + message);
    }
}
