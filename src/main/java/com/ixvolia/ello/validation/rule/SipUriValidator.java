package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

/**
 * The body of a SIP/SIPS URI is "[user@]host[:port][;params]" with a valid host; a TEL URI is a
 * number of digits (with an optional leading "+").
 */
public class SipUriValidator extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        String lower = value.toLowerCase(java.util.Locale.US);
        if (lower.startsWith("tel:")) {
            return value.substring(4).split(";")[0].matches("\\+?[0-9\\-.()]+");
        }
        int colon = value.indexOf(':');
        if (colon < 0) return false;
        String rest = value.substring(colon + 1).split(";")[0];
        String hostPort = rest.substring(rest.lastIndexOf('@') + 1);
        String host = splitHostPort(hostPort)[0];
        return isIpv4(host) || isIpv6(host) || isHostName(host);
    }
}
