package com.ixvolia.ello.activation.ui;

import android.os.Bundle;

/**
 * An interface to tell the activation to move to the next fragment.
 */
public interface ActivationFlowListener {
    /**
     * Launches the next fragment based in the activation type.
     * 
     * @param extras the extras
     * @param flow the flow
     */
    public void onNext(Bundle extras, ActivationStartActivity.ActivationFlow flow);
}
