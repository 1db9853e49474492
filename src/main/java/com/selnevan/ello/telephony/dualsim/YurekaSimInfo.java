/*
 * Adapts the shared dual-SIM DeviceManager contract to one device build, identified in isSupported
 * by fixed brand and model strings. At construction it opens the call log, SMS and MMS providers
 * to learn which columns carry a SIM or subscription value, and getTypeName, getStatusName and
 * getName return those names. Per-SIM strings come from reflectively invoking TelephonyManager
 * methods that take a subscription or slot. Slot-to-subscription mapping and text sending use
 * hidden system service interfaces cached in static fields, with API level 21 taking a different
 * path from other levels. getInstance must run first because it sets the shared context that the
 * telephony helpers and sendText read.
 */
package com.selnevan.ello.telephony.dualsim;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class YurekaSimInfo extends DeviceManager{
	/**
	 * Service obtained from "isms" on the first API 21 send and reused afterwards.
	 */
	private static Object smsService;
	/**
	 * Service obtained from "isms_msim", fetched lazily by getMsimSmsService.
	 */
	private static Object msimSmsService;
	/**
	 * Holds the "isub" interface used by getStatusForCode; getSubIdForId fills its own copy in
	 * slotSubService.
	 */
	private static Object subService;
	/**
	 * Singleton created and returned by getInstance.
	 */
	static YurekaSimInfo instance10;
	/**
	 * Reflective send handle looked up on the first send and then reused without another lookup.
	 */
	private static Method sendTextMethod;
	/**
	 * Stays empty unless detectSmsSubscriptionColumn finds a candidate, which includes the case
	 * where SMS is disabled and probing is skipped; getStatusName returns it.
	 */
	private String smsSubscriptionColumn = "";
	private String smsSimSlotColumn = "sim_slot";
	private String smsPhoneIdColumn = "phone_id";
	private String smsSubIdColumn = "sub_id";
	private String smsSimIdColumn = "sim_id";
	/**
	 * Chosen call-log column, returned by getTypeName and used by sendMessage as the extra key for
	 * the SIM slot; empty if no candidate exists.
	 */
	private String callLogSubscriptionColumn = "";
	/**
	 * Candidates from here to callLogSubscriptionIdColumn are tried in declaration order, and the
	 * first one present wins.
	 */
	private String callLogSimNumColumn = "simnum";
	private String callLogSimIdColumn = "simid";
	private String callLogAltSimIdColumn = "sim_id";
	private String callLogSubscriptionIdColumn = "subscription_id";
	private String mmsSimSlotColumn = "sim_slot";
	private String mmsPhoneIdColumn = "phone_id";
	private String mmsSubIdColumn = "sub_id";
	private String mmsSimIdColumn = "sim_id";
	private static Method getSubIdMethod;
	private static Object slotSubService;
	private static Method getSlotIdMethod;
	/**
	 * Set to iccidColumnKey only if the call log has that column; getName returns it.
	 */
	String iccidColumn = "";
	String iccidColumnKey = "iccid";

	/**
	 * The call-log and ICCID probes always run, while the SMS and MMS probes run only when the app
	 * library reports SMS enabled. All probes query through AppContext rather than the context
	 * passed to getInstance.
	 */
	private YurekaSimInfo(){
		detectCallLogSubscriptionColumn();
		if(AppLibBridge.getAppLib().isSmsEnabled()){
			detectMmsSubscriptionColumns();
			detectSmsSubscriptionColumn();
		}
		detectIccidColumn();
	}
	
	/**
	 * Being synchronized means only one instance is ever built. The static context is overwritten
	 * on every call, even when the singleton already exists, so the most recent caller's context
	 * is the one later calls use.
	 */
	public static synchronized DeviceManager getInstance(Context context) {
		DeviceManager.context = context;
		if (instance10 != null) {
			return instance10;
		} else {
				instance10 = new YurekaSimInfo();
			  	return instance10;
		}
	}
	/**
	 * Returns the cached service or fetches it once; reflection failures are wrapped in
	 * ReflectException, while an InvocationTargetException is wrapped in a plain RuntimeException.
	 */
	private Object getMsimSmsService() {
		try {
			if (msimSmsService == null) {
				msimSmsService = getServiceInterface("isms_msim", "com.android.internal.telephony.msim.ISmsMSim");
			}
		return msimSmsService;
	}catch(ClassNotFoundException e){
			throw new ReflectException(e);
		}catch(NoSuchMethodException e){
			throw new ReflectException(e);
		}catch(IllegalAccessException e){
			throw new ReflectException(e);
		}catch(InvocationTargetException e){
			throw new RuntimeException(e);
		}
	}
	/**
	 * Queries the call log with a null projection so the cursor exposes every column, then reads
	 * only the column names. Example: a provider that has sim_id and subscription_id but neither
	 * simnum nor simid yields sim_id. Any exception is logged, leaving the column empty, and the
	 * finally block always closes the cursor.
	 */
	private void detectCallLogSubscriptionColumn() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				int simNumIndex = cursor
						.getColumnIndex(callLogSimNumColumn);
				int simIdIndex = cursor
						.getColumnIndex(callLogSimIdColumn);
				int altSimIdIndex = cursor
						.getColumnIndex(callLogAltSimIdColumn);
				int subIdIndex = cursor
						.getColumnIndex(callLogSubscriptionIdColumn);
				if (simNumIndex != -1) {
					callLogSubscriptionColumn = callLogSimNumColumn;
				} else if (simIdIndex != -1) {
					callLogSubscriptionColumn = callLogSimIdColumn;
				} else if (altSimIdIndex != -1) {
					callLogSubscriptionColumn = callLogAltSimIdColumn;
				} else if (subIdIndex != -1) {
					callLogSubscriptionColumn = callLogSubscriptionIdColumn;
				}
			}
		} catch (Exception e) {
			Logger.error("SmartChat:YurekaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Uses the same full-projection trick on the call log, but only to test whether an "iccid"
	 * column exists.
	 */
	private void detectIccidColumn() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				int iccidIdIndex = cursor.getColumnIndex(iccidColumnKey);
				if (iccidIdIndex != -1) {
					iccidColumn = iccidColumnKey;
				}
			}
		} catch (Exception e) {
			Logger.error("SmartChat:YurekaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	private void detectMmsSubscriptionColumns() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(Uri.parse("content://mms/"), null, null, null, null);
			if (cursor != null) {
				@SuppressWarnings("unused")
				int simSlotIndex = cursor
						.getColumnIndex(mmsSimSlotColumn);
				@SuppressWarnings("unused")
				int phoneIdIndex = cursor
						.getColumnIndex(mmsPhoneIdColumn);
				@SuppressWarnings("unused")
				int subIdIndex = cursor
						.getColumnIndex(mmsSubIdColumn);
				@SuppressWarnings("unused")
				int simIdIndex = cursor
						.getColumnIndex(mmsSimIdColumn);

			}
		} catch (Exception e) {
			Logger.error("SmartChat:YurekaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	/**
	 * Tries columns in the priority sim_slot, phone_id, sub_id, then sim_id. For example, a
	 * provider with both sub_id and sim_id gets sub_id.
	 */
	private void detectSmsSubscriptionColumn() {
		Cursor cursor = null;
		try {
			cursor = AppContext.getContext().getContentResolver()
					.query(Uri.parse("content://sms/"), null, null, null, null);
			if (cursor != null) {
				int simSlotIndex = cursor
						.getColumnIndex(smsSimSlotColumn);
				int phoneIdIndex = cursor
						.getColumnIndex(smsPhoneIdColumn);
				int subIdIndex = cursor
						.getColumnIndex(smsSubIdColumn);
				int simIdIndex = cursor
						.getColumnIndex(smsSimIdColumn);
				if (simSlotIndex != -1) {
					smsSubscriptionColumn = smsSimSlotColumn;
				} else if (phoneIdIndex != -1) {
					smsSubscriptionColumn = smsPhoneIdColumn;
				} else if (subIdIndex != -1) {
					smsSubscriptionColumn = smsSubIdColumn;
				} else if ( simIdIndex != -1) {
					smsSubscriptionColumn = smsSimIdColumn;
				}
			}

		} catch (Exception e) {
			Logger.error("SmartChat:YurekaTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	@Override
	public String getTypeName() {
		return callLogSubscriptionColumn;
	}

	@Override
	public String getStatusName() {
		return smsSubscriptionColumn;
	}


	/**
	 * Both sides are lowercased and trimmed, and then compared ignoring case. A match therefore
	 * needs exact strings apart from case and surrounding whitespace, and the brand and the model
	 * must both match.
	 */
	@Override
	public boolean isSupported() {
			Logger.debug("SmartChat:YurekaTDM", "Enter Dual SIM");
			return "YU".equalsIgnoreCase(Build.BRAND.toLowerCase().trim()) && "YU5510A".equalsIgnoreCase(Build.MODEL.toLowerCase().trim());
	}

	/**
	 * Returns the SIM operator for a subscription, or null when TelephonyManager or the method is
	 * unavailable, following the rules of getTelephonyStringByLong.
	 */
	@Override
	public String getNumberForId(long subscriptionId) {
		Logger.debug("SmartChat:YurekaTDM",
				"getSimOperatorBySubscriptionId : subscriptionId : "
						+ subscriptionId);
		return getTelephonyStringByLong("getSimOperator", subscriptionId);
	}

	@Override
	public String getBodyForId(long subscriptionId) {
		Logger.debug("SmartChat:YurekaTDM",
				"getSimOperatorNameBySubscriptionId : subscriptionId : "
						+ subscriptionId);
		return getTelephonyStringByLong("getSimOperatorName", subscriptionId);
	}

	/**
	 * Reads the SIM state for a slot through a reflected getSimState(int) call. It returns 0 when
	 * telephony is missing, the method does not exist, or the call fails remotely.
	 */
	@Override
	public int getIntForCode(int slotId) {
		TelephonyManager telephonyManager = (TelephonyManager)context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return 0;
		} else {
			Method getSimStateMethod = ReflectUtils.findMethod(
					telephonyManager.getClass(), "getSimState", int.class);
			if (getSimStateMethod == null) {
				return 0;
			}
			try {
				return ((Integer) getSimStateMethod.invoke(telephonyManager,
						slotId)).intValue();
			} catch (IllegalAccessException e) {
				throw new ReflectException(e);
			} catch (IllegalArgumentException e) {
				throw new ReflectException(e);
			} catch (InvocationTargetException e) {
				// A RemoteException or NullPointerException inside the call is treated as state 0,
				// and any other cause is rethrown unchecked.
				if ((e.getCause() instanceof RemoteException)) {
					return 0;
				}
				if ((e.getCause() instanceof NullPointerException)) {
					return 0;
				}
				throw new RuntimeException(e.getCause());
			}
		}
	}

	/**
	 * Maps a slot to a subscription id. On API 21 it asks ISub.getSubId(slot), which returns a
	 * long array, and takes its first element, or -1 when the array is null. On other levels the
	 * mapping is arithmetic: slot 0 gives 1 and slot 1 gives 2. This mirrors getSubIdForId, which
	 * subtracts 1.
	 */
	@Override
	public int getStatusForCode(int slotId) {
		Logger.debug("SmartChat:YurekaTDM", "getSubscriptionId : slotId : "
				+ slotId);
		int subscriptionId = 0;
		if (android.os.Build.VERSION.SDK_INT == 21) {
			try {

				if (subService == null) {
					subService = getServiceInterface("isub",
							"com.android.internal.telephony.ISub");
				}
				// The handle is looked up once on the class of the cached service and reused on
				// later calls.
				if (getSubIdMethod == null) {
					getSubIdMethod = ReflectUtils.findMethod(
							subService.getClass(), "getSubId", int.class);
				}

				long[] subIds = (long[]) getSubIdMethod.invoke(subService,
						slotId);

				if (subIds != null) {
					// Narrows the long id to int, because the caller's contract returns an int.
					subscriptionId = (int) subIds[0];
				} else {
					subscriptionId = -1;
				}
			} catch (ClassNotFoundException e) {
				Logger.debug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e);
			} catch (IllegalAccessException e) {
				Logger.debug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e);
			} catch (NoSuchMethodException e) {
				Logger.debug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e);
			} catch (InvocationTargetException e) {
				Logger.debug("SmartChat:YurekaTDM", "Runtime Exception");
				e.getMessage();
				throw new RuntimeException(e.getCause());
			} catch (Exception ex) {
				Logger.debug("SmartChat:YurekaTDM", "Exception");
				ex.getMessage();
				throw ex;
			}

		} else {
			subscriptionId = slotId + 1;
		}
		Logger.debug("SmartChat:YurekaTDM",
				"getSubscriptionIdBySlotId subscriptionId: " + subscriptionId);
		return subscriptionId;
	}

	/**
	 * Logs the slot and returns it unchanged, so the slot is used directly as the subscription
	 * value.
	 */
	public int identitySubscriptionId(int slotId) {
		Logger.debug("SmartChat:YurekaTDM", "getSubscriptionId : slotId : "
				+ slotId);
		return slotId;
	}
	
	@Override
	public String getDisplayNameForId(long idSubscription) {
		Logger.debug("SmartChat:YurekaTDM",
				"getSimCountryIsoBySubscriptionId : subscriptionId : "
						+ idSubscription);
			return getTelephonyStringByLong("getSimCountryIso", idSubscription);
	}

	@Override
	public String getName() {
			return iccidColumn;
	}
	@Override
	public String getAddressForId(long idSubscription) {
		Logger.debug("SmartChat:YurekaTDM", "getSimSerialNumber : subscriptionId : "
				+ idSubscription);
		return getTelephonyStringByLong("getSimSerialNumber", idSubscription);
	}

	/**
	 * Sends one SMS through a hidden service. On API 21 it resolves the subscription via
	 * getStatusForCode and calls sendTextForSubscriber. On other levels it calls sendText on the
	 * msim service with the slot as the final argument. It returns true once the invocation
	 * completes, and failures surface as exceptions rather than a false result.
	 */
	public boolean sendText(String destinationAddress,String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int slotId) {
		Logger.debug("SmartChat:YurekaTDM", "sendTextMessage : " + destinationAddress + "---" + scAddress + "---" + text + " simSlot : " + slotId);

		if (Build.VERSION.SDK_INT == 21) {
			long subscriptionId = getStatusForCode(slotId);
			Logger.debug("SmartChat:YurekaTDM", "subscriptionId : " + subscriptionId);
			try {
				if (smsService == null) {				
						smsService = getServiceInterface("isms",
								"com.android.internal.telephony.ISms");					
				}
				// The first variant includes the calling package name before the destination, and
				// the other omits it.
				if ((Build.VERSION.SDK_INT >= 18)) {
					if (sendTextMethod == null) {
						sendTextMethod = ReflectUtils.findMethod(smsService.getClass(),
								"sendTextForSubscriber", new Class[] { long.class,
										String.class, String.class, String.class,
										String.class, PendingIntent.class,
										PendingIntent.class });
					}
					// The argument order must match the parameter classes passed to findMethod
					// above, or invoke fails with an IllegalArgumentException.
					sendTextMethod.invoke(smsService, subscriptionId, context.getPackageName(),destinationAddress, scAddress, text, sentIntent, deliveryIntent);
				} else {
					if (sendTextMethod == null) {
						sendTextMethod = ReflectUtils
								.findMethod(smsService.getClass(),
										"sendTextForSubscriber", new Class[] {
												long.class, String.class,
												String.class, String.class,
												PendingIntent.class,
												PendingIntent.class });

					}
					sendTextMethod.invoke(smsService, subscriptionId,destinationAddress, scAddress, text, sentIntent, deliveryIntent);
				}
				return true;
			} catch (ClassNotFoundException e) {
				Logger.debug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e);
			} catch (IllegalAccessException e) {
				Logger.debug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e);
			} catch (NoSuchMethodException e) {
				Logger.debug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e);
			} catch (InvocationTargetException e) {
				Logger.debug("SmartChat:YurekaTDM", "Runtime Exception");
				e.getMessage();
				throw new RuntimeException(e.getCause());
			} catch (Exception ex) {
				Logger.debug("SmartChat:YurekaTDM", "Exception");
				ex.getMessage();
				throw ex;
			}

		} else {
			// On levels other than 21 the raw slot index is passed, with no conversion to a
			// subscription id.
			try {
				if ((Build.VERSION.SDK_INT >= 18)) {
					if (sendTextMethod == null) {
						sendTextMethod = ReflectUtils
								.findMethod(getMsimSmsService().getClass(),
										"sendText", new Class[] { String.class,
												String.class, String.class,
												String.class,
												PendingIntent.class,
												PendingIntent.class, int.class });

					}

					sendTextMethod.invoke(getMsimSmsService(),
							context.getPackageName(), destinationAddress,
							scAddress, text, sentIntent, deliveryIntent, slotId);
				} else {
					if (sendTextMethod == null) {
						sendTextMethod = ReflectUtils
								.findMethod(
										getMsimSmsService().getClass(),
										"sendText",
										new Class[] { String.class,
												String.class, String.class,
												PendingIntent.class,
												PendingIntent.class, int.class });
							
					}

					sendTextMethod.invoke(getMsimSmsService(),
							destinationAddress, scAddress, text, sentIntent,
							deliveryIntent, slotId);
				}

				return true;
			} catch (IllegalAccessException e) {
				throw new ReflectException(e);
			} catch (ReflectException e) {
				throw e;
			} catch (final InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}

	}

	@Override
	public String getThreadNameForId(long idSubscription) {
		Logger.debug("SmartChat:YurekaTDM",
				"getSubscriberIdBySubscriptionId : subscriptionId : "
						+ idSubscription);
			return getTelephonyStringByLong("getSubscriberId",idSubscription);
	}

	
	@Override
	public String getTypeNameForId(long idSubscription) {
		Logger.debug("SmartChat:YurekaTDM",
				"getNetworkCountryIsoBySubscriptionId : subscriptionId : "
						+ idSubscription);
			return getTelephonyStringByLong("getNetworkCountryIso", idSubscription);
	}

	/**
	 * Maps a subscription id back to a slot. On API 21 it calls ISub.getSlotId(long). Elsewhere it
	 * subtracts 1, so subscription 2 gives slot 1, which undoes the slot + 1 in getStatusForCode.
	 */
	@Override
	public int getSubIdForId(long self_subid) {
		Logger.debug("SmartChat:YurekaTDM", "getSlotId : subscriptionId : "
				+ self_subid);
		int simSlot = 0;
		if (android.os.Build.VERSION.SDK_INT == 21) {
			try {
				if (slotSubService == null) {
					slotSubService = getServiceInterface("isub",
							"com.android.internal.telephony.ISub");
				}
				if (getSlotIdMethod == null) {
					getSlotIdMethod = ReflectUtils
							.findMethod(slotSubService.getClass(),
									"getSlotId", long.class);

				}

				simSlot = (Integer) getSlotIdMethod.invoke(slotSubService,
						self_subid);
			} catch (ClassNotFoundException e) {
				Logger.debug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e);
			} catch (IllegalAccessException e) {
				Logger.debug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e);
			} catch (NoSuchMethodException e) {
				Logger.debug("SmartChat:YurekaTDM", "Non-Runtime Exception");
				e.getMessage();
				throw new ReflectException(e);
			} catch (InvocationTargetException e) {
				Logger.debug("SmartChat:YurekaTDM", "Runtime Exception");
				e.getMessage();
				throw new RuntimeException(e.getCause());
			} catch (Exception e) {
				Logger.debug("SmartChat:YurekaTDM", "Exception");
				e.getMessage();
				throw e;
			}
		} else {
			simSlot = (int) self_subid - 1;
		}
		return simSlot;
	}

	@Override
	public String getStatusNameForId(long idSubscription) {
		Logger.debug("SmartChat:YurekaTDM",
				"getNetworkOperatorBySubscriptionId : subscriptionId : "
						+ idSubscription);
			return getTelephonyStringByLong("getNetworkOperator", idSubscription);
	}

	/**
	 * Sends each part as a separate text, pairing it with the intents at the same index. The
	 * intent lists must be at least as long as messages, or get throws. The result is the last
	 * part's outcome, and an empty message list sends nothing and returns false.
	 */
	@Override
	public boolean sendMultipartText(String phone, String smsc,
			ArrayList<String> messages, ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents, int slotId) {
		int len = messages.size();
		boolean result = false;
		PendingIntent sentIntent = null;
		PendingIntent deliveryIntent = null;

		Logger.info("SmartChat:YurekaTDM", "Send Multipart Message : " + phone + "====" + smsc);

		for (int i = 0; i < len; i++) {
			sentIntent = sentIntents.get(i);
			deliveryIntent = deliveryIntents.get(i);

			result = sendText(phone, smsc, messages.get(i), sentIntent, deliveryIntent, slotId);

		}
		return result;
	}

	/**
	 * Returns true only when the extras hold an int "simSlot" equal to 1. Missing extras, or a
	 * missing key that Bundle.getInt defaults to 0, give false.
	 */
	@Override
	public boolean handleIntent(Intent intent) {
		Bundle mBundle = intent.getExtras();
		int simSlot = mBundle != null ? mBundle.getInt("simSlot") : 0;
		return simSlot == 1;
	}
	
	/**
	 * Looks up a one-long-argument method by name on the runtime TelephonyManager class on every
	 * call, with no caching. It returns null when the manager or method is missing, or when the
	 * call fails with a remote or null-pointer cause, and other failures propagate.
	 */
	protected String getTelephonyStringByLong(String methodName, long idSubscription){
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return null;
		}else {
			Method getSimSerialNumberMethod = ReflectUtils.findMethod(telephonyManager.getClass(), methodName , long.class);
			if (getSimSerialNumberMethod == null) {
				return null;
			}
			try {
				return (String) getSimSerialNumberMethod.invoke(	telephonyManager, idSubscription);
			} catch (IllegalAccessException e) {
				throw new ReflectException(e);
			} catch (IllegalArgumentException e) {
				throw new ReflectException(e);
			} catch (InvocationTargetException e) {
				if ((e.getCause() instanceof RemoteException)) {
					return null;
				} else if ((e.getCause() instanceof NullPointerException)) {
					return null;
				} else {
					throw new RuntimeException(e.getCause());
				}
			}
		}
	}
	
	/**
	 * Works the same as getTelephonyStringByLong but for methods taking an int slot;
	 * getNameForCode uses it above API 19.
	 */
	protected String getTelephonyStringByInt(String methodName, int slotId){
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return null;
		}else {
			Method getSimSerialNumberMethod = ReflectUtils.findMethod(telephonyManager.getClass(), methodName , int.class);
			if (getSimSerialNumberMethod == null) {
				return null;
			}
			try {
				return (String) getSimSerialNumberMethod.invoke(	telephonyManager, slotId);
			} catch (IllegalAccessException e) {
				throw new ReflectException(e);
			} catch (IllegalArgumentException e) {
				throw new ReflectException(e);
			} catch (InvocationTargetException e) {
				if ((e.getCause() instanceof RemoteException)) {
					return null;
				} else if ((e.getCause() instanceof NullPointerException)) {
					return null;
				} else {
					throw new RuntimeException(e.getCause());
				}
			}
		}
	}

	/**
	 * Despite its name, this places a phone call with ACTION_CALL and does nothing for a null
	 * number. The call-log column name chosen at construction becomes the intent extra key that
	 * carries the slot, and a slot of -1 omits that extra.
	 */
	@Override
	public void sendMessage(Context context, String num, int simSlot) {
		Logger.info("SmartChat:YurekaTDM", "initiateCall : num : " + num + " simSlot : " + simSlot);		
		if(num == null){
			return;
		}
		identitySubscriptionId(simSlot);
		DeviceManager mDeviceManager = DeviceManager.getInstance(context);
		String callLogSubscriptionColumn = mDeviceManager.getTypeName();
		Logger.info("SmartChat:YurekaTDM", "callLogSubscriptionId : " + simSlot
				+ " callLogSubscriptionColumn : " + callLogSubscriptionColumn);
		try {
			
			// A raw "#" would start a URI fragment and truncate the dialed number, so it is
			// percent-encoded. For example, "*123#" becomes "*123%23".
			if (num.contains("#")) {					
				num = num.replace("#", (android.net.Uri.encode("#")));
			}
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			Uri myuri = Uri.parse("tel:" + num);
			callIntent.setData(myuri);
			if (-1 != simSlot) {
				callIntent.putExtra(callLogSubscriptionColumn, (int) simSlot);
			}
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an Activity.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppContext.getContext().startActivity(callIntent);
			Analytics.trackCall();
		} catch (ActivityNotFoundException activityException) {
			Logger.error("Calling a Phone Number", "Call failed"
					+ activityException.toString());
		}
	}

	/**
	 * Returns the line number for a subscription through the reflected
	 * getLine1NumberForSubscriber, or null when that is unavailable.
	 */
	@Override
	public String getNameForId(long idSubscription) {
		Logger.debug("SmartChat:YurekaTDM",
				"getLine1NumberBySubscriberId : subscriptionId : "
						+ idSubscription);
			return getTelephonyStringByLong("getLine1NumberForSubscriber" , idSubscription);
	}

	/**
	 * Reads the device id for a slot. Up to API 19 it uses the long-argument overload, and later
	 * levels use the int overload, so the lookup matches the signature each level exposes.
	 */
	@Override
	public String getNameForCode(int slotId) {
		Logger.debug("SmartChat:YurekaTDM",
				"getDeviceIdBySlotId : simSlot : " + slotId);
		if(Build.VERSION.SDK_INT <= 19){
			return getTelephonyStringByLong("getDeviceId" , (long) slotId);
		}else{
		return getTelephonyStringByInt("getDeviceId" , slotId);
		}
	}
}
