/*
 * Enumerates the two outcomes of a registration: SUCCESS or FAILURE.
 */
package com.selnevan.ello.analytics.model;

public enum RegistrationResult {
    SUCCESS, FAILURE
}
