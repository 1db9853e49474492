/*
 * Tutorial screen introducing the messaging part of the app. Its instructions change with the API
 * level, the default-SMS state and whether WiFi calling is disabled. Pressing next advances at
 * once when this app is already the default SMS app, and otherwise opens the system change-default
 * dialog. Unlike the rationale screen, onResume after that dialog advances whatever the user
 * chose. The host then checks the default again and shows the rationale screen when needed.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.widget.StringResourceEvaluatingTextView;

public class NewMessageAppFragment extends TutorialFragment {


    private boolean awaitingDefaultResult = false;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tutorial_new_message_app, container, false);

        // Before KitKat the code has no default SMS app to request, so the instruction text is
        // swapped and the must-be-default note and its spacer are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            StringResourceEvaluatingTextView textview =
                    (StringResourceEvaluatingTextView) rootView.findViewById(R.id.make_messaging_default_textview);
            textview.setTextAndEvaluate(com.ixvolia.ello.R.string.tutorial_messaging_use_instructions_jellybean);
            rootView.findViewById(R.id.messaging_must_be_default_spacer).setVisibility(View.GONE);
            rootView.findViewById(R.id.messaging_must_be_default_textview).setVisibility(View.GONE);
        }
        // If Api <19, don't need selectYes, it's default.
        if( (TutorialActivity.isDefaultSmsApp(getActivity()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ) {
            rootView.findViewById(R.id.select_yes_spacer).setVisibility(View.GONE);
            rootView.findViewById(R.id.select_yes_textview).setVisibility(View.GONE);
        }
        // With WiFi calling disabled the must-be-default note is hidden too, matching the host
        // skipping the rationale screen in that case.
        if( TutorialActivity.isWifiCallingDisabled(getActivity())){
            rootView.findViewById(R.id.messaging_must_be_default_spacer).setVisibility(View.GONE);
            rootView.findViewById(R.id.messaging_must_be_default_textview).setVisibility(View.GONE);
        }

        TextView nextButton = (TextView) rootView.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeat clicks are blocked until onResume runs after the dialog.
                if (! awaitingDefaultResult) {
                    handleNextClick();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag only turns true after the dialog launch, so an ordinary resume does not advance
        // the tutorial.
        if (awaitingDefaultResult) {
            awaitingDefaultResult = false;
            if (listener != null) {
                listener.advanceTutorial();
            }
        }
    }

    public static NewMessageAppFragment newInstance() {
        return new NewMessageAppFragment();
    }

    private void handleNextClick() {
        boolean needToRequestDefault = true;

        // Check if this is the default SMS app; if not, launch the dialog
        if (TutorialActivity.isDefaultSmsApp(getActivity())) {
            needToRequestDefault = false;
        }

        if (! needToRequestDefault) {
            if (listener != null) {
                listener.advanceTutorial();
            }
        } else {
            TutorialActivity.requestDefaultSmsApp(getActivity());
            awaitingDefaultResult = true;
        }
    }


}
