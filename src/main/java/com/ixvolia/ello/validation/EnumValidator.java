/*
 * Validates text against the constant names of an enum that is looked up by class name through
 * reflection. When a string-array resource is given, input found in that array is mapped by
 * position to the constant with the same index. Otherwise, or when that mapping fails, the input
 * must equal a constant name exactly.
 */
package com.ixvolia.ello.validation;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import common.check.Assert;

public class EnumValidator extends StringListValidator implements Validator
{
    private String enumClassName;

    public EnumValidator(@NonNull String enumClassName, @ArrayRes int arrayResId, boolean allowNull, int errorId)
    {
        // The same array id is passed as both the display array and the values array, so the
        // parent accepts a value only if it appears in that array, and returns it as is.
        super(arrayResId, arrayResId, allowNull, errorId);
        Class<Enum<?>> enumClass = null;

        try {
            // A class that exists but is not an enum still passes this cast; the isEnum check
            // below catches it.
            enumClass = (Class<Enum<?>>) Class.forName(enumClassName);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Can't find enum: " + enumClassName, e);
        }

        if (enumClass == null || (!enumClass.isEnum())) {
            throw new IllegalArgumentException("Argument enumClass: " + enumClassName + " is not an enum.");
        }
        this.enumClassName = enumClassName;
    }

    /**
     * Returns the constant names in declaration order, which is the order the display array is
     * matched against.
     */
    private String[] getEnumNames(@NonNull String enumClassName1)
    {
        Assert.assertNotNull((Object) enumClassName1);

        Class<Enum<?>> enumClassName = null;
        try {
            enumClassName = (Class<Enum<?>>) Class.forName(this.enumClassName);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("Can't find enum: " + this.enumClassName, e);
        }

        if (enumClassName == null || (!enumClassName.isEnum()))
        {
            throw new IllegalStateException("Argument enumClass: " + this.enumClassName + " is not an enum.");
        }

        //noinspection unchecked
        Object[] constants = enumClassName.getEnumConstants();

        String[] names = new String[constants.length];
        for (int i = 0; i < constants.length; i++)
        {
            names[i] = ((Enum<?>) constants[i]).name();
        }
        return names;
    }

    @Override
    protected String parseString(String param, String value, Context context) throws ValidationException
    {
        if (value != null)
        {
            value = value.trim();
        }

        if (TextUtils.isEmpty(value))
        {
            if (allowNull)
                return null;
            else
                throw new ValidationException("String value required: param=" + param + ", value=" + value, param, errorId);
        }

        // Display strings map to constants purely by position, so entry i of the array must
        // correspond to the i-th declared constant; with constants LOW, HIGH and array "Low",
        // "High", input "High" returns "HIGH".
        if (arrayResId > 0)
        {
            try
            {
                // When the value is not in the array, the parent throws ValidationException. That
                // exception is swallowed below, so control falls through to the exact-name match.
                String enumName = super.parseString(param, value, context);
                String[] displayValues = context.getResources().getStringArray(arrayResId);

                int i;
                for (i = 0; i < displayValues.length; i++)
                {
                    if (TextUtils.equals(enumName, displayValues[i]))
                        break;
                }

                String[] enumNames = getEnumNames(enumClassName);
                return enumNames[i];
            } catch (Exception e)
            {
                //do nothing
            }
        }

        String[] enumNames = getEnumNames(enumClassName);
        boolean b = false;
        for (int i = 0; i < enumNames.length; i++)
        {
            // Matching is case-sensitive, so "high" fails where "HIGH" passes.
            if (value.equals(enumNames[i]))
            {
                b = true;
                break;
            }
        }

        if (!b)
        {
            throw new ValidationException("Invalid String param=" + param + ", value=" + value, param, errorId);
        }

        return value;
    }
}
