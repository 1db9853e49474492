/*
 * Implements the dual SIM device manager on top of the API 22 subscription and telephony services.
 * Construction probes the call log, and the SMS and MMS providers when messaging is enabled, for
 * vendor columns that tag rows with a SIM, and stores the first name found so getters can report
 * it later. getInstance hands out one lazily created shared instance and also replaces the context
 * that the query methods read. Per-subscription and per-slot strings come from TelephonyManager
 * methods looked up by reflection, with remote and null-pointer failures turned into null. Calls
 * and multipart texts are routed to a SIM by slot, through intent extras or through the
 * subscription id resolved from that slot.
 */
package com.selnevan.ello.device.dualsim;

import android.annotation.TargetApi;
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
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.ReflectException;
import com.selnevan.ello.device.ReflectUtils;
import com.selnevan.ello.ngn.AppContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Class to handle Dual SIM through the API 22 subscription APIs.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class Lollipop22TdmProvider extends DeviceManager {

    /**
     * Column probes run once, when the shared instance is created. The SMS and MMS providers are
     * queried only when the messaging resource flag is true, so with messaging off
     * smsSubscriptionColumn stays empty and getStatusName returns an empty string.
     */
    protected Lollipop22TdmProvider() {
        detectCallLogColumns();

        if (SmartChatApplication.getBooleanResource(R.bool.config_isMessagingSupported_default)) {
            detectMmsColumns();
            detectSmsColumns();
        }

        // The iccid probe runs whether or not messaging is supported.
        detectIccidColumn();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances. The context argument
     * replaces the stored one on every call, even when the cached instance is returned, so later
     * queries use whatever context the most recent caller passed. The logged values are
     * milliseconds spent in this method.
     */
    public static synchronized DeviceManager getInstance(Context curContext) {
        long t = System.currentTimeMillis();
        context = curContext;

        if (instance3 != null) {
            Logger2.info("SmartChat:Lollipop22TDM", "TDMBENCH  returning instance = " + (System.currentTimeMillis() - t));
            return instance3;
        }

        instance3 = new Lollipop22TdmProvider();

        Logger2.info("SmartChat:Lollipop22TDM", "TDMBENCH  returning new instance = " + (System.currentTimeMillis() - t));
        return instance3;
    }

    /**
     * Queries the call log with every column and keeps the first vendor SIM column that exists, in
     * the order simnum, simid, sim_id, subscription_id. For example, a provider exposing both
     * simid and subscription_id yields simid; when none exist, callLogSubscriptionColumn keeps its
     * empty default.
     */
    private void detectCallLogColumns() {
        Cursor callLogCursor = null;

        try {

            callLogCursor = AppContext.getContext().getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, null, null, null, null);

            if (callLogCursor != null) {
                final int indexSimNum = callLogCursor.getColumnIndex(callLogSimNumColumn);
                final int indexSimId = callLogCursor.getColumnIndex(callLogSimIdColumn);
                final int indexSubId = callLogCursor.getColumnIndex(callLogSimIdAltColumn);
                final int indexSubscription = callLogCursor.getColumnIndex(callLogSubscriptionIdColumn);

                if (indexSimNum != -1) {
                    callLogSubscriptionColumn = callLogSimNumColumn;

                } else if (indexSimId != -1) {
                    callLogSubscriptionColumn = callLogSimIdColumn;

                } else if (indexSubId != -1) {
                    callLogSubscriptionColumn = callLogSimIdAltColumn;

                } else if (indexSubscription != -1) {
                    callLogSubscriptionColumn = callLogSubscriptionIdColumn;
                }
            }

        } catch (Exception t) {
            // Any exception from the query, such as a security error when call log access is not
            // granted, is only logged and leaves the defaults in place.
            Logger2.error("SmartChat:Lollipop22TDM", t.toString());
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            if (callLogCursor != null) {
                callLogCursor.close();
            }
        }
    }

    /**
     * Runs its own full call log query; iccidColumn becomes "iccid" only when that column exists
     * and otherwise stays empty, which is what getName then reports.
     */
    private void detectIccidColumn() {
        Cursor callLogCursor = null;

        try {

            callLogCursor = AppContext.getContext().getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, null, null, null, null);

            if (callLogCursor != null) {
                final int indexIccid = callLogCursor.getColumnIndex(iccidColumnName);

                if (indexIccid != -1) {
                    iccidColumn = iccidColumnName;
                }

            }

        } catch (Exception t) {
            Logger2.error("SmartChat:Lollipop22TDM", t.toString());
        } finally {
            if (callLogCursor != null) {
                callLogCursor.close();
            }
        }
    }

    private void detectMmsColumns() {
        Cursor mmsCursor = null;

        try {

            // A null cursor or any exception from the MMS provider is tolerated the same way as in
            // the other probes.
            mmsCursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);

            if (mmsCursor != null) {
                final int smsIndexSlot = mmsCursor.getColumnIndex(mmsSlotColumn);
                final int smsIndexPhoneId = mmsCursor.getColumnIndex(mmsPhoneIdColumn);
                final int smsIndexSubId = mmsCursor.getColumnIndex(mmsSubIdColumn);
                final int smsIndexSimId = mmsCursor.getColumnIndex(mmsSimIdColumn);


            }
        } catch (Exception t) {
            Logger2.error("SmartChat:Lollipop22TDM", t.toString());
        } finally {
            if (mmsCursor != null) {
                mmsCursor.close();
            }
        }
    }

    /**
     * Same probe for the SMS provider, in the order sim_slot, phone_id, sub_id, sim_id. A provider
     * exposing phone_id and sim_id yields phone_id; with none of them, smsSubscriptionColumn stays
     * empty.
     */
    private void detectSmsColumns() {
        Cursor smsCursor = null;

        try {

            smsCursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);

            if (smsCursor != null) {
                final int smsIndexSlot = smsCursor.getColumnIndex(smsSlotColumn);
                final int smsIndexPhoneId = smsCursor.getColumnIndex(smsPhoneIdColumn);
                final int smsIndexSubId = smsCursor.getColumnIndex(smsSubIdColumn);
                final int smsIndexSimId = smsCursor.getColumnIndex(smsSimIdColumn);

                if (smsIndexSlot != -1) {
                    smsSubscriptionColumn = smsSlotColumn;
                } else if (smsIndexPhoneId != -1) {
                    smsSubscriptionColumn = smsPhoneIdColumn;
                } else if (smsIndexSubId != -1) {
                    smsSubscriptionColumn = smsSubIdColumn;
                } else if (smsIndexSimId != -1) {
                    smsSubscriptionColumn = smsSimIdColumn;
                }
            }
        } catch (Exception t) {
            Logger2.error("SmartChat:Lollipop22TDM", t.toString());
        } finally {
            if (smsCursor != null) {
                smsCursor.close();
            }
        }
    }

    /**
     * Returns the call log SIM column chosen at construction, or an empty string when none was
     * found.
     */
    @Override
    public String getTypeName() {
        return callLogSubscriptionColumn;
    }

    /**
     * Returns the SMS SIM column chosen at construction, or an empty string when none was found or
     * messaging is off.
     */
    @Override
    public String getStatusName() {
        return smsSubscriptionColumn;
    }

    /**
     * Slot ids pass through unchanged here, so slot 1 stays 1.
     */
    public int normalizeSlotId(int id) {
        return id;
    }

    /**
     * True only when more than one subscription is active. A phone with two slots but one inserted
     * card has a count of 1 and reports false.
     */
    @Override
    public boolean isSupported() {
        Logger2.debug("SmartChat:Lollipop22TDM", "Enter Dual SIM");
        int simCount = SubscriptionManager.from(context).getActiveSubscriptionInfoCount();

        Logger2.debug("SmartChat:Lollipop22TDM", "simCount : " + simCount);
        if (simCount > 1) {
            Logger2.debug("SmartChat:Lollipop22TDM", "Dual SIM");
            return true;
        } else {
            Logger2.debug("SmartChat:Lollipop22TDM", "Non Dual SIM");
            return false;
        }

    }

    /**
     * Returns the SIM operator string from the reflective getSimOperator lookup, or null when that
     * method is missing or fails.
     */
    @Override
    public String getNumberForId(long subscriptionId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getSimOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
        return queryTelephonyStringBySubscription("getSimOperator", subscriptionId);
    }

    /**
     * Returns the carrier name of an active subscription. The id is narrowed to int because the
     * SubscriptionManager lookup takes an int. The result is null when the subscription service or
     * an active entry for that id is unavailable.
     */
    @Nullable
    @Override
    public String getBodyForId(long subscriptionId) {
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (subscriptionManager == null) {
            Logger2.error("SmartChat:Lollipop22TDM", "getSubscriberIdBySubscriptionId() can't get reference to SubscriptionManager");
            return null;
        }
        SubscriptionInfo si = subscriptionManager.getActiveSubscriptionInfo((int) subscriptionId);
        if (si == null) {
            Logger2.error("SmartChat:Lollipop22TDM", "getSubscriberIdBySubscriptionId() can't get active SubscriptionInfo for subscriptionId=" + subscriptionId);
            return null;
        }
        return si.getCarrierName().toString();
    }

    /**
     * Reads the SIM state of a slot through a getSimState overload taking an int, found by
     * reflection. It returns 0, which is TelephonyManager.SIM_STATE_UNKNOWN, when the service or
     * method is missing or the call fails with a remote or null-pointer cause. Access and argument
     * errors become ReflectException, and other causes are rethrown unchecked.
     */
    @Override
    public int getIntForCode(int slotId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return 0;
        }

        Method mGetSimState = ReflectUtils.findMethod(tm.getClass(), "getSimState", int.class);
        if (mGetSimState == null) {
            return 0;
        }

        try {
            return (int) mGetSimState.invoke(tm, slotId);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RemoteException) {
                return 0;
            } else if (e.getCause() instanceof NullPointerException) {
                return 0;
            } else {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /**
     * Maps a slot index to the id of the active subscription in it. An empty slot gives -1, which
     * sendMultipartText passes on as the subscription id.
     */
    @Override
    public int getStatusForCode(int slotId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getSubscriptionId : slotId : " + slotId);
        SubscriptionInfo infos = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slotId);
        if (infos != null) {
            return infos.getSubscriptionId();
        } else {
            return -1;
        }
    }

    /**
     * Network operator string through the reflective per-subscription lookup, or null on failure.
     */
    @Override
    public String getStatusNameForId(long subscriptionId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getNetworkOperatorBySubscriptionId : subscriptionId : " + subscriptionId);
        return queryTelephonyStringBySubscription("getNetworkOperatorForSubscription", subscriptionId);
    }

    /**
     * SIM country ISO code through the reflective per-subscription lookup, or null on failure.
     */
    @Override
    public String getDisplayNameForId(long subscriptionId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getSimCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
        return queryTelephonyStringBySubscription("getSimCountryIso", subscriptionId);
    }

    /**
     * Inverse of getStatusForCode: turns a subscription id back into its slot index.
     */
    @Override
    public int getSubIdForId(long subscriptionId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getSlotId : subscriptionId : " + subscriptionId);
        SubscriptionInfo info = SubscriptionManager.from(context).getActiveSubscriptionInfo((int) subscriptionId);
        // A subscription that is no longer active has no slot.
        return info != null ? info.getSimSlotIndex() : -1;
    }

    /**
     * Returns "iccid" when the call log has that column, otherwise an empty string.
     */
    @Override
    public String getName() {
        return iccidColumn;
    }

    /**
     * Network country ISO code through the reflective per-subscription lookup, or null on failure.
     */
    @Override
    public String getTypeNameForId(long subscriptionId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getNetworkCountryIsoBySubscriptionId : subscriptionId : " + subscriptionId);
        return queryTelephonyStringBySubscription("getNetworkCountryIso", subscriptionId);
    }

    /**
     * Synchronized on the instance, so sends from different threads run one at a time. The slot is
     * first resolved to a subscription id. The parameter named address is passed as SmsManager's
     * service-centre argument. The method returns true once the send call returns, and the outcome
     * of each part arrives through the pending intents.
     */
    @Override
    public synchronized boolean sendMultipartText(String destinationAddress, String address, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, int simSlot) {
        Logger2.debug("SmartChat:Lollipop22TDM", "sendMultipartTextMessage : " + destinationAddress + "---" + address + " simSlot : " + simSlot);

        int subscription = getStatusForCode(simSlot);

        Logger2.debug("SmartChat:Lollipop22TDM", "subscription : Id : " + subscription);

        SmsManager.getSmsManagerForSubscriptionId(subscription).sendMultipartTextMessage(destinationAddress, address, parts, sentIntents, deliveryIntents);

        return true;
    }

    /**
     * Subscriber id through the reflective per-subscription lookup.
     */
    @Override
    public String getThreadNameForId(long subscriptionId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getSubscriberIdBySubscriptionId : subscriptionId : " + subscriptionId);
        return queryTelephonyStringBySubscription("getSubscriberId", subscriptionId);
    }

    /**
     * SIM serial number through the reflective per-subscription lookup.
     */
    @Override
    public String getAddressForId(long subscriptionId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getSimSerialNumber : subscriptionId : " + subscriptionId);
        return queryTelephonyStringBySubscription("getSimSerialNumber", subscriptionId);
    }

    /**
     * True when any known slot extra holds 1. Bundle.getInt yields 0 for absent keys or non-int
     * values, so slot 0 and a missing extra look the same and both give false. An intent without
     * extras also gives false.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }
        for (String sim_slot_key : SIM_SLOT_EXTRAS) {
            if (1 == bundle.getInt(sim_slot_key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a TelephonyManager method by name that takes one subscription id and invokes it. One
     * specific brand and model is matched to use a long parameter, and every other device uses
     * int, so there the id is narrowed. The same brand and model test appears in both places so
     * that lookup and invocation agree on the parameter type. The result is null when the service
     * or method is missing.
     */
    protected String queryTelephonyStringBySubscription(String name, long subscriptionId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return null;
        }

        Method method;
        if ("Pegatron".equalsIgnoreCase(Build.BRAND.trim()) && "LS-4006".equalsIgnoreCase(Build.MODEL.trim())) {
            method = ReflectUtils.findMethod(tm.getClass(), name, long.class);
        } else {
            method = ReflectUtils.findMethod(tm.getClass(), name, int.class);
        }

        if (method == null) {
            return null;
        }

        try {
            if ("Pegatron".equalsIgnoreCase(Build.BRAND.trim()) && "LS-4006".equalsIgnoreCase(Build.MODEL.trim())) {
                return (String) method.invoke(tm, subscriptionId);
            } else {
                return (String) method.invoke(tm, (int) subscriptionId);
            }
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // Access or argument mismatches are wrapped in ReflectException rather than returned
            // as null.
            throw new ReflectException(e);
        } catch (InvocationTargetException e) {
            // A RemoteException or NullPointerException thrown inside the target method maps to
            // null. Any other cause is rethrown unwrapped as a RuntimeException.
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
     * Same reflective pattern keyed by slot index, always with an int parameter and without the
     * device-specific branch.
     */
    protected String queryTelephonyStringBySlot(String name, int slotId) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }

        Method method = ReflectUtils.findMethod(tm.getClass(), name, int.class);

        if (method == null) {
            return null;
        }

        try {
            return (String) method.invoke(tm, slotId);
        } catch (IllegalAccessException | IllegalArgumentException e) {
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
     * Places a call to num with ACTION_CALL, steering it to a SIM slot through intent extras. A
     * null number returns without doing anything.
     */
    @Override
    public void sendMessage(Context iContext, String num, int simSlot) {
        Logger2.info("SmartChat:Lollipop22TDM", "initiateCall : num : " + num + " simSlot : " + simSlot);
        if (num == null) {
            return;
        }

        String subName = getTypeName();
        normalizeSlotId(simSlot);
        Logger2.info("SmartChat:Lollipop22TDM", "subscriptionId : " + simSlot + " callLogSubscriptionColumn : " + subName);
        try {
            // # is percent-encoded because an unencoded # in a tel: URI starts the fragment, so a
            // code such as *123# would otherwise be dialed as *123.
            if (num.contains("#")) {
                num = num.replace("#", Uri.encode("#"));
            }

            Intent i = new Intent(Intent.ACTION_CALL);
            // The force-slot flag is set on every call, including when simSlot is -1.
            i.putExtra("com.android.phone.force.slot", true);
            i.setData(Uri.parse("tel:" + num));

            // A slot of -1 adds no slot extras and leaves the choice to the dialer. Otherwise
            // every key in SIM_SLOT_EXTRAS carries the slot number, because different dialers read
            // different keys.
            if (-1 != simSlot) {
                for (String key : SIM_SLOT_EXTRAS) {
                    i.putExtra(key, simSlot);
                }
            }

            // NEW_TASK is required because the activity is started from an application context
            // rather than an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            AppContext.getContext().startActivity(i);
            // The call is counted in analytics only after startActivity returns without throwing.
            Analytics.logCall();
        } catch (ActivityNotFoundException activityException) {
            // When no activity can handle the call intent, the failure is only logged.
            Logger2.error("Calling a Phone Number", "Call failed" + activityException.toString());
        }
    }

    @Override
    public String getNameForId(long subscriptionId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getLine1NumberBySubscriberId : subscriptionId : " + subscriptionId);
        return queryTelephonyStringBySubscription("getLine1NumberForSubscriber", subscriptionId);
    }

    /**
     * Device id is looked up by slot index, not by subscription id.
     */
    @Override
    public String getNameForCode(int slotId) {
        Logger2.debug("SmartChat:Lollipop22TDM", "getDeviceIdBySlotId : simSlot : " + slotId);
        return queryTelephonyStringBySlot("getDeviceId", slotId);
    }

    /**
     * Holds the instance created by getInstance, shared by every caller.
     */
    static Lollipop22TdmProvider instance3;
    // Intent extras that vendor dialers read to pick the SIM slot
    private static final String SIM_SLOT_EXTRAS[] = new String[]{
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
    };

    /**
     * Stays empty until detectSmsColumns finds one of the four candidates below.
     */
    private String smsSubscriptionColumn = "";
    private String smsSlotColumn = "sim_slot";
    private String smsPhoneIdColumn = "phone_id";
    private String smsSubIdColumn = "sub_id";
    private String smsSimIdColumn = "sim_id";

    /**
     * Stays empty until detectCallLogColumns finds one of the four candidates below, which are
     * listed in the order they are tried.
     */
    private String callLogSubscriptionColumn = "";
    private String callLogSimNumColumn = "simnum";
    private String callLogSimIdColumn = "simid";
    private String callLogSimIdAltColumn = "sim_id";
    private String callLogSubscriptionIdColumn = "subscription_id";

    /**
     * MMS candidate names, identical to the SMS candidates.
     */
    private String mmsSlotColumn = "sim_slot";
    private String mmsPhoneIdColumn = "phone_id";
    private String mmsSubIdColumn = "sub_id";
    private String mmsSimIdColumn = "sim_id";

    /**
     * Set to iccidColumnName by detectIccidColumn when the call log has that column.
     */
    String iccidColumn = "";
    String iccidColumnName = "iccid";
}
