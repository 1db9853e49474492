package com.ixvolia.android.incallui;

import android.content.Context;

/**
 * A part of the in-call UI that InCallPresenter tears down when the in-call session ends.
 */
public abstract class InCallComponent {

    /** Releases what the component registered; the default holds nothing. */
    public void teardown(Context context) {
    }
}
