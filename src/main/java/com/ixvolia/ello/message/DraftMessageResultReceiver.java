/*
 * Passes results sent by a service on to one settable callback, on the Handler given to the
 * constructor, and drops them while no callback is set.
 */
package com.ixvolia.ello.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.selnevan.ello.activation.Log2;

public class DraftMessageResultReceiver extends ResultReceiver {

    private static final String TAG = "SmartChat:DraftMessageResultReceiver";

    public interface ResultCallback {

        void onResult(int resultCode, Bundle resultData);
    }

    private ResultCallback mCallback;

    public DraftMessageResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Can be set or replaced at any time; only a callback present when a result arrives receives
     * it.
     */
    public void setCallback(ResultCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        Log2.Logger2.info(TAG, "onReceiveResult called..");
        super.onReceiveResult(resultCode, resultData);

        if(mCallback != null) {

            Log2.Logger2.info(TAG, "mReceiver not null result sent...");
            mCallback.onResult(resultCode,resultData);
        }
    }

}
