package com.selnevan.ello.analytics;

/**
 * An analytics event could not be recorded.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
