package com.ixvolia.ello.recovery.impl;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixvolia.ello.recovery.RecoveryService;
import com.ixvolia.ello.ui.SmartChatNotifications;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.BaseEngine;
import com.selnevan.ello.ngn.sip.CallLogObserver;
import com.selnevan.ello.ngn.sip.ContactService;
import com.selnevan.ello.ngn.sip.MessageColumns;
import com.selnevan.ello.ngn.EngineService;
import com.selnevan.ello.ngn.sip.NgnDatabaseService;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;

import java.io.File;

/**
 * Catchall class for our implementation of recovery methods/features
 */
public class RecoveryUtilities {
    private static final String SHARED_PREFS_DIRNAME = "shared_prefs";
    private static final String DB_SUFFIX = ".db";

    public static final String GOOGLE_ANALYTICS_DATABASE_NAME = "google_analytics_v2.db";

    private static final String TAG = "SmartChat:RecoveryFacade";

    private static final String FILE_DESC_CACHE = "Cache";

    private static final String FILE_DESC_PREFS = "Preferences";

    /**
     * Dismiss the WiFiCalling notification
     */
    private static void clearWifiCallingNotification() {
        // Cancel the Notification
        SmartChatNotifications.clearWiFiCallingNotification2();
    }

    /**
     * Deletes every database whose name ends in ".db" and keeps going after a failure. Returns
     * false if any deletion failed. Context.deleteDatabase also removes a database's journal
     * files, so those files need no separate match.
     */
    public static boolean deleteAllDatabases() {
        boolean ret = true;
        String[] databases = getContext().databaseList();

        for (String database : databases) {
            if (database.endsWith(DB_SUFFIX)) {
                if (getContext().deleteDatabase(database)) {
                    Logger2.debug(TAG, "Database deleted: " + database);
                } else {
                    Logger2.debug(TAG, "Database failed to be deleted: " + database);

                    ret = false;
                }
            }
        }

        return ret;
    }

    public static boolean deleteCacheFiles() {
        boolean ret = true;
        // listFiles() returns null if the cache directory cannot be listed. File.delete() does not
        // remove a non-empty directory, so such an entry counts as a failure.
        File fileList[] = getContext().getCacheDir().listFiles();

        for (File file : fileList){
            if (!deleteFile(file, FILE_DESC_CACHE)) {
                ret = false;
            }
        }

        return ret;
    }

    public static boolean deleteFile(File file, String desc) {
        boolean ret = file.delete();

        if (ret) {
            Logger2.debug(TAG, desc + " file deleted: " + file.getAbsolutePath());
        } else {
            Logger2.debug(TAG, desc + " file failed to be deleted: " + file.getAbsolutePath());
        }

        return ret;
    }

    /**
     * Spares the StartLogger preferences file, which is named after the StartLogger class. The
     * start log and its RECOVERY entry therefore survive recovery, and start counting resumes from
     * that entry.
     */
    public static boolean deletePreferencesFiles() {
        boolean ret = true;
        final String dataDir = getContext().getApplicationInfo().dataDir;

        StringBuffer fileName = new StringBuffer(dataDir + File.separator + SHARED_PREFS_DIRNAME);
        File fileList[] = new File(fileName.toString()).listFiles();

        for (File file : fileList){
            // see if the path name contains the name of our preferences filename
            if (!file.getAbsolutePath().contains(StartLogger.class.getName())){
                if (!deleteFile(file, FILE_DESC_PREFS)) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * Perform all recovery steps
     */
    public static void doAllRecovery() {
        // stop all of our services and restart the Recovery service
        clearWifiCallingNotification();
        // Stops every service, including the recovery service, then restarts only the recovery
        // service. launchRecoveryOrPrompt checks whether that service is running on the next
        // launch and, if so, skips the start log.
        stopOurServices();
        startRecoveryService();

        // delete SmartChat databases and preferences files (except for the
        // StartLogger's preferences file).
        deleteAllDatabases();
        deletePreferencesFiles();
        // All three deletions always run. Their results are ignored here.
        deleteCacheFiles();

        // stop the SmartChat application (it will need to be started by the user)
        stopApplication();
    }

    /**
     * Every helper uses the application context from AppContext, so none of them needs an
     * Activity.
     */
    public static Context getContext() {
        return AppContext.getContext();
    }

    /**
     * Indicates whether a service is currently running.
     *
     * @param clazz
     *            the service class to check for
     * @return true if running, else false
     */
    public static boolean isServiceRunning(Class<?> clazz) {
        boolean bIsRunning = false;

        // Matches by class name only. On newer Android versions getRunningServices lists only the
        // caller's own services, which covers every class checked here.
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (clazz.getName().equals(service.service.getClassName())) {
                bIsRunning = true;
                break;
            }
        }

        return bIsRunning;
    }

    /**
     * Start our Recovery service
     */
    public static ComponentName startRecoveryService() {
        Logger2.debug(TAG, "Enter startRecoveryService()");

        // create an Intent to start our Recovery service
        Intent recoveryService = new Intent(getContext(), RecoveryService.class);

        // start the Recovery service and return its ComponentName
        return getContext().startService(recoveryService);
    }

    /**
     * Shutdown the application
     */
    public static void stopApplication() {
        // Never returns, because System.exit(0) ends the process. This must stay the last recovery
        // step.
        Logger2.debug(TAG, "Enter stopApplication()");

        // reset the database helper instance
        SmartChatDatabaseHelper.resetInstance();

        // exit this application
        System.exit(0);
    }

    /**
     * Stop all our services, including the Recovery service
     *
     * @return boolean - true if every service was reported stopped, false otherwise
     */
    public static boolean stopOurServices() {
        Logger2.debug(TAG, "Enter stopOurServices()");

        boolean ret = true;

        // Stop all the Service(s)
        ret = stopThisService(EngineService.class) ? false : ret;
        ret = stopThisService(CallLogObserver.class) ? false : ret;
        ret = stopThisService(ContactService.class) ? false : ret;
        ret = stopThisService(MessageColumns.class) ? false : ret;
        ret = stopThisService(NativeService.class) ? false : ret;
        ret = stopThisService(RecoveryService.class) ? false : ret;
        ret = stopThisService(NgnDatabaseService.class) ? false : ret;
        ret = stopThisService(BaseEngine.class) ? false : ret;

        // return the output from stopService
        return ret;
    }

    /**
     * Stop the Recovery service
     *
     * @return false if stopService() reported the service stopped, true otherwise
     */
    public static boolean stopRecoveryService() {
        Logger2.debug(TAG, "Enter stopRecoveryService()");

        boolean ret = true;

        Intent recoveryServiceIntent = new Intent(getContext(), RecoveryService.class);

        if (getContext().stopService(recoveryServiceIntent)) {
            Logger2.debug(TAG, "Service not stopped: " + recoveryServiceIntent);

            ret = false;
        }

        return ret;
    }

    /**
     * Stop the specified class' service
     *
     * @return false if stopService() reported the service stopped, true otherwise
     */
    private static boolean stopThisService(Class<?> clss) {
        Logger2.debug(TAG, "Enter stopThisService(): " + clss.getSimpleName());

        boolean ret = true;

        // create an Intent for the given service
        Intent stopThisServiceIntent = new Intent(getContext(), clss);

        if (getContext().stopService(stopThisServiceIntent)) {
            Logger2.debug(TAG, "Service not stopped: " + stopThisServiceIntent);

            ret = false;
        }

        return ret;
    }
}
