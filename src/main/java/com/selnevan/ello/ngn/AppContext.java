package com.selnevan.ello.ngn;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Holder of the application context and of the device and version facts the engine reports
 * (User-Agent, P-com.User-Equipment-Info, activation requests). Set by the Application through
 * initialize(); the engine's service and receivers set it too when they run first.
 */
public class AppContext {

	private static final AppContext instance = new AppContext();
	public static Context context;
	private static String deviceModel = Build.MODEL;
	private static String buildNumber = Build.DISPLAY;
	private static int appVersion;
	/** The subscriber's own number without country code, set once activation has it. */
	public static String selfNumber;
	/** The SIM details the activation start screen read. */
	public static String simInfo;
	/** The serving network operator's name, read when the context is set. */
	public static String carrierName;

	public static AppContext getInstance() {
		return instance;
	}

	public static void initialize(Context ctx) {
		if (ctx != null) {
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
		}
	}

	/** Keeps the first context given; later calls do not replace it. */
	static void initializeIfNeeded(Context ctx) {
		if (context == null) {
			initialize(ctx);
		}
	}

	public static Context getContext() {
		return context;
	}

	public static Context getAppContext() {
		return context;
	}

	public static Context getApplicationContext() {
		return context;
	}

	public static Application getApplication() {
		return (Application) context;
	}

	public static AudioManager getAudioManager() {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static String getPackageName() {
		return context == null ? "com.rbbn.wfc" : context.getPackageName();
	}

	public static String getAppPackageName() {
		return getPackageName();
	}

	/** The settings file of the app (the one SharedConfig opens). */
	public static String getPreferencesName() {
		return "sc_configuration";
	}

	private static PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getVersionName() {
		PackageInfo info = getPackageInfo();
		return (info == null || info.versionName == null) ? "" : info.versionName;
	}

	public static int getVersionCode() {
		PackageInfo info = getPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getSoftwareVersion() {
		return getVersionName();
	}

	public static String getBuildNumber() {
		return buildNumber;
	}

	public static String getDeviceModel() {
		return deviceModel;
	}

	public static String getModel() {
		return deviceModel;
	}

	/** Reads the device facts again (the activation screens call this before sending them). */
	public static void initDeviceInfo() {
		deviceModel = Build.MODEL;
		buildNumber = Build.DISPLAY;
	}

	public static String getDeviceGuid() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Value of the P-com.User-Equipment-Info header. */
	public static String getEquipmentInfo() {
		return "model=" + Build.MANUFACTURER + " " + deviceModel + ";os=Android " + Build.VERSION.RELEASE
				+ ";sw=" + getVersionName();
	}

	public static String getUserEquipmentInfo() {
		return getEquipmentInfo();
	}

	private static DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	/** The analytics agent key is a setting; with none stored the agent gets an empty key. */
	public static String getAnalyticsApiKey() {
		return context == null ? "" : context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE)
				.getString("ANALYTICS_API_KEY", "");
	}

	/**
	 * The engine is started off the main thread until this process has recorded the app version
	 * (setAppVersion), i.e. on the first start, when upgrade work may still be pending.
	 */
	public static boolean requiresAsyncInit(Context ctx) {
		return appVersion != getVersionCode();
	}

	public static void setAppVersion(int version) {
		appVersion = version;
	}

	/** Since KitKat the default SMS app sends with its own action rather than the system one. */
	public static boolean usesSendMsgAction() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
