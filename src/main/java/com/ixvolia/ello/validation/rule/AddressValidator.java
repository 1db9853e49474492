package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

/** A plain network address "host[:port]": no scheme, path, user part or white space. */
public class AddressValidator extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        return !value.isEmpty() && !value.contains("://") && !value.matches(".*[\\s/@?#].*");
    }
}
