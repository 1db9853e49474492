/*
 * Base for tutorial screens: it binds listener to the host activity on attach and clears it on
 * detach. Subclasses therefore check listener for null before calling advanceTutorial.
 */
package com.ixvolia.ello.ui.tutorial;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public abstract class TutorialFragment extends Fragment {

    protected TutorialScreenListener listener;

    private void attachListener(Context context) {
        try {
            // A host that does not implement TutorialScreenListener fails at attach, with a
            // message naming the context.
            listener = (TutorialScreenListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement TutorialScreenListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }
}
