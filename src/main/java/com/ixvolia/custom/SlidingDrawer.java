package com.ixvolia.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The decline-with-message drawer of the Samsung answer screen: the platform sliding drawer under
 * the name the layouts use.
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
