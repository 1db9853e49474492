/*
 * Runs new-day analytics work off the main thread. onCreate starts a background HandlerThread with
 * a handler on its looper, and each onStartCommand queues the intent together with its startId.
 * For the new-day action the handler calls AnalyticsUtil.onNewDay, then asks
 * GlobalBroadcastReceiver to stop the service for that startId. Requests are therefore processed
 * one at a time, in arrival order.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.AnalyticsUtil;

public class NewDayEventService extends Service {
    private Looper looper;
    private NewDayEventHandler handler;


    @Override
    public void onCreate() {
        Log2.Logger2.debug("SmartChat:NewDayEventService", "Enter onCreate");

        HandlerThread myThread = new HandlerThread("SmartChat:NewDayEventService",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        myThread.start();
        // getLooper blocks until the thread has prepared its looper, so the handler exists before
        // any onStartCommand can use it.
        looper = myThread.getLooper();
        handler = new NewDayEventHandler(looper);
    }

    @Override
    public void onDestroy() {
        Log2.Logger2.debug("SmartChat:NewDayEventService", "Enter onDestroy");
        // Quitting the looper ends the background thread, and messages still queued are discarded.
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.Logger2.debug("SmartChat:NewDayEventService", "Enter onStartCommand");
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        // START_NOT_STICKY means the service is not restarted with a null intent if the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Handler that receives messages from the thread
    private final class NewDayEventHandler extends Handler {
        public NewDayEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            Intent intent = (Intent) msg.obj;

            // A null intent skips the finish call, so that start request never stops the service.
            if (intent != null) {
                String action = intent.getAction();
                Log2.Logger2.debug("SmartChat:NewDayEventService", "intent != null ACTION: " + action);

                if (action.equals("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS")) {
                    Log2.Logger2.debug("SmartChat:NewDayEventService", "intent action = INTENT_ACTION_NEWDAY_EVENT_ANALYTICS");
                    AnalyticsUtil.onNewDay();
                }

                GlobalBroadcastReceiver.finishNewDayEventService(NewDayEventService.this, startId);
            }
        }
    }
}
