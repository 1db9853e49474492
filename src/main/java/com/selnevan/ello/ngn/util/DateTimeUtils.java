/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss text, and parses text with a format the caller
 * supplies, logging parse errors instead of throwing them.
 */
package com.selnevan.ello.ngn.util;

import com.selnevan.ello.activation.Log2;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

    static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String now() {
        Calendar calendar = Calendar.getInstance();
        // SimpleDateFormat is not thread-safe, so the shared instance is locked while it formats.
        synchronized (dateFormat) {
            return dateFormat.format(calendar.getTime());
        }

    }

    public static Date parseDate(final String dateTime, SimpleDateFormat format) {
        Date dateObj = null;
        try {
            dateObj = format.parse(dateTime);
        } catch (ParseException e) {
            Log2.error("SmartChat:NgnDateTimeUtils" , " Error: "+e);
        }
        Log2.debug("SmartChat:NgnDateTimeUtils" , " Date is: "+dateTime);
        return dateObj;
    }


}
