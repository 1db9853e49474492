/*
 * First tutorial screen, about the WiFi calling status indicator. The host shows it on a fresh
 * start without a back stack entry. Its next button calls advanceTutorial, which chooses the
 * settings screen or the calling instructions from carrier, cellular RAT and handout state.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rbbn.wfc.R;

public class WifiCallStatusFragment extends TutorialFragment {

    private void notifyStepComplete() {
        if(listener != null) {
            listener.advanceTutorial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.tutorial_wifi_call_status_indicator,
                container,
                false);

            AppCompatButton nextButton = (AppCompatButton) rootView.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyStepComplete();
            }
        });

        // The messaging launcher icon is hidden while messaging is not enabled, because in that
        // case the host ends the tutorial before the messaging screens.
        if( TutorialActivity.isSetupIncomplete(getActivity())){
            rootView.findViewById(R.id.messages_launcher_icon).setVisibility(View.GONE);
        }

        return rootView;
    }

    public static WifiCallStatusFragment newInstance() {
        WifiCallStatusFragment fragment = new WifiCallStatusFragment();
        return fragment;
    }
}
