/*
 * Static helpers that the app's screens and services call for contact lookup, number parsing and
 * checks, rewriting of the activation URL and addresses, alarms and timers, MMI and call routing,
 * bitmap cropping, color picking, date text and MMS storage. Many methods read or write the
 * engine's config store or SharedConfig, and they hand work on to other parts through intents to
 * TelephoneService, SCTransparentActivity or the system dialer. Static fields hold the state
 * shared across calls: the system-exit handler, its runnable and flags, the cached token-validity
 * PendingIntent, the cached color array and the routeOverCellular flag. terminateApp ties several
 * of these together: it stops pending timers, disconnects calls and, when a restart is asked for,
 * arms the exit timer that ends the process 8 seconds later. The wrappers at the end expose the
 * same helpers under other names.
 */
package com.ixvolia.ello.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.incallui.TelephoneService;
import com.selnevan.ello.activation.Log2.AppLogger;
import com.ixvolia.ello.badge.BadgeException;
import com.ixvolia.ello.badge.SmsQuota;
import com.ixvolia.ello.badge.launcher.AnddoesBadgeProvider;
import com.selnevan.ello.AppLib;
import com.selnevan.ello.ApplicationInitiateReceiver;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.CountryCodeUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallEvent;
import com.selnevan.ello.analytics.ConnectionException;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ussd.GsmMmiCodeParser;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.ContactRow;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.PhoneDataItem;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnInviteSession;
import com.selnevan.ello.ngn.util.ContactList;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Holds only static helpers except changeItemColor and handleTouch, which need an instance because
 * they keep the pressed view's previous background in prevBgDrawable between touch events.
 */
public class UiUtils {
    /**
     * Background saved on ACTION_DOWN and put back on ACTION_UP or ACTION_CANCEL. One instance
     * serves one pressed view at a time, because a second ACTION_DOWN overwrites the saved
     * drawable.
     */
    private Drawable prevBgDrawable;

    /**
     * Built lazily by getTokenValidityPendingIntent and then reused, so the start and stop methods
     * of the token alarm set and cancel the very same PendingIntent.
     */
    private static PendingIntent tokenValidityPendingIntent = null;

    /**
     * Exit-timer state. runSystemExitTimer builds the main-thread handler and runnable once, and
     * the runnable clears them just before System.exit. exitTimerActive is true from scheduling
     * until the runnable fires or stopSystemExitTimer removes it.
     */
    private static Handler exitHandler = null;
    private static Runnable exitRunnable = null;
    private static boolean exitTimerActive = false;

    /* If true, app will be started after system exit after short timeout. */
    private static boolean appRestartPending = false;

    /**
     * Filled from resources on the first getMaterialColors call and returned as the same array
     * from then on.
     */
    private static int[] MATERIAL_COLORS = null;

    public static boolean callRoutingActive;

    /** True when the app was started from the Wi-Fi calling launcher, false from messaging. */
    public static boolean wifiCallingEnabled;

    /**
     * Values of the configAcs_USSDCOMMAND_ROUTING and configAcs_SUPPSERVCOMMAND_ROUTING settings
     * that handleMmiCommandRouting compares against: 0 disables routing, 1 hands the command to
     * the cellular network and 2 routes it over IP.
     */
    private static int routeDisabledMode = 0;
    private static int routeOverCellularMode = 1;
    private static int routeOverIpMode = 2;

    /**
     * Set to true when a number or command goes to the cellular side. routeOverCellularNetwork
     * sets it only for numbers the library does not block, and handleMmiCommandRouting sets it
     * before pull-back processing starts. Nothing in this class sets it back to false.
     */
    public static boolean routeOverCellular = false;

    /**
     * Scans all contacts in order for the first name equal to searchString, ignoring case (both
     * sides are upper-cased with the default locale). It returns null when no name matches. The
     * match fills a ContactItem with sendCount 15, the contact id in flags, the number from
     * getNumberFromContact and the loaded photo.
     */
    public static ContactItem getContactItemByName(String searchString) {

        ContactItem contactItem = null;
        List<NgnContact> contactsAll;
        Boolean found = false;

        contactsAll = SmartChatEngine.getInstance().getContactsModule().getAllContacts();
        Logger2.info("SmartChat:IxvoliaAppUtils", "start time binary search: " + System.currentTimeMillis());

        for (NgnContact contact : contactsAll) {
            if (contact.getName().toUpperCase().equals(searchString.toUpperCase())) {
                Logger2.info("SmartChat:IxvoliaAppUtils", " Displayname : " + contact.getName().toUpperCase() + " starts with : " + searchString.toUpperCase());
                found = true;
            }
            // Once set, found stays true, so the item is built from the contact that matched and
            // the break ends the scan at the first match.
            if (found) {
                contactItem = new ContactItem();
                contactItem.sendCount = 15;
                contactItem.displayName = contact.getName();
                contactItem.phoneData = getNumberFromContact(contact);
                contactItem.flags = contact.getContactId();
                contactItem.thumbnail = contact.loadPhoto();
                break;
            }
        }

        return contactItem;
    }


    /**
     * Looks up a contact by number. The search string is cut down to digits with any leading plus
     * kept, then compared for exact string equality with every stored number of contacts whose id
     * is positive. It returns null when nothing matches. Example: "+1 (234) 567-89" becomes
     * "+123456789", which matches only a number stored in exactly that form.
     */
    public static ContactItem getContactItemByNumber(String searchString) {
        ContactItem contactItem = null;
        searchString = UiUtils.cleanNumberInput(searchString);

        final ContactList<NgnContact> contacts = SmartChatEngine.getInstance().getContactStore().getContactList();

        // The list is locked while it is sorted and scanned, so other code that synchronizes on
        // the same list waits until the lookup ends.
        synchronized (contacts) {

            List<NgnContact> contactList = PhoneUtils.getSortedContactList(contacts.getList());

            for (NgnContact contact : contactList) {

                // Contacts with an id of zero or less are skipped entirely.
                if (contact.getContactId() > 0) {
                    List<NgnPhoneNumber> contactPhonenumbers = contact.getPhoneNumbers();
                    Iterator<NgnPhoneNumber> numberIterator = contactPhonenumbers.iterator();

                    while (numberIterator.hasNext()) {
                        NgnPhoneNumber ngnPhoneNumber = numberIterator.next();
                        String fullNumber = ngnPhoneNumber.getNumber();

                        if (fullNumber.equals(searchString)) {
                            contactItem = new ContactItem();
                            contactItem.sendCount = 20;
                            contactItem.flags = contact.getContactId();
                            contactItem.phoneData = getNumberFromContact(contact);
                            Logger2.info("SmartChat:IxvoliaAppUtils", "searchForNumber added 2 >" + contactItem.phoneData + "<");
                            Logger2.info("SmartChat:IxvoliaAppUtils", "searchsnippet for numberDialed : " + contactItem.category);

                            contactItem.displayName = contact.getName();
                            // This break leaves only the loop over numbers, and the loop over
                            // contacts goes on. A later contact in sorted order that holds the
                            // same number therefore replaces this item, and the last match is
                            // returned.
                            break;
                        }
                    }
                }
            }
        }

        return contactItem;
    }

    private static String getNumberFromUri(String target) {
        String number;
        Logger2.debug("SmartChat:IxvoliaAppUtils", "Enter getNumberFromUri() : uri : " + target);
        if (target.contains("sip:")) {
            number = target.substring(target.lastIndexOf("sip:") + 4);
        } else if (target.contains("tel:")) {
            number = target.substring(target.lastIndexOf("tel:") + 4);

            if (number.contains("\"")) {
                number = number.substring(0, number.indexOf("\""));
            }
            return number;
        } else {
            number = target;
        }

        if (number.contains("@")) {
            number = number.substring(0, number.indexOf("@"));
        }
        Logger2.debug("SmartChat:IxvoliaAppUtils", "number : " + number);
        return number;

    }

    /**
     * Returns the SSID of the current Wi-Fi connection with its double quotes removed, or null
     * when no network is active or there is no connection info. On the one device model checked
     * first, the SSID is read only when the active network is Wi-Fi, CONNECTED and available. On
     * any other model it is read whenever some network is active, whatever its type.
     */
    public static String getWifiSsid() {

        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm.getActiveNetworkInfo();

        NetworkInfo.DetailedState detailedState = null;
        String networkSsid = null;

        if (activeNet != null) {
            detailedState = activeNet.getDetailedState();
            WifiManager wifiManager = ((WifiManager) SmartChatApplication.getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                if (PhoneUtils.isSamsungGtI9300()) {
                    Logger2.info("SmartChat:IxvoliaAppUtils", "S3 device" + Build.MODEL.toLowerCase());
                    if (activeNet != null && activeNet.getType() == ConnectivityManager.TYPE_WIFI) {
                        Logger2.info("SmartChat:IxvoliaAppUtils", "getRegistationStaus: detailedState : " + detailedState);
                        if (detailedState == NetworkInfo.DetailedState.CONNECTED && activeNet.isAvailable()) {
                            networkSsid = FeaturesUtil.removeDoubleQuotes(wifiInfo.getSSID());
                        }
                    }
                } else {
                    networkSsid = FeaturesUtil.removeDoubleQuotes(wifiInfo.getSSID());
                }
            }
        }
        return networkSsid;
    }

    /**
     * Resolves the identity country code from config through CountryCodeUtil and falls back to "1"
     * when that gives null, so callers never get null. getMsisdnPrefix puts a plus in front of the
     * result.
     */
    public static String getCountryCode() {
        String countryCode = CountryCodeUtil.resolveCountryCode(ConfigStore.Identity.getCountryCode());
        Logger2.info("SmartChat:IxvoliaAppUtils", "Cc = " + countryCode);
        if (countryCode == null) {
            countryCode = "1";
        }
        return countryCode;
    }

    /**
     * True only for a non-null string of one or more ASCII digits, after at most one leading plus
     * is removed. Examples: "+12345" and "007" pass; "+", "", "12 34" and null fail, because "+"
     * leaves an empty string that the regex rejects.
     */
    public static boolean isValidNumber(String number) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "isValidNumber : number : " + number);
        if (number != null && number.startsWith("+")) {
            number = number.substring(1);
        }
        boolean isValidNum = false;
        if (number != null) {
            // Regular expression to check whether entered no contains only digit
            final String regexStr = "[0-9]+";
            if (!number.matches(regexStr)) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "number chars : " + number + " regex : " + regexStr);
            } else {
                isValidNum = true;
            }
        }
        Logger2.info("SmartChat:IxvoliaAppUtils", "isValidNum : " + isValidNum);
        return isValidNum;
    }

    /**
     * Removes every character that is not a digit and puts back a single plus when the raw input
     * began with one. Example: "+1-234 56" gives "+123456", while " +1-234 56" gives "123456"
     * because its first character is a space.
     */
    private static String cleanNumberInput(String numberTyped) {
        String numberSearched = new String(numberTyped);
        String temp;

        Logger2.info("SmartChat:IxvoliaAppUtils", "replaceExtraInput: numberSearched >" + numberSearched + "<");
        temp = numberSearched.replaceAll("\\s", "");
        temp = temp.replaceAll("\\D+", "");

        Logger2.info("SmartChat:IxvoliaAppUtils", "replaceExtraInput: returning temp >" + temp + "<");
        if (numberSearched.startsWith("+")) {
            temp = "+" + temp;
            Logger2.info("SmartChat:IxvoliaAppUtils", "replaceExtraInput: after adding plus >" + temp + "<");
        }
        return temp;
    }

    /**
     * Takes the account id from the engine's account info and extracts its user part with
     * getNumberFromUri. It returns null when the id is null or empty.
     */
    public static String getMsisdnFromPAssociatedUri() {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter getMsisdnFromPAssociatedUri()");
        String msisdn_PassociatedUri = null;
        String mPassociatedUri = SmartChatEngine.getInstance().getAccountInfo().getAccountId();
        Logger2.info("SmartChat:IxvoliaAppUtils", "mPassociatedUri: " + mPassociatedUri);
        if (!(mPassociatedUri == null) && !TextUtils.isEmpty(mPassociatedUri)) {
            msisdn_PassociatedUri = getNumberFromUri(mPassociatedUri);
        }
        Logger2.info("SmartChat:IxvoliaAppUtils", "msisdn_PassociatedUri: " + msisdn_PassociatedUri);
        return msisdn_PassociatedUri;
    }

    /**
     * Reads the IMPU identity from config, with NgnConfig.IDENTITY_IMPU_DEFAULT when it is unset,
     * and returns its user part via getNumberFromUri. getImpuMsisdn and getPhoneNumber give the
     * same value.
     */
    public static String getSelfNumber() {
        Logger2.debug("SmartChat:IxvoliaAppUtils", "Enter getSelfNumber()");
        String mIdentityIMPU = SmartChatEngine.getInstance()
                .getConfigStore().getString("configAcs_IDENTITY_IMPU",
                        NgnConfig.IDENTITY_IMPU_DEFAULT);
        return getNumberFromUri(mIdentityIMPU);
    }

    public static String getServiceActivationUrlStage1() {
        Logger2.debug("SmartChat:IxvoliaAppUtils", "getServiceActivationURLStage1");
        String httpGetUrl = ConfigStore.Activation.getStage1CompleteUrl();
        StringBuilder strServiceActivationUrlStage1 = new StringBuilder();
        String currActMode = ConfigStore.Activation.getCurrentActivationMode();
        Logger2.debug("SmartChat:IxvoliaAppUtils", "stage1Url " + httpGetUrl + " currActMODE " + currActMode);
        if (currActMode.equals("INET")) {
            strServiceActivationUrlStage1.append("https").append("://").append(httpGetUrl);
        } else {
            strServiceActivationUrlStage1.append("http").append("://").append(httpGetUrl);
        }
        return strServiceActivationUrlStage1.toString();
    }

    public static String getServiceActivationUrlStage2() {
        Logger2.debug("SmartChat:IxvoliaAppUtils", "getServiceActivationURLStage2");
        String httpGetUrl = ConfigStore.Activation.getStage1CompleteUrl();
        StringBuilder strServiceActivationUrlStage2 = new StringBuilder();
        Logger2.debug("SmartChat:IxvoliaAppUtils", "stage2Url " + httpGetUrl);
        strServiceActivationUrlStage2.append("https").append("://").append(httpGetUrl);
        return strServiceActivationUrlStage2.toString();
    }

    /**
     * Reads the persisted token-expired flag, which is false when it was never stored.
     */
    public static boolean isTokenExpired() {
        boolean tokenExpired = SmartChatEngine.getInstance()
                .getConfigStore().getBoolean(NgnConfig.TOKEN_EXPIRED_FLAG, false);
        return tokenExpired;
    }

    /**
     * Set by terminateApp when a restart is asked for, and cleared when the exit timer fires or
     * stopSystemExitTimer cancels it.
     */
    public static boolean isAppRestartPending() {
        return appRestartPending;
    }

    /**
     * True from runSystemExitTimer until the process exits or stopSystemExitTimer removes the
     * queued exit.
     */
    public static boolean isExitTimerActive() {
        return exitTimerActive;
    }

    /**
     * True while one of the app's screens is in the foreground, as the activity manager reports
     * for this process.
     */
    public static boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, and that case counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        String packageName = AppContext.getContext().getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name counts. A foreground process of
            // this app that runs under another process name is not matched.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /** Stores a named flag that the library sets, in the shared configuration. */
    public static void updateFlag(String name, boolean value) {
        SharedConfig.getInstance().putBoolean(name, value).commit();
    }

    /**
     * After a notification is posted, the launcher badge of the messaging icon shows how many of
     * the app's notifications are active. Launchers without badge support are left alone.
     */
    public static void onNotificationCreated(Context context) {
        // Active notifications can only be listed from API 23 (M), so on older releases the
        // launcher badge is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The count covers every active notification this app has posted, not only those about
        // messages.
        int count = notificationManager.getActiveNotifications().length;
        try {
            new AnddoesBadgeProvider().sendBadgeCount(context, new ComponentName(context, MessagesLauncher.class), count);
        } catch (BadgeException e) {
            Logger2.debug("SmartChat:IxvoliaAppUtils", "No launcher badge: " + e.getMessage());
        }
    }

    /** The UI is ready to be shown to when one of the app's screens is in the foreground. */
    public static boolean isUiReady() {
        return isAppOnForeground();
    }

    /**
     * Returns false only when slot 0 reports SIM_STATE_READY and an empty subscriber id. Any other
     * SIM state, such as absent or locked, returns true.
     */
    public static boolean isValidSim() {
        boolean isSIMValid = true;
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(SmartChatApplication.getContext());
        String operator = telephonyInfo.getSubscriberId2(0);
        Logger2.info("SmartChat:IxvoliaAppUtils", "IMSI is : " + operator);
        String[] SupportedPLMNs = SmartChatApplication.getStringArrayResource(
                R.array.config_plmn_list_default);
        int simState1 = telephonyInfo.getSimState(0);
        if (simState1 == TelephonyManager.SIM_STATE_READY) {
            if (StringUtils.isEmpty(operator)) {
                isSIMValid = false;
            } else if (SupportedPLMNs != null && SupportedPLMNs.length > 0) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "PMLN is > 0 : " + SupportedPLMNs.length);
                for (int j = 0; j < SupportedPLMNs.length; j++) {
                    if (operator.startsWith(SupportedPLMNs[j])) {
                        break;
                    }
                }
            }
        }

        Logger2.info("SmartChat:IxvoliaAppUtils", "isValidSIM : " + isSIMValid);
        return isSIMValid;
    }

    public static void removeSchemeFromActivationUrl() {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter removeSchemeFromActivationUrl");
        String httpGetUrl = ConfigStore.Activation.getStage1CompleteUrl();
        Logger2.info("SmartChat:IxvoliaAppUtils", "removeSchemeFromActivationUrl httpGetUrl : " + httpGetUrl);
        int ios = httpGetUrl.indexOf("//");
        if (ios > 0) {
            ios += 2;
            String modifiedUrl = httpGetUrl.substring(ios);
            Logger2.info("SmartChat:IxvoliaAppUtils", "ModifiedURL : " + modifiedUrl);
            SharedConfig.getInstance().putString("STAGE1_COMPLETE_URL", modifiedUrl);
            SharedConfig.applyEdits();
        }
    }

    /**
     * Re-arms the token alarm for the absolute time that startActivationTokenValidityTimer
     * persisted. A stored 0, which stopActivationTokenValidityTimer writes, means no timer, and
     * nothing is scheduled. A time already in the past is still passed on, and an RTC alarm set in
     * the past fires right away.
     */
    public static void restoreActivationTokenTimer() {
        long absoluteTimerValue = getActivationTokenValidityTimer();
        if (absoluteTimerValue > 0) {
            startActivationTokenValidityTimer(absoluteTimerValue);
        }
    }

    /**
     * Schedules System.exit(0) on the main looper 8000 ms later. The handler and runnable are
     * created only when none exist and are reused otherwise. Each call posts the runnable again,
     * so two calls queue two posts; removeCallbacks in stopSystemExitTimer drops all of them.
     */
    public static void runSystemExitTimer() {
        Logger2.info("SmartChat:IxvoliaAppUtils", "runSystemExitTimer");
        if (exitHandler == null) {
            exitHandler = new Handler(Looper.getMainLooper());
            exitRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger2.debug("SmartChat:IxvoliaAppUtils", "System exit Timer fired!!!!");
                    exitHandler = null;
                    exitRunnable = null;
                    exitTimerActive = false;
                    appRestartPending = false;
                    System.exit(0);
                }
            };
        }
        exitHandler.postDelayed(exitRunnable, 8000);
        exitTimerActive = true;
    }

    /**
     * Cancels the token alarm through the same cached PendingIntent that set it, then persists 0
     * as the absolute time so that restoreActivationTokenTimer schedules nothing later.
     */
    public static void stopActivationTokenValidityTimer() {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter stopActivationTokenValidityTimer");
        AlarmManager am = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(getTokenValidityPendingIntent());
        SmartChatEngine.getInstance().getConfigStore().putLongFlag("ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER", 0L, true);
    }

    /**
     * Stops the RSSI polling timer, the listed SIP AlarmHandler timers (registration retry,
     * register, refresh, keep-alive and its timeout, stack stop, subscribe refresh, IPsec DPD and
     * Cw), the IPC hysteresis timer, the MMS download timer and finally the activation token
     * alarm.
     */
    private static void stopAllPendingTimers() {
        Logger2.debug("SmartChat:IxvoliaAppUtils", "stopAllPendingTimers()");
        RegistrationRules.stopRssiPollingTimer();
        SipService.AlarmHandler.stopRegRetryTimer();
        SipService.AlarmHandler.disableRegisterTimer();
        SipService.AlarmHandler.stopRegRefreshTimer();
        SipService.AlarmHandler.stopKeepAliveTimer();
        SipService.AlarmHandler.stopKeepAliveTimeoutTimer();
        SipService.AlarmHandler.stopStackStopTimer();
        SipService.AlarmHandler.stopSubscribeRefTimer();
        SipService.AlarmHandler.stopIpsecDpdTimer();
        SipService.AlarmHandler.stopCwTimer();
        // manageIPCHysteresisTimer(false) stops the hysteresis timer, and its return value becomes
        // RegistrationRules.hysteresisTimerRunning.
        RegistrationRules.hysteresisTimerRunning = TimerHandler.getInstance().manageIPCHysteresisTimer(false);
        RegistrationRules.stopTimerForMmsDownload();
        Logger2.debug("SmartChat:IxvoliaAppUtils", "In stopAllPendingTimers, All timers stopped");
        // The token alarm is stopped last, which also persists 0 for its absolute time, so a later
        // restoreActivationTokenTimer does not re-arm it.
        stopActivationTokenValidityTimer();
    }


    /**
     * Does nothing unless the handler and runnable exist and the timer is active. Otherwise it
     * removes the queued exit and clears both flags, which also calls off a pending restart.
     */
    public static void stopSystemExitTimer() {
        Logger2.info("SmartChat:IxvoliaAppUtils", "stopSystemExitTimer");
        if (!(exitHandler == null || exitRunnable == null || !exitTimerActive)) {
            exitHandler.removeCallbacks(exitRunnable);
            exitTimerActive = false;
            appRestartPending = false;
        }
    }

    public static void updateActivationAddresses() {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter updateActivationAddresses");
        String httpGetUrl = ConfigStore.Activation.getStage1CompleteUrl();
        Logger2.info("SmartChat:IxvoliaAppUtils", "updateActivationAddresses httpGetUrl : " + httpGetUrl);

        String address, newUrl;

        Set<String> addr = new HashSet<String>();

        int inx = httpGetUrl.indexOf("/");

        if (inx < 0) {
            address = httpGetUrl;
            addr.add(address);
            newUrl = "";
        } else {
            address = httpGetUrl.substring(0, inx);
            addr.add(address);
            newUrl = httpGetUrl.substring(inx);
        }
        SharedConfig.getInstance().putString("STAGE1_COMPLETE_URL", newUrl);

        String activationMode = ConfigStore.Activation.getPreferredActivationMode();

        Logger2.info("SmartChat:IxvoliaAppUtils", "address: " + addr + " newUrl:" + newUrl + " activationMode:" + activationMode);

        SharedConfig.getInstance().applyEdits();

    }

    /**
     * Arms the token-validity alarm for an absolute wall-clock time in ms. With 0, it computes now
     * plus the configured validity in seconds and persists that absolute time so that
     * restoreActivationTokenTimer can re-arm it later. A non-zero time, such as the restored
     * value, is used as given and not stored again. Example: a configured 3600 at time T gives T +
     * 3,600,000 ms.
     */
    public static void startActivationTokenValidityTimer(long absoluteTime) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter startActivationTokenValidityTimer");
        AlarmManager am = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        if (absoluteTime == 0L) {
            // Timer value is configured in seconds
            absoluteTime = System.currentTimeMillis() + SmartChatEngine.getInstance().getConfigStore()
                    .getInt("configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER",
                            (int) NgnConfig.tokenValidityTimer) * 1000L;
            SmartChatEngine.getInstance().getConfigStore().putLongFlag("ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER", absoluteTime, true);
        }
        Logger2.debug("SmartChat:IxvoliaAppUtils", "validityTokenTimer : " + absoluteTime);
        // Any earlier alarm on the same PendingIntent is cancelled first, so only one token alarm
        // is ever pending.
        am.cancel(getTokenValidityPendingIntent());
        // From Marshmallow, an exact alarm that may fire during Doze is used; older releases use
        // set, which the system may defer. RTC alarms do not wake the device.
        if (PhoneUtils.isMarshmallowOrHigher()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC, absoluteTime, getTokenValidityPendingIntent());
        } else {
            am.set(AlarmManager.RTC, absoluteTime, getTokenValidityPendingIntent());
        }
    }

    /**
     * Exact string membership in the configured local service numbers. The number is not
     * normalized, so "+123" and "123" are treated as different.
     */
    public static boolean isLocalServiceNumber(@NonNull String number) {
        Set<String> localNumbers = ConfigStore.CallSettings.getLocalServiceNumbers();
        if (AppLogger.debugEnabled) {
            AppLogger.debug("SmartChat:IxvoliaAppUtils", "localist: size: " + localNumbers.size() + " value: " + localNumbers.toString());
        }
        if ((localNumbers != null) && (localNumbers.size() > 0) && (localNumbers.contains(number))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the number to use for a contact: an already marked default number first (unless skipped),
     * then a smart chat user's number, then any number, preferring mobile, home, work and others
     * in that order and the lowest number within a type.
     */
    public static ConversationDetailActivity.SearchHighlight getPreferredNumber(List<NgnPhoneNumber> numberList,
                                                                boolean checkSuperPrimary, boolean skipDefault) {
        if (!skipDefault) {
            if (numberList != null) {
                for (NgnPhoneNumber number : numberList) {
                    if (number == null) {
                        Logger2.info("SmartChat:IxvoliaAppUtils", "phnum is NULL : Contacts are being deleted / updated..");
                        continue;
                    }
                    // checkSuperPrimary makes isPreferred decide which number is the default;
                    // otherwise isPrimary does. The first match in list order wins.
                    boolean isDefault = checkSuperPrimary ? number.isPreferred() : number.isPrimary();
                    if (isDefault) {
                        String value = number.getNumber();
                        // The ordinal of the number's type becomes the highlight type. The later
                        // passes use the same values (2 mobile, 1 home, 3 work) and send 4 for
                        // every other type, whatever its ordinal.
                        int type = number.getType().ordinal();
                        ConversationDetailActivity.SearchHighlight defaultNumber = new ConversationDetailActivity.SearchHighlight(type, value);
                        Logger2.debug("SmartChat:IxvoliaAppUtils", "Found already existing default number");
                        return defaultNumber;
                    }
                }
            } else {
                Logger2.info("SmartChat:IxvoliaAppUtils", "numberList is NULL : Contacts are being deleted / updated..");
            }
        }

        String userMobile = null;
        String userHome = null;
        String userWork = null;
        String userOther = null;
        if (numberList != null) {
            for (NgnPhoneNumber number : numberList) {
                if (number == null) {
                    Logger2.info("SmartChat:IxvoliaAppUtils", "phnum is NULL :: Contacts are being deleted / updated..");
                    continue;
                }
                // The first pass considers only numbers whose isVerified is true. Unverified
                // numbers are left to the second pass.
                if (!number.isVerified()) {
                    continue;
                }
                if (number.getType().ordinal() == 2) {
                    // Within a type, the lexicographically smallest string is kept. For example,
                    // "+15" replaces "+2" because '1' sorts before '2', even though 15 is the
                    // larger number.
                    if (userMobile == null || userMobile.compareTo(number.getNumber()) > 0) {
                        userMobile = number.getNumber();
                    }
                } else if (number.getType().ordinal() == 1) {
                    if (userHome == null || userHome.compareTo(number.getNumber()) > 0) {
                        userHome = number.getNumber();
                    }
                } else if (number.getType().ordinal() == 3) {
                    if (userWork == null || userWork.compareTo(number.getNumber()) > 0) {
                        userWork = number.getNumber();
                    }
                } else {
                    if (userOther == null || userOther.compareTo(number.getNumber()) > 0) {
                        userOther = number.getNumber();
                    }
                }
            }
        } else {
            Logger2.info("SmartChat:IxvoliaAppUtils", "numberList is NULL :: Contacts are being deleted / updated..");
        }
        if (userMobile != null) {
            ConversationDetailActivity.SearchHighlight result = new ConversationDetailActivity.SearchHighlight(2, userMobile);
            Logger2.debug("SmartChat:IxvoliaAppUtils", "Found smart chat user with MOBILE");
            return result;
        }
        if (userHome != null) {
            ConversationDetailActivity.SearchHighlight result = new ConversationDetailActivity.SearchHighlight(1, userHome);
            Logger2.debug("SmartChat:IxvoliaAppUtils", "Found smart chat user with HOME");
            return result;
        }
        if (userWork != null) {
            ConversationDetailActivity.SearchHighlight result = new ConversationDetailActivity.SearchHighlight(3, userWork);
            Logger2.debug("SmartChat:IxvoliaAppUtils", "Found smart chat user with WORK");
            return result;
        }
        if (userOther != null) {
            ConversationDetailActivity.SearchHighlight result = new ConversationDetailActivity.SearchHighlight(4, userOther);
            Logger2.debug("SmartChat:IxvoliaAppUtils", "Found smart chat user with OTHERS");
            return result;
        }

        // The second pass ranks every non-null entry again, verified or not, so null is returned
        // only when the list is null or holds no usable entry.
        String mobile = null;
        String home = null;
        String work = null;
        String other = null;
        if (numberList != null) {
            for (NgnPhoneNumber number : numberList) {
                if (number == null) {
                    Logger2.info("SmartChat:IxvoliaAppUtils", "phnum is NULL ::: Contacts are being deleted / updated..");
                    continue;
                }
                if (number.getType().ordinal() == 2) {
                    if (mobile == null || mobile.compareTo(number.getNumber()) > 0) {
                        mobile = number.getNumber();
                    }
                } else if (number.getType().ordinal() == 1) {
                    if (home == null || home.compareTo(number.getNumber()) > 0) {
                        home = number.getNumber();
                    }
                } else if (number.getType().ordinal() == 3) {
                    if (work == null || work.compareTo(number.getNumber()) > 0) {
                        work = number.getNumber();
                    }
                } else {
                    if (other == null || other.compareTo(number.getNumber()) > 0) {
                        other = number.getNumber();
                    }
                }
            }
        } else {
            Logger2.info("SmartChat:IxvoliaAppUtils", "numberList is NULL ::: Contacts are being deleted / updated..");
        }
        if (mobile != null) {
            ConversationDetailActivity.SearchHighlight result = new ConversationDetailActivity.SearchHighlight(2, mobile);
            Logger2.debug("SmartChat:IxvoliaAppUtils", "Found user with MOBILE");
            return result;
        }
        if (home != null) {
            ConversationDetailActivity.SearchHighlight result = new ConversationDetailActivity.SearchHighlight(1, home);
            Logger2.debug("SmartChat:IxvoliaAppUtils", "Found user with HOME");
            return result;
        }
        if (work != null) {
            ConversationDetailActivity.SearchHighlight result = new ConversationDetailActivity.SearchHighlight(3, work);
            Logger2.debug("SmartChat:IxvoliaAppUtils", "Found user with WORK");
            return result;
        }
        if (other != null) {
            ConversationDetailActivity.SearchHighlight result = new ConversationDetailActivity.SearchHighlight(4, other);
            Logger2.debug("SmartChat:IxvoliaAppUtils", "Found user with OTHERS");
            return result;
        }
        Logger2.warn("SmartChat:IxvoliaAppUtils", "This case should not come as at least one number would be present");
        return null;
    }

    /**
     * Passes the stored mode through with logging. getServiceActivationUrlStage1 compares the same
     * value against "INET".
     */
    public static String getCurrentActivationMode() {
        Logger2.debug("SmartChat:IxvoliaAppUtils", "getCurrentActivationMode");
        String currActMode = ConfigStore.Activation.getCurrentActivationMode();
        Logger2.debug("SmartChat:IxvoliaAppUtils", "  getCurrentActivationMode : " + currActMode);
        return currActMode;
    }

    /**
     * Starts an outgoing call over Wi-Fi. When a call is active and the library allows holding it,
     * that call is put on hold and no session is created here, so sessionId 0 is sent. Otherwise
     * CallController creates the session and its id is sent. Either way, TelephoneService receives
     * ACTION_PLACE_MO_CALL with the number and that id.
     */
    public static void routeCallOverWifi(String phoneNumber) {
        Logger2.debug("SmartChat:IxvoliaAppUtils", "routeCallOverWiFi : phoneNumber : " + phoneNumber);
        AppLib appLib = AppLibBridge.getAppLib();
        long activeSessionId = AvSession.getActiveSessionId();
        int sessionCount = AvSession.getSessionCount();
        long sessionId = 0L;
        if (sessionCount >= 1 && activeSessionId > 0L && appLib.canHoldActiveCall()) {
            // Put the active call on hold before placing the new one
            Logger2.info("SmartChat:IxvoliaAppUtils", "Active session id: " + activeSessionId);
            AvSession session = AvSession.findSessionById(activeSessionId);
            if (session != null) {
                session.hold();
                session.setState(NgnInviteSession.CallState.HOLD_INPROGRESS);
            }
        } else {
            sessionId = CallController.makeCall2(phoneNumber, MediaType.Audio, 2, false);
        }
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", phoneNumber);
        intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
    }

    /**
     * Absolute expiry in epoch ms stored under ABSOLUTE_VERSION_VALIDITY_KEY. It is 0 when never
     * stored, which startVersionValidityTimer treats as already expired.
     */
    public static long getAbsoluteVersionValidityTime() {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter getAbsoluteTimeVersionVal");
        long absoluteTime = SmartChatEngine.getInstance().getConfigStore().getLong(
                NgnConfig.ABSOLUTE_VERSION_VALIDITY_KEY, 0L);
        Logger2.info("SmartChat:IxvoliaAppUtils", "absolute_Time for verVal : " + absoluteTime + " ms");
        return absoluteTime;

    }


    /**
     * True when the platform recognizes the number as an emergency number, or when it appears
     * verbatim in the configured emergency list. The configured list is consulted only after the
     * platform check fails.
     */
    public static boolean isEmergencyNumberOrListed(@NonNull String number) {

        boolean emergency = false;

        if (PhoneNumberUtils.isEmergencyNumber(number)) {
            emergency = true;
        } else {
            Set<String> emergencyNumbers = ConfigStore.CallSettings.getEmergencyNumbers();
            if (AppLogger.debugEnabled) {
                AppLogger.debug("SmartChat:IxvoliaAppUtils", "emlist: size: " + emergencyNumbers.size() + " value: " + emergencyNumbers.toString());
            }
            if ((emergencyNumbers != null) && (emergencyNumbers.size() > 0) && (emergencyNumbers.contains(number))) {
                emergency = true;
            }
        }
        return emergency;

    }


    /**
     * Maps a set of members to a color slot by hashing its numbers joined in iteration order and
     * folding the hash into the size of PhoneUtils.getIndexTable(). Java's % keeps the sign, so a
     * negative remainder is negated; a hash of -17 with a table of 10 gives -7, then 7. The same
     * numbers added in another order can give another slot.
     */
    public static int getColorIndexForNumbers(LinkedHashSet<NgnPhoneNumber> contactNumList) {
        StringBuffer nameBuffer = new StringBuffer();
        Logger2.debug("SmartChat:IxvoliaAppUtils", "nameBuffer=>");
        for (NgnPhoneNumber number : contactNumList) {
            nameBuffer.append(number.getNumber());

        }
        Logger2.info("SmartChat:IxvoliaAppUtils", "nameBuffer=>" + nameBuffer);
        int index = nameBuffer.toString().hashCode() % PhoneUtils.getIndexTable().length;
        if (index < 0) {
            index = index * (-1);
            Logger2.info("SmartChat:IxvoliaAppUtils", "index=>" + index);
        } else
            Logger2.debug("SmartChat:IxvoliaAppUtils", "index=>" + index);
        return index;
    }

    /**
     * Returns false while the engine is not initialized. When the app is the default SMS app, it
     * adds up messageCount over all conversation rows and asks SmsQuota whether that total is over
     * quota. Otherwise it only refreshes the quota and returns false.
     */
    public static boolean isSmsQuotaExceeded(Context context) {
        if (!SmartChatEngine.getInstance().isInitialized()) {
            return false;
        }

        int numMessages = 0;

        if (PhoneUtils.isDefaultSmsApp()) {
            ArrayList<ContactRow> conversationList = SmartChatEngine.getInstance().getMessageStore().getContactRows();

            if (SmartChatEngine.getInstance().getMessageStore().hasMessages()) {
                Iterator<ContactRow> iterator = conversationList.iterator();
                while (iterator.hasNext()) {
                    ContactRow conv = iterator.next();
                    numMessages += conv.messageCount;
                }
            }

            return SmsQuota.isQuotaExceeded(context, numMessages);
        } else {
            SmsQuota.refreshQuota(context);
            return false;
        }

    }

    /**
     * get Absolute activation token validity timer
     */
    public static long getActivationTokenValidityTimer() {
        return SmartChatEngine.getInstance().getConfigStore().getLong("ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER", 0L);
    }

    /**
     * Shows a dialog that cannot be cancelled: yes opens the system location settings and no only
     * dismisses it. The context has to be able to show a dialog and start an activity, as an
     * Activity can.
     */
    public static void showLocationDisabledDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(com.ixvolia.ello.R.string.wifi_calling_app_name));
        builder.setMessage(context.getString(com.ixvolia.ello.R.string.alert_body_location_service_disabled))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(com.ixvolia.ello.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(intent);
                            }
                        })
                .setNegativeButton(context.getResources().getString(com.ixvolia.ello.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Picks a color slot from the last six characters of the number that NgnPhoneNumber reports,
     * or from the whole number when it is shorter. Numbers ending in the same six characters
     * therefore share a color. A null contact gives slot 0, and negative remainders are negated as
     * in getColorIndexForNumbers.
     */
    public static int getUniqueColorCode(Context context, String contact) {

        int index = 0;
        if (contact != null) {
            Logger2.info("SmartChat:IxvoliaAppUtils", "getUniqColorCode=> contactNumber" + contact);

            String numberBuffer = "" + contact;
            NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(numberBuffer);
            String contactNumber = ngnPhoneNumber.getNumber();

            if (contactNumber != null && contactNumber.length() >= 6) {

                index = contactNumber.substring(contactNumber.length() - 6).hashCode() % PhoneUtils.getIndexTable().length;
            } else {
                index = contactNumber.hashCode() % PhoneUtils.getIndexTable().length;
            }

            if (index < 0) {
                index = index * (-1);
                Logger2.debug("SmartChat:IxvoliaAppUtils", "index=>" + index);
            } else
                Logger2.debug("SmartChat:IxvoliaAppUtils", "index=>" + index);
        }
        return index;
    }

    public static void showPermissionRequestDozeModeScreen(Context context, String launchType) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "showPermissionRequestDozeModeScreen : launchType : " + launchType);
        Intent intent = new Intent(context, AppPermissionsDozeModeRequestScreen.class);
        intent.putExtra("LaunchType", launchType);
        context.startActivity(intent);
    }

    /**
     * Sends an MMI string as an IP call. A caller-ID restriction code with a number is stripped of
     * *31# or #31# and dialled as a normal call through TelephoneService; #31# also sets
     * CallController.isCallInProgress. Any other command goes out as a USSD session (last
     * makeCall2 argument true), and the progress screen is shown with its session id. Every
     * exception is logged and swallowed.
     */
    private static void routeUssdCallOverIp(final Context context, String command, GsmMmiCodeParser mmi) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter routeUSSDCalloverIP");
        try {
            String number = null;
            long sessionId = 0;
            boolean callLocal = false;
            if (mmi.isCallerIdRestrictionWithNumber()) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "Temporary CLIR is processing");
                if (command.startsWith("#31#")) {
                    CallController.isCallInProgress = true;
                }
                // Both codes are removed wherever they occur, so "#31#12345" dials "12345".
                // Formatting with "%s" returns the string unchanged.
                number = String.format("%s", command.replace("*31#", "").replace("#31#", ""));
                callLocal = true;
                sessionId = CallController.makeCall2(number, MediaType.Audio, 2, false);
            } else {
                Logger2.info("SmartChat:IxvoliaAppUtils", "showUSSDProgressBarDialog called");
                sessionId = CallController.makeCall2(command, MediaType.Audio, 2, true);
                showUssdProgressBarDialog(context, command, sessionId);
            }


            if (callLocal) {
                Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
                intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", number);
                intent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
                intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
                SmartChatApplication.getContext().startService(intent);
            }

            // The analytics record is opened and closed at once with NORMAL and zero values, so
            // each routed command is logged as one finished USSD event.
            int typeOfConnection = ConnectivityState.getNetworkType();
            long callStartId = AnalyticsUtil.onCallStarted(CallEvent.CallLogType.USSD, false, typeOfConnection, 0);
            try {
                AnalyticsUtil.onCallEnd2(callStartId, "NORMAL", 0, 0, AnalyticsUtil.CallDirection.MO, typeOfConnection);
            } catch (ConnectionException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:IxvoliaAppUtils", "Error in routing Ussd Call over IP: " + e);
        }
    }

    /**
     * Keeps each character for which Character.isDigit is true. This includes non-ASCII digits,
     * unlike the [0-9] check in isValidNumber. Example: "+1 (23) 4" gives "1234"; an empty string
     * gives "".
     */
    public static String extractDigits(String src) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (Character.isDigit(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Decides where an MMI command routed over IP goes. When the carrier routes all calls over IP,
     * or the command is not an interrogation, it goes to routeUssdCallOverIp. An interrogation
     * otherwise goes to the cellular side: an alert when there is no cellular service, pull-back
     * processing when that is enabled, and the dialer in any other case.
     */
    public static void handleRouteOverIp(Context context, String command, GsmMmiCodeParser mmi) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter handleRoteOverIP");
        if (CarrierRules.getInstance().isRouteAllCallsOverIp()) {
            Logger2.info("SmartChat:IxvoliaAppUtils", "Routing all calls over IP");
            routeUssdCallOverIp(context, command, mmi);
        } else {
            if (!mmi.isInterrogation()) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "mmiCmd is not Interrogate");
                routeUssdCallOverIp(context, command, mmi);
            } else {
                Logger2.info("SmartChat:IxvoliaAppUtils", "mmiCmd is Interrogate");
                if (!CellularSignalListener.serviceAvailable) {
                    UiUtils.showMmiAlertDialog(context, com.ixvolia.ello.R.string.str_mmi_failed_nocellularservice);
                } else if (RegistrationRules.isPullBackServiceEnabled()) {
                    RegistrationRules.onMMICommandProcessingStarted(command, false);
                } else {
                    routeOverCellularNetwork(command, false);
                }
            }
        }
    }

    /**
     * The result depends on the location providers only on API 28 and later, and only when
     * ConnectivityState says location is required. It is false then when both the GPS and network
     * providers are off, and a provider check that throws counts as off. Every other case returns
     * true.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            final boolean isLocationNeeded = ConnectivityState.isLocationRequired();
            if (isLocationNeeded) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = false;
                boolean networkEnabled = false;
                try {
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                }
                try {
                    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {
                }
                if (!gpsEnabled && !networkEnabled) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Crops the source to the xRatio:yRatio aspect through resizeImage, then draws it through a
     * rounded-rectangle mask of newWidth by newHeight whose corner radius is a tenth of the
     * shorter side. The crop is drawn at its own size from the top-left corner, not scaled, so any
     * part beyond the output bounds is cut off.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int newWidth, int newHeight, int xRatio, int yRatio) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter getRoundedCornerBitmap width: " + newWidth + " height : " + newHeight);
        Bitmap resizedBitmap = resizeImage(bitmap, xRatio, yRatio);

        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, newWidth, newHeight);
        final RectF rectF = new RectF(rect);
        int radious = findRadius(newWidth, newHeight);

        final float roundPx = radious;


        paint.setAntiAlias(true);
        // Clears the output to fully transparent so that everything outside the rounded rectangle
        // stays transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the photo only where the rounded rectangle was painted. The gray fill only
        // serves as alpha for the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(resizedBitmap, 0, 0, paint);
        Logger2.info("SmartChat:IxvoliaAppUtils", "Exit getRoundedCornerBitmap");
        return output;
    }

    /**
     * Returns a tenth of the shorter side, rounded down by integer division; for example, 200 by
     * 150 gives 15.
     */
    private static int findRadius(int width, int height) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter findRadius");
        int radius = 0;
        if (width > height) {
            radius = height / 10;
        } else {
            radius = width / 10;
        }
        Logger2.info("SmartChat:IxvoliaAppUtils", "Exit findRadius : tenthPart = " + radius);
        return radius;
    }

    /**
     * Center-crops the bitmap to the newWidth:newHeight aspect; the two values act as a ratio, not
     * a target size. The crop is returned unscaled, or null when a computed side is zero. Example:
     * 400x300 at 1:1 gives a width of 300*1/1 = 300 and an offset of (400-300)/2 = 50, so a
     * 300x300 crop starting at x=50.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int newWidth, int newHeight) {

        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter resizeImage");
        Bitmap resizedBitmap = null;
        int finalImageWidth = 0;
        int finalImageHeight = 0;
        int diffValX = 0;
        int diffValY = 0;
        int offset = 0;

        final int imageWidth = bitmap.getWidth();
        final int imageHeight = bitmap.getHeight();

        Logger2.info("SmartChat:IxvoliaAppUtils", "resizeImage width : " + imageWidth + " ; height : " + imageHeight + " ; xRatio : " + newWidth + " ; yRatio : " + newHeight);

        // A landscape image keeps its full height when the wanted width fits. When the ratio is
        // wider than the image, it keeps the full width and trims the height instead: 400x300 at
        // 2:1 first gives 600 > 400, so the result is 400x200 with a vertical offset of 50.
        if (imageWidth > imageHeight) {
            finalImageWidth = (newWidth * imageHeight) / newHeight;
            offset = (imageWidth - finalImageWidth) / 2;
            if (finalImageWidth <= imageWidth) {
                finalImageHeight = imageHeight;
            } else {
                finalImageWidth = imageWidth;
                finalImageHeight = (newHeight * imageWidth) / newWidth;
                offset = (imageHeight - finalImageHeight) / 2;
            }
        } else {
            // Portrait and square images keep the full width and take the height from the ratio.
            // For example, 300x400 at 1:1 gives a 300x300 crop starting 50 rows from the top.
            finalImageWidth = imageWidth;
            finalImageHeight = (newHeight * imageWidth) / newWidth;
            offset = (imageHeight - finalImageHeight) / 2;
        }

        // The one offset applies only to the axis that was trimmed; the axis that kept its full
        // size starts at 0.
        if (offset < imageWidth && (finalImageWidth != imageWidth))
            diffValX = offset;
        if (offset < imageHeight && (finalImageHeight != imageHeight))
            diffValY = offset;

        Logger2.info("SmartChat:IxvoliaAppUtils", "resizeImage finalWidth : " + finalImageWidth + " ; finalHeight : " + finalImageHeight + " diffValX : " + diffValX + " diffValY: " + diffValY);
        if (finalImageWidth > 0 && finalImageHeight > 0) {
            resizedBitmap = Bitmap.createBitmap(bitmap, diffValX, diffValY, finalImageWidth, finalImageHeight);
        }
        Logger2.info("SmartChat:IxvoliaAppUtils", "Exit resizeImage");
        return resizedBitmap;
    }

    /**
     * Gives pressed feedback during a touch. ACTION_DOWN saves the current background and shows
     * the pressed drawable, and ACTION_UP or ACTION_CANCEL puts the saved one back. Other actions,
     * such as ACTION_MOVE, leave the view alone. The same UiUtils instance has to handle the whole
     * gesture, because the saved background lives in an instance field.
     */
    public void changeItemColor(View layoutContainer, MotionEvent event, Context context) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "changeItemColor:" + event.getAction() + " prevBgColor:" + prevBgDrawable);
        Resources res = context.getResources();

        if (layoutContainer != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                prevBgDrawable = layoutContainer.getBackground();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    // method requires API level 16 or higher.
                    layoutContainer.setBackground(res.getDrawable(R.drawable.conversation_list_background_pressed));
                } else {
                    layoutContainer.setBackgroundDrawable(res.getDrawable(R.drawable.conversation_list_background_pressed));
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    // method requires API level 16 or higher.
                    layoutContainer.setBackground(prevBgDrawable);
                } else {
                    layoutContainer.setBackgroundDrawable(prevBgDrawable);
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    // method requires API level 16 or higher.
                    layoutContainer.setBackground(prevBgDrawable);
                } else {
                    layoutContainer.setBackgroundDrawable(prevBgDrawable);
                }
            }
        }
    }

    /**
     * Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses in the view's
     * text into clickable links.
     */
    public static void addLinks(final TextView tv, final Context context) {
        final int flags = Linkify.ALL;
        Linkify.addLinks(tv, flags);
    }

    /**
     * Terminates the App, restarting it if requested.
     *
     * @param context          parent context
     * @param appTerminate     restart App
     * @param permissionStatus true if a permission was denied
     */
    public static void terminateApp(Context context, boolean appTerminate, boolean permissionStatus) {

        Logger2.debug("SmartChat:IxvoliaAppUtils", "Enter terminateApp() appRestart : " + appTerminate + " permDenied : " + permissionStatus);
        boolean hasDefaultAppSettings = SmartChatEngine.getInstance().getConfigStore().getBoolean("USER_CONF_DEFAULT_SMS_SETTING_PREFS",
                NgnConfig.userDefaultSmsSettingPrefs);
        Logger2.debug("SmartChat:IxvoliaAppUtils", "isUserConfDefaultSMSSettingsDone : " + hasDefaultAppSettings);

        // Unless a permission was denied, the app is torn down only when service activation is
        // done and either pull-back service is off, the default SMS setting was chosen, or the app
        // is the default SMS app. Otherwise the method returns without changing anything. A
        // permission denial skips this check.
        if (!permissionStatus) {
            if (ServiceActivationUtil.isServiceActive(context) && (!RegistrationRules.isPullBackServiceEnabled() || (hasDefaultAppSettings || PhoneUtils.isDefaultSmsApp()))) {
            } else {
                Logger2.debug("SmartChat:IxvoliaAppUtils", "Service Activation not done/User Settings for Default App not done. Do not Terminate App. Return from here");
                return;
            }
        }
        // Teardown runs in this order: connectivity is marked not ready, TelephoneService is asked
        // to end all calls, every pending timer is stopped and the queued messages of TimerHandler
        // are removed.
        ConnectivityState.ready = false;
        disconnectAllActiveCalls();

        SmartChatEngine.getInstance().isEngineRunning();
        stopAllPendingTimers();
        TimerHandler.getInstance().removePendingMessages();

        // Activities are finished only when no permission was denied; after a denial they stay
        // open.
        if (!permissionStatus) {
            SmartChatApplication.finishAllActivities();
        }

        // With a restart requested, ApplicationInitiateReceiver is enabled, appRestartPending is
        // set, the process exit is scheduled for 8 s later and a 10 s app restart timer is started
        // through TimerHandler. Without a restart, the receiver is disabled and no exit is
        // scheduled here. DONT_KILL_APP keeps the component change from killing the running
        // process.
        if (appTerminate) {
            PackageManager pmc = AppContext.getContext().getPackageManager();
            pmc.setComponentEnabledSetting(new ComponentName(
                    AppContext.getContext(), ApplicationInitiateReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            appRestartPending = true;
            runSystemExitTimer();

            TimerHandler.getInstance().manageAppRestartTimer(true, 10000L);
        } else {
            PackageManager pmc = AppContext.getContext().getPackageManager();
            pmc.setComponentEnabledSetting(new ComponentName(
                        AppContext.getContext(), ApplicationInitiateReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }

        // When the app was deactivated, the registration status becomes deactivated until
        // reinstall once teardown is done.
        if (RegistrationRules.appDeactivated) {
            RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_DEACTIVATED_UNTIL_REINSTALL);
        }
        Logger2.info("SmartChat:IxvoliaAppUtils", "Exit terminateApp()");
    }

    /**
     * With more than one number, each non-null number is formatted with
     * PhoneNumberUtils.formatNumber and then normalized, and each replaces the last, so the last
     * number in list order is returned. A null number stops the loop and keeps the result so far.
     * A single number is returned raw, without formatting, and an empty list gives null.
     */
    private static String getNumberFromContact(NgnContact contact) {
        String contactNumber = null;
        Logger2.debug("SmartChat:IxvoliaAppUtils", " Enter getNumberFromContact");
        List<NgnPhoneNumber> numberList = contact.getPhoneNumbers();
        if (numberList.size() > 1) {
            for (NgnPhoneNumber phoneNumber : numberList) {
                if (phoneNumber.getNumber() != null) {
                    contactNumber = ProviderUtil.normalizePhoneNumber(PhoneNumberUtils.formatNumber(phoneNumber.getNumber()));

                } else {
                    Logger2.debug("SmartChat:IxvoliaAppUtils", " phoneNumber.getNumber() is null");
                    break;
                }
            }
        } else if (!numberList.isEmpty()) {
            contactNumber = contact.getPhoneNumbers().get(0).getNumber();
        }

        Logger2.debug("SmartChat:IxvoliaAppUtils", "Return getNumberFromContact:" + contactNumber);
        return contactNumber;
    }

    /**
     * Hands the number to the system dialer with ACTION_CALL as an encoded tel: URI, so a '#' is
     * sent as %23 and does not end the URI. routeOverCellular is set only when the library does
     * not block the number, but the dialer is started either way. ACTION_CALL needs the CALL_PHONE
     * permission, and NEW_TASK is needed because the call starts from the application context.
     */
    public static void routeOverCellularNetwork(String number, boolean isCallerIdRestrictionWithNumber) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter routeOverCellularNetwork" + " number: " + number + " retryOverCellular: " + isCallerIdRestrictionWithNumber);

        AppLib libIn = AppLibBridge.getAppLib();
        if (!libIn.isBlocked(number)) {
            routeOverCellular = true;
        }
        Intent dial = new Intent(Intent.ACTION_CALL);
        dial.setData(Uri.parse("tel:" + Uri.encode(number)));
        dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(dial);
    }

    /**
     * Built once and cached: an explicit broadcast to GlobalBroadcastReceiver with action
     * ALARM_TOKEN_VALIDITY_TIMER and request code 0. Reusing the same object lets
     * stopActivationTokenValidityTimer cancel the alarm that startActivationTokenValidityTimer
     * set.
     */
    private static PendingIntent getTokenValidityPendingIntent() {
        if (tokenValidityPendingIntent == null) {
            Intent intent = new Intent("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER", null,
                    SmartChatApplication.getContext(), GlobalBroadcastReceiver.class);
            tokenValidityPendingIntent = PendingIntent.getBroadcast(
                    AppContext.getContext(), 0, intent, 0);
        }
        return tokenValidityPendingIntent;
    }

    /**
     * Asks TelephoneService to end every call. startService returns at once, so calls may still be
     * ending while terminateApp goes on.
     */
    private static void disconnectAllActiveCalls() {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter disconnectAllActiveCalls");
        Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_ALL_CALLS");
        intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(intent);
    }


    /**
     * Loads R.array.material_design_colors on the first call and returns that same array
     * afterwards, so a caller that changes its entries changes them for every later caller.
     */
    public static int[] getMaterialColors() {
        if (MATERIAL_COLORS == null) {
            MATERIAL_COLORS = AppContext.getContext().getResources().getIntArray(R.array.material_design_colors);
        }
        return MATERIAL_COLORS;
    }

    /**
     * Decodes the file at full size; BitmapFactory returns null when the file cannot be decoded.
     */
    public static Bitmap getBitmapFromFile(Context ctx, String picturePath) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "getBitmapFromFile :  picturePath : " + picturePath);
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        return bitmap;
    }

    /**
     * Names a group after its first member plus a count of the others. The name comes from the
     * first contact id mapped to that number. When the number maps to no contact, it comes from
     * PhoneUtils.getContactName, and the number itself is used when that gives null. When
     * AppLibBridge.appInterface is set, the group_name_and_more format receives the name and the
     * size minus one, so three members give the first name and 2. A null set gives null, and the
     * set must hold at least one member.
     */
    @SuppressLint("StringFormatMatches")
    public static String createGroupNameFromMemberList(LinkedHashSet<NgnPhoneNumber> memberList) {
        String groupName = null;

        if (memberList == null) {
            return null;
        }

        Logger2.debug("SmartChat:IxvoliaAppUtils", "createGroupNameFromMemberList : memberList.size() : " + memberList.size());
        final int totalCount = memberList.size();
        HashMap<NgnPhoneNumber, List<Integer>> numbers_contacts = SmartChatEngine.getInstance().
                getContactStore().getNumberContactMap();

        // LinkedHashSet iterates in insertion order, so the member added first names the group.
        NgnPhoneNumber phNumber = memberList.iterator().next();

        final List<Integer> itemList = numbers_contacts.get(phNumber);

        if (itemList == null) {
            groupName = PhoneUtils.getContactName(phNumber.getNumber());
            final String number = phNumber.getNumber();

            if (groupName != null) {
                groupName = PhoneUtils.getContactName(number);
            } else {
                groupName = number;
            }
        } else {
            final Integer tempString = itemList.iterator().next();
            final NgnContact contact = SmartChatEngine.getInstance().getContactStore().getContactById(tempString);
            if (contact != null) {
                groupName = contact.getName();
            }
        }

        Logger2.info("SmartChat:IxvoliaAppUtils", "createGroupNameFromMemberList totalCount : " + totalCount);

        if (AppLibBridge.appInterface != null) {
            groupName = String.format(AppContext.getContext().getResources()
                    .getString(com.ixvolia.ello.R.string.group_name_and_more), groupName, (totalCount - 1));
        }
        Logger2.info("SmartChat:IxvoliaAppUtils", "createGroupNameFromMemberList groupName : " + groupName);
        return groupName;
    }


    /**
     * Starts the version-validity timer of TimerHandler for the time left until the stored
     * absolute expiry. When that time has passed or was never stored (0), it triggers a default
     * config pull instead. Example: an expiry at now + 90,000 ms starts a 90 s timer.
     */
    public static void startVersionValidityTimer() {

        long absoluteTimerValue = getAbsoluteVersionValidityTime();
        if (absoluteTimerValue > System.currentTimeMillis()) {
            Logger2.info("SmartChat:IxvoliaAppUtils", "Starting verValTimer");
            long verValMillisecs = absoluteTimerValue - System.currentTimeMillis();
            TimerHandler.getInstance().manageActivationVersionValidityTimer(true, verValMillisecs);
        } else {
            Logger2.info("SmartChat:IxvoliaAppUtils", "timer expired...!");
            ConfigPullManager.getInstance().triggerConfigPullDefault();
        }
    }

    /**
     * Stores this package's versionCode under ELLO_APP_VERSION and saves the config store. When
     * the package info cannot be found, 0 is stored.
     */
    public static void addAppVersionToPersistence(Context context) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter addAppVersioninPersistence");
        int versionCode = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            versionCode = pinfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
            Logger2.error("SmartChat:IxvoliaAppUtils", "Error found:  " + ex);
        }
        Logger2.info("SmartChat:IxvoliaAppUtils", "Putting AppVersion " + versionCode + " in Persistence");
        SmartChatEngine.getInstance().getConfigStore().
                putInt("ELLO_APP_VERSION", versionCode);
        SmartChatEngine.getInstance().getConfigStore().saveChanges();
    }


    public static void appendOpTrailCode(String operatorID) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "  appendOpTrailCode oprID: " + operatorID);

        String address;
        boolean appendOprID = true;
        Set<String> actOverCellAddresses = ConfigStore.Activation.getActivationCellularAddresses();

        // An empty set is left untouched; with several addresses, only the first one the iterator
        // returns is examined.
        if (actOverCellAddresses.size() > 0) {
            String tempAddr = actOverCellAddresses.iterator().next();
            int index = tempAddr.indexOf(":");
            if (index != -1) {
                address = tempAddr.substring(0, index).trim();
            } else {
                address = tempAddr;
            }
            // If the current activation address is IP address itself no need to append opId in the end
            if (PhoneUtils.isIpAddress(address)) {
                appendOprID = false;
            }

            if (appendOprID) {
                String addr = operatorID + tempAddr;
                Logger2.info("SmartChat:IxvoliaAppUtils", "  appendOpTrialCode modified AoC address: " + addr);
                actOverCellAddresses.clear();
                actOverCellAddresses.add(addr);
                SharedConfig.getInstance().putStringSet("ACTIVATION_OVER_CELLULAR_ADDRESS", actOverCellAddresses);
            }
        }

        // The flag is reset so that the internet address gets its own IP check, independent of the
        // cellular result.
        appendOprID = true;
        Set<String> actOverIntAddresses = ConfigStore.Activation.getActivationInternetAddresses();
        if (actOverIntAddresses.size() > 0) {
            String tempAddr = actOverIntAddresses.iterator().next();
            int index = tempAddr.indexOf(":");
            if (index != -1) {
                address = tempAddr.substring(0, index).trim();
            } else {
                address = tempAddr;
            }
            // If the current activation address is IP address itself no need to append opId in the end
            if (PhoneUtils.isIpAddress(address)) {
                appendOprID = false;
            }

            if (appendOprID) {
                String addr = operatorID + tempAddr;
                Logger2.info("SmartChat:IxvoliaAppUtils", "  appendOpTrialCode modified AoI address: " + addr);
                actOverIntAddresses.clear();
                actOverIntAddresses.add(addr);
                SharedConfig.getInstance().putStringSet("ACTIVATION_OVER_INTERNET_ADDRESS", actOverIntAddresses);
            }
        }
        // A single applyEdits saves both rewritten sets together.
        SharedConfig.getInstance().applyEdits();
    }

    /**
     * Returns the raw text with the first case-insensitive occurrence of highlightText in bold.
     * Blank highlight text, or no match, returns the text without spans. Lowercasing uses
     * Locale.US so that the device locale does not change matching. Example: "Hello World" with
     * "wor" bolds characters 6 to 9.
     */
    public static SpannableStringBuilder highlightSearchText(String rawString, String highlightText) {

        SpannableStringBuilder result = new SpannableStringBuilder();
        if (highlightText.length() <= 0 || highlightText.trim().equals("")) {
            return result.append(rawString);
        }

        String upperType = rawString.toLowerCase(Locale.US);
        String lowerHighlight = highlightText.toLowerCase(Locale.US);
        int start = upperType.indexOf(lowerHighlight);
        int end = start + lowerHighlight.length();

        if (start < 0 || end < 0) {

            result.append(rawString);
            return result;
        }

        if (start >= 0 && end >= 0) {
            result.append(rawString);

            result.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start,
                    end, 0);

            return result;
        } else {
            result.append(rawString);
        }
        return result;
    }

    /**
     * Returns true as soon as one entry has locked == 1, and false for an empty set.
     */
    public static boolean containsLockedMessage(HashSet<ConversationDetail> convDataSet) {
        Iterator<ConversationDetail> currentConvData = convDataSet.iterator();

        while (currentConvData.hasNext()) {
            ConversationDetail data = currentConvData.next();
            if (data.locked == 1) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "isContainsLockedMessage TRUE");
                return true;
            }
        }
        return false;
    }

    /**
     * From Lollipop, colors the status bar a darker shade of the given color; earlier releases are
     * left unchanged.
     */
    public static void setStatusBarTint(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(darkenColor(color));
        }
    }

    /**
     * Scales red, green and blue by 0.7, truncating each, and keeps alpha. Example: 0xFF3366CC
     * becomes ARGB 255, 35, 71, 142, since 51*0.7 = 35.7, 102*0.7 = 71.4 and 204*0.7 = 142.8.
     */
    public static int darkenColor(int color) {
        final float FACTOR = 0.7f; // (we could also set this on a 0-255 scale instead)
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a,
                Math.max((int) (r * FACTOR), 0),
                Math.max((int) (g * FACTOR), 0),
                Math.max((int) (b * FACTOR), 0));
    }

    /**
     * Wraps the drawable with DrawableCompat and tints it. Padding is saved first and restored
     * afterwards because setting a background can replace the view's padding with the drawable's
     * own.
     */
    public static void setAndTintViewBackground(View view, Drawable background, int color) {
        if (view == null || background == null) {
            Logger2.debug("SmartChat:IxvoliaAppUtils", "setAndTintViewBackground returning because either view or background was " +
                    "null.");
            return;
        }

        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        Drawable bgDrawable = DrawableCompat.wrap(background);
        DrawableCompat.setTint(bgDrawable, color);
        view.setBackground(bgDrawable);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Builds text in the form "date, time". The pattern is chosen by the first field of the
     * device's date order only: y, M or d first give "EEE, yyyy, MMM d", "EEE, MMM d, yyyy" or
     * "EEE, d MMM, yyyy", and any other field keeps the default SimpleDateFormat pattern. The time
     * is "HH:mm" in 24-hour mode and "h:mm a" with lowercase am/pm otherwise.
     */
    public static String getDisplayDateTime(Date date) {

        String dateFormatStr;
        String timeFormatStr = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        // The loop runs only for index 0, so only the first field of the date order is ever read.
        for (int i = 0; i < 1; i++) {
            char dateFormatString = DateFormat.getDateFormatOrder(AppContext.getContext())[i];
            if (dateFormatString == 'y') {
                dateFormat = new SimpleDateFormat("EEE, yyyy, MMM d");
            } else if (dateFormatString == 'M') {
                dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
            } else if (dateFormatString == 'd') {
                dateFormat = new SimpleDateFormat("EEE, d MMM, yyyy");
            }
        }

        dateFormatStr = dateFormat.format(date);
        SimpleDateFormat timeFormat = new SimpleDateFormat();
        final boolean is24HourFormat = DateFormat.is24HourFormat(AppContext.getContext());
        if (is24HourFormat == true) {
            timeFormatStr = "HH:mm";
            timeFormat = new SimpleDateFormat(timeFormatStr);
        } else {
            timeFormatStr = "h:mm a";
            timeFormat = new SimpleDateFormat(timeFormatStr);
            DateFormatSymbols symbols = timeFormat.getDateFormatSymbols();
            String[] amPm = {"am", "pm"};
            symbols.setAmPmStrings(amPm);
            timeFormat.setDateFormatSymbols(symbols);
        }

        String displayDateStr = dateFormatStr + ", " + timeFormat.format(date);
        Logger2.info("SmartChat:IxvoliaAppUtils", "getDisplayDateTime : " + displayDateStr);
        return displayDateStr;
    }

    /**
     * Formats epoch milliseconds with the pattern "h:mm a" followed by a space and "MMM d", with
     * uppercase AM/PM, in the default locale and time zone.
     */
    public static String getExpDisplayTime(long time) {
        String expDisplayTime = null;

        String timeFormatStr = "h:mm a";
        SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatStr);

        DateFormatSymbols symbols = timeFormat.getDateFormatSymbols();
        String[] amPm = {"AM", "PM"};
        symbols.setAmPmStrings(amPm);
        timeFormat.setDateFormatSymbols(symbols);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Date dateDuration = calendar.getTime();

        SimpleDateFormat df = new SimpleDateFormat("MMM d");
        expDisplayTime = timeFormat.format(dateDuration) + " " + df.format(dateDuration);
        Logger2.info("SmartChat:IxvoliaAppUtils", "expDisplayTime : " + expDisplayTime);
        return expDisplayTime;
    }

    /**
     * Joins every extra as key=value| in the order the Bundle's keySet gives, logging each one. An
     * intent without extras gives "". Example: extras a=1 and b=x give "a=1|b=x|" or "b=x|a=1|".
     */
    public static String dumpIntentExtras(Intent intent) {
        Bundle bundle = intent.getExtras();
        String extrasString = "";

        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Logger2.debug("SmartChat:IxvoliaAppUtils", "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Logger2.info("SmartChat:IxvoliaAppUtils", key + "=" + bundle.get(key) + "|");
                extrasString += key + "=" + bundle.get(key) + "|";
            }
            Logger2.info("SmartChat:IxvoliaAppUtils", "Dumping Intent end, Extra String = " + extrasString);
        }
        return extrasString;
    }

    /**
     * Builds a key that does not depend on member order. The list is sorted in place, which
     * reorders the caller's list, the last six characters of each entry are joined, and the
     * characters of the result are sorted. Example: ["98", "+1234567"] sorts to "+1234567" then
     * "98", joins to "23456798" and ends as "23456789". Tails holding the same characters in
     * another order give the same key.
     */
    public static String getAppendedSortedStringForColor(ArrayList<String> listToSort) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "getAppendedSortedStringForColor ");
        StringBuilder stringList = new StringBuilder();
        String finalString;
        Collections.sort(listToSort);
        for (String data : listToSort) {
            Logger2.info("SmartChat:IxvoliaAppUtils", "Printing Contact " + data);


            String contactNumber = "" + data;

            if (contactNumber != null && contactNumber.length() >= 6) {
                stringList.append(contactNumber.substring(contactNumber.length() - 6));
            } else {
                stringList.append(contactNumber);
            }
        }
        char tempArray[] = stringList.toString().toCharArray();

        Arrays.sort(tempArray);
        finalString = new String(tempArray);
        Logger2.info("SmartChat:IxvoliaAppUtils", "Concatenated Sorted String = " + finalString);


        return finalString;
    }

    /**
     * Chooses the route of a dialled MMI code from config. Unrecognized codes use
     * configAcs_USSDCOMMAND_ROUTING, and recognized supplementary-service codes use
     * configAcs_SUPPSERVCOMMAND_ROUTING. Mode 1 goes to the cellular side (an alert without
     * cellular service, pull-back processing with routeOverCellular set, or the dialer), 0 shows a
     * not-supported alert and 2 goes to handleRouteOverIp. Any other value does nothing.
     */
    public static void handleMmiCommandRouting(Context context, String command, GsmMmiCodeParser mmi) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter handleMMICommandRouting");
        if (mmi.isUnrecognized()) {
            int ussdCommandRoutingValue = SmartChatEngine.getInstance().getConfigStore().getInt("configAcs_USSDCOMMAND_ROUTING",
                    NgnConfig.USSDCOMMAND_ROUTING_DEFAULT);
            if (ussdCommandRoutingValue == routeOverCellularMode) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "mmiCmdRouting is set to routeOverCellular");

                if (!CellularSignalListener.serviceAvailable) {
                    UiUtils.showMmiAlertDialog(context, com.ixvolia.ello.R.string.str_mmi_failed_nocellularservice);
                } else if (RegistrationRules.isPullBackServiceEnabled()) {
                    UiUtils.routeOverCellular = true;
                    RegistrationRules.onMMICommandProcessingStarted(command, false);
                } else {
                    routeOverCellularNetwork(command, false);
                }
            } else if (ussdCommandRoutingValue == routeDisabledMode) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "ussd: mmiCmdRouting is set to disabled");
                UiUtils.showMmiAlertDialog(context, com.ixvolia.ello.R.string.str_mmi_notsupported_wifi);
            } else if (ussdCommandRoutingValue == routeOverIpMode) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "mmiCmdRouting is set over IP");
                UiUtils.handleRouteOverIp(context, command, mmi);
            }
        } else {    // Handling for SS command
            int suppServiceCommandRoutingValue = SmartChatEngine.getInstance().getConfigStore().getInt("configAcs_SUPPSERVCOMMAND_ROUTING",
                    NgnConfig.SUPPSERVCOMMAND_ROUTING_DEFAULT);
            if (suppServiceCommandRoutingValue == routeOverCellularMode) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "mmiCmdRouting is set to routeOverCellular");
                if (!CellularSignalListener.serviceAvailable) {
                    UiUtils.showMmiAlertDialog(context, com.ixvolia.ello.R.string.str_mmi_failed_nocellularservice);
                } else if (RegistrationRules.isPullBackServiceEnabled()) {
                    UiUtils.routeOverCellular = true;
                    RegistrationRules.onMMICommandProcessingStarted(command, false);
                } else {
                    routeOverCellularNetwork(command, false);
                }
            } else if (suppServiceCommandRoutingValue == routeDisabledMode) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "ss: mmiCmdRouting is set to disabled");
                UiUtils.showMmiAlertDialog(context, com.ixvolia.ello.R.string.str_mmi_notsupported_wifi);
            } else if (suppServiceCommandRoutingValue == routeOverIpMode) {
                Logger2.info("SmartChat:IxvoliaAppUtils", "mmiCmdRouting is set over IP");
                UiUtils.handleRouteOverIp(context, command, mmi);
            }
        }
    }


    /**
     * Shows the alert through SCTransparentActivity in a fresh task kept out of recents. alertMsg
     * is a string resource id sent as the mmi_msg extra. NEW_TASK lets any context start it,
     * including the application's, and CLEAR_TASK replaces whatever that task held before.
     */
    public static void showMmiAlertDialog(Context context, int alertMsg) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "start showMMIAlertDialog  ");
        Intent newIntent = new Intent(context, SCTransparentActivity.class);
        newIntent.putExtra("is_mmi_alert_msg", true);
        newIntent.putExtra("mmi_msg", alertMsg);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(newIntent);
    }

    /**
     * Starts the same transparent activity with the same flags, but in progress mode, passing the
     * command text as mmi_msg and the USSD call's session id.
     */
    private static void showUssdProgressBarDialog(Context context, String msgToSend, long sessionId) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "Enter showUSSDProgressBarDialog");
        Intent newIntent = new Intent(context, SCTransparentActivity.class);
        newIntent.putExtra("is_ussd_progress_dialog", true);
        newIntent.putExtra("mmi_msg", msgToSend);
        newIntent.putExtra("com.selnevan.ello.ussd_sessionid", sessionId);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(newIntent);
    }

    //For MMS
    public static void updateSpamMessageForMms(byte[] pushDataByte) {
        // Parses the raw WAP push as an MMS notification and stores it in the spam list. The row
        // holds the sender, the current time, the expiry, the size and the full push bytes, is
        // marked read with message_type 2 and message_path 1, and has no content location.
        // PhoneUtils.getDisplayDateTime formats display_time. The push must hold a NotificationInd
        // for the cast to succeed.
        Logger2.info("SmartChat:IxvoliaAppUtils", "updateSpamMessageForMMS");
        String recipient;
        PduParser parser = new PduParser(pushDataByte);
        NotificationInd pdu = (NotificationInd) parser.parse();
        recipient = pdu.getFrom().getString();
        long timestamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("number", recipient);
        values.put("timestamp", timestamp);
        values.put("message_type", 2);
        values.put("message_path", 1);
        values.put("read", 1);
        values.put("exp_time", pdu.getExpiry());
        try {
            values.put("content_loc", (String) null);
            values.put("push_data", pushDataByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put("message_size", pdu.getMessageSize());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        Date datetime = calendar.getTime();
        String displayDateTime = PhoneUtils.getDisplayDateTime(datetime);
        values.put("display_time", displayDateTime);
        Logger2.info("SmartChat:IxvoliaAppUtils", "recipient : " + recipient + " expiry : " + pdu.getExpiry() + " contentLocation : " + ((String) null) + " message size : " + pdu.getMessageSize() + " data : " + pushDataByte);

        SmartChatEngine.getInstance().getMessageStore().insertSpamMessage(values);

    }

    public static void restoreMmsMessageToDb(PhoneDataItem phoneData) {
        Logger2.info("SmartChat:IxvoliaAppUtils", "restoreMMSMessageToDB");
        byte[] pushDataByte = phoneData.photoBytes;
        PduParser parser = null;
        GenericPdu pdu = null;

        parser = new PduParser(pushDataByte);
        pdu = parser.parse();
        Logger2.info("SmartChat:IxvoliaAppUtils", "pdu : " + pdu);
        PduPersister p = PduPersister.getPduPersister(AppContext.getContext());
        boolean group = false;
        NotificationInd notificationInd = (NotificationInd) pdu;

        if (MmsConfig.getTransIdEnabled()) {
            byte[] contentLocation = notificationInd.getContentLocation();
            Logger2.info("SmartChat:IxvoliaAppUtils", "contentLocation : " + contentLocation);
            // Content location ending with '=' gets the transaction id appended
            if (61 == contentLocation[contentLocation.length - 1]) {
                byte[] transactionId = notificationInd.getTransactionId();
                // The new content location is the old bytes followed by the transaction id bytes;
                // for example, lengths 20 and 8 give 28 bytes.
                byte[] contentLocationWithId = new byte[contentLocation.length + transactionId.length];
                Logger2.info("SmartChat:IxvoliaAppUtils", "transactionId : " + transactionId + " contentLocationWithId : " + contentLocationWithId);
                System.arraycopy(contentLocation, 0, contentLocationWithId, 0,
                        contentLocation.length);
                System.arraycopy(transactionId, 0, contentLocationWithId, contentLocation.length,
                        transactionId.length);
                notificationInd.setContentLocation(contentLocationWithId);
            }
        }

        try {
            // The group setting comes from the send library's settings. When reading them throws,
            // the default shared preference group_message is used, which is true when unset.
            group = Transaction.settings.getGroup();
        } catch (Exception e) {
            group = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getBoolean("group_message", true);
        }

        try {
            // persist creates the message rows and returns the new message URI, which the update
            // below then marks read.
            Uri uri = p.persist(pdu, Uri.parse("content://mms/inbox"), true, group, null, Utils.getDefaultSubscriptionId());
            Logger2.info("SmartChat:IxvoliaAppUtils", "restore uri : " + uri);
            ContentValues values = new ContentValues(1);
            values.put("read", 1);
            SqliteWrapper.update(AppContext.getContext(),
                    AppContext.getContext().getContentResolver(), uri, values, null, null);
        } catch (MmsException e) {
            e.printStackTrace();
        }

    }

    // The names other screens call these helpers by.

    public static void setStatusBarColor(Activity activity, int color) {
        setStatusBarTint(activity, color);
    }

    /**
     * Crops to the ratio and rounds the corners through getRoundedCornerBitmap; the crop itself is
     * not scaled.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight, int xRatio, int yRatio) {
        return getRoundedCornerBitmap(bitmap, newWidth, newHeight, xRatio, yRatio);
    }

    public static int[] getColorPalette() {
        return getMaterialColors();
    }

    /**
     * Returns the same cached array as getColorPalette and getMaterialColors.
     */
    public static int[] getMemberColors() {
        return getMaterialColors();
    }

    public static int colorIndexFor(Context context, String contact) {
        return getUniqueColorCode(context, contact);
    }

    /**
     * Gives the same text as getExpDisplayTime: time first, then month and day.
     */
    public static String formatDisplayDate(long time) {
        return getExpDisplayTime(time);
    }

    /**
     * Null when no network is active or no Wi-Fi info is available.
     */
    public static String getConnectedSsid() {
        return getWifiSsid();
    }

    public static String getImpuMsisdn() {
        return getSelfNumber();
    }

    /**
     * Gives the same value as getImpuMsisdn: the user part of the IMPU.
     */
    public static String getPhoneNumber() {
        return getSelfNumber();
    }

    public static String getPAssociatedUriMsisdn() {
        return getMsisdnFromPAssociatedUri();
    }

    public static boolean isPhoneNumber(String number) {
        return isValidNumber(number);
    }

    public static ContactItem searchContactByName(String searchString) {
        return getContactItemByName(searchString);
    }

    public static ContactItem searchContactByNumber(String searchString) {
        return getContactItemByNumber(searchString);
    }

    /**
     * Passes the arguments straight to terminateApp, so it can tear the app down and schedule a
     * process exit.
     */
    public static void setActivationState(Context context, boolean appTerminate, boolean permissionStatus) {
        terminateApp(context, appTerminate, permissionStatus);
    }

    /** Activation is complete: the installed version is stored for the upgrade check at start. */
    public static void onActivationCompleted(Context context) {
        addAppVersionToPersistence(context);
    }

    /**
     * Does the same as onActivationCompleted.
     */
    public static void markActivationCompleted(Context context) {
        addAppVersionToPersistence(context);
    }

    /**
     * Tints the status bar with a darkened R.color.ColorPrimary.
     */
    public static void updateStatusBar(Activity activity) {
        setStatusBarTint(activity, activity.getResources().getColor(R.color.ColorPrimary));
    }

    public static void clearNotifications(Context context) {
        SmartChatNotifications.clearSmartchatNotifications(context);
    }

    /** The calling code that a CDMA line number is dialled with, e.g. "+1". */
    public static String getMsisdnPrefix() {
        // Without a resolvable country code this gives "+1", through the fallback in
        // getCountryCode.
        return "+" + getCountryCode();
    }

    /**
     * Shows no alert itself; it dials the number through routeOverCellularNetwork.
     */
    public static void showCellularCallAlert(String number, boolean retryOverCellular) {
        routeOverCellularNetwork(number, retryOverCellular);
    }

    public static android.graphics.Typeface getDefaultTypeface() {
        return android.graphics.Typeface.DEFAULT;
    }

    /**
     * Uses this instance's saved background, so the same instance must receive the whole gesture.
     */
    public void handleTouch(View layoutContainer, MotionEvent event, Context context) {
        changeItemColor(layoutContainer, event, context);
    }

    public static ConversationDetailActivity.SearchHighlight findDefaultNumber(List<NgnPhoneNumber> numberList,
            boolean checkSuperPrimary, boolean skipDefault) {
        return getPreferredNumber(numberList, checkSuperPrimary, skipDefault);
    }

    /** The WAP push of an MMS from a blocked sender is kept in the spam list. */
    public static void storeAck(byte[] pushData) {
        updateSpamMessageForMms(pushData);
    }

    /** The SMS quota follows the app's default-SMS-app state. */
    public static void refreshAppState(Context context) {
        SmsQuota.refresh(context);
    }
}
