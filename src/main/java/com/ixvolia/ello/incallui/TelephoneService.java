package com.ixvolia.ello.incallui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The Wi-Fi call service that the app's call intents reach (placed and incoming calls,
 * disconnects, conference and handover updates, the line busy timer). The call model it drives
 * (CallModeler) joins it once the call model compiles.
 */
public class TelephoneService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
