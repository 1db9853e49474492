/*
 * Keeps the parent conference manager fragment's behaviour and supplies a custom layout through
 * getLayoutId.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.ConferenceManagerFragment;
import com.ixvolia.android.incallui.R;

public class Ixvolia_ConferenceManagerFragment extends ConferenceManagerFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.ixvolia_conference_manager_fragment;
    }
}
