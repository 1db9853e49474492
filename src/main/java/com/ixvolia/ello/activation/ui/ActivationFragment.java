/*
 * Base class for activation screens: it binds the hosting activity as an ActivationFlowListener
 * while attached and clears it on detach, so subclasses read `listener` and must null-check it
 * once detached. A host that does not implement the interface fails attach with a
 * ClassCastException.
 */
package com.ixvolia.ello.activation.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public abstract class ActivationFragment extends Fragment {

    protected ActivationFlowListener listener;

    /**
     * Both attach callbacks route here; repeating the cast for the same host assigns the same
     * object again, so running it twice is harmless.
     */
    private void attachListener(Context context){
        try {
            listener = (ActivationFlowListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                + " must implement ActivationScreenListener");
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
        // After detach, listener is null, so callbacks that arrive late cannot reach a host the
        // fragment has left.
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }
}
