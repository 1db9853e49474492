/*
 * Customizes the call card fragment with a fixed default photo drawable, and picks its layout at
 * runtime from the package name the shared logger reports. One package name gets a dedicated
 * layout and every other name gets the generic one.
 */
package com.ixvolia.custom.taquaui;

import com.ixvolia.android.incallui.CallCardFragment;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.R;

public class Ixvolia_CallCardFragment extends CallCardFragment {
    @Override
    protected int getDefaultPhotoResource() {
        return R.drawable.picture_unknown;
    }

    @Override
    protected int getLayoutResource() {
        InCallLogger.getInstance().log("InCallUI:Ixvolia_CallCardFragment","getLayoutResource");
        InCallLogger logger = InCallLogger.getInstance();
        String pkg = null;
        if(logger!=null){
            pkg = logger.getPackageName();
        }
        InCallLogger.getInstance().log("InCallUI:Ixvolia_CallCardFragment","package name = "+pkg);
        // This package uses its own call card layout
        if(pkg.equals("vn.mobifone.witalk")){
            return R.layout.ixvolia_call_card_mobi;
        }

        // Any package name other than the one matched above ends up here, and the match is
        // case-sensitive.
        return R.layout.ixvolia_call_card;
    }
}
