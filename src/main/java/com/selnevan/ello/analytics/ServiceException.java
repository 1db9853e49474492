package com.selnevan.ello.analytics;

/**
 * A registration analytics event could not be recorded.
 */
public class ServiceException extends ConnectionException {

    public ServiceException(String message) {
        super(message);
    }
}
