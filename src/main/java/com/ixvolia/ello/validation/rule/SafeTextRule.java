package com.ixvolia.ello.validation.rule;

import android.support.annotation.NonNull;

/** Printable text only: no control characters, line breaks or quotes that would break a header. */
public class SafeTextRule extends RuleBase
{
    @Override
    protected boolean accept(@NonNull String value)
    {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isISOControl(c) || c == '"' || c == '\\') return false;
        }
        return true;
    }
}
