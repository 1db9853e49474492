/*
 * Serves as the process-wide Application object. It stores itself in a static field so static
 * helpers can hand out its Context and resources from anywhere, and it drives startup. onCreate
 * sets up config, logging, app context, analytics and a long-lived broadcast receiver. It then
 * either terminates the app (missing permissions or whitelist on Marshmallow and later), yields to
 * recovery, or calls startInitPhase. startInitPhase compares the installed version code with the
 * stored one, starts the engine synchronously or through PostUpgradeTask, and runs
 * handleAppUpgrade after an upgrade, while lifecycle callbacks keep a weak map of live activities
 * that finishAllActivities closes.
 */
package com.ixvolia.ello.ui;

import static com.selnevan.ello.activation.Log2.debug;
import static com.selnevan.ello.activation.Log2.debugEnabled;
import static com.selnevan.ello.activation.Log2.error;
import static com.selnevan.ello.activation.Log2.errorEnabled;
import static com.selnevan.ello.activation.Log2.info;
import static com.selnevan.ello.activation.Log2.infoEnabled;
import static com.selnevan.ello.activation.Log2.warn;
import static com.selnevan.ello.activation.Log2.warnEnabled;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.BoolRes;
import android.support.annotation.IntegerRes;
import android.telephony.TelephonyManager;

import com.rbbn.wfc.R;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.badge.SmsQuota;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.activation.Log2.AppLogger;
import com.ixvolia.ello.recovery.RecoveryService;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.analytics.AnalyticsReporter;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.BaseEngine;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SmartChatApplication extends Application implements Application.ActivityLifecycleCallbacks {
	
	/**
	 * Lower-cased once at class load from the platform model string; it is logged in
	 * startInitPhase.
	 */
	static final String deviceModel = Build.MODEL.toLowerCase();
	/**
	 * Set from getPackageName() in onCreate and null until then.
	 */
	public static String packageName;
	/**
	 * Assigned in the constructor, which the platform runs before onCreate. The resource helpers
	 * and getMemoryInfo dereference it and would throw NullPointerException if called before the
	 * application object exists; getContext and getInstance would return null.
	 */
	private static SmartChatApplication instance;
	/**
	 * Starts true and changes only through activate() and deactivate(); isActive() reads it.
	 */
	private static boolean active = true;
	
	public SmartChatApplication() {
		super();
		
		instance = this;
	}

	/**
	 * Retrieve an integer resource from application resources.
	 * 
	 * @param id integer resource id
	 * @return integer value
	 */
	public static int getIntegerResource(@IntegerRes int id) {
		// Resolves through the application's Resources, so the value follows the current
		// configuration qualifiers; an unknown id throws Resources.NotFoundException, and the two
		// helpers below behave the same way.
		return instance.getResources().getInteger(id);
	}
	
	/**
	 * Retrieve an array of string resources from application resources.
	 * 
	 * @param id string array resource id
	 * @return Array of strings
	 */
	public static String[] getStringArrayResource(@ArrayRes int id) {
		return instance.getResources().getStringArray(id);
	}	
	
	/**
	 * Retrieve a boolean resource from application resources.
	 * 
	 * @param id boolean resource id
	 * @return boolean value
	 */
	public static boolean getBooleanResource(@BoolRes int id) {
		return instance.getResources().getBoolean(id);
	}
	
	public static void reset() {
		
		
	}
	
	/**
	 * Mark the app as active.
	 */
	public static void activate() {
		active = true;
	}
	
	/**
	 * Mark the app as inactive.
	 */
	public static void deactivate()
	{
		active = false;
	}

	/**
	 * Maps each live activity's hashCode() to a weak reference, so tracking never keeps a
	 * destroyed activity in memory. onActivityCreated adds entries, onActivityDestroyed removes
	 * them by the same key, and every access synchronizes on the map itself.
	 */
	private static HashMap<Integer,WeakReference<? extends Activity>> activityRefs = new HashMap<>(4);
	
	/**
	 * Finish Activity instance referenced via activityRefs.
	 */
	public static void finishAllActivities() {
		synchronized (activityRefs) {
			if (debugEnabled) debug("SmartChat:SmartChatApplication", "finishAllActivities() " + "running activities = " + activityRefs.size());
			// An explicit iterator lets stale entries (a null reference or a collected activity)
			// be dropped during the walk without ConcurrentModificationException.
			Iterator<Map.Entry<Integer, WeakReference<? extends Activity>>> iterator = activityRefs.entrySet().iterator();
			while (iterator.hasNext()) {
				WeakReference<? extends Activity> activityRef = iterator.next().getValue();
				if (activityRef == null) {
					// this should not really happen as records in the activityRefs are 
					// meant to be removed in onActivityDestroyed().
					iterator.remove();
					continue;
				}
				final Activity activity = activityRef.get();
				if (activity == null) {
					// this should not really happen as records in the activityRefs are 
					// meant to be removed in onActivityDestroyed().
					iterator.remove();
					continue;
				}
				if (debugEnabled) debug("SmartChat:SmartChatApplication", "finishAllActivities() " + "finishing activity: " + activity.getClass().getSimpleName());
				// finish() is posted to each activity's UI thread, so this method can be called
				// from any thread, and it runs at once if already on that thread. The map entry is
				// not removed here; onActivityDestroyed removes it later.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						activity.finish();
					}
				});
			}
		}
	}

	/**
	 * @return memory information about the current system state such as the current amount of available memory and the memory threshold for the system.
	 */
	public static ActivityManager.MemoryInfo getMemoryInfo() {
		// Fills a fresh MemoryInfo from the system ActivityManager, so the result is a snapshot
		// taken at call time.
		ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo;
	}

	/**
	 * Get current application context.
	 * 
	 * <p>
	 * <b>Important!!</b> Application context is long lived and not always what the calling object (such as activity) 
	 * wants.<br>
	 * Therefore, do not use this call on GUI objects such as dialogs, popups, etc.
	 * 
	 * @return application context
	 */
	public static Context getContext() {
		// Returns the Application itself, which is a Context.
		return SmartChatApplication.getInstance();
	}
	
	public static Context getAppContext() {
		return getContext();
	}

	public static SmartChatApplication getInstance() {
		return instance;
	}
	
	/**
	 * Its only caller is startInitPhase, and only when an upgrade was detected, after engine start
	 * has been kicked off.
	 */
	private void handleAppUpgrade() {
		if (infoEnabled) info("SmartChat:SmartChatApplication", "handleAppUpgrade");
		
		RegistrationRules.onAppRestart();
		
		// Writing null and committing clears the stored activation expiry, so the old value does
		// not carry over into the upgraded version.
		SharedConfig.getInstance().putString("configAcs_ACTIVATION_EXPIRY", null).commit();
		
		String[] strvalue=SmartChatApplication.getStringArrayResource(R.array.config_plmn_list_default);
		// Runs the activation SIM check against the default PLMN list from resources. A result of
		// 0 deactivates the service; any other value leaves activation untouched.
		int simCheck = PhoneUtils.performSimCheck(PhoneUtils.SimCheckType.ACTIVATION_SIM_CHECK, strvalue);
		
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "simCheck : " + simCheck);
		if (simCheck == 0) {
			ServiceActivationUtil.deactivateService();
		}
	
	}
	
	/**
	 * Background half of engine start, used when AppContext.requiresAsyncInit is true. It must be
	 * executed with exactly one Boolean, the upgrade flag, since params[0] is read and unboxed.
	 */
	class PostUpgradeTask extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			boolean appVersionChanged = params[0];
			// On this path initialize() takes the place of the initResources()/start() pair of the
			// synchronous path. The config pull runs only after it and only on an upgrade.
			SmartChatEngine.getInstance().initialize();
			if (appVersionChanged) {
				ConfigPullManager.checkConfigPullOnUpgrade();
			}
			return null;
		}
		
	}
	
	public static boolean isActive() {
		return active;
	}

	public void startInitPhase() {
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "startInitPhase");
		int currentVersion = 0;
		try {
			// If the package lookup fails, currentVersion stays 0. The upgrade test below then
			// fails for any non-negative stored version, and 0 is what gets passed to
			// setAppVersion.
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		int previousVersion = ConfigStore.AppSettings.getAppVersion();

		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.MODEL : " + deviceModel );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.VERSION.SDK : " + Build.VERSION.SDK_INT + " Current version : " + currentVersion + " Previous version : " + previousVersion );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.VERSION code : " + AppContext.getVersionCode() + "Build.VERSION name : " + AppContext.getVersionName() );

		// Both conditions must hold: the stored version differs from AppConfig.appVersionCode, and
		// the installed code is newer. Example: stored 41, installed 42 counts as upgraded unless
		// AppConfig.appVersionCode is 41; a downgrade from 42 to 41 never counts.
		boolean appUpgraded = false;
		// Detect a changed app version
		if (previousVersion != AppConfig.appVersionCode && currentVersion > previousVersion) {
			appUpgraded = true;
		}

		// prepare() runs whenever an engine exists, but start work is skipped if the engine is
		// already started or starting, so a repeated call does not start it twice. The async path
		// hands off to a pool thread, so handleAppUpgrade below may run before that task finishes,
		// and only that path triggers the upgrade config pull.
		BaseEngine engine = SmartChatEngine.getInstance();
		if (engine != null) {
			engine.prepare();
			if (!engine.isStarted() && !engine.isStarting()) {
				if(AppContext.requiresAsyncInit(this))
				{
					new PostUpgradeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appUpgraded);
				}
				else {
					// Synchronous path: resources, then start, on the calling thread, which is the
					// main thread when reached from onCreate.
					engine.initResources();
					engine.start();
				}
			}
		}

		if (appUpgraded) {
			if (infoEnabled) info("SmartChat:SmartChatApplication", "App Upgraded Successfully");
			handleAppUpgrade();
		}

		// Done after the comparison above, which read the previous value from ConfigStore.
		AppContext.setAppVersion(currentVersion);

		// The SMS quota is refreshed on every init pass, upgrade or not.
		SmsQuota.refresh(this.getContext());

		
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle arg1) {
		synchronized (activityRefs) {
			// Keyed by hashCode() so onActivityDestroyed can find the entry from the same
			// activity; a later put with an equal key replaces the earlier entry.
			activityRefs.put(activity.hashCode(), new WeakReference<Activity>(activity));
			if (debugEnabled) debug("SmartChat:SmartChatApplication", "onActivityCreated() " + activity.getClass().getSimpleName() + " running activities = " + activityRefs.size());
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		synchronized (activityRefs) {
			// Removing by key keeps the map to activities not yet destroyed, while
			// finishAllActivities only prunes entries whose referent is gone.
			activityRefs.remove(activity.hashCode());
			if (debugEnabled) debug("SmartChat:SmartChatApplication", "onActivityDestroyed() " + activity.getClass().getSimpleName() + " running activities = " + activityRefs.size());
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// This and the remaining lifecycle callbacks only log; activity tracking depends solely on
		// the created and destroyed callbacks.
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "onActivityPaused() " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "onActivityResumed() " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle arg1) {
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "onActivitySaveInstanceState() " + activity.getClass().getSimpleName());
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "onActivityStarted() " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "onActivityStopped() " + activity.getClass().getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialize shared config store first
		SharedConfig.getInstance().initialize(this.getApplicationContext());
		
		// Initialize logging framework and enable logging early-on
		AppLogger.initialize(this);

		// print debug log after logging framework has been initialized
		if (infoEnabled) info("SmartChat:SmartChatApplication", "onCreate()");

		// Cleared at process start, before any activity can run.
		InCallActivity.isShowing = false;
		// Published statically for code that needs the package name without a Context.
		packageName = getPackageName();
		if (infoEnabled) info("SmartChat:SmartChatApplication", "sPackageName : " + packageName );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.VERSION.RELEASE : " + Build.VERSION.RELEASE );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.VERSION.CODENAME : " + Build.VERSION.CODENAME );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.VERSION_CODES.BASE : " + Build.VERSION_CODES.BASE );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.DISPLAY : " + Build.DISPLAY );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.FINGERPRINT : " + Build.FINGERPRINT );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.BOOTLOADER : " + Build.BOOTLOADER );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.HARDWARE : " + Build.HARDWARE );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.HOST: " + Build.HOST );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.ID : " + Build.ID );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.SERIAL : " + Build.SERIAL );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.TAGS : " + Build.TAGS );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.BOARD : " + Build.BOARD );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.PRODUCT : " + Build.PRODUCT );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.TIME : " + Build.TIME );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.DEVICE : " + Build.DEVICE );
		if (debugEnabled) debug("SmartChat:SmartChatApplication", "Build.BRAND : " + Build.BRAND );

		AppContext.initialize(this.getContext());
		CarrierRules.getInstance().reset();

		// Register with our app lib right away
		AppLibBridge.registerWithAppInstance(SmartChatAppInterface.getInstance());

		// Initialize Log2 right away
		Log2.Logger2.initialize(ConfigStore.Logging.getLogLevel());
		// set the default destination reightaway
		SharedConfig.getInstance().putString("LOG_DESTINATION", getString(com.ixvolia.ello.R.string.config_LOG_DESTINATION_RELEASE_default)).commit();
		
		// Removes the Wi-Fi calling notification on each process start, whatever initialization
		// path follows.
		SmartChatNotifications.clearWiFiCallingNotification2();

		AnalyticsReporter.initialize(this);
		
        // Register an activity lifecycle callback so that we can detect when
        // our activity is created, paused, resumed, etc
        registerActivityLifecycleCallbacks(this);

		/*
		 * A global broadcast receiver for the lifetime of application
		 */
		GlobalBroadcastReceiver ar = new GlobalBroadcastReceiver();
		// Each action's filter decides which registration below it goes into. openFilter holds the
		// platform broadcasts and the validity and expiry timers, while intentFilter holds the
		// app's own actions and the MMS library's, so moving an action between filters changes who
		// may send it.
		IntentFilter openFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		IntentFilter intentFilter = new IntentFilter();
        openFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        openFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction("com.selnevan.ello.ALARM_REGISTRATION_RETRY");
		intentFilter.addAction("com.selnevan.ello.ALARM_HYSTERESIS_TIMER");
		intentFilter.addAction("com.selnevan.ello.ALARM_RECEIVED_REFRESH");
        intentFilter.addAction("com.selnevan.ello.ALARM_SUBSCRIBE_RECEIVED_REFRESH");
		intentFilter.addAction("com.selnevan.ello.ALARM_STACK_STOP");
		intentFilter.addAction("com.selnevan.ello.ALARM_QOS_UPDATE_MISSED");
		intentFilter.addAction("com.selnevan.ello.ALARM_SOC_TIMER");	
		intentFilter.addAction("com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT");
		intentFilter.addAction("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
		intentFilter.addAction("com.selnevan.ello.WIFI_RP_ACK_TIMEOUT");				
		openFilter.addAction("com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");
		intentFilter.addAction("com.selnevan.ello.ALARM_IPSEC_DPD");
		openFilter.addAction("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER");
		openFilter.addAction("com.selnevan.ello.ALARM_CD_EXPIRY_TIMER");
		intentFilter.addAction("com.selnevan.ello.CALL_WAITING_TIMER");
		intentFilter.addAction("com.selnevan.ello.ALARM_KEEP_ALIVE");
		intentFilter.addAction("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED");
		intentFilter.addAction("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
		openFilter.addAction(Intent.ACTION_SIM_STATE_CHANGED);
		intentFilter.addAction(IntentActions.updateNotificationAction);
		intentFilter.addAction("com.selnevan.ello.INTENT_SETTINGS_CHANGE");
		intentFilter.addAction("com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
		

		intentFilter.addAction("com.ixvolia.mmslib");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_RECEIVED");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_DOWNLOADED");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_AUTH_ERROR");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_SEND_PROGRESS");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_SENT");
		intentFilter.addAction("com.ixvolia.mmslib.MMS_ERROR");
		openFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
		intentFilter.addAction("com.selnevan.ello.ALARM_USSD_EXPIRY_TIMER");
		intentFilter.addAction("com.selnevan.ello.ALARM_CALL_ROUTE_EXPIRY_TIMER");
		
		openFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

		intentFilter.addAction("com.selnevan.ello.ALARM_LINE_BUSY_TIMER");
		intentFilter.addAction("com.selnevan.ello.ALARM_HACK_TIMER");

        intentFilter.addAction("com.selnevan.ello.ALARM_DEFAULT_MSG_CHK"); 
		// Registered on the application context and never unregistered, so the receiver lives as
		// long as the process. Registration happens before the early returns below, so these
		// broadcasts arrive even while initialisation is blocked. The app's own actions (its alarms
		// and in-app broadcasts) are taken only from holders of its signature permission; the
		// platform's stay open, as the phone process that sends some of them holds no such permission,
		// and so do the validity and expiry timers.
		registerReceiver(ar, openFilter);
		// Both registrations feed the same receiver instance, so GlobalBroadcastReceiver sees the
		// union of the two filters.
		registerReceiver(ar, intentFilter, IntentActions.broadcastPermission, null);
		
		/*
		 * Don't initialize the app until all permissions are granted and
		 * the app is in the whitelist.
		 */
		if (PhoneUtils.isMarshmallowOrHigher()) {
			// Checked only on Marshmallow and later, where runtime permissions apply; on older
			// releases startup goes straight to the recovery check.
			if(!PhoneUtils.areAllPermsGranted()) {
				if (warnEnabled) warn("SmartChat:SmartChatApplication", "All permissions are not granted. Don't initialize app");
				// Stops any engine that already exists before terminating, then returns so
				// startInitPhase never runs. The receivers and lifecycle callbacks registered
				// above stay in place.
				BaseEngine engine = SmartChatEngine.getInstance();
				if (engine != null) engine.stop();
				UiUtils.terminateApp(this, false, true);
				return;
			}

			// Same shutdown path as for missing permissions.
			if(!PhoneUtils.isAppInWhiteList())
			{
				if (warnEnabled) warn("SmartChat:SmartChatApplication", "App is not in Whitelist. Don't initialize app");
				BaseEngine engine = SmartChatEngine.getInstance();
				if (engine != null) engine.stop();
				UiUtils.terminateApp(this, false, true);
				return;
			}
		}

		// Skip initialization while recovery is in progress
		if (RecoveryService.launchRecoveryOrPrompt()) return;

		// Reached only when the permission and whitelist checks pass (or the release predates
		// Marshmallow) and recovery did not take over.
		startInitPhase();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only logged; nothing is released here.
		if (errorEnabled) error("SmartChat:SmartChatApplication", "onLowMemory()");
	}

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
		// Each level is logged at error severity, and the switch only picks a description; no
		// memory is released, and unknown levels are reported by number.
		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() level=" + level);
        switch (level) {
        case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
    		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() TRIM_MEMORY_BACKGROUND: the process has gone on to the LRU list");
        	break;
        case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
    		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() TRIM_MEMORY_COMPLETE: the process is nearing the end of the background LRU list, and if more memory isn't found soon it will be killed");
			break;
        case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
    		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() TRIM_MEMORY_MODERATE: the process is around the middle of the background LRU list");
			break;
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
    		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() TRIM_MEMORY_RUNNING_CRITICAL: the process is not an expendable background process, but the device is running extremely low on memory and is about to not be able to keep any background processes running.");
			break;
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
    		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() TRIM_MEMORY_RUNNING_LOW: the process is not an expendable background process, but the device is running low on memory");
			break;
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
    		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() TRIM_MEMORY_RUNNING_MODERATE: the process is not an expendable background process, but the device is running moderately low on memory");
			break;
        case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
    		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() TRIM_MEMORY_UI_HIDDEN: the process had been showing a user interface, and is no longer doing so");
            break;
        default:
    		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() Unknown memory management level: " + level);
            break;
        }

		// A memory snapshot is logged after every trim callback, whatever the level.
		ActivityManager.MemoryInfo memoryInfo = getMemoryInfo();
		if (errorEnabled) error("SmartChat:SmartChatApplication", "onTrimMemory() availMem=" + memoryInfo.availMem + ", lowMemory=" + memoryInfo.lowMemory + ", threshold=" + memoryInfo.threshold + ", totalMem=" + memoryInfo.totalMem);
	}	
}
