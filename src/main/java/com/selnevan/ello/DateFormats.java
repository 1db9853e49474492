/*
 * Builds two shared SimpleDateFormat instances once, when the class loads, and exposes them as
 * public static fields: an ISO-8601 timestamp with milliseconds and zone offset, and a ctime-style
 * date.
 */
package com.selnevan.ello;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Helper class to hold several common date/time format definitions
 */
public class DateFormats {

    public static SimpleDateFormat isoFormat;
    public static SimpleDateFormat ctimeFormat;

    static {
        new SimpleDateFormat("HH:mm:ss");
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        new SimpleDateFormat("MMMM");
        ctimeFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy");
        // Lenient parsing lets out-of-range field values roll over instead of failing the parse.
        ctimeFormat.setLenient(true);
        Pattern.compile("[a-zA-Z]");
    }
}
