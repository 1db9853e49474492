/*
 * Declares the registration statuses, RUNNING and FAILURE, as a nested enum.
 */
package com.selnevan.ello.analytics;

public class RegistrationModel {

    public enum RegistrationStatus {
        RUNNING, FAILURE
    }
}
