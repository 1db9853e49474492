package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

/** The host part of "host[:port]" is a host name, an IPv4 or an IPv6 address. */
public class HostValidator extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        String host = splitHostPort(value)[0];
        return isIpv4(host) || isIpv6(host) || isHostName(host);
    }
}
