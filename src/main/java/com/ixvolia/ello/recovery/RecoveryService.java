package com.ixvolia.ello.recovery;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.recovery.impl.RecoveryUtilities;
import com.ixvolia.ello.recovery.impl.StartLogger;
import com.ixvolia.ello.ui.MessagesLauncher;
import com.ixvolia.ello.ui.WiFiCallingLauncher;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.AppLibBridge;

/**
 * SmartChat Recovery Service
 * <p>
 * Single class for starting, stopping, or asking the user for permission to recover
 */
public class RecoveryService extends Service {
    /**
     * Start or prompt for recovery
     *
     * @return boolean - true if this start was halted for recovery, false otherwise
     */
    public static boolean launchRecoveryOrPrompt() {
        // store the return value of our method
        boolean bhaltedThisStart = false;

        // If the recovery service is still running, a recovery has just run, because doAllRecovery
        // restarts it before exiting. This start therefore proceeds normally and the service is
        // stopped.
        if (RecoveryUtilities.isServiceRunning(RecoveryService.class)) {
            // app does not start
            bhaltedThisStart = false;
            // relaunch the app and stop the recovery service

            Intent intent;
            // isReady decides which launcher is opened.
            if (AppLibBridge.getAppLib().isMessagingFeatureEnabled()) {
                intent = new Intent(RecoveryUtilities.getContext(), MessagesLauncher.class);
            } else {
                intent = new Intent(RecoveryUtilities.getContext(), WiFiCallingLauncher.class);
            }

            // start the activity
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_ACTIVITY_NEW_TASK is required because this context is not an Activity.
            RecoveryUtilities.getContext().startActivity(intent);
            RecoveryUtilities.stopRecoveryService();
        } else {
            // log our current start
            bhaltedThisStart = StartLogger.logStart();

            // If we should halt this start, ask the user for recovery
            if (bhaltedThisStart) {
                // ask the user, but don't await the response
                RecoveryOptionUI.askUser();
            }
        }

        // Returns false after a recovery relaunch. Otherwise it returns true only when StartLogger
        // found too many starts and the user was asked.
        return bhaltedThisStart;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.info("SmartChat:RecoveryService", "Received start id : " + startId + " : " + intent);

        // START_STICKY : restart the service if its process is killed
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // binding is not supported
        return null;
    }
}
