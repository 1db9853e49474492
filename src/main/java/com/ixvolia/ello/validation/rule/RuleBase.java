/*
 * Base for text rules: each subclass supplies accept, and validate and parse both trim the value
 * before calling it. parse returns the trimmed text, or throws with error id 9999. The static
 * helpers parse host, port and address forms for the subclasses in this package.
 */
package com.ixvolia.ello.validation.rule;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ixvolia.ello.validation.ValidationException;
import com.ixvolia.ello.validation.Validator;

/**
 * Common part of the text rules that a StringValidator applies to a non-empty value: the rule
 * only checks, the text itself is kept.
 */
abstract class RuleBase implements Validator
{
    protected abstract boolean accept(@NonNull String value);

    @Override
    public boolean validate(@NonNull String param, Object value, Context context)
    {
        // Any non-String value, null included, fails without calling accept.
        return value instanceof String && accept(((String) value).trim());
    }

    @Override
    public String parse(@NonNull String param, String value, Context context) throws ValidationException
    {
        if (value == null || !accept(value.trim())) {
            throw new ValidationException(getClass().getSimpleName() + " failed: param=" + param + ", value=" + value, param, 9999);
        }
        return value.trim();
    }

    /** Splits "host", "host:port", "[v6]:port" or a bare IPv6 literal into host and port. */
    static String[] splitHostPort(String value)
    {
        // "[::1]:5060" gives host "::1" and port "5060". Without ']' the whole text becomes the
        // host.
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            if (end < 0) return new String[]{value, null};
            String host = value.substring(1, end);
            String rest = value.substring(end + 1);
            return new String[]{host, rest.startsWith(":") ? rest.substring(1) : (rest.isEmpty() ? null : rest)};
        }
        int first = value.indexOf(':');
        // Only a single colon splits off a port. "fe80::1" has several colons, so it stays whole
        // as the host with no port.
        if (first >= 0 && first == value.lastIndexOf(':')) {
            return new String[]{value.substring(0, first), value.substring(first + 1)};
        }
        return new String[]{value, null};
    }

    static boolean isIpv4(String s)
    {
        // The -1 limit keeps empty parts, so "1.2.3." has four parts and fails on the empty last
        // one.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String p : parts) {
            if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) return false;
        }
        return true;
    }

    static boolean isIpv6(String s)
    {
        // Loose form check: at least one colon, and only hex digits, colons and dots.
        return s.indexOf(':') >= 0 && s.matches("[0-9A-Fa-f:.]+");
    }

    static boolean isHostName(String s)
    {
        // At most 253 chars in total. Each label is 1 to 63 letters, digits or hyphens and starts
        // and ends alphanumeric, and "host." fails on its empty last label.
        if (s.isEmpty() || s.length() > 253) return false;
        for (String label : s.split("\\.", -1)) {
            if (!label.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) return false;
        }
        return true;
    }
}
