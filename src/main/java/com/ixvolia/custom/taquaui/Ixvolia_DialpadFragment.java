/*
 * Keeps the parent dialpad fragment's behaviour and replaces only its layout resource through
 * getLayoutResource.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.DialpadFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_DialpadFragment extends DialpadFragment {
    @Override
    protected int getLayoutResource() {
        return R.layout.ixvolia_dtmf_twelve_key_dialer_view;
    }
}
