package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

/** The port of "host[:port]", when given, is a number from 1 to 65535. */
public class PortValidator extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        String port = splitHostPort(value)[1];
        if (port == null) return true;
        if (!port.matches("\\d{1,5}")) return false;
        int n = Integer.parseInt(port);
        return n >= 1 && n <= 65535;
    }
}
