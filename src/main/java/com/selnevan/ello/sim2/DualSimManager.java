/*
 * Reads SIM and network details per SIM slot or subscription id, sends SMS on a chosen SIM and
 * places calls with a slot hint, on a fixed set of brand and model pairs. It reaches hidden
 * telephony interfaces through reflection. The constructor probes the call log and SMS providers
 * once, so getTypeName, getStatusName and getName can report which column tags a row with its SIM.
 * getInstance keeps one shared instance. The messaging and calling paths first turn a slot into a
 * subscription id with getStatusForCode, and reflected services and methods are cached in static
 * fields shared by every call.
 */
package com.selnevan.ello.sim2;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Dual SIM handling through hidden telephony APIs, used on a few Micromax, Sony, Intex,
 * Asus and Xiaomi models.
 */
public class DualSimManager extends DeviceManager {
	/**
	 * Starts empty and is set by findSmsSimColumn to the first SMS key found in the SMS provider.
	 * It stays empty when no key matches, the query fails, or SMS is disabled at construction.
	 * Returned by getStatusName.
	 */
	private String smsSimColumn;
	private String smsSlotKey;
	private String smsPhoneIdKey;
	private String smsSubIdKey;
	private String smsSimIdKey;
	/**
	 * Starts empty and is set by findCallLogSimColumn to the first matching call log key. It stays
	 * empty if none is present. Returned by getTypeName.
	 */
	private String callLogSimColumn;
	private String callSimNumKey;
	private String callSubIdKey;
	private String callSimIdKey;
	private String callLogSimIdKey;
	private String mmsSlotKey;
	private String mmsPhoneIdKey;
	private String mmsSubIdKey;
	private String mmsSimIdKey;
	/**
	 * Becomes "iccid" only when the call log exposes that column, otherwise it stays empty.
	 * Returned by getName.
	 */
	String iccidColumn;
	String iccidKey;

	/**
	 * Calls TelephonyManager.getSimCountryIso(long) reflectively for the subscription id. The
	 * result is null when the manager or method is missing, or when the call fails with
	 * RemoteException or NullPointerException.
	 */
	@Override
	public String getDisplayNameForId(long idInt) {
		Log2.debug("SmartChat:MicromaxTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + idInt);

		return getTelephonyStringForSubId("getSimCountryIso", idInt);
	}

	@Override
	public String getThreadNameForId(long idInt) {
		Log2.debug("SmartChat:MicromaxTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + idInt);

		return getTelephonyStringForSubId("getSubscriberId", idInt);
	}

	/**
	 * Unlike the other getters, this one passes a slot index to the int overload of getDeviceId
	 * through getTelephonyStringForSlot, not a subscription id.
	 */
	@Override
	public String getNameForCode(int code) {
		Log2.debug("SmartChat:MicromaxTDM", "getDeviceIdBySlotId : simSlot : " + code);

		return getTelephonyStringForSlot("getDeviceId", code);
	}

	@Override
	public String getNameForId(long idInt) {
		Log2.debug("SmartChat:MicromaxTDM", "getLine1NumberBySubscriberId : subscriptionId : " + idInt);

		return getTelephonyStringForSubId("getLine1NumberForSubscriber", idInt);
	}

	@Override
	public String getNumberForId(long idInt) {
		Log2.debug("SmartChat:MicromaxTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + idInt);

		return getTelephonyStringForSubId("getSimOperator", idInt);
	}

	@Override
	public String getBodyForId(long idInt) {
		Log2.debug("SmartChat:MicromaxTDM", "getSimOperatorNameBySubscriptionId : subscriptionId : " + idInt);

		return getTelephonyStringForSubId("getSimOperatorName", idInt);
	}

	@Override
	public String getAddressForId(long idInt) {
		Log2.debug("SmartChat:MicromaxTDM", "getSimSerialNumber : subscriptionId : " + idInt);

		return getTelephonyStringForSubId("getSimSerialNumber", idInt);
	}

	@Override
	public String getStatusNameForId(long idInt) {
		Log2.debug("SmartChat:MicromaxTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + idInt);

		return getTelephonyStringForSubId("getNetworkOperator", idInt);
	}

	@Override
	public String getTypeNameForId(long idInt) {
		Log2.debug("SmartChat:MicromaxTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + idInt);

		return getTelephonyStringForSubId("getNetworkCountryIso", idInt);
	}

	/**
	 * Looked up once, with the signature that matches the running API level, then reused by every
	 * later send.
	 */
	private static Method sendTextMethod;
	private static Object smsService;

	/**
	 * Turns the slot into a subscription id and invokes ISms.sendTextForSubscriber on it. It
	 * returns true whenever the invoke completes, so every failure surfaces as an exception rather
	 * than false. Reflection failures become ReflectException, and an exception thrown inside the
	 * service method is unwrapped and rethrown as a RuntimeException around its cause.
	 */
	public boolean sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent, int simSlot) {
		Log2.debug("SmartChat:MicromaxTDM", "sendTextMessage : " + destinationAddress + "---" + scAddress + "---" + text
				+ " simSlot : " + simSlot);

		// A slot with no subscription yields -1, which is passed on unchanged as the long id.
		long subscriptionId = getStatusForCode(simSlot);

		Log2.debug("SmartChat:MicromaxTDM", "subscriptionId : " + subscriptionId);

		try {
			// The binder interface is fetched on first use and kept in a static field for later
			// sends.
			if (smsService == null)
				smsService = getServiceInterface("isms", "com.android.internal.telephony.ISms");
			// Before API 18 ISms.sendTextForSubscriber has no calling package argument
			if (Build.VERSION.SDK_INT < 18) {
				if (this.sendTextMethod == null) {
					this.sendTextMethod = ReflectUtils.findMethod(this.smsService.getClass(), "sendTextForSubscriber",
							new Class[] { Long.TYPE, String.class, String.class, String.class, PendingIntent.class,
									PendingIntent.class });
				}

				this.sendTextMethod.invoke(this.smsService,
						new Object[] { Long.valueOf(subscriptionId), destinationAddress, scAddress, text, sentIntent,
								deliveryIntent });
			} else {
				if (this.sendTextMethod == null) {
					this.sendTextMethod = ReflectUtils.findMethod(this.smsService.getClass(), "sendTextForSubscriber",
							new Class[] { Long.TYPE, String.class, String.class, String.class, String.class,
									PendingIntent.class, PendingIntent.class });
				}

				// On API 18 and later the calling package goes second, right after the
				// subscription id.
				this.sendTextMethod.invoke(this.smsService, new Object[] { Long.valueOf(subscriptionId),
						context.getPackageName(), destinationAddress, scAddress, text, sentIntent, deliveryIntent });
			}

			return true;
		} catch (ClassNotFoundException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (NoSuchMethodException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (IllegalAccessException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Runtime Exception");
			e.getMessage();
			// The service's own failure is passed on as the cause, not the reflection wrapper.
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			Log2.debug("SmartChat:MicromaxTDM", "Exception");
			e.getMessage();

			throw e;
		}
	}

	/**
	 * Both services come from the same "isub" name but are cached separately, one per lookup
	 * method.
	 */
	private static Object subIdService;
	private static Object subSlotService;
	private static Method getSubIdMethod;
	private static Method getSlotIdMethod;
	/**
	 * Asks ISub.getSubId(int) for the slot's subscription ids and returns only the first, cast to
	 * int. For example, a slot returning {3} yields 3, and a null array yields -1. An empty array
	 * throws on the index, and the last catch rethrows that exception.
	 */
	@Override
	public int getStatusForCode(int code) {
		Log2.debug("SmartChat:MicromaxTDM", "getSubscriptionId : slotId : " + code);

		try {
			if (subIdService == null)
				subIdService = getServiceInterface("isub", "com.android.internal.telephony.ISub");
			if (getSubIdMethod == null) {
				getSubIdMethod = ReflectUtils.findMethod(subIdService.getClass(), "getSubId", new Class[] { Integer.TYPE });
			}

			long[] subId = (long[]) getSubIdMethod.invoke(subIdService, new Object[] { Integer.valueOf(code) });
			if (subId != null) {
				return (int) subId[0];
			}
			return -1;
		} catch (ClassNotFoundException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (NoSuchMethodException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (IllegalAccessException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			Log2.debug("SmartChat:MicromaxTDM", "Exception");
			e.getMessage();
			throw e;
		}

	}

	/**
	 * Maps a subscription id back to its slot with ISub.getSlotId(long) and unboxes the Integer
	 * result. Exceptions are translated the same way as in getStatusForCode.
	 */
	@Override
	public int getSubIdForId(long idInt) {
		Log2.debug("SmartChat:MicromaxTDM", "getSlotId : subscriptionId : " + idInt);

		try {
			if (subSlotService == null) {
				subSlotService = getServiceInterface("isub", "com.android.internal.telephony.ISub");
			}
			if (getSlotIdMethod == null) {
				getSlotIdMethod = ReflectUtils.findMethod(subSlotService.getClass(), "getSlotId", new Class[] { Long.TYPE });
			}

			int subId = 0;
			subId = ((Integer) getSlotIdMethod.invoke(subSlotService, new Object[] { Long.valueOf(idInt) }))
					.intValue();

			return subId;
		} catch (ClassNotFoundException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (NoSuchMethodException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (IllegalAccessException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Non-Runtime Exception");
			e.getMessage();
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			Log2.debug("SmartChat:MicromaxTDM", "Runtime Exception");
			e.getMessage();
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			Log2.debug("SmartChat:MicromaxTDM", "Exception");
			e.getMessage();
			throw e;
		}
	}

	/**
	 * Returns TelephonyManager.getSimState(int) for a slot. It falls back to 0, the value of
	 * TelephonyManager.SIM_STATE_UNKNOWN, when the manager or method is missing, or when the call
	 * fails with RemoteException or NullPointerException. Any other cause is rethrown wrapped.
	 */
	@Override
	public int getIntForCode(int code) {
		// "phone" is the value of Context.TELEPHONY_SERVICE.
		TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
		if (manager == null)
			return 0;
		int simstate = 0;
		Method m = ReflectUtils.findMethod(manager.getClass(), "getSimState", new Class[] { Integer.TYPE });
		if (m == null) {
			return 0;
		}
		try {
			simstate = ((Integer) m.invoke(manager, new Object[] { Integer.valueOf(code) })).intValue();
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			if ((e.getCause() instanceof RemoteException)) {
				return 0;
			}
			if ((e.getCause() instanceof NullPointerException)) {
				return 0;
			}
			throw new RuntimeException(e.getCause());
		}

		return simstate;
	}

	/**
	 * The candidate key names must be assigned before the find methods run, because each probe
	 * reads them. The probes use AppContext.getContext(), not the static context set in
	 * getInstance.
	 */
	protected DualSimManager() {
		this.smsSimColumn = "";

		this.smsSlotKey = "sim_slot";
		this.smsPhoneIdKey = "phone_id";
		this.smsSubIdKey = "sub_id";
		this.smsSimIdKey = "sim_id";

		this.callLogSimColumn = "";

		this.callSimNumKey = "simnum";
		this.callSubIdKey = "subscription_id";
		this.callSimIdKey = "simid";
		this.callLogSimIdKey = "sim_id";

		this.mmsSlotKey = "sim_slot";
		this.mmsPhoneIdKey = "phone_id";
		this.mmsSubIdKey = "sub_id";
		this.mmsSimIdKey = "sim_id";

		this.iccidColumn = "";
		this.iccidKey = "iccid";

		// The call log probe always runs. The MMS and SMS probes run only if the app lib reports
		// SMS enabled at construction time.
		findCallLogSimColumn();

		if (AppLibBridge.getAppLib().isSmsEnabled()) {
			findMmsSimColumns();
			findSmsSimColumn();
		}
		findIccidColumn();
	}

	/**
	 * Created lazily by getInstance and then reused for the rest of the process.
	 */
	static DualSimManager instance4 = null;

	/**
	 * Each call replaces the shared static context, even when the existing instance is returned.
	 * The constructor, and with it the provider probes, runs only on the first call. The method is
	 * synchronized so two first callers cannot build two instances.
	 */
	public static synchronized DeviceManager getInstance(Context context) {
		DeviceManager.context = context;
		if (instance4 != null) {
			return instance4;
		}

		instance4 = new DualSimManager();

		return instance4;
	}

	/**
	 * Queries the whole call log with a null projection only to read its column names. Errors are
	 * logged and leave iccidColumn empty, and the cursor is closed in every case.
	 */
	private void findIccidColumn() {
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = AppContext.getContext().getContentResolver();
			cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				int iccidIndex = cursor.getColumnIndex(this.iccidKey);
				if (iccidIndex != -1) {
					this.iccidColumn = this.iccidKey;
				}
			}
		} catch (Exception e) {
			Log2.error("SmartChat:MicromaxTDM", e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Picks the SIM column of the call log by a fixed priority: simnum, then subscription_id, then
	 * simid, then sim_id.
	 */
	private void findCallLogSimColumn() {
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = AppContext.getContext().getContentResolver();
			cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				int one = cursor.getColumnIndex(this.callSimNumKey);
				int two = cursor.getColumnIndex(this.callSubIdKey);
				int three = cursor.getColumnIndex(this.callSimIdKey);
				int four = cursor.getColumnIndex(this.callLogSimIdKey);

				// The else-if chain keeps the earliest match. For example, a provider with both
				// subscription_id and sim_id gets subscription_id.
				if (one != -1) {
					this.callLogSimColumn = this.callSimNumKey;
				} else if (two != -1) {
					this.callLogSimColumn = this.callSubIdKey;
				} else if (three != -1) {
					this.callLogSimColumn = this.callSimIdKey;
				} else if (four != -1) {
					this.callLogSimColumn = this.callLogSimIdKey;
				}
			}
		} catch (Exception e) {
			Log2.error("SmartChat:MicromaxTDM", e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	// Probes the MMS provider columns; the indices found are not kept
	private void findMmsSimColumns() {
		Cursor cursor = null;
		try {
			ContentResolver cr = AppContext.getContext().getContentResolver();
			cursor = cr.query(Uri.parse("content://mms/"), null, null, null, null);
			if (cursor != null) {
				int one = cursor.getColumnIndex(this.mmsSlotKey);
				int two = cursor.getColumnIndex(this.mmsPhoneIdKey);
				int three = cursor.getColumnIndex(this.mmsSubIdKey);
				int four = cursor.getColumnIndex(this.mmsSimIdKey);
			}
		} catch (Exception e) {
			Log2.error("SmartChat:MicromaxTDM", e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Uses the same probe as the call log, over the SMS provider, with the priority sim_slot,
	 * phone_id, sub_id, then sim_id. A provider exposing phone_id and sim_id gets phone_id.
	 */
	private void findSmsSimColumn() {
		Cursor cursor = null;
		try {
			ContentResolver cr = AppContext.getContext().getContentResolver();
			cursor = cr.query(Uri.parse("content://sms/"), null, null, null, null);
			if (cursor != null) {
				int one = cursor.getColumnIndex(this.smsSlotKey);
				int two = cursor.getColumnIndex(this.smsPhoneIdKey);
				int three = cursor.getColumnIndex(this.smsSubIdKey);
				int four = cursor.getColumnIndex(this.smsSimIdKey);

				if (one != -1) {
					this.smsSimColumn = this.smsSlotKey;
				} else if (two != -1) {
					this.smsSimColumn = this.smsPhoneIdKey;
				} else if (three != -1) {
					this.smsSimColumn = this.smsSubIdKey;
				} else if (four != -1) {
					this.smsSimColumn = this.smsSimIdKey;
				}
			}
		} catch (Exception e) {
			Log2.error("SmartChat:MicromaxTDM", e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Empty string when no call log SIM column was found.
	 */
	@Override
	public String getTypeName() {
		return callLogSimColumn;
	}

	/**
	 * Empty string when no SMS SIM column was found, or SMS was disabled at construction.
	 */
	@Override
	public String getStatusName() {
		return smsSimColumn;
	}

	@Override
	public String getName() {
		return iccidColumn;
	}

	/**
	 * Requires both the brand and the model to be in the lists. Both are lowercased and trimmed,
	 * then compared ignoring case, so the literals' casing does not matter. Any listed brand
	 * combined with any listed model passes.
	 */
	@Override
	public boolean isSupported() {
		Log2.debug("SmartChat:MicromaxTDM", "Enter Dual SIM");
		if (("micromax".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())
				|| "sony".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())
				|| "Intex".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())
				|| "Asus".equalsIgnoreCase(Build.BRAND.toLowerCase().trim())
				|| "Xiaomi".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()))
				&& ("micromax e471".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
						|| "Redmi 2 Prime".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
						|| "E2363".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
						|| "E471".equalsIgnoreCase(Build.MODEL.toLowerCase().trim())
						|| "ASUS_Z00AD".equalsIgnoreCase(Build.MODEL.toLowerCase().trim()))) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a CALL intent aimed at the telecom package for the number on the given slot. A null
	 * number returns without doing anything, and a missing call activity is only logged.
	 */
	@Override
	public void sendMessage(Context paramContext, String paramString, int paramInt) {
		Log2.info("SmartChat:MicromaxTDM", "initiateCall : num : " + paramString + " simSlot : " + paramInt);
		if (paramString == null) {
			return;
		}
		int callLogSubscriptionId = getStatusForCode(paramInt);
		Log2.info("SmartChat:MicromaxTDM", "callLogSubscriptionId : " + callLogSubscriptionId + " callLogSubscriptionColumn : "
				+ getTypeName());
		try {
			// A raw '#' would end the tel: URI at a fragment, so it is sent as %23.
			if (paramString.contains("#"))
				paramString = paramString.replace("#", Uri.encode("#"));
			Intent localIntent = new Intent("android.intent.action.CALL");
			localIntent.setPackage("com.android.server.telecom");
			localIntent.setData(Uri.parse("tel:" + paramString));
			// The simSlot extra is added only when the slot resolved to a subscription, which
			// means getStatusForCode did not return -1.
			if (-1 != callLogSubscriptionId) {
				localIntent.putExtra("simSlot", paramInt);
			}
			localIntent.setFlags(268435456);
			AppContext.getContext().startActivity(localIntent);
			Analytics.trackCall();
		} catch (ActivityNotFoundException localActivityNotFoundException) {
			Log2.error("Calling a Phone Number", "Call failed" + localActivityNotFoundException.toString());
		}
	}

	/**
	 * Sends each part as its own text on the same slot, pairing it with the sent and delivery
	 * intents at the same index. Both intent lists must therefore hold at least as many entries as
	 * parts. It returns false for an empty list, and otherwise the result of the last part, which
	 * is true because sendTextMessage throws rather than returning false.
	 */
	@Override
	public boolean sendMultipartText(String destinationAddress, String scAddress, ArrayList<String> parts,
			ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int simSlot) {
		int partsSize = parts.size();
		Log2.info("SmartChat:MicromaxTDM", "Send Multipart Message : " + destinationAddress + "====" + scAddress);
		boolean isMessageSent = false;

		for (int k = 0; k < partsSize; k++) {
			PendingIntent sentIntent = (PendingIntent) sentIntents.get(k);
			PendingIntent deliveryIntent = (PendingIntent) deliveryIntents.get(k);
			isMessageSent = sendTextMessage(destinationAddress, scAddress, (String) parts.get(k), sentIntent,
					deliveryIntent, simSlot);
		}
		return isMessageSent;
	}

	/**
	 * Only a simSlot extra of 1 returns true. A missing extra defaults to 0 and returns false.
	 */
	@Override
	public boolean handleIntent(Intent intent) {
		int intentID = intent.getIntExtra("simSlot", 0);
		if (intentID == 1)
			return true;
		return false;
	}

	/**
	 * Shared path for the getters that take a subscription id. It finds the named TelephonyManager
	 * method with a single long parameter and casts its result to String. The result is null when
	 * the manager or method is missing, or when the call's cause is RemoteException or
	 * NullPointerException. Access and argument errors become ReflectException, and other causes
	 * are rethrown wrapped.
	 */
	protected String getTelephonyStringForSubId(String methodName, long subscriptionId) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
		if (manager == null)
			return null;
		String imei = null;
		Method m = ReflectUtils.findMethod(manager.getClass(), methodName, new Class[] { Long.TYPE });
		if (m == null) {
			return null;
		}
		try {
			imei = (String) m.invoke(manager, new Object[] { Long.valueOf(subscriptionId) });
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			if ((e.getCause() instanceof RemoteException)) {
				return null;
			}
			if ((e.getCause() instanceof NullPointerException)) {
				return null;
			}
			throw new RuntimeException(e.getCause());
		}

		return imei;
	}

	/**
	 * Same as getTelephonyStringForSubId, but it matches a single int parameter so it can be
	 * called with a slot index.
	 */
	protected String getTelephonyStringForSlot(String methodName, int slotId) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
		if (manager == null)
			return null;
		String imei = null;
		Method m = ReflectUtils.findMethod(manager.getClass(), methodName, new Class[] { Integer.TYPE });
		if (m == null) {
			return null;
		}
		try {
			imei = (String) m.invoke(manager, new Object[] { Integer.valueOf(slotId) });
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			if ((e.getCause() instanceof RemoteException)) {
				return null;
			}
			if ((e.getCause() instanceof NullPointerException)) {
				return null;
			}
			throw new RuntimeException(e.getCause());
		}

		return imei;
	}
}
