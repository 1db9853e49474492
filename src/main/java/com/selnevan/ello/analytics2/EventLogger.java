/*
 * Abstract base for event sinks: subclasses implement event logging, session start and end, and
 * user id, while the constructor stores apiKey and userId starts null.
 */
package com.selnevan.ello.analytics2;

import android.content.Context;

/**
 * Contains methods for logging events.
 * 
 */
abstract public class EventLogger {

    abstract public void logEvent(Long val1, String... strings);

    abstract public void startSession(Context context, boolean isBackground);

    abstract public void endSession(Context context);
    
    abstract public void setUserId(String userId);

    protected String apiKey = null;
    
    protected String userId = null;
    
    public EventLogger(String apiKey) {
        super();
        this.apiKey = apiKey;
    }

}
