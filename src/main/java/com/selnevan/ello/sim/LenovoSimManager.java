/*
 * Gives the app dual-SIM support on one device model. On construction it probes the call-log, SMS
 * and MMS content providers for a column that records which SIM was used, and exposes the names it
 * finds through plain getters. Per-subscription SIM and network details come from TelephonyManager
 * methods looked up by name through reflection. Slot-to-subscription mapping uses the hidden ISub
 * service on API 21 and a fixed offset of one on other levels. Texts go through hidden SMS service
 * interfaces and calls through an ACTION_CALL intent, while service objects and Method handles are
 * cached in static fields after their first lookup.
 */
package com.selnevan.ello.sim;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.AppLibBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class LenovoSimManager extends DeviceManager {
    /**
     * Handle to ISub.getSubId and its service object, filled on the first API-21 call of
     * getStatusForCode and reused for the rest of the process.
     */
    private static Method getSubIdMethod;
    private static Object subIdService;
    /**
     * Filled by getSubIdForId for ISub.getSlotId; it is fetched under the same "isub" name as
     * subIdService but held separately, so each method does its own first lookup.
     */
    private static Method getSlotIdMethod;
    private static Object subSlotService;

    /**
     * One Method cache serves every branch of sendText; because the API level does not change at
     * run time, the branch that fills it is the same on each call.
     */
    private static Method sendTextMethod;
    private static Object smsService;

    /**
     * Multi-SIM SMS service object, created lazily by getMsimSmsService and then reused.
     */
    private static Object msimSmsService;

    /**
     * Singleton built by getInstance; the constructor is private, so this is the only way to get
     * one.
     */
    static LenovoSimManager instance2;

    /**
     * SMS-provider column naming the SIM; it keeps its initial value unless detectSmsSimColumn
     * finds one of the four keys that follow.
     */
    private String smsSimColumn = "";
    private String simSlotKey = "sim_slot";
    private String phoneIdKey = "phone_id";
    private String subIdKey = "sub_id";
    private String simIdKey = "sim_id";

    /**
     * Call-log column naming the SIM, chosen by detectCallLogSimColumn from the four keys that
     * follow; sendMessage reads it back through getTypeName and uses it as the intent extra key.
     */
    private String callLogSimColumn = "";
    private String simNumKey = "simnum";
    private String simIdAltKey = "simid";
    private String simIdAltKey2 = "sim_id";
    private String subscriptionIdKey = "subscription_id";

    private String mmsSimSlotKey = "sim_slot";
    private String mmsPhoneIdKey = "phone_id";
    private String mmsSubIdKey = "sub_id";
    private String mmsSimIdKey = "sim_id";
    /**
     * Set to the value of iccidColumnName only when the call-log cursor exposes that column.
     */
    String iccidColumn = "";
    String iccidColumnName = "iccid";



    /**
     * Runs the provider probes once per process through the singleton; the SMS and MMS probes run
     * only when the app library reports SMS as enabled, otherwise smsSimColumn keeps its initial
     * value. Each probe catches its own exceptions, so a provider that cannot be queried leaves
     * its field unchanged instead of failing construction.
     */
    private LenovoSimManager(){

        detectCallLogSimColumn();

        if( AppLibBridge.getAppLib().isSmsEnabled() ) {
            detectMmsSimColumn();
            detectSmsSimColumn();
        }
        detectIccidColumn();
    }


    /**
     * Replaces the shared static context on every call, even when the instance already exists, so
     * later telephony lookups use the most recent context; synchronized so two threads cannot both
     * construct the singleton. The constructor's probes query through AppContext, not through this
     * context.
     */
    public static synchronized DeviceManager getInstance(Context con) {
        context = con;
        if( instance2 != null )
            return instance2;
        instance2 = new LenovoSimManager();
        return instance2;
    }

    /**
     * Creates the multi-SIM SMS service on first use; checked reflection failures become
     * ReflectException, and a failure inside the looked-up call becomes RuntimeException.
     */
    private Object getMsimSmsService()  {
        try {
            if (msimSmsService == null) {
                msimSmsService = getServiceInterface("isms_msim", "com.android.internal.telephony.msim.ISmsMSim");
            }
            return msimSmsService;
        } catch (ClassNotFoundException e) {
            throw new ReflectException(e);
        }
        catch (NoSuchMethodException e) {
            throw new ReflectException(e);
        }
        catch (IllegalAccessException e) {
            throw new ReflectException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Queries the call log with no projection only to learn its column set, then takes the first
     * key present in the order simnum, simid, sim_id, subscription_id. For example, a log exposing
     * both simid and subscription_id yields simid. The cursor is closed in finally even when the
     * query throws.
     */
    private void detectCallLogSimColumn () {
        Cursor mCursor = null;

        try {
            mCursor = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);

            if (mCursor != null) {
                int simNum = mCursor.getColumnIndex(simNumKey);
                int simId = mCursor.getColumnIndex(simIdAltKey);
                int simId2 = mCursor.getColumnIndex(simIdAltKey2);
                int subId = mCursor.getColumnIndex(subscriptionIdKey);

                if (simNum != -1) {
                    callLogSimColumn = simNumKey;
                } else if (simId != -1) {
                    callLogSimColumn = simIdAltKey;
                } else if (simId2 != -1) {
                    callLogSimColumn = simIdAltKey2;
                } else if (subId != -1) {
                    callLogSimColumn = subscriptionIdKey;
                }
            }
        } catch (Exception e) {
            Logger.error("SmartChat:LenovoTDM", e.toString() );
        } finally {
            if (mCursor != null) mCursor.close();
        }
    }

    /**
     * Uses the same full call-log query as detectCallLogSimColumn but checks for the iccid column
     * alone.
     */
    private void detectIccidColumn () {
        Cursor mCursor = null;

        try {
            mCursor = AppContext.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);

            if (mCursor != null) {
                int iccid = mCursor.getColumnIndex(iccidColumnName);

                if (iccid != -1) {
                    iccidColumn = iccidColumnName;
                }
            }
        } catch (Exception e) {
            Logger.error("SmartChat:LenovoTDM", e.toString() );
        } finally {
            if (mCursor != null) { mCursor.close(); }
        }
    }

    /**
     * The MMS cursor is opened and closed like the others, so this probe still surfaces query
     * failures in the log.
     */
    private void detectMmsSimColumn () {
        Cursor c = null;

        try {
            c = AppContext.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);

            if (c != null) {
                // Only probes the columns; the results are not used.
                c.getColumnIndex(mmsSimSlotKey);
                c.getColumnIndex(mmsPhoneIdKey);
                c.getColumnIndex(mmsSubIdKey);
                c.getColumnIndex(mmsSimIdKey);
            }
        } catch (Exception e) {
            Logger.error("SmartChat:LenovoTDM", e.toString() );
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Picks the first column present in the SMS provider in the order sim_slot, phone_id, sub_id,
     * sim_id; a provider exposing phone_id and sim_id, for example, yields phone_id.
     */
    private void detectSmsSimColumn () {
        Cursor c = null;

        try {
            c = AppContext.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
            if (c != null) {
                int simSlot = c.getColumnIndex(simSlotKey);
                int phoneId = c.getColumnIndex(phoneIdKey);
                int subId = c.getColumnIndex(subIdKey);
                int simId = c.getColumnIndex(simIdKey);
                if (simSlot != -1) {
                  smsSimColumn = simSlotKey;
                } else if (phoneId != -1) {
                    smsSimColumn = phoneIdKey;
                } else if (subId != -1) {
                    smsSimColumn = subIdKey;
                } else if (simId != -1) {
                    smsSimColumn = simIdKey;
                }
            }
        } catch (Exception e) {
            Logger.error("SmartChat:LenovoTDM", e.toString() );
        } finally {
            if (c != null) c.close();
        }

    }


    /**
     * Returns the call-log SIM column name, which sendMessage uses as the key of the call intent's
     * SIM extra.
     */
    @Override
    public String getTypeName() {
        return callLogSimColumn;
    }

    /**
     * Returns the SMS-provider SIM column found by detectSmsSimColumn.
     */
    @Override
    public String getStatusName() {
        return smsSimColumn;
    }

    /**
     * True only when both the build brand and the model, lowercased and trimmed, equal the fixed
     * strings; a brand reported in upper case or padded with spaces still matches.
     */
    @Override
    public boolean isSupported() {
        Logger.info("SmartChat:LenovoTDM", "Enter Dual SIM");

        return (Build.BRAND.toLowerCase().trim().equals("lenovo")
                && Build.MODEL.toLowerCase().trim().equals("lenovo a6000"));
    }

    /**
     * Delegates to TelephonyManager.getSimOperator(long) and so returns null whenever
     * callTelephonyStringLong does.
     */
    @Override
    public String getNumberForId(long subId) {
        Logger.info("SmartChat:LenovoTDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subId);
        return callTelephonyStringLong("getSimOperator", subId);
    }

    /**
     * Same delegation, to getSimOperatorName(long).
     */
    @Override
    public String getBodyForId(long subId) {
        Logger.info("SmartChat:LenovoTDM", "getSimOperatorNameBySubscriptionId : subscriptionId : " + subId);
        return callTelephonyStringLong("getSimOperatorName", subId);
    }

    /**
     * Reads the SIM state of a slot through getSimState(int) found by reflection. It returns
     * SIM_STATE_UNKNOWN when there is no telephony service, when the method is absent, or when the
     * call fails with a RemoteException or NullPointerException; any other cause is rethrown
     * unchecked.
     */
    @Override
    public int getIntForCode(int slotId) {

        TelephonyManager telephonyManager = (TelephonyManager) DeviceManager.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return TelephonyManager.SIM_STATE_UNKNOWN;
        }

        Method m = ReflectUtils.findMethod(telephonyManager.getClass(), "getSimState", int.class);
        if (m == null) {  // method not present so return Unknown
            return TelephonyManager.SIM_STATE_UNKNOWN;
        }

        try {
            return ((Integer) m.invoke(telephonyManager, slotId)).intValue();
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                // return Unknown if it is a Remote Exception
                return TelephonyManager.SIM_STATE_UNKNOWN;
            } else if (e.getCause() instanceof NullPointerException) {
                // return Unknown if it is a Null Pointer Exception
                return TelephonyManager.SIM_STATE_UNKNOWN;
            } else {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /**
     * Maps a SIM slot to a subscription id. On API 21 it asks ISub.getSubId for the slot and takes
     * the first element of the returned long array, narrowed to int. Every other level computes
     * slot plus one, so slot 0 gives 1 and slot 1 gives 2; getSubIdForId applies the inverse.
     */
    @Override
    public int getStatusForCode(int slotId) {
        Logger.info("SmartChat:LenovoTDM","getSubscriptionId : slotId : " + slotId);
        int subId = -1;

        // The test is an equality, so API 22 and above take the offset branch as well.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (subIdService == null) {
                    subIdService = getServiceInterface("isub",
                            "com.android.internal.telephony.ISub");
                }

                if (getSubIdMethod == null) {
                    getSubIdMethod = ReflectUtils.findMethod(subIdService.getClass(), "getSubId", int.class);
                }

                long[] subIds = (long[]) getSubIdMethod.invoke(subIdService, slotId);

                // A null array from the service leaves the result at -1.
                if(subIds != null)
                    subId = (int)subIds[0];
            } catch (ClassNotFoundException e) {
                Logger.info("SmartChat:LenovoTDM", "Non-Runtime Exception");
                e.getMessage();
                throw new ReflectException(e);
            } catch (NoSuchMethodException e) {
                Logger.info("SmartChat:LenovoTDM", "Non-Runtime Exception");
                e.getMessage();
                throw new ReflectException(e);
            } catch (IllegalAccessException e) {
                Logger.info("SmartChat:LenovoTDM", "Non-Runtime Exception");
                e.getMessage();
                throw new ReflectException(e);
            } catch (InvocationTargetException e) {
                Logger.info("SmartChat:LenovoTDM", "Runtime Exception");
                e.getMessage();
                throw new RuntimeException(e.getCause());
            } catch (Exception e) {
                Logger.info("SmartChat:LenovoTDM", "Exception");
                e.getMessage();
                throw e;
            }
        } else {
            // otherwise the subscription id is taken as slot id + 1
            subId = slotId + 1;
        }

        Logger.info("SmartChat:LenovoTDM", "getSubscriptionIdBySlotId subscriptionId: " + subId);
        return subId;
    }

    /**
     * Logs the slot and returns it unchanged.
     */
    public int slotAsSubscriptionId(int slotId) {
        Logger.info("SmartChat:LenovoTDM","getSubscriptionId : slotId : " + slotId);
        return slotId;
    }

    /**
     * Delegates to getSimCountryIso(long).
     */
    @Override
    public String getDisplayNameForId(long subId) {
        Logger.info("SmartChat:LenovoTDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subId);
        return callTelephonyStringLong("getSimCountryIso", subId);
    }


    /**
     * Returns the call-log iccid column name when detectIccidColumn found one, otherwise the
     * initial value.
     */
    @Override
    public String getName() {
        return iccidColumn;
    }

    /**
     * Delegates to getSimSerialNumber(long).
     */
    @Override
    public String getAddressForId(long subId) {
        Logger.info("SmartChat:LenovoTDM", "getSimSerialNumber : subscriptionId : " + subId);
        return callTelephonyStringLong("getSimSerialNumber", subId);
    }

    /**
     * On API 21 it converts the slot to a subscription id through getStatusForCode and calls
     * ISms.sendTextForSubscriber with it. Other levels call ISmsMSim.sendText and pass the slot
     * index itself as the last argument. It returns true once the invoke returns; failures surface
     * as exceptions, never as false.
     */
    public boolean sendText(String destAddr, String scAddr, String data,
                           PendingIntent sinet, PendingIntent dinet, int slotId) {
        Logger.info("SmartChat:LenovoTDM","sendTextMessage : " + destAddr + "---" + scAddr + "---" + data
                + " simSlot : " + slotId);

        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
            long subId = getStatusForCode(slotId);

            Logger.info("SmartChat:LenovoTDM", "subscriptionId : " + subId);
            try {
                if (smsService == null) {
                    smsService = getServiceInterface("isms", "com.android.internal.telephony.ISms");
                }

                if (android.os.Build.VERSION.SDK_INT < 18) {
                    if (sendTextMethod == null) {
                        sendTextMethod = ReflectUtils.findMethod(smsService.getClass(),
                                "sendTextForSubscriber", long.class,
                                String.class, String.class, String.class,
                                PendingIntent.class, PendingIntent.class);
                    }

                    sendTextMethod.invoke(smsService, subId, destAddr, scAddr,
                            data, sinet, dinet);

                } else {

                    // This signature takes the caller's package name as an extra String ahead of
                    // the destination address.
                    if (sendTextMethod == null) {
                        sendTextMethod = ReflectUtils.findMethod(smsService.getClass(),
                                "sendTextForSubscriber", long.class,
                                String.class, String.class, String.class,
                                String.class, PendingIntent.class,
                                PendingIntent.class);
                    }

                    sendTextMethod.invoke(smsService, subId, DeviceManager.context.getPackageName(),
                            destAddr, scAddr, data, sinet, dinet);
                }

                return true;
            } catch (ClassNotFoundException e) {
                Logger.info("SmartChat:LenovoTDM", "Non-Runtime Exception");
                e.getMessage();
                throw new ReflectException(e);
            } catch (NoSuchMethodException e) {
                Logger.info("SmartChat:LenovoTDM", "Non-Runtime Exception");
                e.getMessage();
                throw new ReflectException(e);
            } catch (IllegalAccessException e) {
                Logger.info("SmartChat:LenovoTDM", "Non-Runtime Exception");
                e.getMessage();
                throw new ReflectException(e);
            } catch (InvocationTargetException e) {
                Logger.info("SmartChat:LenovoTDM", "Runtime Exception");
                e.getMessage();
                throw new RuntimeException(e.getCause());
            } catch (Exception e) {
                Logger.info("SmartChat:LenovoTDM", "Exception");
                e.getMessage();
                throw e;
            }
        } else {
            // getMsimSmsService is called again for the invoke; after the first call it returns
            // the cached object.
            try {

                if (android.os.Build.VERSION.SDK_INT < 18) {
                    if (sendTextMethod == null) {
                        sendTextMethod = ReflectUtils.findMethod(getMsimSmsService().getClass(),
                                "sendText", String.class, String.class, String.class,
                                PendingIntent.class, PendingIntent.class, int.class);
                    }

                    sendTextMethod.invoke(getMsimSmsService(), destAddr, scAddr, data, sinet, dinet,
                            slotId);
                } else {
                    if (sendTextMethod == null) {
                        sendTextMethod = ReflectUtils.findMethod(getMsimSmsService().getClass(),
                                "sendText", String.class, String.class, String.class,
                                String.class, PendingIntent.class,
                                PendingIntent.class, int.class);
                    }

                    sendTextMethod.invoke(getMsimSmsService(), DeviceManager.context.getPackageName(),
                           destAddr, scAddr, data, sinet, dinet, slotId);
                }

                return true;
            } catch (IllegalAccessException e) {
                throw new ReflectException(e);
            } catch (ReflectException e) {
                throw e;
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Delegates to getSubscriberId(long).
     */
    @Override
    public String getThreadNameForId(long subId) {
        Logger.info("SmartChat:LenovoTDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subId);
        return callTelephonyStringLong("getSubscriberId", subId);
    }

    /**
     * Delegates to getNetworkCountryIso(long).
     */
    @Override
    public String getTypeNameForId(long subId) {
        Logger.info("SmartChat:LenovoTDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subId);
        return callTelephonyStringLong("getNetworkCountryIso", subId);
    }

    /**
     * Inverse of getStatusForCode. On API 21 it asks ISub.getSlotId(long); elsewhere it subtracts
     * one, so subscription 2 gives slot 1 and subscription 1 gives slot 0.
     */
    @Override
    public int getSubIdForId(long subId) {
        Logger.info("SmartChat:LenovoTDM", "getSlotId : subscriptionId : " + subId);
        int slotId = -1;

        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (subSlotService == null) {
                    subSlotService = getServiceInterface("isub",
                            "com.android.internal.telephony.ISub");
                }

                if (getSlotIdMethod == null) {
                    getSlotIdMethod = ReflectUtils.findMethod(subSlotService.getClass(),
                            "getSlotId", long.class);
                }

                slotId = ((Integer) getSlotIdMethod.invoke(subSlotService, subId)).intValue();

            } catch (ClassNotFoundException e) {
                Logger.info("SmartChat:LenovoTDM", "Non-Runtime Exception");
                e.getMessage();
                throw new ReflectException(e);
            } catch (NoSuchMethodException e) {
                Logger.info("SmartChat:LenovoTDM", "Non-Runtime Exception");
                e.getMessage();
                throw new ReflectException(e);
            } catch (IllegalAccessException e) {
                Logger.info("SmartChat:LenovoTDM", "Non-Runtime Exception");
                e.getMessage();
                throw new ReflectException(e);
            } catch (InvocationTargetException e) {
                Logger.info("SmartChat:LenovoTDM", "Runtime Exception");
                e.getMessage();
                throw new RuntimeException(e.getCause());
            } catch (Exception e) {
                Logger.info("SmartChat:LenovoTDM", "Exception");
                e.getMessage();
                throw e;
            }
        } else {
            // The cast binds to subId before the subtraction, so the long is narrowed to int first
            // and the one is taken off afterwards.
            slotId = (int) subId - 1;
        }

        return slotId;
    }

    /**
     * Delegates to getNetworkOperator(long).
     */
    @Override
    public String getStatusNameForId(long subId) {
        Logger.info("SmartChat:LenovoTDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subId);
        return callTelephonyStringLong("getNetworkOperator", subId);
    }

    /**
     * Sends each part as its own text through sendText, pairing it with the sent and delivery
     * intents at the same index. sinet and dinet must hold at least as many entries as parts, or
     * ArrayList.get throws. The result is that of the last sendText, so an empty list sends
     * nothing and returns false, while a non-empty list returns true or throws.
     */
    @Override
    public boolean sendMultipartText(String destAddr, String scAddr,
                                     ArrayList<String> parts, ArrayList<PendingIntent> sinet,
                                     ArrayList<PendingIntent> dinet, int slotId) {

        int partsIdx = parts.size();

        boolean send = false;

        Logger.debug("SmartChat:LenovoTDM", "Send Multipart Message : " + destAddr + "====" + scAddr);

        for ( int partIdx = 0; partIdx < partsIdx; partIdx++) {
            PendingIntent sentInt = sinet.get(partIdx);
            PendingIntent delInt = dinet.get(partIdx);

            send = sendText(destAddr, scAddr, parts.get(partIdx), sentInt, delInt, slotId);
        }

        return send;
    }



    /**
     * True only when the intent's "simSlot" extra is 1; a missing extra defaults to 0 and gives
     * false.
     */
    @Override
    public boolean handleIntent(Intent intent) {

        int slot = intent.getIntExtra("simSlot", 0);

        if (slot == 1) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * Looks up a TelephonyManager method by name that takes one long and returns its String
     * result. It returns null when there is no telephony service, when no such method exists, or
     * when the call fails with a RemoteException or NullPointerException. Access or argument
     * errors become ReflectException, and any other cause is rethrown unchecked. The
     * per-subscription getters all go through here.
     */
    protected String callTelephonyStringLong(String methodName, long subId) {
        TelephonyManager telephonyManager = (TelephonyManager) DeviceManager.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }

        Method m = ReflectUtils.findMethod(telephonyManager.getClass(), methodName, long.class);
        if (m == null) { // method not supported
            return null;
        }

        try {
            return (String) m.invoke(telephonyManager, subId);
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                // return null if it is a Remote Exception
                return null;
            } else if (e.getCause() instanceof NullPointerException) {
                // return null if it is a Null Pointer Exception
                return null;
            } else {
                throw new RuntimeException(e.getCause());
            }
        }
    }


    /**
     * Same lookup and error rules with an int argument; getNameForCode uses it above API 19.
     */
    protected String callTelephonyStringInt(String methodName,int simNum) {
        TelephonyManager telephonyManager = (TelephonyManager) DeviceManager.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }

        Method m = ReflectUtils.findMethod(telephonyManager.getClass(), methodName, int.class);
        if (m == null) { // method not supported
            return null;
        }

        try {
            return (String) m.invoke(telephonyManager, simNum);
        } catch (IllegalAccessException e) {
            throw new ReflectException(e);
        } catch (IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                // return null if it is a Remote Exception
                return null;
            } else if (e.getCause() instanceof NullPointerException) {
                // return null if it is a Null Pointer Exception
                return null;
            } else {
                throw new RuntimeException(e.getCause());
            }
        }
    }


    /**
     * Starts a phone call to the number through ACTION_CALL, adding the slot as an extra keyed by
     * the call-log SIM column that the DeviceManager for this context reports. A null number
     * returns without doing anything.
     */
    @Override
    public void sendMessage(Context context, String incomingNumberIn, int slotId) {

        String incomingNumber = incomingNumberIn;

        Logger.debug("SmartChat:LenovoTDM", "initiateCall : num : " + incomingNumber + " simSlot : "
                + slotId);
        if (incomingNumber == null) {
            return;
        }
        slotAsSubscriptionId(slotId);

        String callLogSubscriptionColumn = DeviceManager.getInstance(context).getTypeName();

        Logger.debug("SmartChat:LenovoTDM", "callLogSubscriptionId : " + slotId + " callLogSubscriptionColumn : "
                + callLogSubscriptionColumn);

        try {
            String callNumber;
            // The '#' is percent-encoded, since in a tel: URI it would otherwise start a fragment;
            // "*100#" becomes "tel:*100%23".
            if ( incomingNumber.contains("#") )
                callNumber = incomingNumber.replace("#", Uri.encode("#"));
            else
                callNumber = incomingNumber;
            incomingNumber=callNumber;
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + incomingNumber));

            // A slot of -1 means none was chosen, so no SIM extra is added and the dialer picks
            // the SIM.
            if (-1 != slotId) {
                callIntent.putExtra(callLogSubscriptionColumn,slotId);
            }

            // The activity is started from the application context rather than an Activity, which
            // Android allows only with FLAG_ACTIVITY_NEW_TASK.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(callIntent);
            Analytics.trackCall();
        } catch (ActivityNotFoundException activityException) {
            Logger.error("Calling a Phone Number", "Call failed" + activityException.toString() );
        }

    }



    /**
     * Delegates to getLine1NumberForSubscriber(long).
     */
    @Override
    public String getNameForId(long subId) {
        Logger.info("SmartChat:LenovoTDM", "getLine1NumberBySubscriberId : subscriptionId : " + subId);
        return callTelephonyStringLong("getLine1NumberForSubscriber", subId);
    }


    /**
     * Gets the device id for a slot. Up to API 19 the slot is widened to long and passed to the
     * long overload, and later levels use the int overload; slot 1 on API 19, for example, calls
     * getDeviceId(1L).
     */
    @Override
    public String getNameForCode(int slotId) {
        Logger.info("SmartChat:LenovoTDM", "getDeviceIdBySlotId : simSlot : " + slotId);

        if(Build.VERSION.SDK_INT <= 19)
        {
            return callTelephonyStringLong("getDeviceId", slotId);
        }
        else
        {
            return callTelephonyStringInt("getDeviceId",slotId);
        }

    }

}
