package com.selnevan.ello.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that hosts the engine: a started (not bound) service that keeps running.
 */
public class EngineService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.initializeIfNeeded(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
