/*
 * Runs each start intent on one background HandlerThread created in onCreate, so intents are
 * processed one after another in arrival order. onStartCommand packs the start id and intent into
 * a Message, and WorkerHandler acts on three actions: refreshing or cancelling the unread-message
 * notification, restarting engine phase 2, and pushing changed notification settings to the
 * messaging service. After every message, handled or not, the start id is passed to
 * GlobalBroadcastReceiver.finishWorkerService. The looper is shared between onCreate, onDestroy
 * and the handler.
 */
package com.selnevan.ello.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;

/**
 * Processes the intents it is started with one after another on a background worker thread.
 */
public class NgnWorkerService extends Service {

	/**
	 * Kept so onDestroy can quit the worker thread.
	 */
	private Looper looper;
	private WorkerHandler handler;

	@Override
	public void onCreate() {
		Log2.debug("SmartChat:NgnWorkerService", "Enter onCreate");
		HandlerThread thread = new HandlerThread("SmartChat:NgnWorkerService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// getLooper waits until the thread has prepared its looper, so the handler created next is
		// bound to a live queue.
		looper = thread.getLooper();
		handler = new WorkerHandler(looper);
	}

	@Override
	public void onDestroy() {
		Log2.debug("SmartChat:NgnWorkerService", "Enter onDestroy");
		// Quitting discards messages not yet handled, so intents still queued at destroy time are
		// not processed.
		looper.quit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log2.debug("SmartChat:NgnWorkerService", "Enter onStartCommand");
		// queue work for processing on the worker thread
		Message message = handler.obtainMessage();
		// Carries the start id through to finishWorkerService after handling.
		message.arg1 = startId;
		message.obj = intent;
		handler.sendMessage(message);

		// If the process is killed, the service is not restarted until it is started again
		// explicitly.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Handles the queued intents on the worker thread.
	 */
	private final class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// Read before the null check so the id is reported even when the intent is null.
			final int serviceId = message.arg1;
			final Intent intent = (Intent)message.obj;

			// process the intent that was received
			if (intent != null) {
				Log2.debug("SmartChat:NgnWorkerService", "intent != null ACTION: " +
						intent.getAction());
				final String action = intent.getAction();
				if (action.equals(IntentActions.updateNotificationAction)) {
					Log2.debug("SmartChat:NgnWorkerService","intent action = com.selnevan.ello" +
							".ACTION_UPDATE_NOTIFICATION");
					// Each flag defaults to false when the extra is absent.
					boolean playTone = intent.getBooleanExtra("playTone",
							false);
					boolean displayTicker = intent.getBooleanExtra("displayTicker", false);
					boolean isNotificationForMessageReceived = false;
					isNotificationForMessageReceived = intent.getBooleanExtra("messageReceived", false);

					// Stays 0 when messaging is disabled. With a clear count of 0, 0 >= 0 then
					// takes the showing branch.
					int totalMessageCount = 0;
					if (AppLibBridge.getAppLib().isMessagingFeatureEnabled()) {
						totalMessageCount = SmartChatEngine.getInstance().getMessagingService()
								.getTotalMessageCount();
					}
					int totalClearCount = AppLibBridge.appInterface.getClearCount();
					Log2.debug("SmartChat:NgnWorkerService", "total count : " +
							totalMessageCount + " clear count : " +
							totalClearCount);
					// When notifications are off, the current total is stored as the clear count
					// and any notification is cancelled.
					if (!SmartChatEngine.getInstance().getSettings().getBoolean("NOTIFICATION_SETTING_STATE",
							NgnConfig.DEFAULT_NOTIFICATION_SETTING_STATE)) {
						Log2.info("SmartChat:NgnWorkerService",
								"Do Not Show Notification : Notification is disabled from Settings menu");
						AppLibBridge.appInterface.setClearCount(totalMessageCount);
						AppLibBridge.appInterface.cancelNotification(AppContext.getContext());
					} else if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils
							.isDefaultSmsApp()) {
						// Do not show notification as app is not a default sms app.
						Log2.info("SmartChat:NgnWorkerService",
								"Do Not Show Notification : It is Kit-Kat and above device and it is not a default app");
						AppLibBridge.appInterface.setClearCount(totalMessageCount);
						AppLibBridge.appInterface.cancelNotification(AppContext.getContext());
					} else {
						// Example: total 3, clear count 5 cancels the notification and lowers the
						// clear count to 3. Total 5, clear count 5 resets the clear count to 0 and
						// may show.
						if (totalMessageCount >= totalClearCount) {
							Log2.info("SmartChat:NgnWorkerService", "Showing " +
									"Notification");
							AppLibBridge.appInterface.setClearCount(0);
							boolean isUnreadNotificationShowing = AppLibBridge.appInterface
									.isUnreadNotificationShowing();
							Log2.info("SmartChat:NgnWorkerService",
									"isNotificationForMessageReceived : " +
											isNotificationForMessageReceived + " isUnreadNotificationShowing " +
											": " + isUnreadNotificationShowing);
							// A notification is shown only for a newly received message or to
							// refresh one already showing; otherwise nothing is shown, though the
							// clear count is still reset.
							if (isNotificationForMessageReceived) {
								AppLibBridge.appInterface.showNotification(AppContext.getContext(),
										playTone, displayTicker);
							} else if (isUnreadNotificationShowing) {
								AppLibBridge.appInterface.showNotification(AppContext.getContext(),
										playTone, displayTicker);
							}
						} else {
							Log2.info("SmartChat:NgnWorkerService",
									"Not Showing Notification");
							AppLibBridge.appInterface.setClearCount(totalMessageCount);
							AppLibBridge.appInterface.cancelNotification(AppContext.getContext());
						}
					}
				} else if (action.equals("com.selnevan.ello.ACTION_START_ENGINE_PHASE2_INTENT")) {
					Log2.info("SmartChat:NgnWorkerService", "Calling Stop and start of phase 2");
					// Stop runs before start so phase 2 is fully restarted rather than started
					// twice.
					SmartChatEngine.getInstance().stopPhase2();
					SmartChatEngine.getInstance().startPhase2();
				} else if (action.equals("com.selnevan.ello.INTENT_SETTINGS_CHANGE")) {
					Log2.debug("SmartChat:NgnWorkerService","intent action = com.selnevan" +
							".ello.INTENT_SETTINGS_CHANGE");
					if (AppLibBridge.getAppLib().isMessagingFeatureEnabled()) {
						SmartChatEngine.getInstance().getMessagingService()
								.updateNotificationSettings();
					}
				}
			}
			// Called for every message, including null intents and unmatched actions, so each
			// start id is reported once.
			GlobalBroadcastReceiver.finishWorkerService(NgnWorkerService.this, serviceId);
		}
	}
}
