/*
 * Tutorial screen about WiFi calling settings, reached from the status screen when carrier,
 * cellular RAT or handout state allows it. Next calls advanceTutorial. That shows the calling
 * instructions and, on API 23 and up, asks to become the default dialer and for call permissions.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rbbn.wfc.R;

public class WifiCallingSettingsFragment extends TutorialFragment {
    private void notifyStepComplete() {
        if(listener != null){
            listener.advanceTutorial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_wifi_calling_settings, container, false);
        TextView nextButton = (TextView) rootView.findViewById(R.id.navButton_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyStepComplete();
            }
        });
        // Same rule as on the status screen: no messaging icon while messaging is not enabled.
        if( TutorialActivity.isSetupIncomplete(getActivity())){
            rootView.findViewById(R.id.messages_launcher_icon).setVisibility(View.GONE);
        }
        return rootView;
    }

    public static WifiCallingSettingsFragment newInstance() {
        WifiCallingSettingsFragment fragment = new WifiCallingSettingsFragment();
        return fragment;
    }
}
