/*
 * Names the error codes of an error report; TOO_MANY_REG_FAILURES is the only one.
 */
package com.selnevan.ello.analytics;

public class ErrorReport {

    public enum ErrorCode {
        TOO_MANY_REG_FAILURES
    }
}
