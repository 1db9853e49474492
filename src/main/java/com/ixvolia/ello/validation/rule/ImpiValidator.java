/*
 * Accepts "user@realm": exactly one '@' with text on both sides, no white space, and a realm that
 * passes isHostName.
 */
package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

/** A private user identity (NAI): "user@realm", e.g. "310260123456789@ims.example.org". */
public class ImpiValidator extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        int at = value.indexOf('@');
        // "@realm" fails at > 0, and "user@" fails the length check.
        return at > 0 && at == value.lastIndexOf('@') && at < value.length() - 1
                && !value.matches(".*\\s.*") && isHostName(value.substring(at + 1));
    }
}
