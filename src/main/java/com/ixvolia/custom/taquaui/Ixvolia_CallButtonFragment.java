/*
 * Keeps the parent call button fragment's behaviour and supplies a custom layout through
 * getLayoutId.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_CallButtonFragment extends CallButtonFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.ixvolia_call_button_fragment;
    }
}
