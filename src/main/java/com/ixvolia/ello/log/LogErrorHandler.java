/*
 * Reports java.util.logging failures to logcat under this class's tag, but only the first one each
 * instance sees; later errors are dropped silently.
 */
package com.ixvolia.ello.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.logging.ErrorManager;

/**
 * ErrorManager implementation that writes to standard logcat logs using {@link Log}.
 */
public class LogErrorHandler extends ErrorManager
{
    private static final String TAG = LogErrorHandler.class.getSimpleName();

    private static final String[] FAILURE_NAMES = new String[]
            {"GENERIC_FAILURE", "WRITE_FAILURE", "FLUSH_FAILURE", "CLOSE_FAILURE",
                    "OPEN_FAILURE", "FORMAT_FAILURE"};

    private volatile boolean inError = false;


    /**
     * {@inheritDoc}.
     * Note: this impl uses {@link #inError} so that only the first error is reported.
     */
    @Override
    public void error(String msg, Exception ex, int code)
    {
        // The unlocked check handles the common case. The flag is then re-checked under the lock,
        // so two threads racing on the first error still log it only once.
        if (inError) return;

        synchronized (this)
        {
            if (inError) return;
            inError = true;
        }

        String codeName = null;
        // The standard ErrorManager codes are 0 to 5 and index FAILURE_NAMES in that order, so
        // code 2 logs as FLUSH_FAILURE. Any other code, such as 7, is logged as its number.
        switch (code)
        {
            case GENERIC_FAILURE:
            case WRITE_FAILURE:
            case FLUSH_FAILURE:
            case CLOSE_FAILURE:
            case OPEN_FAILURE:
            case FORMAT_FAILURE:
                codeName = FAILURE_NAMES[code];
                break;
            default:
                codeName = String.valueOf(code);
        }

        // The four branches add the message only when it is non-empty and attach the exception
        // only when present.
        if (TextUtils.isEmpty(msg) && ex == null)
        {
            Log.e(TAG, "Logging error: " + codeName);
        }
        else if (!TextUtils.isEmpty(msg) && ex == null)
        {
            Log.e(TAG, "Logging error: " + codeName + ", " + msg);
        }
        else if (TextUtils.isEmpty(msg) && ex != null)
        {
            Log.e(TAG, "Logging error: " + codeName, ex);
        }
        else
        {
            Log.e(TAG, "Logging error: " + codeName + ", " + msg, ex);
        }
    }
}
