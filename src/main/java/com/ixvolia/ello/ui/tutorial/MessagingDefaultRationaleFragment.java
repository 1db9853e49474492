/*
 * Explains why this app must be the default SMS app. On next, it either advances or opens the
 * system dialog to change the default. The awaitingDefaultResult flag links the click to onResume.
 * It is set after the dialog is launched, and when the fragment resumes it is cleared; the
 * tutorial advances only if this app has become the default.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rbbn.wfc.R;

public class MessagingDefaultRationaleFragment extends TutorialFragment {

    /**
     * True from launching the change-default dialog until the next onResume.
     */
    private boolean awaitingDefaultResult = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_messaging_default_rationale, container, false);
        TextView nextButton = (TextView) rootView.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while the dialog result is pending, so the dialog cannot be
                // launched twice.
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
        if (awaitingDefaultResult) {
            awaitingDefaultResult = false;
            // If the user declined, the screen stays, and the cleared flag lets the next click ask
            // again.
            if (TutorialActivity.isDefaultSmsApp(getActivity()) && listener != null) {
                listener.advanceTutorial();
            }
        }
    }

    public static MessagingDefaultRationaleFragment newInstance() {
        return new MessagingDefaultRationaleFragment();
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
