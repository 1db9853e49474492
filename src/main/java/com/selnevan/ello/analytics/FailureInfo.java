/*
 * Names the failure types of a failure report; BROADCAST_INTENT_FAILURE is the only one.
 */
package com.selnevan.ello.analytics;

public class FailureInfo {

    public enum FailureType {
        BROADCAST_INTENT_FAILURE
    }
}
