/*
 * Connects dual-SIM telephony for one device model to the DeviceManager interface in two ways: by
 * probing content-provider column names and by calling hidden telephony APIs through reflection. A
 * lazily built singleton probes the call log once in its constructor, and the SMS and MMS
 * providers too when SMS is enabled, and records which per-SIM column each exposes. The string
 * getters then return those names. Slot and subscription ids are mapped through the ISub service,
 * and SMS sending resolves the subscription before invoking sendTextForSubscriber on ISms.
 * Reflected services and methods are cached in static fields on first use, and per-subscription
 * lookups return null when a TelephonyManager method is absent or its remote call fails.
 */
package com.selnevan.ello.sim4;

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
 * Dual SIM support for the Sony E2363 model.
 */
public class SonyDualSimInfo extends DeviceManager {
    /**
     * Holds the singleton built by getInstance; once set it is never cleared, so the column
     * probing runs once per process.
     */
    static  SonyDualSimInfo instance8;

    /**
     * Name of the SMS provider column that identifies the SIM, chosen by readSmsColumns and
     * returned by getStatusName; it stays empty when no candidate column exists, the query fails,
     * or SMS is disabled.
     */
    private String smsSubscriptionColumn = "";
    private String smsSimSlotKey = "sim_slot";
    private String smsPhoneIdKey = "phone_id";
    private String smsSubIdKey = "sub_id";
    private String smsSimIdKey = "sim_id";

    /**
     * Name of the call-log column that identifies the SIM, chosen by readCallLogColumns and
     * returned by getTypeName; it stays empty when no candidate matches or the query fails.
     */
    private String callLogSubscriptionColumn = "";
    private String callLogSimNumKey = "simnum";
    private String callLogSubscriptionIdKey = "subscription_id";
    private String callLogSimIdKey = "simid";
    private String callLogSimIdKeyAlt = "sim_id";

    /**
     * Candidate MMS column names looked up by readMmsColumns.
     */
    private String mmsSimSlotKey = "sim_slot";
    private String mmsPhoneIdKey = "phone_id";
    private String mmsSubIdKey = "sub_id";
    private String mmsSimIdKey = "sim_id";

    /**
     * These reflection caches are static and are filled lazily by the first call that needs them,
     * so every caller shares them; subService and slotSubService are each fetched separately from
     * the same "isub" service.
     */
    private static Object smsService = null;
    private static Object subService;
    private static Method sendTextMethod;
    private static Method getSlotIdMethod;
    private static Method getSubIdMethod;
    private static Object slotSubService;

    /**
     * The call-log probe always runs, but the MMS and SMS probes run only when the app has SMS
     * enabled at construction time, because the instance is never rebuilt afterwards.
     */
    private SonyDualSimInfo() {
        readCallLogColumns();
        if (AppLibBridge.getAppLib().isSmsEnabled()) {
            readMmsColumns();
            readSmsColumns();
        }
        readIccidColumn();
    }

	/**
	 * The static DeviceManager.context is overwritten on every call, even when the instance
	 * already exists, so later TelephonyManager and package-name lookups use the most recently
	 * passed context; synchronization keeps two threads from building two instances.
	 */
	public synchronized static DeviceManager getInstance(Context context) {
        DeviceManager.context = context;
        if (instance8 != null) return instance8;
        instance8 = new SonyDualSimInfo();
        return instance8;
    }

    /**
     * iccidColumn becomes "iccid" only when the call log exposes that column, otherwise it stays
     * empty; getName returns it.
     */
    String iccidColumn = "";
    String iccidKey = "iccid";

    /**
     * Queries the whole call log with a null projection only to learn its column set; any
     * exception is logged and swallowed, leaving iccidColumn empty, and the cursor is closed in
     * every path.
     */
    private void readIccidColumn() {
        Cursor someCursor = null;
        try {
            someCursor = AppContext.getContext().getContentResolver()
                  .query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            if (someCursor != null ) {
                int iccidColumnIndex = someCursor.getColumnIndex(iccidKey);
                if (iccidColumnIndex != -1) {
                    iccidColumn = iccidKey;
                }
            }
        } catch (Exception ex) {
            Log2.error("SmartChat:SonyTDM", ex.toString());
        } finally {
            if (someCursor != null) {
                someCursor.close();
            }
        }
    }

    /**
     * Picks the first call-log column present in the priority order simnum, subscription_id,
     * simid, sim_id; for example, a provider exposing both subscription_id and sim_id yields
     * subscription_id.
     */
    private void readCallLogColumns() {
        Uri someUri = CallLog.Calls.CONTENT_URI;
        Cursor someCursor = null;

        try {
            someCursor = AppContext.getContext().getContentResolver()
                  .query(someUri, null, null, null, null);
            if (someCursor != null) {
                int simNumIndex = someCursor.getColumnIndex(callLogSimNumKey);
                int subScrIdIndex = someCursor.getColumnIndex(callLogSubscriptionIdKey);
                int simIdIndex = someCursor.getColumnIndex(callLogSimIdKey);
                int simIdIndexAlt = someCursor.getColumnIndex(callLogSimIdKeyAlt);
                if (simNumIndex != -1) {
                    callLogSubscriptionColumn = callLogSimNumKey;
                } else if (subScrIdIndex != -1) {
                    callLogSubscriptionColumn = callLogSubscriptionIdKey;
                } else if (simIdIndex != -1) {
                    callLogSubscriptionColumn = callLogSimIdKey;
                } else if (simIdIndexAlt != -1) {
                    callLogSubscriptionColumn = callLogSimIdKeyAlt;
                }
            }
        } catch (Exception ex) {
            Log2.error("SmartChat:SonyTDM", ex.toString());
        } finally {
            if (someCursor != null) {
                someCursor.close();
            }
        }
    }

    private void readMmsColumns() {
        Uri mmsUri = Uri.parse("content://mms/");
        Cursor someCursor = null;

        try {
            someCursor = AppContext.getContext().getContentResolver()
                                   .query(mmsUri, null, null, null, null);
            if (someCursor != null) {
                int simSlotIndex = someCursor.getColumnIndex(mmsSimSlotKey);
                int phoneIdIndex = someCursor.getColumnIndex(mmsPhoneIdKey);
                int subSrIdIndex = someCursor.getColumnIndex(mmsSubIdKey);
                int simSrIdIndex = someCursor.getColumnIndex(mmsSimIdKey);
            }
        } catch (Exception ex) {
            Log2.error("SmartChat:SonyTDM", ex.toString());
        } finally {
            if (someCursor != null) {
                someCursor.close();
            }
        }
    }

    /**
     * Picks the first SMS column present in the priority order sim_slot, phone_id, sub_id, sim_id;
     * for example, a provider exposing only sub_id and sim_id yields sub_id.
     */
    private void readSmsColumns() {
        Uri smsUri = Uri.parse("content://sms/");
        Cursor someCursor = null;

        try {
            someCursor = AppContext.getContext().getContentResolver()
                         .query(smsUri, null, null, null, null);
            if (someCursor != null) {
                int simSlot = someCursor.getColumnIndex(smsSimSlotKey);
                int phoneId = someCursor.getColumnIndex(smsPhoneIdKey);
                int subId = someCursor.getColumnIndex(smsSubIdKey);
                int simId = someCursor.getColumnIndex(smsSimIdKey);
                if (simSlot != -1) {
                    smsSubscriptionColumn = smsSimSlotKey;
                } else if (phoneId != -1) {
                    smsSubscriptionColumn = smsPhoneIdKey;
                } else if (subId != -1) {
                    smsSubscriptionColumn = smsSubIdKey;
                } else if (simId != -1) {
                    smsSubscriptionColumn = smsSimIdKey;
                }
            }
        } catch (Exception ex) {
            Log2.error("SmartChat:SonyTDM", ex.toString());
        } finally {
            if (someCursor != null) {
                someCursor.close();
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
     * Matches Build.BRAND and Build.MODEL after lowercasing and trimming, so a value with
     * different case or surrounding spaces still matches.
     */
    @Override
	public boolean isSupported() {
        Log2.debug("SmartChat:SonyTDM", "Enter Dual SIM");
        String brand = Build.BRAND;
        String model = Build.MODEL;

        if ("sony".equals(brand.toLowerCase().trim()) &&
                "e2363".equals(model.toLowerCase().trim())) {
            return true;
        }
        return false;
    }

    /**
     * Returns TelephonyManager.getSimOperator for the subscription via the shared reflective
     * helper, or null when that overload is missing or the remote call fails.
     */
    @Override
	public String getNumberForId(long subid) {
        Log2.debug("SmartChat:SonyTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subid);
        String ret = invokeSubscriptionStringMethod("getSimOperator", subid);
        return ret;
    }

    @Override
	public String getBodyForId(long subid) {
        Log2.debug("SmartChat:SonyTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subid);
        String ret = invokeSubscriptionStringMethod("getSimOperatorName", subid);
        return ret;
    }

    /**
     * Calls the hidden TelephonyManager.getSimState(int) overload reflectively; 0 comes back when
     * there is no TelephonyManager, the overload is missing, or the call throws RemoteException or
     * NullPointerException inside, while other causes are rethrown unchecked.
     */
    @Override
	public int getIntForCode(int slotId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return 0;
        }
        Method telephonyManagerMethodGetSimState = ReflectUtils.findMethod(tm.getClass(), "getSimState", int.class);
        if (telephonyManagerMethodGetSimState == null) {
            return 0;
        }
        try {
            int ret = (Integer) telephonyManagerMethodGetSimState.invoke(tm, slotId);
            return ret;
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                return 0;
            }
            if (e.getCause() instanceof NullPointerException) {
                return 0;
            }
            throw new RuntimeException(e.getCause());
        }
    }
    
    /**
     * Maps a SIM slot to its subscription id through ISub.getSubId(int); -1 is returned when the
     * service yields no array, and reflection failures become ReflectException or RuntimeException
     * instead of a return value.
     */
    @Override
	public int getStatusForCode(int slot) {
        Log2.debug("SmartChat:SonyTDM", "getSubscriptionId : slotId : " + slot);
        try {
            if (subService == null) {
                subService = getServiceInterface("isub", "com.android.internal.telephony.ISub");
            }
            if (getSubIdMethod == null) {
                getSubIdMethod = ReflectUtils.findMethod(subService.getClass(), "getSubId", int.class);
            }
            // Only the first array entry is used and it is narrowed from long to int, so a value
            // outside int range would wrap; an empty array throws, and the general catch below
            // rethrows that.
            long[] sub = (long[]) getSubIdMethod.invoke(subService, slot);
            if (sub == null) {
                return -1;
            }
            return (int) sub[0];
        } catch (ClassNotFoundException e) {
            Log2.debug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
        } catch (NoSuchMethodException e) {
            Log2.debug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
        } catch (IllegalAccessException e) {
            Log2.debug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            Log2.debug("SmartChat:SonyTDM", "Runtime Exception");
            e.getMessage();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            Log2.debug("SmartChat:SonyTDM", "Exception");
             e.getMessage();
             throw e;
        }

    }
    
    @Override
	public String getDisplayNameForId(long subid) {
        Log2.debug("SmartChat:SonyTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subid);
        String ret = invokeSubscriptionStringMethod("getSimCountryIso", subid);
        return ret;
    }
    
    @Override
	public String getName() {
        return iccidColumn;
    }

    /**
     * Resolves the slot to a subscription, obtains ISms lazily, and invokes sendTextForSubscriber
     * reflectively; true is returned once the invoke returns, and failures surface as exceptions
     * rather than false.
     */
    public boolean sendTextMessage(String destinationAddress, String scAddress, 
                                   String text, PendingIntent sentIntent,
                                   PendingIntent deliveryIntent, int simslot) {
        Log2.debug("SmartChat:SonyTDM",
                "sendTextMessage : " + destinationAddress + "---" + scAddress + "---" +
                text + " simSlot : " + simslot);
        // When the slot has no subscription this is -1, and that value is passed on to the SMS
        // service unchanged.
        long subid = getStatusForCode(simslot);
        Log2.debug("SmartChat:SonyTDM", "subscriptionId : " + subid);
        try {
            if (smsService == null) {
                smsService = getServiceInterface("isms", "com.android.internal.telephony.ISms");
            }
            // Below SDK 18 the six-argument signature without a package is used; from 18 on, the
            // seven-argument form takes the caller's package name right after the subscription id.
            // The method cached on first use is reused on later calls.
            if (android.os.Build.VERSION.SDK_INT < 18) {
                if (sendTextMethod == null) {
                     sendTextMethod = ReflectUtils.findMethod(smsService.getClass(), "sendTextForSubscriber",
                             long.class, String.class, String.class, String.class, PendingIntent.class,
                             PendingIntent.class);
                }
                sendTextMethod.invoke(smsService, (Long)subid, destinationAddress, scAddress,
                         text, sentIntent, deliveryIntent);
            } else {
                if (sendTextMethod == null) {
                    sendTextMethod = ReflectUtils.findMethod(smsService.getClass(), "sendTextForSubscriber",
                        long.class, String.class, String.class, String.class, String.class,
                        PendingIntent.class, PendingIntent.class);
                   }
                sendTextMethod.invoke(smsService, (Long)subid,  context.getPackageName(),
                        destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            }
            return true;
        } catch (ClassNotFoundException e) {
            Log2.debug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
        } catch (NoSuchMethodException e) {
            Log2.debug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
        } catch (IllegalAccessException e) {
            Log2.debug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            Log2.debug("SmartChat:SonyTDM", "Runtime Exception");
            e.getMessage();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            Log2.debug("SmartChat:SonyTDM", "Exception");
            e.getMessage();
            throw e;
        }
    }
    
    /**
     * Performs the reverse mapping through ISub.getSlotId(long) and unboxes the result to int; it
     * keeps its own cached service instance in slotSubService.
     */
    @Override
	public int getSubIdForId(long subid) {
        Log2.debug("SmartChat:SonyTDM", "getSlotId : subscriptionId : " + subid);
        try {
            if (slotSubService == null) {
                slotSubService = getServiceInterface("isub", "com.android.internal.telephony.ISub");
            }
            if (getSlotIdMethod == null) {
                getSlotIdMethod =
                        ReflectUtils.findMethod(slotSubService.getClass(), "getSlotId", long.class);
            }
             return (Integer) getSlotIdMethod.invoke(slotSubService, subid);
         } catch (ClassNotFoundException e) {
            Log2.debug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
         } catch (NoSuchMethodException e) {
            Log2.debug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
         } catch (IllegalAccessException e) {
            Log2.debug("SmartChat:SonyTDM", "Non-Runtime Exception");
            e.getMessage();
            throw new ReflectException(e);
         } catch (InvocationTargetException e) {
            Log2.debug("SmartChat:SonyTDM", "Runtime Exception");
            e.getMessage();
            throw new RuntimeException(e.getCause());
         } catch (Exception e) {
            Log2.debug("SmartChat:SonyTDM", "Exception");
            e.getMessage();
            throw e;
         }
     }

    @Override
	public String getTypeNameForId(long subid) {
        Log2.debug("SmartChat:SonyTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subid);
        String ret = invokeSubscriptionStringMethod("getNetworkCountryIso", subid);
        return ret;
    }

    @Override
	public String getThreadNameForId(long subid) {
        Log2.debug("SmartChat:SonyTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subid);
        String retVal = invokeSubscriptionStringMethod("getSubscriberId", subid);
        return retVal;
    }

    @Override
	public String getAddressForId(long subid) {
        Log2.debug("SmartChat:SonyTDM", "getSimSerialNumber : subscriptionId : " + subid);
        String retVal = invokeSubscriptionStringMethod("getSimSerialNumber", subid);
        return retVal;
    }

    @Override
	public String getStatusNameForId(long subid) {
        Log2.debug("SmartChat:SonyTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subid);
        String retVal = (String) invokeSubscriptionStringMethod("getNetworkOperator", subid);
        return retVal;
    }

    /**
     * Part i is paired with the sent and delivery intents at index i, so both intent lists must be
     * at least as long as text or get throws; an empty text list sends nothing and returns false.
     */
    @Override
    public boolean sendMultipartText(String destAddr, String scAddr, 
                                     ArrayList<String> text, ArrayList<PendingIntent> sentIntents, 
                                     ArrayList<PendingIntent> deliveryIntents, int simSlot) {
        int count = text.size();
        Log2.info("SmartChat:SonyTDM", "Send Multipart Message : " + destAddr + "====" + scAddr);
        boolean rv = false;
        // Each part is sent as its own text message; the result of the last part is returned
        for (int i = 0; i < count; i++) {
            PendingIntent sentIntent1 = sentIntents.get(i);
            PendingIntent deliverIntent = deliveryIntents.get(i);
            rv = sendTextMessage(destAddr, scAddr, text.get(i), sentIntent1, deliverIntent, simSlot);
        }
        return rv;
    }
    
    /**
     * Returns true only when the extras carry simSlot equal to 1; a missing key reads as 0, so
     * that case, like null extras, gives false.
     */
    @Override
	public boolean handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }
        int simSlot = bundle.getInt("simSlot");
        if (simSlot == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Shared helper for the per-subscription getters: it finds a TelephonyManager overload taking
     * a long and invokes it. Null covers a missing service, a missing overload, and
     * RemoteException or NullPointerException causes, while access and argument errors become
     * ReflectException.
     */
    protected String invokeSubscriptionStringMethod(String methodName, long subId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        Method method = ReflectUtils.findMethod(tm.getClass(), methodName, long.class);
        if (method == null) {
            return null;
        }
        try {
            String retVal = (String) method.invoke(tm, Long.valueOf(subId));
            return retVal;
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                return null;
            }
            if (e.getCause() instanceof NullPointerException) {
                return null;
            }
            throw new RuntimeException(e.getCause());
        }
    }
    
    /**
     * Same pattern as invokeSubscriptionStringMethod, but it looks up an overload taking an int
     * slot index instead of a subscription id.
     */
    protected String invokeSlotStringMethod(String methodName, int slotId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        Method method = ReflectUtils.findMethod(tm.getClass(), methodName, int.class);
        if (method == null) {
            return null;
        }
        try {
            String retVal = (String) method.invoke(tm, slotId);
            return retVal;
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                return null;
            }
            if (e.getCause() instanceof NullPointerException) {
                return null;
            }
            throw new RuntimeException(e.getCause());
        }
    }
    
    /**
     * Despite its name this starts an outgoing call with ACTION_CALL. The slot is first resolved
     * to a subscription, and the getInstance call also replaces the static context with the one
     * passed here.
     */
    @Override
	public void sendMessage(Context context, String num,int simSlot) {
        Log2.info("SmartChat:SonyTDM", "initiateCall : num : " + num + " simSlot : " + simSlot);
        if (num == null) {
            return;
        }
        int subscriptionSlot = getStatusForCode(simSlot);
        DeviceManager dsi = DeviceManager.getInstance(context);
        Log2.info("SmartChat:SonyTDM", "subscriptionId : " + subscriptionSlot + 
                " callLogSubscriptionColumn : " + dsi.getTypeName());
        try {
            if (num.contains("#")) {
                // A raw # in a tel: URI would begin a fragment, so each is percent-encoded; for
                // example, *123# becomes *123%23.
                num = num.replace("#", Uri.encode("#"));
            }
            Intent intent = new Intent("android.intent.action.CALL");
            intent.setData(Uri.parse("tel:" + num));
            // The simSlot extra is attached only when the slot resolved to a subscription id, so a
            // slot without a subscription places the call without a SIM choice.
            if (-1 != subscriptionSlot)  {
                intent.putExtra("simSlot", simSlot);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Analytics.trackCall runs only when startActivity returns; when no activity handles
            // the call, the failure is logged and nothing is tracked.
            AppContext.getContext().startActivity(intent);
            Analytics.trackCall();
        } catch (ActivityNotFoundException e) {
            Log2.error("Calling a Phone Number", "Call failed" + e.toString());
        }
    }

    /**
     * Returns getLine1NumberForSubscriber for the subscription, or null under the shared helper's
     * failure rules.
     */
    @Override
	public String getNameForId(long subid) {
        Log2.debug("SmartChat:SonyTDM", "getLine1NumberBySubscriberId : subscriptionId : " + subid);
        String retVal = (String) invokeSubscriptionStringMethod("getLine1NumberForSubscriber", subid);
        return retVal;
    }

    /**
     * Unlike the other getters this is keyed by slot index, calling the getDeviceId(int) overload
     * through invokeSlotStringMethod.
     */
    @Override
	public String getNameForCode(int simSlot) {
        Log2.debug("SmartChat:SonyTDM", "getDeviceIdBySlotId : simSlot : " + simSlot);
        String retVal = (String) invokeSlotStringMethod("getDeviceId", simSlot);
        return retVal;
    }
}
