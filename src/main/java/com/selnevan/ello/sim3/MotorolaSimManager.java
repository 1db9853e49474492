/*
 * Acts as a singleton DeviceManager for a fixed set of dual-SIM handsets, exposing per-SIM
 * telephony data, SMS sending and calling. On construction it queries the call log and, when SMS
 * is enabled, the SMS and MMS providers, recording which SIM-identifying column each one has.
 * Per-SIM string and state lookups call hidden TelephonyManager methods by reflection, passing
 * either a subscription id or a slot index. Slot-based operations first turn the slot into a
 * subscription id through the ISub service's getSubId. getInstance must run before the other
 * methods, because it sets the shared DeviceManager.context that the telephony helpers and
 * sendTextMessage read.
 */
package com.selnevan.ello.sim3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Dual-SIM {@link DeviceManager} for Motorola, Intex and Gionee models, using
 * hidden telephony interfaces through reflection.
 */
public class MotorolaSimManager extends DeviceManager {

	private static final String TAG = "SmartChat:MotorolaTDM";

	/**
	 * Singleton created on the first getInstance call and returned on every later one; it is
	 * package-visible.
	 */
	static MotorolaSimManager instance5 = null;

	/**
	 * Resolved on the first send and cached for the process. Its signature depends on the SDK
	 * level, so only one variant is ever looked up.
	 */
	private static Method sendTextMethod;

	private static Object smsService;

	/**
	 * Obtained lazily from "isub" by getStatusForCode; slotSubService is a separate handle from
	 * the same service, used only by getSubIdForId.
	 */
	private static Object subService;

	private static Method getSubIdMethod;

	/**
	 * Remains "" when SMS is disabled or no candidate column exists. getStatusName returns it.
	 */
	private String smsSubscriptionColumn = "";

	private String smsSimSlotKey = "sim_slot";

	private String smsPhoneIdKey = "phone_id";

	private String smsSubIdKey = "sub_id";

	private String smsSimIdKey = "sim_id";

	/**
	 * Remains "" when the call log has none of the candidate columns. getTypeName returns it.
	 */
	private String callLogSubscriptionColumn = "";

	private String callLogSimNumKey = "simnum";

	private String callLogSubIdKey = "subscription_id";

	private String callLogSimIdAltKey = "simid";

	private String callLogSimIdKey = "sim_id";

	private String mmsSimSlotKey = "sim_slot";

	private String mmsPhoneIdKey = "phone_id";

	private String mmsSubIdKey = "sub_id";

	private String mmsSimIdKey = "sim_id";

	/**
	 * Set to iccidKey only when the call log has that column, otherwise "". getName returns it.
	 */
	String simSerialColumn = "";

	String iccidKey = "iccid";

	private static Object slotSubService;

	private static Method getSlotIdMethod;

	/**
	 * Each probe catches and logs its own exceptions, so a failed query leaves that column name
	 * empty instead of aborting construction.
	 */
	private MotorolaSimManager() {
		detectCallLogColumn();
		// The SMS and MMS providers are only queried when the app reports SMS as enabled.
		if(AppLibBridge.getAppLib().isSmsEnabled()) {
			detectMmsColumns();
			detectSmsColumns();
		}
		detectCallLogIccidColumn();
	}

	/**
	 * Returns the shared instance of this {@link DeviceManager}, storing the
	 * given context for later use.
	 *
	 * @param context
	 *            An {@link android.content.Context}.
	 * @return An Instance of DeviceManager
	 */
	public synchronized static DeviceManager getInstance(final Context context) {
		// The context is replaced on every call, even when the instance already exists. The most
		// recent caller's context is therefore the one used by later lookups.
		DeviceManager.context = context;
		if (null != instance5) {
			return instance5;
		}

		// The method is synchronized, so two concurrent first calls cannot build two instances.
		instance5 = new MotorolaSimManager();
		return instance5;
	}

	/**
	 * Detecting the column key that support Multiple SIM for CallLogs
	 */
	private void detectCallLogColumn() {
		Cursor cursor = null;
		try {
			final String[] projection = null;
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = null;

			// A null projection returns all columns, so getColumnIndex can test whether a column
			// exists. No row is ever read.
			cursor = AppContext
					.getContext()
					.getContentResolver()
					.query(android.provider.CallLog.Calls.CONTENT_URI,
							projection, selection, selectionArgs, sortOrder);

			if (cursor != null) {

				final int simNumIndx = cursor.getColumnIndex(callLogSimNumKey);
				final int subIdIndx = cursor.getColumnIndex(callLogSubIdKey);
				final int simIdIndxAlt = cursor.getColumnIndex(callLogSimIdAltKey);
				final int simIdIndx = cursor.getColumnIndex(callLogSimIdKey);

				// First match wins, in the order simnum, subscription_id, simid, sim_id. For
				// example, a call log having both subscription_id and sim_id yields
				// subscription_id.
				if (simNumIndx != -1) {
					callLogSubscriptionColumn = callLogSimNumKey;
				} else if (subIdIndx != -1) {
					callLogSubscriptionColumn = callLogSubIdKey;
				} else if (simIdIndxAlt != -1) {
					callLogSubscriptionColumn = callLogSimIdAltKey;
				} else if (simIdIndx != -1) {
					callLogSubscriptionColumn = callLogSimIdKey;
				}
			}
		} catch (final Exception ex) {
			// Any query failure, such as a SecurityException when call log permission is missing,
			// is only logged and the column name stays "".
			Logger.error(TAG, ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Detects whether the call log has an ICCID column.
	 */
	private void detectCallLogIccidColumn() {
		Cursor cursor = null;
		try {
			final String[] projection = null;
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = null;

			cursor = AppContext
					.getContext()
					.getContentResolver()
					.query(android.provider.CallLog.Calls.CONTENT_URI,
							projection, selection, selectionArgs, sortOrder);

			if (cursor != null) {
				// getColumnIndex returns -1 when the column is absent, leaving simSerialColumn at
				// "".
				final int iccidIndx = cursor.getColumnIndex(iccidKey);
				if (iccidIndx != -1) {
					simSerialColumn = iccidKey;
				}
			}
		} catch (final Exception ex) {
			Logger.error(TAG, ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Probes the MMS provider for the multi-SIM column keys; the result is not stored.
	 */
	private void detectMmsColumns() {
		Cursor cursor = null;
		try {
			final String[] projection = null;
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = null;

			cursor = AppContext
					.getContext()
					.getContentResolver()
					.query(Uri.parse("content://mms/"), projection,
							selection, selectionArgs, sortOrder);

			if (cursor != null) {
				cursor.getColumnIndex(mmsSimSlotKey);
				cursor.getColumnIndex(mmsPhoneIdKey);
				cursor.getColumnIndex(mmsSubIdKey);
				cursor.getColumnIndex(mmsSimIdKey);
			}
		} catch (final Exception ex) {
			Logger.error(TAG, ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Detecting the column key that support Multiple SIM for SMSs
	 */
	private void detectSmsColumns() {
		Cursor cursor = null;
		try {
			final String[] projection = null;
			final String selection = null;
			final String[] selectionArgs = null;
			final String sortOrder = null;

			cursor = AppContext
					.getContext()
					.getContentResolver()
					.query(Uri.parse("content://sms/"), projection, selection,
							selectionArgs, sortOrder);

			if (cursor != null) {
				final int simSlotIndx = cursor.getColumnIndex(smsSimSlotKey);
				final int phoneIdIndx = cursor.getColumnIndex(smsPhoneIdKey);
				final int subIdIndx = cursor.getColumnIndex(smsSubIdKey);
				final int simIdIndx = cursor.getColumnIndex(smsSimIdKey);

				// Checked in the order sim_slot, phone_id, sub_id, sim_id. The first column
				// present becomes the SMS subscription column.
				if (simSlotIndx != -1) {
					smsSubscriptionColumn = smsSimSlotKey;
				} else if (phoneIdIndx != -1) {
					smsSubscriptionColumn = smsPhoneIdKey;
				} else if (subIdIndx != -1) {
					smsSubscriptionColumn = smsSubIdKey;
				} else if (simIdIndx != -1) {
					smsSubscriptionColumn = smsSimIdKey;
				}
			}
		} catch (final Exception ex) {
			Logger.error(TAG, ex.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public String getTypeName () {
		return callLogSubscriptionColumn;
	}

	@Override
	public String getStatusName () {
		return smsSubscriptionColumn;
	}

	@Override
	public boolean isSupported() {
		Logger.debug(TAG, "Enter Dual SIM");

		// Brand and model are lowercased and trimmed before comparison. Any listed brand combined
		// with any listed model matches; for example, brand "Motorola " with model "XT1068"
		// returns true.
		return (("motorola".equals(Build.BRAND.toLowerCase().trim())
				|| "intex".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())
				|| "Gionee".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())) && ("xt1068"
				.equals(Build.MODEL.toLowerCase().trim())
				|| "motoe2(4g-lte)".equals(Build.MODEL.toLowerCase().trim())
				|| "cloud 4g star".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
			|| "F103".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())));
	}

	@Override
	public String getNumberForId(long simId) {
		Logger.debug(TAG, "getSimOperatorBySubscriptionId : subscriptionId : "
				+ simId);
		// Returns getSimOperator for the given subscription id, or null when the helper cannot
		// obtain it.
		return this.getTelephonyStringBySubId("getSimOperator", simId);
	}

	@Override
	public String getBodyForId(long simId) {
		Logger.debug(TAG, "getSubscriberIdBySubscriptionId : subscriptionId : "
				+ simId);
		return this.getTelephonyStringBySubId("getSimOperatorName", simId);
	}

	@Override
	public int getIntForCode(int code) {
		// Calls the hidden getSimState(int) on TelephonyManager. It returns 0 when the service or
		// method is missing, or when the call fails with RemoteException or NullPointerException.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null) {
			return 0;
		}

		Method method = ReflectUtils.findMethod(tm.getClass(), "getSimState", int.class);
		if(method == null) {
			return 0;
		}
		try {
				// The reflective result is unboxed from Integer.
				return ((Integer) method.invoke(tm, code)).intValue();
		} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new ReflectException(e);
		} catch (InvocationTargetException e) {
				if(e.getCause() instanceof RemoteException) {
						return 0;
				} else if (e.getCause() instanceof NullPointerException) {
						return 0;
				} else {
						throw new RuntimeException(e.getCause());
				}
		}
	}

	@Override
	public int getStatusForCode(int code) {
		Logger.debug(TAG, "getSubscriptionId : slotId : " + code);
		try {
			// Both the service handle and the method are resolved once and then reused by every
			// later call.
			if (subService == null) {
				subService = getServiceInterface(
						"isub", "com.android.internal.telephony.ISub");
			}
			if (getSubIdMethod == null) {
				getSubIdMethod = ReflectUtils.findMethod(
						subService.getClass(), "getSubId", int.class);
			}
			// getSubId returns an array of subscription ids. The first element is cast to int, and
			// a null array gives -1.
			long[] subIds = (long[]) getSubIdMethod.invoke(subService, code);
			return subIds != null ? (int) subIds[0] : -1;
		} catch (final ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			Logger.debug(TAG, "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (final InvocationTargetException e) {
			Logger.debug(TAG, "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (final Exception ex) {
			Logger.debug(TAG, "Exception");
			ex.getMessage();
			throw ex;
		}
	}

	@Override
	public String getDisplayNameForId(long simId) {
		Logger.debug(TAG, "getSimCountryIsoBySubscriptionId : subscriptionId : "
				+ simId);
		return this.getTelephonyStringBySubId("getSimCountryIso", simId);
	}

	@Override
	public String getName() {
		return simSerialColumn;
	}

	public boolean sendTextMessage(String destinationAddress,
			String serviceCenterAddress, String message,
			PendingIntent sentIntent, PendingIntent deliveryIntent,
			int simSlot) {
		Logger.debug(TAG, "sendTextMessage : " + destinationAddress + "---"
				+ serviceCenterAddress + "---" + message + " simSlot : "
				+ simSlot);

		// The slot becomes a subscription id before the ISms call. A -1 from getStatusForCode is
		// passed on as-is.
		long subscriptionId = getStatusForCode(simSlot);

		Logger.debug(TAG, "subscriptionId : " + subscriptionId + "");
		try {
			if (smsService == null) {
				smsService = getServiceInterface(
						"isms", "com.android.internal.telephony.ISms");
			}
			// Below SDK 18 the six-argument sendTextForSubscriber is used. From 18 on, a
			// seven-argument form is used that takes the calling package name right after the
			// subscription id.
			if (Build.VERSION.SDK_INT < 18) {
				if (sendTextMethod == null) {
					sendTextMethod = ReflectUtils.findMethod(
							smsService.getClass(), "sendTextForSubscriber",
							long.class, String.class, String.class,
							String.class, PendingIntent.class,
							PendingIntent.class);
				}
				sendTextMethod.invoke(smsService,
						subscriptionId, destinationAddress,
						serviceCenterAddress, message, sentIntent,
						deliveryIntent);
			} else {
				if (sendTextMethod == null) {
					sendTextMethod = ReflectUtils.findMethod(
							smsService.getClass(), "sendTextForSubscriber",
							long.class, String.class, String.class,
							String.class, String.class, PendingIntent.class,
							PendingIntent.class);
				}
				sendTextMethod.invoke(smsService, subscriptionId,
						context.getPackageName(), destinationAddress,
						serviceCenterAddress, message, sentIntent,
						deliveryIntent);
			}
			// The result is true once the invoke returns. Failures surface only as exceptions, so
			// false is never returned here.
			return true;
		} catch (final ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			Logger.debug(TAG, "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (final InvocationTargetException e) {
			Logger.debug(TAG, "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (final Exception ex) {
			Logger.debug(TAG, "Exception");
			ex.getMessage();
			throw ex;
		}
	}

	@Override
	public int getSubIdForId(long simId) {
		Logger.debug(TAG, "getSlotId : subscriptionId : " + simId);
		try {
			if (slotSubService == null) {
				slotSubService = getServiceInterface(
						"isub", "com.android.internal.telephony.ISub");
			}
			if (getSlotIdMethod == null) {
				getSlotIdMethod = ReflectUtils.findMethod(
						slotSubService.getClass(), "getSlotId", long.class);
			}
			// The returned Object is cast to Integer and unboxed into the slot index.
			return (int) getSlotIdMethod.invoke(slotSubService, simId);
		} catch (final ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			Logger.debug(TAG, "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (final InvocationTargetException e) {
			Logger.debug(TAG, "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (final Exception ex) {
			Logger.debug(TAG, "Exception");
			ex.getMessage();
			throw ex;
		}
	}

	@Override
	public String getTypeNameForId(long simId) {
		Logger.debug(TAG,
				"getNetworkCountryIsoBySubscriptionId : subscriptionId : "
						+ simId);
		return this.getTelephonyStringBySubId("getNetworkCountryIso", simId);
	}

	@Override
	public String getThreadNameForId(long simId) {
		Logger.debug(TAG, "getSubscriberIdBySubscriptionId : subscriptionId : "
				+ simId);
		return this.getTelephonyStringBySubId("getSubscriberId", simId);
	}

	@Override
	public String getAddressForId(long simId) {
		Logger.debug(TAG, "getSimSerialNumber : subscriptionId : " + simId);
		return this.getTelephonyStringBySubId("getSimSerialNumber", simId);
	}

	@Override
	public String getStatusNameForId(long simId) {
		Logger.debug(TAG,
				"getNetworkOperatorBySubscriptionId : subscriptionId : "
						+ simId);
		return this.getTelephonyStringBySubId("getNetworkOperator", simId);
	}

	@Override
	public boolean sendMultipartText(String destinationAddress,
			String serviceCenterAddress, ArrayList<String> message,
			ArrayList<PendingIntent> sentIntent,
			ArrayList<PendingIntent> deliveryIntent, int simSlot) {
		// Each part goes out as a separate text, with the sent and delivery intents at the same
		// index. Both intent lists must be at least as long as the message list.
		int pSize = message.size();
		boolean isSend = false;

		Logger.info(TAG, "Send Multipart Message : " + destinationAddress + "===="
				+ serviceCenterAddress);
		for (int i = 0; i < pSize; i++) {
			PendingIntent pi = sentIntent.get(i);
			PendingIntent dpi = deliveryIntent.get(i);
			isSend = sendTextMessage(destinationAddress, serviceCenterAddress,
					message.get(i), pi, dpi, simSlot);
		}
		// The result is that of the last part sent. An empty message list returns false.
		return isSend;
	}

	@Override
	public boolean handleIntent(Intent intent) {
		final Bundle extras = intent.getExtras();
		// A missing extras bundle or missing "simSlot" key counts as slot 0. Only slot 1 returns
		// true.
		int simSlot = extras != null ? extras.getInt("simSlot") : 0;
		return (simSlot == 1 ? true : false);
	}

	/**
	 * Looks up a TelephonyManager method that takes a long subscription id and calls it. It
	 * returns null when there is no TelephonyManager or no such method, or when the call fails
	 * with RemoteException or NullPointerException. Other failures inside the call become a
	 * RuntimeException, and access or argument errors become a ReflectException.
	 */
	protected String getTelephonyStringBySubId(String methodName, long simId) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null) {
			return null;
		}

		Method method = ReflectUtils.findMethod(tm.getClass(), methodName, long.class);
		if(method == null) {
			return null;
		}
		try {
				return (String) method.invoke(tm, simId);
		} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new ReflectException(e);
		} catch (InvocationTargetException e) {
				if(e.getCause() instanceof RemoteException) {
						return null;
				} else if (e.getCause() instanceof NullPointerException) {
						return null;
				} else {
						throw new RuntimeException(e.getCause());
				}
		}
	}

	/**
	 * Same lookup and failure handling as getTelephonyStringBySubId, but for methods that take an
	 * int slot index.
	 */
	protected String getTelephonyStringBySlot(String methodName, int simId) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null) {
			return null;
		}

		Method method = ReflectUtils.findMethod(tm.getClass(), methodName, int.class);
		if(method == null) {
			return null;
		}
		try {
				return (String) method.invoke(tm, simId);
		} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new ReflectException(e);
		} catch (InvocationTargetException e) {
				if(e.getCause() instanceof RemoteException) {
						return null;
				} else if (e.getCause() instanceof NullPointerException) {
						return null;
				} else {
						throw new RuntimeException(e.getCause());
				}
		}
	}

	@Override
	public void sendMessage(final Context context, final String num, int simSlot) {
		Logger.info(TAG, "initiateCall : num : " + num + " simSlot : " + simSlot);

		if (num == null) {
			return;
		}

		// This call can throw when the ISub service or getSubId cannot be reached, since
		// getStatusForCode does not catch that.
		int callLogSubscriptionId = getStatusForCode(simSlot);

		Logger.info(TAG, "callLogSubscriptionId : " + callLogSubscriptionId + " callLogSubscriptionColumn : " + getTypeName());

		try {
			final String number;
			String uri;
			// Each '#' is percent-encoded so Uri.parse does not read it as the start of a
			// fragment. For example, "*123#" becomes "*123%23".
			if (num.contains("#")) {
				uri = num.replace("#", Uri.encode("#"));
			} else {
				uri = num;
			}
			number = uri;
			final Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number));

			// The simSlot extra is attached only when the slot maps to a subscription, meaning
			// getSubId did not return null.
			if (-1 != callLogSubscriptionId) {
				intent.putExtra("simSlot", simSlot);
			}

			// NEW_TASK is required because the activity is started from the application context
			// rather than from an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			AppContext.getContext().startActivity(intent);
			Analytics.onCallStarted();
		} catch (final android.content.ActivityNotFoundException ex) {
			Logger.error("Calling a Phone Number", "Call failed" + ex.toString());
		}
	}

	@Override
	public String getNameForId(long simId) {
		Logger.debug(TAG, "getLine1NumberBySubscriberId : subscriptionId : "
				+ simId);
		// Returns the line number for the subscription through the hidden
		// getLine1NumberForSubscriber method, or null when unavailable.
		return this.getTelephonyStringBySubId("getLine1NumberForSubscriber", simId);
	}

	@Override
	public String getNameForCode(int code) {
		Logger.debug(TAG, "getDeviceIdBySlotId : simSlot : " + code);
		// Uses the slot-based helper, so it resolves getDeviceId(int) rather than a
		// subscription-id variant.
		return this.getTelephonyStringBySlot("getDeviceId", code);
	}

}
