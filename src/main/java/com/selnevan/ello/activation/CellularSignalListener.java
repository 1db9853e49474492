/*
 * Listens to telephony callbacks as a single shared instance and keeps static snapshots of
 * cellular service availability, roaming, network type and a smoothed signal strength in dBm,
 * which other code reads through static getters. The constructor registers for shared-preference
 * changes, so the Wi-Fi calling setting controls whether the instance is subscribed to telephony
 * events: startWfcListening and the setting turning on subscribe it, and the setting turning off
 * unsubscribes it. Service-state callbacks notify registered CellularServiceListener objects and
 * send broadcasts. A return to service may start a repeating IMSI alarm or the service activation
 * screen, and losing service cancels that alarm.
 */
package com.selnevan.ello.activation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import java.util.ArrayList;
import java.util.List;

public class CellularSignalListener extends PhoneStateListener implements OnSharedPreferenceChangeListener {

	public interface CellularServiceListener {
		public void onServiceAvailabilityChanged(boolean available);
	}

	private static final String TAG = "SmartChat:PhoneStateListener";

	/**
	 * Written only by onServiceStateChanged; stays true until the first service-state callback
	 * reports a state other than in service.
	 */
	public static boolean serviceAvailable = true;
	private static volatile CellularSignalListener instance;
	private static final PhoneUtils.RollingAverage signalAverage = new PhoneUtils.RollingAverage(5);
	private ArrayList<CellularServiceListener> listeners = new ArrayList<CellularServiceListener>();
	/**
	 * Starts at -1, which matches no ServiceState constant, so the first STATE_IN_SERVICE callback
	 * counts as a move into service.
	 */
	public static int lastServiceState = -1;
	/**
	 * -200 means no valid reading throughout this class; getCellularRssi returns it until a valid
	 * sample is averaged, and again after any callback that yields no valid value.
	 */
	private static int savedSignalStrength = -200;
	/**
	 * Network type read in onSignalStrengthsChanged; stays 0 until the first signal callback.
	 */
	private static int networkType = 0;
	public static boolean roaming = false;

	private CellularSignalListener() {
		SharedConfig.registerListener(this);
	}

	/**
	 * The intent action, request code 0 and flags 0 match those in startAlarmForImsi, so
	 * getBroadcast yields an equal PendingIntent and cancel removes that alarm; a null context
	 * does nothing.
	 */
	public static void stopAlarmForImsi(Context ctx) {
		Logger2.debug(TAG, "Enter stopAlarmForImsi");
		String appPkgName = PhoneUtils.getAppPackageName();
		if (ctx != null) {
			Intent imsiAlarmIntent = new Intent(appPkgName + ".IMSI_ALARM");
			// Get instance of AlarmManager from Context ctx
			AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			// Create the pending intent and cancel its alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, imsiAlarmIntent, 0);
			alarmManager.cancel(pendingIntent);
		}
	}

	public static int getCellularRssi() {
		Logger2.debug(TAG, "Enter getCellularRSSI " + savedSignalStrength);
		return savedSignalStrength;
	}

	@SuppressLint("NewApi")
	static public int getCellInfoSignalStrength() {
		// returns the first valid signal strength of a registered cell, or -200
		List<CellInfo> cellInfoList = ((TelephonyManager) SmartChatApplication.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE)).getAllCellInfo();
		int dBm = -200;
		if (cellInfoList == null || cellInfoList.size() == 0) {
			Logger2.error(TAG, "CellInfoList not available");
			return dBm;
		} else {
			Logger2.debug(TAG, "CellInfoList available, num of entries: " + cellInfoList.size());
			for (CellInfo cellInfo : cellInfoList) {
				if (cellInfo.isRegistered()) {
					if (cellInfo instanceof CellInfoLte) {
						dBm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
						Logger2.debug(TAG, "CellSignalStrengthLte "
								+ ((CellInfoLte) cellInfo).getCellSignalStrength());
					} else if (cellInfo instanceof CellInfoGsm) {
						dBm = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
						Logger2.debug(TAG, "CellSignalStrengthGsm "
								+ ((CellInfoGsm) cellInfo).getCellSignalStrength());
					} else if (cellInfo instanceof CellInfoCdma) {
						dBm = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
						Logger2.debug(TAG, "CellSignalStrengthCdma "
								+ ((CellInfoCdma) cellInfo).getCellSignalStrength());
					} else if (cellInfo instanceof CellInfoWcdma) {
						dBm = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
						Logger2.debug(TAG, "CellSignalStrengthWcdma "
								+ ((CellInfoWcdma) cellInfo).getCellSignalStrength());
					} else {
						Logger2.debug(TAG, "Unknown cellInfo " + cellInfo.getClass().getName());
						dBm = -200;
					}
					// Only readings strictly between -200 and 0 count. The -200 set for unknown
					// cell types and any zero or positive value are skipped, and the loop moves on
					// to the next registered cell; a registered LTE cell at -95 returns -95 at
					// once.
					if (dBm > -200 && dBm < 0) {
						Logger2.debug(TAG, "Signal strength is valid " + dBm);
						return dBm;
					} else {
						Logger2.debug(TAG, "Signal strength is invalid " + dBm);
					}
				}
			}
		}
		return -200;
	}

	/**
	 * Double-checked locking: the volatile field lets the unsynchronised first check see a fully
	 * built instance, and the second check under the class lock stops two threads from both
	 * constructing one.
	 */
	public static CellularSignalListener getInstance() {
		Logger2.info(TAG, "Check if instance already created for KinetoPhoneStateListener");
		if (instance == null) {
			Logger2.info(TAG, "Instance not created for KinetoPhoneStateListener ");
			synchronized (CellularSignalListener.class) {
				if (instance == null) {
					Logger2.info(TAG, "Instance not created for KinetoPhoneStateListener . Creating instance ..");
					instance = new CellularSignalListener();
				}
			}
		}
		return instance;
	}

	public static boolean isRoaming() {
		Logger2.debug(TAG, "Enter getRoamingState" + roaming);
		return roaming;
	}

	public static int getNetworkType2() {
		return networkType;
	}

	/**
	 * initRoaming runs first so roaming holds the active network's value before any service-state
	 * callback arrives. LISTEN_NONE is zero, so the mask is cell location, message waiting,
	 * service state and signal strengths; calling listen again with this listener replaces its
	 * earlier mask.
	 */
	private void listenForPhoneStateEvents() {
		Logger2.info(TAG, "listenForPhoneStateForEvents()");
		initRoaming();
		TelephonyManager tm = (TelephonyManager) SmartChatApplication.getContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm != null) {
			tm.listen(this, PhoneStateListener.LISTEN_NONE | PhoneStateListener.LISTEN_CELL_LOCATION
					| PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR
					| PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}

	}

	/**
	 * Sends the current value on every service-state callback, even when availability has not
	 * changed.
	 */
	private void updateCellularServiceListeners() {
		Logger2.debug(TAG, "Enter updateCellularServiceListeners");
		for (CellularServiceListener listener : listeners) {
			Logger2.debug(TAG, "KinetoCellularServiceListener listener");
			listener.onServiceAvailabilityChanged(serviceAvailable);
		}
	}

	public void initRoaming() {
		Logger2.info(TAG, "EnterinitRoaming()");
		ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			roaming = activeNetwork.isRoaming();
		}
	}

	public void stopListeningForEvents2() {
		Logger2.info(TAG, "stopListeningForEvents()");
		TelephonyManager tm = (TelephonyManager) SmartChatApplication.getContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm != null) {
			tm.listen(this, PhoneStateListener.LISTEN_NONE);
		}

	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		try {
			Logger2.info(TAG, "onCellLocationChanged called");
			// Both managers share one try block, so an exception from the network manager also
			// skips the location manager; it is logged instead of being thrown back into the
			// telephony callback.
			SmartChatEngine.getInstance().getNetworkManager().onCellLocationChanged();
			SmartChatEngine.getInstance().getLocationManager().onCellLocationChanged();
		} catch (Exception e) {
			Logger2.info(TAG, "Exception in onCellLocationChanged ", e);
		}

	}

	@Override
	public void onMessageWaitingIndicatorChanged(boolean mwi) {
		Logger2.debug(TAG, "Enter onMessageWaitingIndicatorChanged mwi = " + mwi);
		Logger2.debug(TAG, "Enter onMessageWaitingIndicatorChanged reset the MWIRecv flag");
		// The mwi value is only logged; any indicator change stops the SOC timer when pull-back
		// service is enabled.
		if (RegistrationRules.isPullBackServiceEnabled())
			RegistrationRules.stopSocTimer();
	}

	/**
	 * Every state other than STATE_IN_SERVICE, including emergency only, counts as unavailable.
	 * Availability is updated and listeners notified before the CELLULAR_SERVICE_STATUS broadcast.
	 * lastServiceState is compared and updated next, and the network_service_state broadcast goes
	 * out last.
	 */
	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
			CellularSignalListener.serviceAvailable = true;
		} else
			CellularSignalListener.serviceAvailable = false;
		updateCellularServiceListeners();
		roaming = serviceState.getRoaming();
		Context mContext = AppContext.getContext();
		Logger2.info(TAG, "Broadcast isCellularServiceAvailable " + serviceAvailable);
		Intent intent2 = new Intent("CELLULAR_SERVICE_STATUS");
		intent2.putExtra("isCellularServiceAvailable", serviceAvailable);
		AppContext.getContext().sendBroadcast(intent2);
		if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
			Logger2.debug(TAG, "STATE_IN_SERVICE ");
		} else if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE) {
			Logger2.debug(TAG, "STATE_OUT_OF_SERVICE ");
		} else if (serviceState.getState() == ServiceState.STATE_POWER_OFF) {
			Logger2.debug(TAG, "STATE_POWER_OFF ");
		} else if (serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY) {
			Logger2.debug(TAG, "STATE_EMERGENCY_ONLY ");
		}
		
		// Taken only on a move into service from another state or from the initial -1. If service
		// is not yet active, a missing or empty subscriber ID starts the repeating IMSI alarm.
		// With an ID present, the activation screen opens only when isServiceActive or
		// SipService.registered is true at that point.
		if (lastServiceState != ServiceState.STATE_IN_SERVICE
				&& serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
			lastServiceState = serviceState.getState();
			Logger2.debug(TAG, "Last state was not in service ");
			Logger2.debug(TAG,
					"!ServiceActivationUtil.isServiceActive(mContext):  "
							+ !ServiceActivationUtil.isServiceActive(mContext));
			if (!ServiceActivationUtil.isServiceActive(mContext)) {
				Logger2.debug(TAG, "Previous state was not in service and new state is in service ");
				String imsi = TelephonyInfo.getInstance(mContext).getSubscriberId2(0);
				if (imsi == null || imsi.equals("")) {
					startAlarmForImsi(mContext);
				} else {
					if (ServiceActivationUtil.isServiceActive(mContext) || SipService.registered) {
						Logger2.debug(TAG, "Starting ServiceActivationStart");
						AppLibBridge.AppLibInterface libIntf = AppLibBridge.appInterface;
						if (libIntf != null) {
							libIntf.startServiceActivationStartActivity(mContext, true);
						} else {
							Logger2.error(TAG, "AppLibIntf.mAppInstance == null");
						}

					}
				}
			}
		} else {
			// Reached on every other callback, including repeated in-service reports. Out of
			// service, power off and emergency only cancel any IMSI alarm so it stops firing.
			Logger2.info(TAG, "Last state was : " + lastServiceState + " and new state is "
					+ serviceState.getState());
			lastServiceState = serviceState.getState();
			if (lastServiceState == ServiceState.STATE_OUT_OF_SERVICE
					|| lastServiceState == ServiceState.STATE_POWER_OFF
					|| lastServiceState == ServiceState.STATE_EMERGENCY_ONLY) {
				stopAlarmForImsi(mContext);
			}
		}
		mContext.sendBroadcast(new Intent(
				TAG + ".network_service_state"));
		super.onServiceStateChanged(serviceState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Only this key is handled; while the setting is off the listener is unsubscribed, so the
		// static snapshots stop updating.
		if ("WIFI_CALLING_SETTINGS_PREFS".equals(key)) {
			if (WifiCallingPrefs.getWifiCallingSettings()) {
				Logger2.info(TAG, "onSharedPreferenceChanged() WFC is on");
				listenForPhoneStateEvents();
			} else {
				Logger2.info(TAG, "onSharedPreferenceChanged() WFC is off");
				stopListeningForEvents2();
			}
		}

	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		int signalStrength1;
		int signalStrength2;
		Logger2.debug(TAG, "onSignalStrengthsChanged " + signalStrength);
		// GSM reports an ASU value where 99 means unknown and maps to -200; otherwise dBm = 2*ASU
		// - 113, so ASU 20 gives 20*2-113 = -73.
		if (signalStrength.isGsm()) {
			signalStrength1 = signalStrength.getGsmSignalStrength();
			Logger2.debug(TAG, "onSignalStrengthsChanged: gsmSignalStrength " + signalStrength1);
			if (signalStrength1 != 99) {
				signalStrength1 = signalStrength1 * 2 - 113;
			} else {
				signalStrength1 = -200;
			}
		} else {
			signalStrength1 = signalStrength.getCdmaDbm();
			Logger2.debug(TAG, "onSignalStrengthsChanged: cdmaSignalStrength " + signalStrength1);
		}

		// get CellInfo signal strength
		signalStrength2 = getCellInfoSignalStrength();
		networkType = ((TelephonyManager) SmartChatApplication.getContext().getSystemService(
				Context.TELEPHONY_SERVICE)).getNetworkType();
		Logger2.debug(TAG, "onSignalStrengthsChanged: signalStrength1 " + signalStrength1
				+ " signalStrength2 " + signalStrength2);
		// On LTE prefer the CellInfo value whenever it is valid;
		// otherwise fall back to it only when signalStrength1 is invalid
		if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
			if (signalStrength2 != -200) {
				signalStrength1 = signalStrength2;
			}
		} else {
			// On a non-LTE network with GSM ASU 99 and a registered cell at -85, the result is
			// -85. On LTE with -73 from SignalStrength and -95 from CellInfo, -95 is used.
			if (signalStrength1 == -200) {
				signalStrength1 = signalStrength2;
			}
		}

		// Reset before averaging so an invalid reading reports -200 instead of the previous
		// average; signalAverage itself is not cleared here.
		savedSignalStrength = -200;

		if (signalStrength1 != -200) {
			signalAverage.addSample(signalStrength1);
			savedSignalStrength = signalAverage.average();
			Logger2.debug(TAG, "onSignalStrengthsChanged: Average RSSI " + signalAverage);
		}
		Logger2.debug(TAG, "onSignalStrengthsChanged: savedSignalStrength " + savedSignalStrength
				+ " savedNetworkType " + networkType);

		super.onSignalStrengthsChanged(signalStrength);
	}

	/**
	 * Cancels any earlier alarm for the same PendingIntent, then broadcasts the IMSI_ALARM action
	 * every 2000 ms starting 2 s from now. RTC_WAKEUP lets the alarm fire while the device sleeps,
	 * and it repeats until stopAlarmForImsi cancels it.
	 */
	public static void startAlarmForImsi(Context ctx) {
		Logger2.debug(TAG, "Enter startAlarmForImsi");
		String appPkgName = PhoneUtils.getAppPackageName();
		if (ctx != null) {
			Intent imsiAlarmIntent = new Intent(appPkgName + ".IMSI_ALARM");
			// Create pending intent that broadcasts the IMSI alarm
			PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, imsiAlarmIntent, 0);
			// Get instance of AlarmManager from Context ctx
			AlarmManager mManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			mManager.cancel(pi);
			mManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000,
					2000, pi);
		}

	}

	public void removeCellularStateListener(CellularServiceListener listener) {
		Logger2.info(TAG, "Enter removeCellularStateListener");
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public void startWfcListening() {
		if (WifiCallingPrefs.getWifiCallingSettings()) {
			listenForPhoneStateEvents();
		}
	}

	/**
	 * The contains check keeps each listener registered once, so it is notified once per
	 * service-state callback.
	 */
	public void addCellularStateListener(CellularServiceListener listener) {
		Logger2.info(TAG, "Enter addCellularStateListener");
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
}
