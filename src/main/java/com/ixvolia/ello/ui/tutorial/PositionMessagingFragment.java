/*
 * Final tutorial screen, showing the icons of the resolved dialer and messaging apps beside a
 * button always labeled finish. Pressing it calls advanceTutorial, whose branch for this screen
 * finishes the activity. Both icons are resolved through ActivityResolver and loaded with the host
 * activity's PackageManager.
 */
package com.ixvolia.ello.ui.tutorial;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rbbn.wfc.R;

public class PositionMessagingFragment extends TutorialFragment{

    private void notifyStepComplete() {
        if(listener != null) {
            listener.advanceTutorial();
         }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_position_messaging, container, false);
        AppCompatButton finishTutorialButton = (AppCompatButton) rootView.findViewById(R.id.navButton_next);
        finishTutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyStepComplete();
            }
        });
        // The label is set unconditionally, unlike on the earlier screens, because the host always
        // ends the tutorial after this screen.
        String doneString = getActivity().getString(com.ixvolia.ello.R.string.finish);
        finishTutorialButton.setText(doneString);

        PackageManager packageManager = getActivity().getPackageManager();
        ActivityInfo activityInfo = null;
        Drawable drawable = null;

        // The activityInfo, drawable and iconImageView variables are reused, first for the dialer
        // icon and then for the messaging icon.
        activityInfo = ActivityResolver.resolveDialerApp();

        ImageView iconImageView = (ImageView) rootView.findViewById(R.id.native_dialer_icon);
        drawable = activityInfo.loadIcon(packageManager);
        iconImageView.setImageDrawable(drawable);

        // Picks the default SMS app's activity, or, when this app is itself the default, the first
        // messaging activity from another package.
        activityInfo = ActivityResolver.resolveDefaultMessagingApp();

        iconImageView = (ImageView) rootView.findViewById(R.id.native_messaging_icon);
        drawable = activityInfo.loadIcon(packageManager);
        iconImageView.setImageDrawable(drawable);

        return rootView;
    }

    public static PositionMessagingFragment newInstance() {
        PositionMessagingFragment fragment = new PositionMessagingFragment();
        return fragment;
    }

}
