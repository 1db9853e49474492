/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent, shrunk to b.c.a.a_2),
 * which no public repository serves. It keeps the agent's state on the device instead of sending
 * it: the API key and user id, whether a session is open, and the events logged, each written
 * to logcat.
 */
package b.c.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a_2 {

    private static final String TAG = "FlurryAgentStandIn";

    private static String apiKey;
    private static String userId;
    private static boolean sessionOpen;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** The agent's builder: logging on or off, then build with the application and API key. */
    public static class c_2 {
        private boolean logEnabled = true;

        public c_2 a(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void a(Context context, String key) {
            apiKey = key;
            if (logEnabled) {
                Log.d(TAG, "initialised with key " + key);
            }
        }
    }

    /** Agent version. */
    public static String b() {
        return "stand-in";
    }

    /** Logs an event with its parameters. */
    public static void a(String eventId, Map<String, String> parameters) {
        String event = eventId + (parameters == null ? new HashMap<String, String>() : parameters);
        events.add(event);
        Log.i(TAG, "event " + event + (sessionOpen ? "" : " (no session)"));
    }

    /** Sets the user id. */
    public static void a(String id) {
        userId = id;
    }

    /** Opens a session. */
    public static void b(Context context, String key) {
        apiKey = key;
        sessionOpen = true;
        Log.i(TAG, "session started for user " + userId);
    }

    /** Ends the session. */
    public static void a(Context context) {
        sessionOpen = false;
        Log.i(TAG, "session ended");
    }
}
