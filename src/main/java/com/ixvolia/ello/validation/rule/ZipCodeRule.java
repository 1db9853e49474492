package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

/** A numeric code (digits only), such as a PLMN code "310260" (MCC and MNC). */
public class ZipCodeRule extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        return value.matches("\\d+");
    }
}
