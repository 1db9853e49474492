package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

/** A SIP, SIPS or TEL URI scheme with something after it, e.g. "sip:conf@ims.example.org". */
public class SipUriRule extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        String lower = value.toLowerCase(java.util.Locale.US);
        for (String scheme : new String[]{"sip:", "sips:", "tel:"}) {
            if (lower.startsWith(scheme) && lower.length() > scheme.length()) return true;
        }
        return false;
    }
}
