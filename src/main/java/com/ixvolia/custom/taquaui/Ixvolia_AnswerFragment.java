/*
 * Keeps the parent answer fragment's behaviour unchanged and swaps in a custom layout through
 * getLayoutId.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.AnswerFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_AnswerFragment extends AnswerFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.ixvolia_answer_fragment;
    }
}
