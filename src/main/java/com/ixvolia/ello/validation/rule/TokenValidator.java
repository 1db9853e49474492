package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

/** No white space and no characters outside the SIP URI character set (RFC 3261). */
public class TokenValidator extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        return value.matches("[A-Za-z0-9\\-_.!~*'()%&=+$,;?/:@\\[\\]]+");
    }
}
