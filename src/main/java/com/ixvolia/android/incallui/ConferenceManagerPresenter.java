package com.ixvolia.android.incallui;

import android.app.Activity;

import com.ixvolia.android.services.telephony.common.Call;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Logic of the conference manager: the parties of the conference call, in the order they joined.
 */
public class ConferenceManagerPresenter extends SpamMessagesAdapter<ConferenceManagerPresenter.Ui> {

    /** The manager has rows for at most this many parties. */
    private static final int MAX_CALLERS_IN_CONFERENCE = 5;

    public int getCallerCount() {
        return MAX_CALLERS_IN_CONFERENCE;
    }

    /** Shows the numbers of the conference call's parties. */
    public void updateConferenceCalls(Activity activity, CallList callList) {
        List<String> numbers = new ArrayList<String>();
        for (Call call : callList.getCalls()) {
            if (call.isConferenceCall()) {
                for (Map.Entry<Integer, String> child : new TreeMap<Integer, String>(call.getChildCallIds()).entrySet()) {
                    if (numbers.size() < MAX_CALLERS_IN_CONFERENCE) {
                        numbers.add(child.getValue());
                    }
                }
            }
        }
        if (getView() != null) {
            getView().displayCallers(numbers);
        }
    }

    public interface Ui extends UiView {
        void setVisible(boolean on);

        boolean isManagerVisible();

        void displayCallers(List<String> numbers);
    }
}
