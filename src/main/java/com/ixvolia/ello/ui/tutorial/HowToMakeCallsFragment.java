/*
 * Shows the tutorial screen about placing calls, with the icon of the resolved dialer app, and
 * hands control to the host activity when next is pressed. The host's advanceTutorial decides what
 * follows. When messaging setup is incomplete the button reads as finish, matching the host ending
 * the tutorial after this screen in that case.
 */
package com.ixvolia.ello.ui.tutorial;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rbbn.wfc.R;

public class HowToMakeCallsFragment extends TutorialFragment {


    /**
     * listener is null once the fragment is detached, so a click arriving after that does nothing.
     */
    private void notifyStepComplete() {
        if(listener != null) {
            listener.advanceTutorial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_how_to_make_calls, container, false);

        TextView nextButton = (TextView) rootView.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyStepComplete();
            }
        });
        // This is the same check the host uses to decide whether this screen is the last one.
        if( TutorialActivity.isSetupIncomplete(getActivity())){
            String doneString = getActivity().getString(com.ixvolia.ello.R.string.finish);
            nextButton.setText(doneString);
        }

        PackageManager packageManager = getActivity().getPackageManager();

        ActivityInfo activityInfo = null;
        Drawable drawable = null;

        // Dialer resolution can return null; the image view then keeps whatever image the layout
        // gives it.
        activityInfo = ActivityResolver.resolveDialerApp();

        ImageView iconImageView = (ImageView) rootView.findViewById(R.id.native_dialer_icon);
        if (activityInfo != null) {
            drawable = activityInfo.loadIcon(packageManager);
            iconImageView.setImageDrawable(drawable);
        }

        return rootView;
    }

    public static HowToMakeCallsFragment newInstance() {
        HowToMakeCallsFragment fragment = new HowToMakeCallsFragment();
        return fragment;
    }
}
