package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The client expiry stamp in the form the expiry check reads it, e.g. "2027-01-31T23:59:59Z".
 * Only the form is checked here; whether the date has passed is decided where it is used.
 */
public class ExpiryValidator extends RuleBase
{
    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    @Override
    protected boolean accept(@NonNull String value)
    {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setLenient(false);
        try {
            format.parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
