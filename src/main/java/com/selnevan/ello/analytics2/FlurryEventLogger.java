/*
 * Event logger that forwards to the b.c.a.a_2 API. The constructor sets it up with apiKey,
 * logEvent turns strings[0] into the event id and later values into a parameter map, and the
 * session methods pass the stored user id and key.
 */
package com.selnevan.ello.analytics2;

import android.content.Context;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2;

import java.util.HashMap;

/**
 * Event logger backed by the Flurry agent.
 * 
 */
public class FlurryEventLogger extends EventLogger {

    private static final String TAG = "SmartChat:EventLoggerFlurry";

    public FlurryEventLogger(String apiKey) {
        super(apiKey);
        // Setup failures are caught and logged, so building this logger in AnalyticsDispatchTask's
        // static initializer does not throw an Exception out of it.
        try {
            b.c.a.a_2.c_2 flurryAgent = new b.c.a.a_2.c_2();
            flurryAgent.a(false);
            flurryAgent.a(
                    SmartChatApplication.getInstance(), apiKey);
            Log2.debug(TAG, "Flurry agent version: "
                    + b.c.a.a_2.b());
        } catch (Exception e) {
            Log2.error(TAG, "Exception in FlurryAgent.init : "
                    + e.getMessage());
        }
    }

    /**
     * strings[0] becomes the event id; action (strings[1]), label (strings[2]) and val1 go in the
     * parameter map. With no strings, nothing is sent.
     */
    @Override
    public void logEvent(Long val1, String... strings) {

        HashMap<String, String> paramMap = new HashMap<String, String>();
        String eventId = null;

        int stringCount = strings.length;

        if (strings.length > 0) {
            eventId = strings[0];
        }
        if (strings.length > 1) {
            paramMap.put("action", strings[1]);
        }
        if (strings.length > 2) {
            paramMap.put("label", strings[2]);
        }
        // val1 becomes its decimal text, so 25 gives value 25; a null val1 leaves value out.
        if (val1 != null) {
            paramMap.put("value", String.valueOf(val1));
        }

        if (strings.length > 3) {
            // Some post params over 3... get rid of them.
            Log2.warn(TAG, "Through away strings");
        }

        // eventId is also null when strings[0] itself is null; nothing is forwarded in either
        // case.
        if (eventId == null) {
            Log2.warn(TAG, "eventId is null");
            return;
        }

        b.c.a.a_2.a(eventId, paramMap);
    }

    @Override
    public void startSession(android.content.Context context, boolean isBackground) {
        // userId is null until setUserId has been called.
        b.c.a.a_2.a(this.userId);
        b.c.a.a_2.b(context, this.apiKey);
    }

    @Override
    public void endSession(Context context) {
        b.c.a.a_2.a(context);
    }

    @Override
    public void setUserId(String userId) {
        b.c.a.a_2.a(userId);
        this.userId = userId;
    }
}
