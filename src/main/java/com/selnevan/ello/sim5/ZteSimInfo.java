/*
 * Provides a singleton dual-SIM device manager for one device model, reaching per-SIM telephony
 * data and SMS sending through reflection on platform methods. On the first getInstance call, the
 * constructor probes the call log for columns that record which SIM a row belongs to, and probes
 * the SMS and MMS providers too when SMS is enabled. The chosen column names are kept in fields
 * and exposed through getTypeName, getStatusName and getName. Per-subscription getters each pass a
 * TelephonyManager method name to queryTelephonyByLong or queryTelephonyByInt, which return null
 * when the service or method is absent. Text messages go through a cached per-slot ISms service
 * object and a cached sendText method, and calls start with an ACTION_CALL intent that carries the
 * slot.
 */
package com.selnevan.ello.sim5;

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

import com.selnevan.ello.activation.Log2.AppLogger;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ZteSimInfo extends DeviceManager {

  /**
   * The single instance, created lazily by getInstance and reused for the rest of the process.
   */
  static ZteSimInfo instance11;
  /**
   * Set by detectSmsColumns to the first SIM column found in the SMS provider; it stays empty when
   * no candidate exists, when SMS is disabled or when the query fails. Returned by getStatusName.
   */
  private String smsSubscriptionColumn = "";
  private String simSlotKey = "sim_slot";
  private String phoneIdKey = "phone_id";
  private String subIdKey = "sub_id";
  private String simIdKey = "sim_id";

  /**
   * Set by detectCallLogColumns and returned by getTypeName; it stays empty when none of the four
   * candidate columns exist in the call log.
   */
  private String callSubscriptionColumn = "";
  private String simNumKey = "simnum";
  private String subscriptionIdKey = "subscription_id";
  private String simidKey = "simid";
  private String simIdAltKey = "sim_id";

  private String mmsSimSlotKey = "sim_slot";
  private String mmsPhoneIdKey = "phone_id";
  private String mmsSubIdKey = "sub_id";
  private String mmsSimIdKey = "sim_id";

  // iccid detection
  String iccidColumn = "";
  /**
   * Set by detectIccidColumn and returned by getName; it stays empty when the call log has no
   * iccid column.
   */
  String iccidKey = "iccid";
  
  /**
   * Runs the probes once, because the singleton is built only once. The call log is always probed,
   * while SMS and MMS are probed only when the app has SMS enabled.
   */
  private ZteSimInfo() {

	detectCallLogColumns();
	if(AppLibBridge.getAppLib().isSmsEnabled()){
		detectMmsColumns();
		detectSmsColumns();
	}
    detectIccidColumn();
  }

  /**
   * Updates the shared static context on every call, even when the existing instance is returned.
   * queryTelephonyByLong, queryTelephonyByInt, getIntForCode and sendTextMessage read that context
   * later.
   */
  public synchronized static DeviceManager getInstance(Context mContext) {
    context = mContext;
    if (instance11 != null) {
      return instance11;
    }

    instance11 = new ZteSimInfo();
    return instance11;
  }

  private void detectCallLogColumns() {
    Cursor cursor = null;
    try {
      ContentResolver contentResolver = AppContext.getContext()
          .getContentResolver();
      // Queries every column with no filter only to read the column layout; the rows themselves
      // are never read.
      cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null,
    		  null, null);
      if (cursor != null) {
        int columnIndex = cursor.getColumnIndex(simNumKey);
        int subscriptionColumnIndex = cursor.getColumnIndex(subscriptionIdKey);
        int simidColumnIndex = cursor.getColumnIndex(simidKey);
        int simIdAltColumnIndex = cursor.getColumnIndex(simIdAltKey);

        // Candidates are checked in a fixed priority order, and the first match wins. For example,
        // a call log with both subscription_id and simid columns yields subscription_id.
        if (columnIndex != -1) {
          callSubscriptionColumn = simNumKey;
        } else if (subscriptionColumnIndex != -1) {
          callSubscriptionColumn = subscriptionIdKey;
        } else if (simidColumnIndex != -1) {
          callSubscriptionColumn = simidKey;
        } else if (simIdAltColumnIndex != -1) {
          callSubscriptionColumn = simIdAltKey;
        }
      }
    } catch (Exception e) {
      // Any failure, such as a missing provider or permission, is logged and leaves the column
      // empty instead of aborting construction.
      AppLogger.error("SmartChat:ZTETDM", e.toString());
    } finally {
      // The cursor is closed in finally so that it is released on both the success and the failure
      // path.
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Runs a second query on the call log for the iccid column alone, separate from the subscription
   * probe.
   */
  private void detectIccidColumn() {
    Cursor cursor = null;
    try {
      ContentResolver contentResolver = AppContext.getContext()
          .getContentResolver();
      cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null,
    		  null, null);
      if (cursor != null) {
        int columnIndex = cursor.getColumnIndex(iccidKey);
        if (columnIndex != -1) {
          iccidColumn = iccidKey;
        }
      }
    } catch (Exception e) {
      AppLogger.error("SmartChat:ZTETDM", e.toString());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Follows the same query-and-close pattern as the other probes, against the MMS provider.
   */
  private void detectMmsColumns() {
    Cursor cursor = null;
    try {
      ContentResolver contentResolver = AppContext.getContext()
          .getContentResolver();
      cursor = contentResolver.query(Uri.parse("content://mms/"),
          null, null, null, null);
      if (cursor != null) {
        // Lookups only; the results are not stored.
        cursor.getColumnIndex(mmsSimSlotKey);
        cursor.getColumnIndex(mmsPhoneIdKey);
        cursor.getColumnIndex(mmsSubIdKey);
        cursor.getColumnIndex(mmsSimIdKey);
      }
    } catch (Exception e) {
      AppLogger.error("SmartChat:ZTETDM", e.toString());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private void detectSmsColumns() {
    Cursor cursor = null;
    try {
      ContentResolver contentResolver = AppContext.getContext()
          .getContentResolver();
      cursor = contentResolver
          .query(Uri.parse("content://sms/"), null, null, null, null);
      if (cursor != null) {
        int columnIndex1 = cursor.getColumnIndex(simSlotKey);
        int columnIndex2 = cursor.getColumnIndex(phoneIdKey);
        int columnIndex3 = cursor.getColumnIndex(subIdKey);
        int columnIndex4 = cursor.getColumnIndex(simIdKey);

        // Uses the same first-match priority as the call log probe: sim_slot, then phone_id, then
        // sub_id, then sim_id.
        if (columnIndex1 != -1) {
          smsSubscriptionColumn = simSlotKey;
        } else if (columnIndex2 != -1) {
          smsSubscriptionColumn = phoneIdKey;
        } else if (columnIndex3 != -1) {
          smsSubscriptionColumn = subIdKey;
        } else if (columnIndex4 != -1) {
          smsSubscriptionColumn = simIdKey;
        }
      }
    } catch (Exception e) {
      AppLogger.error("SmartChat:ZTETDM", e.toString());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  @Override
  public String getTypeName() {
    return this.callSubscriptionColumn;
  }

  @Override
  public String getStatusName() {
    return this.smsSubscriptionColumn;
  }

  @Override
  public boolean isSupported() {
    AppLogger.debug("SmartChat:ZTETDM", "Enter Dual SIM");
    // Both sides are compared ignoring case, so only the exact brand and model strings, after
    // trimming, make the device supported.
    return "ZTE".equalsIgnoreCase(android.os.Build.BRAND.toLowerCase().trim())
        && "ZTE Blade S6 Plus".equalsIgnoreCase(android.os.Build.MODEL
            .toLowerCase().trim());
  }

  @Override
  public String getNumberForId(long subscriptionId) {
    AppLogger.debug("SmartChat:ZTETDM", "getSimOperatorBySubscriptionId : subscriptionId : "
        + subscriptionId);
    return queryTelephonyByLong("getSimOperator", subscriptionId);
  }

  @Override
  public String getBodyForId(long subscriptionId) {
    AppLogger.debug("SmartChat:ZTETDM",
        "getSubscriberIdBySubscriptionId : subscriptionId : "
            + subscriptionId);
    return queryTelephonyByLong("getSimOperatorName", subscriptionId);
  }

  @Override
  public int getIntForCode(int slotId) {
    TelephonyManager telephonyManager = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null)
      return 0;

    Method mtd;
    mtd = ReflectUtils.findMethod(telephonyManager.getClass(),
        "getSimState", int.class);
    if (mtd == null)
      return 0;

    try {
      Integer myState = (Integer) mtd.invoke(telephonyManager, slotId);
      return myState;
    } catch (IllegalAccessException e) {
      throw new ReflectException(e);
    } catch (IllegalArgumentException e) {
      throw new ReflectException(e);
    } catch (InvocationTargetException e) {
      // Remote and null-pointer failures inside the invoked method are treated as "no state" (0),
      // while any other cause is rethrown unchecked.
      if (e.getCause() instanceof RemoteException) {
        return 0;
      } else if (e.getCause() instanceof NullPointerException) {
        return 0;
      } else {
        throw new RuntimeException(e.getCause());
      }
    }
  }

  @Override
  public int getStatusForCode(int slotId) {
    AppLogger.debug("SmartChat:ZTETDM", "getSubscriptionId : slotId : " + slotId);
    // Always returns 0 regardless of slot; sendMessage relies on this value.
    return 0;
  }

  @Override
  public String getStatusNameForId(long subscriptionId) {
    AppLogger.debug("SmartChat:ZTETDM", "getNetworkOperatorBySubscriptionId : subscriptionId : "
        + subscriptionId);
    return queryTelephonyByLong("getNetworkOperator", subscriptionId);
  }

  @Override
  public String getDisplayNameForId(long subscriptionId) {
    AppLogger.debug("SmartChat:ZTETDM",
        "getSimCountryIsoBySubscriptionId : subscriptionId : "
            + subscriptionId);
    return queryTelephonyByLong("getSimCountryIso", subscriptionId);
  }

  @Override
  public String getName() {
    return this.iccidColumn;
  }

  /** The messaging service of each SIM slot: "isms" for the first, "isms2" for the second. */
  private static Object[] smsManagers = new Object[2];
  /**
   * Shared by both slots and resolved against the service class of whichever slot sends first; its
   * signature depends on the SDK level.
   */
  private static Method sendTextMethod;

  public boolean sendTextMessage(String destinationAddress,
      String scAddress, String text, PendingIntent sentIntent,
      PendingIntent deliveryIntent, int simSlot) {
    // The SIM slot indexes smsManagers directly, so only 0 and 1 are valid.
    AppLogger.debug("SmartChat:ZTETDM",
        "sendTextMessage_2() : " + destinationAddress + "---"
            + scAddress + "---" + text + " simSlot : " + simSlot);
    try {
      // The service object of each slot and the resolved sendText method are kept in static
      // fields, so each lookup runs once per process and the signature picked on first use is
      // reused afterwards.
      if (smsManagers[simSlot] == null) {
        smsManagers[simSlot] = getServiceInterface(simSlot == 0 ? "isms" : "isms2",
            "com.android.internal.telephony.ISms");
      }
      Object smsManager = smsManagers[simSlot];
      // Before JELLY_BEAN_MR2, sendText takes five arguments. From that level on it takes six,
      // with the calling package name first, which is why the package name is passed in the second
      // branch.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        if (sendTextMethod == null) {
          sendTextMethod = ReflectUtils.findMethod(smsManager.getClass(),
              "sendText", String.class, String.class, String.class,
              PendingIntent.class, PendingIntent.class);
        }
        sendTextMethod.invoke(smsManager, destinationAddress, scAddress, text, sentIntent, deliveryIntent);
      } else {
        if (sendTextMethod == null) {
          sendTextMethod = ReflectUtils.findMethod(smsManager.getClass(),
              "sendText", String.class, String.class, String.class,
              String.class, PendingIntent.class, PendingIntent.class);
        }
        sendTextMethod.invoke(smsManager, context.getPackageName(),
            destinationAddress, scAddress, text, sentIntent, deliveryIntent);
      }
      // True means only that the invocation returned without throwing, not that the message was
      // delivered; delivery is reported through the PendingIntents.
      return true;
    } catch (ClassNotFoundException e) {
      AppLogger.debug("SmartChat:ZTETDM","Non-Runtime Exception");
      e.getMessage();
      throw new ReflectException(e);
    } catch (NoSuchMethodException e) {
      AppLogger.debug("SmartChat:ZTETDM","Non-Runtime Exception");
      e.getMessage();
      throw new ReflectException(e);
    } catch (IllegalAccessException e) {
      AppLogger.debug("SmartChat:ZTETDM","Non-Runtime Exception");
      e.getMessage();
      throw new ReflectException(e);
    } catch (InvocationTargetException e) {
      AppLogger.debug("SmartChat:ZTETDM","Runtime Exception");
      e.getMessage();
      throw new RuntimeException(e.getCause());
    } catch (Exception e) {
      AppLogger.debug("SmartChat:ZTETDM","Exception");
      e.getMessage();
      throw e;
    }
  }

  @Override
  public int getSubIdForId(long subscriptionId) {
    AppLogger.debug("SmartChat:ZTETDM", "getSlotId : subscriptionId : " + subscriptionId);
    return 0;
  }

  @Override
  public String getTypeNameForId(long subscriptionId) {
    AppLogger.debug("SmartChat:ZTETDM",
        "getNetworkCountryIsoBySubscriptionId : subscriptionId : "
            + subscriptionId);
    return queryTelephonyByLong("getNetworkCountryIso", subscriptionId);
  }

  @Override
  public String getThreadNameForId(long subscriptionId) {
    AppLogger.debug("SmartChat:ZTETDM",
        "getSubscriberIdBySubscriptionId : subscriptionId : "
            + subscriptionId);
    return queryTelephonyByLong("getSubscriberId", subscriptionId);
  }

  @Override
  public String getAddressForId(long subscriptionId) {
    AppLogger.debug("SmartChat:ZTETDM",
        "getSimSerialNumber : subscriptionId : " + subscriptionId);
    return queryTelephonyByLong("getSimSerialNumber", subscriptionId);
  }

  @Override
  public boolean sendMultipartText(String destinationAddress,
      String scAddress, ArrayList<String> textList, ArrayList<PendingIntent> sentIntentList,
      ArrayList<PendingIntent> deliveryIntentList, int simSlot) {
    // Sends each part as a separate text on the same slot. sentIntentList and deliveryIntentList
    // must have at least as many entries as textList, or get(k) throws.
    int len = textList.size();
    AppLogger.info("SmartChat:ZTETDM", "Send Multipart Message : " + destinationAddress
        + "====" + scAddress);
    boolean success = false;
    for (int k = 0; k < len; k++) {
      PendingIntent sent = sentIntentList.get(k);
      PendingIntent delivery = deliveryIntentList.get(k);
      success = sendTextMessage(destinationAddress, scAddress,
          textList.get(k), sent, delivery, simSlot);
    }
    // Reflects only the last part sent; with an empty textList the loop never runs and false is
    // returned.
    return success;
  }

  @Override
  public boolean handleIntent(Intent intent) {
    // A missing extra defaults to slot 0, so the intent is claimed only when it explicitly targets
    // slot 1.
    int simSlot = intent.getIntExtra("simSlot", 0);
    if (simSlot == 1) {
      return true;
    }
    return false;
  }

  /**
   * Looks up a TelephonyManager method with a single long parameter by name and returns its String
   * result. It returns null when the service or method is absent, or when the call fails with a
   * RemoteException or NullPointerException.
   */
  protected String queryTelephonyByLong(String methodName, long subscriptionId) {
    TelephonyManager telephonyManager = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return null;
    }

    Method mtd = ReflectUtils.findMethod(telephonyManager.getClass(),
        methodName, long.class);
    if (mtd == null) {
      return null;
    }
    try {
      String number = (String) mtd.invoke(telephonyManager, subscriptionId);
      return number;
    } catch (IllegalAccessException e) {
      throw new ReflectException(e);
    } catch (IllegalArgumentException e) {
      throw new ReflectException(e);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RemoteException) {
        return null;
      } else if (e.getCause() instanceof NullPointerException) {
        return null;
      } else {
        throw new RuntimeException(e.getCause());
      }
    }
  }

  /**
   * Does the same as queryTelephonyByLong but for methods that take an int slot or id.
   */
  protected String queryTelephonyByInt(String methodName, int id) {
	  TelephonyManager telephonyManager = (TelephonyManager) context
			  .getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return null;
    }

    Method mtd = ReflectUtils.findMethod(telephonyManager.getClass(),
        methodName, int.class);
    if (mtd == null) {
      return null;
    }
    try {
      String number = (String) mtd.invoke(telephonyManager, id);
      return number;
    } catch (IllegalAccessException e) {
      throw new ReflectException(e);
    } catch (IllegalArgumentException e) {
      throw new ReflectException(e);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RemoteException) {
        return null;
      } else if (e.getCause() instanceof NullPointerException) {
        return null;
      } else {
        throw new RuntimeException(e.getCause());
      }
    }
  }

  @Override
  public void sendMessage(Context context, String num, int simSlot) {
    AppLogger.info("SmartChat:ZTETDM","initiateCall : num : " + num + " simSlot : "
        + simSlot);
    // A null number starts no call and does nothing else.
    if (null == num)
      return;

    // getStatusForCode returns 0 here, so the -1 check below passes and the slot extra is added.
    int callLogSubscriptionId = getStatusForCode(simSlot);
    AppLogger.info("SmartChat:ZTETDM", "callLogSubscriptionId : "
        + callLogSubscriptionId + " callLogSubscriptionColumn : "
        + getTypeName());
    try {
      // A raw '#' in a tel: URI would start a fragment, so it is percent-encoded; for example,
      // *123# becomes *123%23 and the whole code reaches the dialer.
      if (num.contains("#")) {
        num = num.replace("#", Uri.encode("#"));
      }
      Intent UssdIntent = new Intent(Intent.ACTION_CALL);
      UssdIntent.setData(Uri.parse("tel:" + num));
      if (-1 != callLogSubscriptionId) {
        UssdIntent.putExtra("simSlot", simSlot);
      }
      // NEW_TASK is required because the activity is started from the application context rather
      // than from an activity.
      UssdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      AppContext.getContext().startActivity(UssdIntent);
      // Analytics are recorded only after startActivity returns, so a failed launch is not
      // counted.
      Analytics.trackCall();
    } catch (ActivityNotFoundException activityException) {
      AppLogger.error("Calling a Phone Number", "Call failed" + activityException.toString());
    }
  }

  @Override
  public String getNameForId(long subscriptionId) {
    AppLogger.debug("SmartChat:ZTETDM",
        "getLine1NumberBySubscriberId : subscriptionId : "
            + subscriptionId);
    return queryTelephonyByLong("getLine1NumberForSubscriber",
        subscriptionId);
  }

  @Override
  public String getNameForCode(int simSlot) {
    AppLogger.debug("SmartChat:ZTETDM", "getDeviceIdBySlotId : simSlot : " + simSlot);
    // Reads the device identifier for the slot through getDeviceId(int), returning null under the
    // same conditions as queryTelephonyByInt.
    return queryTelephonyByInt("getDeviceId", simSlot);
  }
}
