/*
 * Adapts a device manager to one brand and model of dual-SIM phone. At construction it probes the
 * call log, SMS and MMS content providers for a column that records which SIM handled each entry,
 * and exposes the column names it finds through getters. Per-subscription telephony values are
 * read by reflectively calling TelephonyManager methods that take a long id. Texts go through a
 * hidden per-slot messaging service called by reflection, and multipart messages are sent one part
 * at a time on that same path. Calls are placed with an ACTION_CALL intent that carries a slot
 * extra, and getInstance sets the shared context that the telephony, send and call code reads.
 */
package com.selnevan.ello.sim.xiaomi;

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

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class XiaomiSimInfo extends DeviceManager {
	/**
	 * The one instance, built lazily inside the synchronized getInstance and never cleared, so the
	 * provider probes in the constructor run once per process.
	 */
	static XiaomiSimInfo instance9 = null;
	/**
	 * Stays empty unless detectSmsSimColumns finds a candidate column, including when SMS is
	 * disabled and that probe never runs; getStatusName returns it unchanged.
	 */
	private String smsSimColumn = "";
	private String smsSlotColumn = "sim_slot";
	private String smsPhoneIdColumn = "phone_id";
	private String smsSubIdColumn = "sub_id";
	private String smsSimIdColumn = "sim_id";
	/**
	 * Stays empty unless detectCallLogSimColumn finds a candidate column; getTypeName returns it
	 * unchanged.
	 */
	private String callLogSimColumn = "";
	private String callLogSimNumColumn = "simnum";
	private String callLogSubscriptionIdColumn = "subscription_id";
	private String callLogSimIdColumn = "simid";
	private String callLogSimIdAltColumn = "sim_id";
	private String mmsSlotColumn = "sim_slot";
	private String mmsPhoneIdColumn = "phone_id";
	private String mmsSubIdColumn = "sub_id";
	private String mmsSimIdColumn = "sim_id";
	/**
	 * Set to iccidKey only when the call log exposes a column with that name; getName returns it.
	 */
	String iccidColumn = "";
	String iccidKey = "iccid";
	/** The messaging service of each SIM slot: "isms" for the first, "isms2" for the second. */
	private static Object[] smsServices = new Object[2];
	/**
	 * Looked up once, from whichever slot's service object is used first, and then reused for both
	 * slots.
	 */
	private static Method sendTextMethod = null;

	private XiaomiSimInfo()
	{
		// The call log probes always run, while the SMS and MMS probes depend on the app library's
		// SMS setting at construction time.
		detectCallLogSimColumn();
		if (AppLibBridge.getAppLib().isSmsEnabled()) {
			detectMmsSimColumns();
			detectSmsSimColumns();
		}
		detectCallLogIccidColumn();
	}
	
	public static synchronized DeviceManager getInstance(Context context) {
		// Overwritten on every call, even when the instance already exists, so later telephony,
		// send and call code uses the most recent caller's context.
		DeviceManager.context = context;
		if(instance9!=null)
			return instance9;
		else{
			instance9 = new XiaomiSimInfo();
			return instance9;
		}
	}

	private void detectCallLogSimColumn() {
		Cursor cursor = null;
    	try {
    		// The rows are never read; the unrestricted query serves only to learn the provider's
    		// column names. The first match wins in the order simnum, subscription_id, simid,
    		// sim_id, so a provider that has both subscription_id and sim_id yields
    		// subscription_id.
    		cursor = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
    		if (cursor != null) {
    			int simNumIndex = cursor.getColumnIndex(callLogSimNumColumn);
				int simIdIndex = cursor.getColumnIndex(callLogSubscriptionIdColumn);
				int simIdIndex2 = cursor.getColumnIndex(callLogSimIdColumn);
				int simIdAltIndex = cursor.getColumnIndex(callLogSimIdAltColumn);
		    	if(simNumIndex != -1) {
		    		callLogSimColumn = callLogSimNumColumn;
				} else if(simIdIndex != -1) {
					callLogSimColumn = callLogSubscriptionIdColumn;
				} else if(simIdIndex2 != -1) {
					callLogSimColumn = callLogSimIdColumn;
				} else if(simIdAltIndex != -1) {
					callLogSimColumn = callLogSimIdAltColumn;
				}
    		}
    	} catch(Exception e) {
        	// Any failure is logged and leaves the column empty, and the finally block closes the
        	// cursor on both paths.
        	Logger2.error("SmartChat:XiaomiTDM", e.toString());
        } finally {
                if (cursor != null) cursor.close();
        }
	}

	private void detectCallLogIccidColumn() {
		Cursor cursor = null;
    	try {
    		// Repeats the call log query only to test for the "iccid" column.
    		cursor = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
    		if (cursor != null) {
    			int simNumIndex = cursor.getColumnIndex(iccidKey);
		    	if(simNumIndex != -1) {
		    		iccidColumn = iccidKey;
				}
    		}
    	} catch(Exception e) {
        	Logger2.error("SmartChat:XiaomiTDM", e.toString());
        } finally {
                if (cursor != null) cursor.close();
        }
	}
	
	// Only probes the MMS columns; the results are not stored.
	private void detectMmsSimColumns() {
		Cursor cursor = null;
		try {
			// Each index lookup is discarded, so this query has no effect beyond opening and
			// closing the cursor.
			cursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
			if(cursor != null) {
				cursor.getColumnIndex(mmsSlotColumn);
				cursor.getColumnIndex(mmsPhoneIdColumn);
				cursor.getColumnIndex(mmsSubIdColumn);
				cursor.getColumnIndex(mmsSimIdColumn);
			}
		} catch (Exception e) {
			Logger2.error("SmartChat:XiaomiTDM", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private void detectSmsSimColumns() {
		Cursor cursor = null;
		try {
			// The query is used only for its column names, as with the call log probe.
			cursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);

			if(cursor != null) {
				int slotIndex = cursor.getColumnIndex(smsSlotColumn);
				int pidIndex = cursor.getColumnIndex(smsPhoneIdColumn);
				int sidIndex = cursor.getColumnIndex(smsSubIdColumn);
				int simidIndex = cursor.getColumnIndex(smsSimIdColumn);
				// The order of preference is sim_slot, phone_id, sub_id, sim_id. For example, if a
				// provider has only sub_id and sim_id, smsSimColumn becomes sub_id.
				if (slotIndex != -1) {
					smsSimColumn = smsSlotColumn;
				} else if(pidIndex != -1) {
					smsSimColumn = smsPhoneIdColumn;
				} else if(sidIndex != -1) {
					smsSimColumn = smsSubIdColumn;
				} else if(simidIndex != -1) {
					smsSimColumn = smsSimIdColumn;
				}
			}
		} catch(Exception e) {
			Logger2.error("SmartChat:XiaomiTDM", e.toString());
	    } finally {
	            if (cursor != null) cursor.close();
	    }
	}

	@Override
	public String getTypeName() {
		return callLogSimColumn;
	}

	@Override
	public String getStatusName() {
		return smsSimColumn;
	}

	@Override
	public boolean isSupported() {
		Logger2.debug("SmartChat:XiaomiTDM", "Enter Dual SIM");
		// Both values are trimmed and lowercased, then compared ignoring case, so this returns
		// true only when the brand and model match these two literals, whatever their case or
		// surrounding spaces.
		if ("Xiaomi".equalsIgnoreCase(android.os.Build.BRAND.toLowerCase().trim()) && "2014818".equalsIgnoreCase(android.os.Build.MODEL.toLowerCase().trim())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getNumberForId(long subscriptionId) {
		Logger2.debug("SmartChat:XiaomiTDM","getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
		// Returns null when the telephony service or a getSimOperator(long) method is missing, or
		// when the call fails remotely.
		return callTelephonyStringMethod("getSimOperator", subscriptionId);
	}

	@Override
	public String getBodyForId(long subscriptionId) {
		Logger2.debug("SmartChat:XiaomiTDM","getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
		return callTelephonyStringMethod("getSimOperatorName", subscriptionId);
	}

	@Override
	public int getIntForCode(int slotId) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm == null)
			return 0;
		// Reads the state through getSimState(int) by reflection. It returns 0 when no manager or
		// method exists, or when the call fails with RemoteException or NullPointerException.
		// Access and argument errors are wrapped in ReflectException, and any other cause is
		// rethrown unchecked.
		Method method = ReflectUtils.findMethod(tm.getClass(), "getSimState",
				int.class);
		if (method == null) {
			return 0;
		}
		try {
			return ((Integer) method.invoke(tm, slotId)).intValue();
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if ((cause instanceof RemoteException)
					|| (cause instanceof NullPointerException)) {
				return 0;
			}
			throw new RuntimeException(e.getCause());
		}
	
	}

	@Override
	public int getStatusForCode(int slotId) {
		Logger2.debug("SmartChat:XiaomiTDM", "getSubscriptionId : slotId : " + slotId);
		// Always returns 0 whatever the slot, which is the value sendMessage compares against -1.
		return 0;
	}

	@Override
	public String getStatusNameForId(long subscriptionId) {
		Logger2.debug("SmartChat:XiaomiTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
		return callTelephonyStringMethod("getNetworkOperator", subscriptionId);
		}

	@Override
	public String getDisplayNameForId(long subscriptionId) {
		Logger2.debug("SmartChat:XiaomiTDM","getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		return callTelephonyStringMethod("getSimCountryIso", subscriptionId);
	}

	@Override
	public String getName() {
		return iccidColumn;
	}
	
	public boolean sendTextMessage(String destAddress, String scAddress,
			String text, PendingIntent sentIntent, PendingIntent deliveryIntent,
			int simSlot) {

		Logger2.debug("SmartChat:XiaomiTDM", "sendTextMessage_2() : " + destAddress + "---" + scAddress + "---" + text + " simSlot : " + simSlot);

		try {
			// The service object of each slot and the looked-up method are static, so they are
			// found once and shared by every later call and by the single instance.
			if (smsServices[simSlot] == null) {
				// simSlot must be 0 or 1 because the array has two entries. Any other index throws
				// ArrayIndexOutOfBoundsException before the name is chosen, and the final catch
				// logs and rethrows it.
				smsServices[simSlot] = getServiceInterface(simSlot == 0 ? "isms" : "isms2", "com.android.internal.telephony.ISms");
			}
			Object smsService = smsServices[simSlot];
			// From API 18 the hidden sendText takes the calling package as its first argument.
	        if (Build.VERSION.SDK_INT < 18) {
	            if (sendTextMethod == null)
	                sendTextMethod = ReflectUtils.findMethod(smsService.getClass(), "sendText", new Class[]{String.class, String.class, String.class, PendingIntent.class, PendingIntent.class});
	            Object[] params = new Object[]{destAddress, scAddress, text, sentIntent, deliveryIntent};
	            sendTextMethod.invoke(smsService, params);
	        } else {
	            if (sendTextMethod == null)
	                sendTextMethod = ReflectUtils.findMethod(smsService.getClass(), "sendText", new Class[]{String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class});
	            Object[] params = new Object[]{context.getPackageName(), destAddress, scAddress, text, sentIntent, deliveryIntent};
	            sendTextMethod.invoke(smsService, params);
	        }
			// True means only that sendText returned normally; the send and delivery outcome comes
			// back through the pending intents. Failures throw, so this method never returns
			// false.
			return true;
	    } catch (ClassNotFoundException e) {
	        Logger2.debug("SmartChat:XiaomiTDM", "Non-Runtime Exception");
	        e.getMessage();
	        throw new ReflectException(e);
	    } catch (NoSuchMethodException e) {
	        Logger2.debug("SmartChat:XiaomiTDM", "Non-Runtime Exception");
	        e.getMessage();
	        throw new ReflectException(e);
	    } catch (IllegalAccessException e) {
	        Logger2.debug("SmartChat:XiaomiTDM", "Non-Runtime Exception");
	        e.getMessage();
	        throw new ReflectException(e);
	    } catch (InvocationTargetException e) {
	        Logger2.debug("SmartChat:XiaomiTDM", "Runtime Exception");
	        e.getMessage();
	        throw new RuntimeException(e.getCause());
	    } catch (Exception e) {
	        Logger2.debug("SmartChat:XiaomiTDM", "Exception");
	        e.getMessage();
	        throw e;
	    }
}

	@Override
	public int getSubIdForId(long subscriptionId) {
		Logger2.debug("SmartChat:XiaomiTDM","getSlotId : subscriptionId : " + subscriptionId);
		// Always returns 0 whatever the id.
		return 0;
	}

	@Override
	public String getTypeNameForId(long subscriptionId) {
		Logger2.debug("SmartChat:XiaomiTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
		return callTelephonyStringMethod("getNetworkCountryIso", subscriptionId);
	}

	@Override
	public String getThreadNameForId(long subscriptionId) {
		Logger2.debug("SmartChat:XiaomiTDM","getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
		return callTelephonyStringMethod("getSubscriberId", subscriptionId);
	}

	@Override
	public String getAddressForId(long subscriptionId) {
		Logger2.debug("SmartChat:XiaomiTDM","getSimSerialNumber : subscriptionId : " + subscriptionId);
		return callTelephonyStringMethod("getSimSerialNumber", subscriptionId);
	}

	@Override
	public boolean sendMultipartText(String destAddress, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int simSlot) {
		// Parts are sent as separate texts, each paired with the intents at its index. Both intent
		// lists therefore need at least as many entries as parts, or get(i) throws. The result is
		// the last part's: false for an empty list, and otherwise true, because each send either
		// returns true or throws.
		boolean retVal = false;
		int partsCount = parts.size();
		Logger2.info("SmartChat:XiaomiTDM", "Send Multipart Message : " + destAddress + "====" + scAddress);
		for (int i = 0; i < partsCount; i++) {
			PendingIntent sentIntent = sentIntents.get(i);
			PendingIntent deliveryIntent = deliveryIntents.get(i);
			String part = parts.get(i);
			retVal = sendTextMessage(destAddress, scAddress, part, sentIntent, deliveryIntent, simSlot);
		}
		return retVal;
	}

	@Override
	public boolean handleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		int slot = 0;
		// Bundle.getInt defaults to 0, so a missing extras bundle or a missing key both count as
		// slot 0 and give false. Only slot 1 returns true.
		slot = bundle != null ? bundle.getInt("simSlot") : 0;
		if (slot == 1) {
			return true;
		} else {
			return false;
		}
	}

	protected String callTelephonyStringMethod(String methodName, long subscriptionId) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if(tm == null) return null;
		// The lookup is by name with exactly one long parameter on the manager's runtime class.
		// Null is returned when the manager or method is missing, or when the call fails with
		// RemoteException or NullPointerException. Other failures are rethrown the same way as in
		// getIntForCode.
		Method method = ReflectUtils.findMethod(tm.getClass(), methodName, long.class);
		if (method == null) return null;
		try {
			return (String) method.invoke(tm, subscriptionId);
		} catch (IllegalAccessException e) {
			throw new ReflectException(e);
		} catch (IllegalArgumentException e) {
			throw new ReflectException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if(cause instanceof RemoteException || cause instanceof NullPointerException) {
				return null;
			}
			throw new RuntimeException(e.getCause());
		}
	}

	@Override
	public void sendMessage(Context context, String line, int status) {
		Logger2.info("SmartChat:XiaomiTDM", "initiateCall : num : " + line + " simSlot : " + status);
		// The slot argument named status is passed through unchanged; getStatusForCode only
		// decides whether the extra is attached.
		if(line == null) return;

		int subscription = getStatusForCode(status);
		Logger2.info("SmartChat:XiaomiTDM", "callLogSubscriptionId : " + subscription + " callLogSubscriptionColumn : " + getTypeName());
		Intent intent;
		try {
			// Each '#' is percent-encoded so the URI parser does not read it as the start of a
			// fragment. For example, "*123#" becomes "*123%23".
			if (line.contains("#")) {
				line = line.replace("#", Uri.encode("#"));
			}
			intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+ line));
			// getStatusForCode returns 0, so this test always passes and the intent always carries
			// the slot under the same "simSlot" key that handleIntent reads.
			if(-1 != subscription){
					intent.putExtra("simSlot", status);
			}
			// NEW_TASK is needed because the activity starts from the application context rather
			// than from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppContext.getContext().startActivity(intent);
			// The call is counted only once startActivity returns without
			// ActivityNotFoundException. That exception is logged and the method returns normally.
			Analytics.onCallStarted();
		} catch (ActivityNotFoundException e) {
			Logger2.error("Calling a Phone Number", "Call failed" + e.toString());
		}
	}

	@Override
	public String getNameForId(long subscriptionId) {
		Logger2.debug("SmartChat:XiaomiTDM","getLine1NumberBySubscriberId : subscriptionId : " + subscriptionId);
		return callTelephonyStringMethod("getLine1NumberForSubscriber", subscriptionId);
	}

	@Override
	public String getNameForCode(int slotId) {
		Logger2.debug("SmartChat:XiaomiTDM",	"getDeviceIdBySlotId : simSlot : " + slotId);
		// The int slot is widened to long, so the helper looks for getDeviceId(long), not an
		// overload that takes an int.
		return callTelephonyStringMethod("getDeviceId", slotId);
	}
}
