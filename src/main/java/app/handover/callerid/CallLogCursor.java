/*
 * Queries at most one Call Log row, the newest by date, and wraps the result so its columns are
 * read through typed getters instead of raw indices. The cursor comes back positioned before that
 * row, so callers must move it (for example with moveToFirst) before any getter and close it when
 * done.
 */
package app.handover.callerid;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.CallLog;

/**
 * The newest Call Log entry, with typed getters for the columns that the handover caller-ID
 * matching compares.
 */
public class CallLogCursor extends CursorWrapper {

    /**
     * Order matters: each getter reads by position, so TYPE is index 0 and _ID is index 6, and
     * inserting a column shifts every later getter.
     */
    private static final String[] PROJECTION = {
            CallLog.Calls.TYPE, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls._ID};

    private CallLogCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Returns null when the Call Log can't be read.
     */
    public static CallLogCursor query(Context context) {
        Cursor cursor;
        try {
            // LIMIT_PARAM_KEY of 1 combined with DATE descending returns only the most recent
            // call.
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI.buildUpon()
                            .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "1").build(),
                    PROJECTION, null, null, CallLog.Calls.DATE + " DESC");
        } catch (SecurityException e) {
            return null;
        }
        return cursor == null ? null : new CallLogCursor(cursor);
    }

    public int getCallType() {
        return getInt(0);
    }

    public int getCachedNumberType() {
        return getInt(1);
    }

    public String getCachedNumberLabel() {
        return getString(2);
    }

    public String getCachedName() {
        return getString(3);
    }

    public String getNumber() {
        return getString(4);
    }

    public long getDuration() {
        return getLong(5);
    }

    public long getId() {
        return getLong(6);
    }
}
