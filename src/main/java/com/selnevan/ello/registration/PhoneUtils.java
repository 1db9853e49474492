/*
 * Provides static helpers for an Android calling and messaging client. They cover platform version
 * and permission checks, default dialer and SMS app state, phone number formatting (E.164 and
 * as-you-type display), contact lookups and sorting, SIM checks, and the network access info
 * (PANI) and geolocation PIDF XML used around registration. Many methods take no arguments and
 * read shared singletons instead: the app context, the engine's preferences and AppLibBridge.
 * getPANI falls back on an in-memory PANI cache, which addPani2Cache fills and getCachedPani
 * reads, and it leaves the last location in lastLocation, which getGeolocationPidf consumes and
 * clears. The static initializer builds the expiry PendingIntent from the app context, so that
 * context must exist before the class is first loaded.
 */
package com.selnevan.ello.registration;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CountryCodeUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.SortKeyContact;
import com.selnevan.ello.ngn.services.LocationSource;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.util.IdentityUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.provider.ProviderUtil;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import cz.msebera.android.httpclient.conn.util.InetAddressUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PhoneUtils {

    private static final String TAG = "SmartChat:SelneVanUtils";

    /**
     * Shared PANI history, oldest first. Each SmsRecord holds the PANI in address, the capture
     * time in timestamp and the Wi-Fi MAC in body. It is created lazily by getPaniCache.
     */
    private static List<SmsRecord> paniCache;

    /**
     * Flag set when the call route expiry timer is started.
     */
    public static boolean active;

    /**
     * Lookup table for getIndexedValue, fetched once from the app interface by getIndexTable.
     */
    private static int[] indexTable;

    /**
     * Number cached from the app library.
     */
    private static String cachedNumber;

    /**
     * Location fetched by getPANI when it computes a PANI from coordinates; getGeolocationPidf
     * reuses it and sets it back to null after a successful build.
     */
    static Location lastLocation;
    /**
     * Broadcast action sent when the call route expiry alarm fires. The same Intent backs
     * expiryPendingIntent, so cancel and set in startCallRouteExpiryTimer refer to one alarm.
     */
    static Intent expiryIntent = new Intent("com.selnevan.ello.ALARM_CALL_ROUTE_EXPIRY_TIMER");
    /**
     * Created once in the static initializer with request code 0 and flags 0, so
     * AppContext.getContext() must already return a context when PhoneUtils is loaded. Reusing
     * this single PendingIntent lets AlarmManager.cancel remove an earlier alarm before a new one
     * is set.
     */
    private static final PendingIntent expiryPendingIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0,
            PhoneUtils.expiryIntent, 0);

    /**
     * Current call route state.
     */
    private static int routeState = 0;

    /**
     * Fixed string returned by getAppPackageName; isDefaultDialer asks AppContext for the package
     * name instead.
     */
    private static String appPackageName = "com.selnevan.ello";

    /**
     * Upper bound on the PANI cache. addPani2Cache drops the oldest record once a new one pushes
     * the size past this value, so with 20 the 21st add evicts the first record.
     */
    public static int maxCacheSize = 20;

    /**
     * Default-SMS state last seen by hasDefaultMessagingAppChanged. It is boxed so that null can
     * mean the state has not been read yet.
     */
    public static Boolean defaultMessagingApp = null;

    /**
     * Replaced and cleared by each reformatString call, then fed one character at a time through
     * getFormattedString. It is the only per-instance state of the class.
     */
    private AsYouTypeFormatter numberFormatter;

    /**
     * This API is used to check if the device android version is JELLY_BEAN_MR1 or greater.
     *
     * @return true if android version of the device is JELLY_BEAN_MR1 or greater.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isJellyBeanMr1OrHigher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }
        return false;
    }

    /**
     * This API is used to check if the device android version is JELLY_BEAN_MR2 or greater.
     *
     * @return true if android version of the device is JELLY_BEAN_MR2 or greater.
     */
    public static boolean isJellyBeanMr2OrHigher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }
        return false;
    }

    /**
     * This API is used to check if the device android version is KITKAT or greater.
     *
     * @return true if android version of the device is KITKAT or greater.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isKitKatOrHigher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }
        return false;
    }

    /**
     * This API is used to check if the device android version is LOLLIPOP or greater.
     *
     * @return true if android version of the device is LOLLIPOP or greater.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isLollipopOrHigher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /**
     * This API is used to check if the device android version is Marshmallow or greater
     * and the app targets Marshmallow or greater.
     *
     * @return true if android version of the device and the target SDK are M or greater.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isMarshmallowOrHigher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isTargetSdkMarshmallowOrHigher()) {
            return true;
        }
        return false;
    }

    /**
     * This API is used to check if AcousticEchoCanceler is available or not.
     *
     * @return true if AcousticEchoCanceler is available.
     */
    public static boolean isAcousticEchoCancelerAvailable() {
        if (AcousticEchoCanceler.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Check if the application is whitelisted in battery optimization.
     * @return true if application is whitelisted otherwise false.
     */
    public static boolean isAppInWhiteList() {
        // Starts as true, so a device or target SDK below M, where battery optimization exemptions
        // do not exist, reports whitelisted without asking PowerManager.
        boolean isWhitelisted = true;
        if (isMarshmallowOrHigher()) {
            String packageName = AppContext.getContext().getPackageName();
            PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                isWhitelisted = true;
                Log2.info(TAG, packageName + "is in WhiteList");
            } else {
                isWhitelisted = false;
                Log2.info(TAG, packageName + " is Not in WhiteList");
            }
        }
        Log2.info(TAG, "isAppInWhiteList : " + isWhitelisted);
        return isWhitelisted;
    }

    /**
     * Check app has camera permission ot not.
     * @return true if camera permission granted otherwise false.
     */
    public static boolean isCameraPermGranted() {
        // Below M (device or target SDK), permissions are granted at install time, so the runtime
        // check is skipped and true is returned.
        boolean isCameraPermissionGranted = true;
        if (isMarshmallowOrHigher()) {
            if (AppContext.getContext().checkSelfPermission(
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                isCameraPermissionGranted = false;
            }
        }
        Log2.info(TAG, "isCameraPermGranted : " + isCameraPermissionGranted);
        return isCameraPermissionGranted;
    }

    /**
     * Function to check whether Mobile data is on
     */
    public static boolean isMobileDataEnabled() {
        ConnectivityManager dataManager;
        boolean mobileDataEnabled = false;
        dataManager  = (ConnectivityManager)AppContext.getContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Reflection looks up the hidden getMobileDataEnabled on the concrete
            // ConnectivityManager class. Any failure, including the method being absent, is logged
            // and leaves the result false.
            Class dataMgrClass = Class.forName(dataManager.getClass().getName());
            Method dataMtd = dataMgrClass.getDeclaredMethod("getMobileDataEnabled");
            dataMtd.setAccessible(true);
            mobileDataEnabled = (Boolean)dataMtd.invoke(dataManager);
            Log2.info(TAG, "getMobileDataEnabled is " + mobileDataEnabled);
        } catch(Exception e) {
            Log2.error(TAG, "Exception occur: " + e.getMessage());
        }
        return mobileDataEnabled;
    }

    /**
     * Check for default dailer application.
     *
     * @return true if app is default dailer otherwise false
     */
    public static boolean isDefaultDialer() {
        // On M and later, the telecom default dialer package is compared with the app package. On
        // Lollipop and Lollipop MR1 no check runs and the method falls through to false. Before
        // Lollipop, the preferred activities for ACTION_CALL are scanned for one from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TelecomManager telecomManager = (TelecomManager) AppContext.getContext().getSystemService(Context.TELECOM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!AppContext.getAppPackageName().equals(telecomManager.getDefaultDialerPackage())) {
                    return false;
                }
                return true;
            }

        } else {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            List<IntentFilter> filters = new ArrayList<IntentFilter>();
            filters.add(filter);
            String name = AppContext.getAppPackageName();
            List<ComponentName> components = new ArrayList<ComponentName>();
            PackageManager packageManager = AppContext.getContext().getPackageManager();
            // getPreferredActivities fills components with the preferred activities that match the
            // filter list; a null package name asks about all packages.
            packageManager.getPreferredActivities(filters, components, null);
            for (ComponentName curr : components) {
                if (name.equals(curr.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether application is Default Sms app
     */
    public static boolean isDefaultSmsApp() {
        // Before KitKat there is no default SMS app role, so every app counts as default and true
        // is returned.
        if (isKitKatOrHigher()) {
            Context context = AppContext.getContext();
            String callingPackage = context.getPackageName();
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
            boolean isDefaultApp = callingPackage.equals(defaultSmsPackage);
            Log2.debug(TAG, "isDefaultSmsApp()>> isDefault: " + isDefaultApp);
            return isDefaultApp;
        }
        return true;
    }

    /**
     * Deletes every event of the number from the app's store and the platform stores; locked events
     * stay. Returns how many events were deleted.
     */
    public static int deleteHistoryForNumber(String number) {
        Context context = AppContext.getContext();
        int deleted = 0;
        // Each row gives an event id and type for the number, and both go to
        // ProviderUtil.deleteEventFromDB with -1 as the first id; the counts it returns are
        // summed. A null cursor yields 0, and the finally block closes the cursor even when a
        // delete throws.
        Cursor c = context.getContentResolver().query(ProviderUris.EventByUserUris.CONTENT_URI,
                new String[] {"event_id", "event_type"}, "number = ?", new String[] {number}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    deleted += ProviderUtil.deleteEventFromDB(context, -1, number, c.getInt(0), c.getInt(1), true, true);
                }
            } finally {
                c.close();
            }
        }
        return deleted;
    }

    /** deleteHistoryForNumber for each number of the contact. */
    public static int deleteHistoryForContact(Context context, int contactId) {
        int deleted = 0;
        // The contact id is first mapped to its address id. Every number stored under that address
        // id is then cleared through deleteHistoryForNumber, so the total is the sum over all of
        // that contact's numbers.
        Cursor c = context.getContentResolver().query(ProviderUris.UserInfoUris.CONTENT_URI, new String[] {"number"},
                "address_id = ?", new String[] {"" + ProviderUtil.getAddressIdForContact(context, contactId)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    deleted += deleteHistoryForNumber(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return deleted;
    }

    /**
     * Dual SIM is inferred only from whether DeviceManager.getInstance returns an instance; no
     * slot count is read here.
     */
    public static boolean isDualSim() {
        DeviceManager dsDm = DeviceManager.getInstance(AppContext.getContext());
        if (dsDm != null) {
            Log2.info(TAG, "Dual SIM");
            return true;
        } else {
            Log2.info(TAG, "Not dual SIM");
            return false;
        }
    }

    public static boolean isRatsEnabledOverCellular() {
        boolean wifiCallingSettingsMenuPrefs = false;
        boolean wifiCallingEngMenuPrefs = false;

        // Both switches, the settings menu preference and the engineering menu preference, must be
        // on. Only then is any one of the 3G, HSPA or LTE preferences enough to return true. Each
        // read passes an NgnConfig value as its default.
        wifiCallingSettingsMenuPrefs = SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_SETTINGS_PREFS", NgnConfig.wifiCallingSettingsPrefs);
        wifiCallingEngMenuPrefs = SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_ENGMENU_PREFS", NgnConfig.wifiCallingEngmenuPrefs);
        Log2.info(TAG, "wifiCallingSettingsMenuPrefs : " + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs);
        if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {
            if (SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_3G_ENGMENU_PREFS", NgnConfig.wifiCalling3gEngmenuPrefs)
                    || SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_HSPA_ENGMENU_PREFS", NgnConfig.wifiCallingHspaEngmenuPref)
                    || SmartChatEngine.getInstance().getPreferences().getBoolean("WIFI_CALLING_LTE_ENGMENU_PREFS", NgnConfig.wifiCallingLteEngmenuPrefs)) {
                Log2.info(TAG, "isRatsEnabledOverCellular=>true");
                return true;
            }
        }

        Log2.info(TAG, "isRatsEnabledOverCellular=>false");
        return false;
    }

    public static boolean isSamsungGtI9300() {
        if (android.os.Build.MODEL.toLowerCase().equalsIgnoreCase("gt-i9300")) {
            return true;
        }
        return false;
    }

    /**
     * API to get Sort key
     *
     * @return true if SORT KEY is by FIRST NAME otherwise false
     */
    public static boolean isSortByFirstName() {
        Log2.info(TAG, "isSortByFirstName");
        Boolean viewContactNameFirstNameFirst = false;
        // The value 0 means sort by first name. Any other value, including the default 1 passed
        // here, sorts by last name.
        int sortByList = SmartChatEngine.getInstance().getPreferences().getInt2("SETTINGS_SORT_LIST", 1);
        if (sortByList == 0) {
            viewContactNameFirstNameFirst = true;
        }
        return viewContactNameFirstNameFirst;
    }

    private static boolean isTargetSdkMarshmallowOrHigher()
    {

        // Reads the app's target SDK from its manifest, not the device version.
        // isMarshmallowOrHigher and getDeniedGroupPermissions both depend on it.
        int sdkVersion = AppContext.getContext().getApplicationInfo().targetSdkVersion;
        Log2.debug(TAG, "targetSDKVersion : " + sdkVersion);
        if (sdkVersion >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    public static boolean isViewContactNameAsFirstNameFirst() {
        Boolean viewContactNameFirstNameFirst = false;
        // The default passed here is 0, so an unset preference shows first names first, the
        // opposite of the default in isSortByFirstName.
        int displayContactAs = SmartChatEngine.getInstance().getPreferences().getInt2("SETTINGS_VIEW_CONTACT_NAME_AS", 0);
        if (displayContactAs == 0) {
            viewContactNameFirstNameFirst = true;
        }
        Log2.info(TAG, "isViewContactNameAsFirstNameFirst : viewContactNameAsFirstNameFirst : " + viewContactNameFirstNameFirst);
        return viewContactNameFirstNameFirst;
    }

     public static void setAbsoluteTimeVersionVal() {
         Log2.debug(TAG, "Enter setAbsoluteTimeVersionVal");
         // The validity timer preference is in seconds and is turned into an absolute deadline in
         // milliseconds. A timer of 3600 read at time T stores T + 3600000.
         long activationVerValidityTimer = SmartChatEngine.getInstance().getPreferences().getLong2(
                 "configAcs_ACTIVATION_VERSION_VALIDITY_TIMER",
                 NgnConfig.ACTIVATION_VERSION_VALIDITY_TIMER_KEY);

          SmartChatEngine.getInstance().getPreferences().putLongFlag(NgnConfig
                          .ABSOLUTE_VERSION_VALIDITY_KEY,
                  System.currentTimeMillis() + activationVerValidityTimer * 1000L,true);
     }

    /**
     * Records a PANI together with the current time and Wi-Fi MAC, so that getCachedPani can reuse
     * it later when no live PANI is available.
     */
    public static void addPani2Cache(String pani){

        Log2.debug(TAG,"addPani2Cache Pani: "+pani);
        try {
            long timeStamp = nowMillis();
            Log2.debug(TAG, "addPani2Cache timeStamp: " + timeStamp);

            // SmsRecord serves as a plain holder here: address carries the PANI, timestamp the
            // capture time and body the current Wi-Fi MAC, which getCachedPani matches against.
            SmsRecord smsRecord = new SmsRecord();
            smsRecord.address = pani;
            smsRecord.timestamp = timeStamp;
            smsRecord.body = ConnectivityState.getMacAddress();
            //Get previousIteration PANI cache
            paniCache =  getPaniCache();

            paniCache.add(smsRecord);
            // Records are appended, so index 0 is always the oldest. Removing it when the size
            // passes maxCacheSize gives first-in-first-out eviction.
            if (paniCache.size() > maxCacheSize) {
                paniCache.remove(0); //based on FIFO
            }
            logPaniCacheList(paniCache.iterator());

            Log2.debug(TAG, "addPani2Cache End: paniCacheList.size(): " + paniCache.size());
        } catch (Exception e) {
            Log2.debug(TAG,"Exception in addPani2Cache",e);
        }
    }

    /*
    * Api to check whether the thread ID belongs to the visible GCDV
    * */
    public static boolean isThreadIdFromVisibleGCdv(int threadId) {
        boolean isThreadIdInVisibleGCDVList = false;
        Log2.info(TAG, "Enter isThreadIdFromVisibleGCdv : threadId " +threadId);
        // True only when the group conversation view is showing and its thread id equals the
        // argument; both values come from the app interface.
        boolean IsVisibleGcDvOrCsList = AppLibBridge.appInterface.isGroupConversationVisible();
        int threadIdOfVisibleGCDV = AppLibBridge.appInterface.getVisibleGroupThreadId();
        if((threadIdOfVisibleGCDV==threadId) && IsVisibleGcDvOrCsList) {
            Log2.info(TAG, "Visible GCDV");
            isThreadIdInVisibleGCDVList = true;
        }
        return isThreadIdInVisibleGCDVList;
    }

    public static String formUSSDXml(String address) {
        // The language element takes CarrierRules.getDeviceId when carrier rules are available,
        // and 'en' otherwise.
        CarrierRules carrierRules = AppLibBridge.getAppLib();
        String ussdValue = address;
        String ussdLanguage;
        if(carrierRules != null) {
            ussdLanguage =  carrierRules.getDeviceId();
            Log2.debug(TAG, "Carrier specific USSD Language: " +ussdLanguage);
        }else {
            ussdLanguage = "en";
        }
        Log2.info(TAG, "Enter formUSSDXml remoteUri: " + ussdValue);
        // The XML is assembled by string concatenation with CRLF line endings; address goes into
        // ussd-string exactly as passed.
        StringBuffer ussdXml = new StringBuffer();
        ussdXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        ussdXml.append("<ussd-data>\r\n");
        ussdXml.append("<language>");
        ussdXml.append(ussdLanguage);
        ussdXml.append("</language>\r\n");
        ussdXml.append("<ussd-string>");
        ussdXml.append(ussdValue);
        ussdXml.append("</ussd-string>\r\n");
        ussdXml.append("</ussd-data>\r\n");

        Log2.debug(TAG, "Exit formUSSDXml: ussdXml : " + ussdXml);
        ussdValue = ussdXml.toString();

        return ussdValue;
    }

    /**
     * Prefers a PANI captured on the same Wi-Fi access point. Only when none matches does it fall
     * back to the newest record, and only if that record is still within the validity timer.
     */
    public static String getCachedPani(String currentWifiMacAddress) {

        String cachedPani = null;

        //Get previousIteration PANI cache
        paniCache =  getPaniCache();
        //Get the latest P(L)ANI from the cache list.
        if(paniCache.size() > 0) {
            // A null MAC skips the match and goes straight to the freshness fallback below.
            if (currentWifiMacAddress != null) {
                // Walking backwards from the end visits the newest records first, so the most
                // recent PANI captured under this MAC wins.
                ListIterator<SmsRecord> iterator = paniCache.listIterator(paniCache.size());
                while(iterator.hasPrevious()){
                    SmsRecord panicache = iterator.previous();
                    if(panicache != null && panicache.body != null && panicache.body.equals(currentWifiMacAddress)) {
                        Log2.debug(TAG,"Inside Mac Address matched : panicache.mPani: "+ panicache.address+" panicache.mWifiMac: "+panicache.body);
                        cachedPani = panicache.address;
                        break;
                    }
                }
            }
            //Current WiFi Mac Address does not match any in the cached list, Try using last cached PANI, if valid.
            if(cachedPani == null){
                Log2.debug(TAG,"Current WiFi Mac Address does not match any in the cached list, Try using last cached PANI, if valid");
                // The fallback takes the last, newest record, whichever MAC it was captured under.
                SmsRecord panicache = paniCache.get(paniCache.size()-1);
                long currentTime = nowMillis();
                long delta = currentTime -  panicache.timestamp;
                Log2.debug(TAG, "P(L)ANI currentTime : " + currentTime);
                Log2.debug(TAG, "P(L)ANI delta : " + delta);

                //Get pANI Validity Timer
                int validityTime = SmartChatEngine.getInstance().getPreferences().getInt2("PANI_VALIDITY_TIMER", NgnConfig.PANI_VALIDITY_TIMER_KEY) * 1000;
                Log2.debug(TAG, "P(L)ANI validity : " + validityTime);
                if (delta > validityTime) {
                    Log2.debug(TAG,"Do not use this reading as delta > validityTime");
                    paniCache.clear();//remove old PANI reading
                }else{
                    Log2.debug(TAG,"Using last cached PANI panicache.mPani: "+panicache.address +" panicache.mWifiMac: "+ panicache.body+"saved "+ delta+"ms ago");
                    cachedPani = panicache.address;
                }
            }
        }
        return cachedPani;
    }

    /**
     * Wall-clock milliseconds, the same base as the timestamps stored in the PANI cache.
     */
    public static long nowMillis() {
        return new Date().getTime();
    }

    /**
     * Returns permission group names rather than single permissions; a group is added as soon as
     * any one of its listed permissions is not granted. The set is empty when the target SDK is
     * below M, and the device version is not checked here.
     */
    public static HashSet<String> getDeniedGroupPermissions() {
        HashSet<String> deniedPermissions = new HashSet<String>();

        if (!isTargetSdkMarshmallowOrHigher()) {
            return deniedPermissions;
        }
        // Check Contacts Permissions
        if (AppContext.getContext().checkSelfPermission(
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                AppContext.getContext().checkSelfPermission(
                        Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                AppContext.getContext().checkSelfPermission(
                        Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            Log2.info(TAG, "Contacts permission not granted");
            deniedPermissions.add(Manifest.permission_group.CONTACTS);
        }
        // Check Location Permissions
        if (AppContext.getContext().checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            Log2.info(TAG, "Location permission not granted");
            deniedPermissions.add(Manifest.permission_group.LOCATION);
        }
        // Check Microphone Permissions
        if (AppContext.getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            Log2.info(TAG, "Microphone permission not granted");
            deniedPermissions.add(Manifest.permission_group.MICROPHONE);
        }
        // Check Phone Call Permissions
        if (AppContext.getContext().checkSelfPermission(
                Manifest.permission.READ_PHONE_STATE) != PackageManager
                .PERMISSION_GRANTED ||
                AppContext.getContext().checkSelfPermission(
                        Manifest.permission.CALL_PHONE) != PackageManager
                        .PERMISSION_GRANTED ||
                AppContext.getContext().checkSelfPermission(
                        Manifest.permission.READ_CALL_LOG) != PackageManager
                        .PERMISSION_GRANTED ||
                AppContext.getContext().checkSelfPermission(
                        Manifest.permission.WRITE_CALL_LOG) != PackageManager
                        .PERMISSION_GRANTED ||
                AppContext.getContext().checkSelfPermission(
                        Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager
                        .PERMISSION_GRANTED) {
            Log2.info(TAG, "Phone permission not granted");
            deniedPermissions.add(Manifest.permission_group.PHONE);
        }
        // Check SMS Permissions
        if (AppLibBridge.getAppLib().isSmsEnabled()
                && (AppContext.getContext().checkSelfPermission(
                    Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
                    AppContext.getContext().checkSelfPermission(
                            Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                    AppContext.getContext().checkSelfPermission(
                            Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                    AppContext.getContext().checkSelfPermission(
                            Manifest.permission.RECEIVE_WAP_PUSH) != PackageManager
                            .PERMISSION_GRANTED ||
                    AppContext.getContext().checkSelfPermission(
                            Manifest.permission.RECEIVE_MMS) != PackageManager
                            .PERMISSION_GRANTED)) {
            Log2.info(TAG, "SMS permission not granted");
            deniedPermissions.add(Manifest.permission_group.SMS);
        }
        // Check STORAGE Permissions
        if (AppLibBridge.getAppLib().isSmsEnabled()
                && AppContext.getContext().checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                    .PERMISSION_GRANTED) {
            Log2.info(TAG, "Storage permission not granted");
            deniedPermissions.add(Manifest.permission_group.STORAGE);
        }
        Log2.info(TAG, "getDeniedGroupPermissions : size : " + deniedPermissions.size());
        return deniedPermissions;
    }

    public static String getDeviceInfo() {
        String model = Build.MODEL;
        return Build.MANUFACTURER + "|" + model;
    }

    public static String getIMSIFromIMPI(String storedImpi) {
        String imsiFromImpi;
        if (storedImpi != null) {
            imsiFromImpi = IdentityUtils.getImsiFromImpi(storedImpi);
        } else {
            imsiFromImpi = null;
        }
        Log2.info(TAG, "getIMSIFromIMPI : storedIMPI : " + storedImpi + " IMSIFromIMPI : " + imsiFromImpi);
        return imsiFromImpi;
    }

    /**
     * Hashes the last six characters of the number (or the whole string when shorter), takes the
     * remainder by the table length and makes it non-negative. Using only the tail means that
     * numbers differing only in their prefix, such as with and without a leading country code,
     * pick the same entry. A null number becomes index 1 after the sign flip.
     */
    public static int getIndexedValue(String number) {
        int index;
        if (number != null) {
            if(number.length() >= 6)
                index = number.substring(number.length() - 6).hashCode() % getIndexTable().length;
            else
                index = number.hashCode() % getIndexTable().length;
        } else {
            index = -1;
        }
        // Java's % keeps the sign of the hash, so a negative remainder is negated. For hashed
        // input the remainder is always smaller in magnitude than the table length, so the index
        // stays in range.
        if (index < 0) {
            index *= -1;
        }
        Log2.info( TAG, "index=>" + index);
        return getIndexTable()[index];
    }

    public static int getDeviceWidth() {
        DisplayMetrics displayMetrics = AppContext.getContext().getResources().getDisplayMetrics();
        int deviceWidth = displayMetrics.widthPixels;
        Log2.debug(TAG, "deviceWidth : " + deviceWidth + " deviceHeight : " + displayMetrics.heightPixels);
        return deviceWidth;
    }

    public static int getScreenDensityDpi() {
        return AppContext.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean isSmsCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as not SMS capable.
        return telephonyManager != null && telephonyManager.isSmsCapable();
    }

    /** The ICCID of the SIM in slot 0, kept at activation. */
    public static String getSimInfo() {
        return TelephonyInfo.getInstance(AppContext.getContext()).getSimSerialNumber(0);
    }

    /** Cellular activation needs a SIM; without one the activation goes the other way. */
    public static boolean isAlternateActivationRequired() {
        return ServiceActivationUtil.isSimAbsent(AppContext.getContext());
    }

    /**
     * Accepts '+' and digits in any position, so '12+3' passes; null and the empty string give
     * false.
     */
    public static Boolean hasNumbersOrPlusOnly(String input) {
        Boolean hasNumbersOrPlusOnly = false;
        Log2.info(TAG, "hasNumbersOrPlusOnly");
        if (input != null && input.matches("^[+0-9]+$")) {
            hasNumbersOrPlusOnly = true;
        }
        return hasNumbersOrPlusOnly;
    }

    /*
    * Api to check whetehr the input number is in ActiveCDV list
    * */
    public static boolean isNumberFromActiveCdv(String number) {
        boolean isInActiveCDV = false;
        Log2.info(TAG, "Enter isNumberFromActiveCdv :" + number);
        // Compares with the app's active conversation number through NgnPhoneNumber.sameNumber,
        // which decides how formatting differences are treated. With no active conversation the
        // answer is false.
        String activeGCDVNumber = AppLibBridge.appInterface.getActiveConversationNumber();
        if (null != activeGCDVNumber) {
            if (NgnPhoneNumber.sameNumber(number, activeGCDVNumber)) {
                isInActiveCDV = true;
            }
        }
        return isInActiveCDV;
    }

    /*
       * Api to check whetehr the input number is in VisibleCdv list
       * */
    public static boolean isNumberFromVisibleCdv(String number) {
        boolean isInVisibleCntactList = false;
        // Unlike isNumberFromActiveCdv, the conversation must also be reported visible.
        String visibleGCDVNumber = AppLibBridge.appInterface.getActiveConversationNumber();
        boolean IsVisibleGcDvOrCsList = AppLibBridge.appInterface.isConversationVisible();
        if (null != visibleGCDVNumber) {
            if (NgnPhoneNumber.sameNumber(number, visibleGCDVNumber) && IsVisibleGcDvOrCsList) {
                isInVisibleCntactList = true;
            }
        }
        Log2.info(TAG, "Exit isNumberFromVisibleCdv :" + isInVisibleCntactList);
        return isInVisibleCntactList;
    }

    /*
      * Api to get the PANI
      * */
    public static String getPANI() {
        // Takes the first source that yields a value, in a fixed order. In airplane mode with a
        // known Wi-Fi MAC, a WLAN header is built from the MAC. Otherwise it tries the location
        // source's current label, then the PANI cache, then a header computed from the current
        // location if location info is authorized, and finally the configured default. The last
        // step always produces a string, so the non-airplane path does not return null.
        String tempPANI;
        Log2.info(TAG, "getPANI");
        final SmartChatEngine mEngine = SmartChatEngine.getInstance();
        CarrierRules carrierRules = AppLibBridge.getAppLib();
        String mUsedWifiMacaddress = ConnectivityState.getMacAddress();
        if(carrierRules.isAirplaneMode() && mUsedWifiMacaddress != null) {
            // Colons and hyphens are removed, so the MAC reaches buildWlanPaniHeader as bare hex
            // digits: 'aa:bb:cc:dd:ee:ff' becomes 'aabbccddeeff'.
            tempPANI = carrierRules.buildWlanPaniHeader(mUsedWifiMacaddress.replaceAll(":", "").trim().replaceAll("-", "").trim());
        }
        else{
            LocationSource lc = mEngine.getLocationSource();
            boolean locationINFOAuth = mEngine.getPreferences().getBoolean("configAcs_LOCATION_INFO_AUTH", NgnConfig.LOCATION_INFO_AUTH_KEY);
            Log2.info(TAG,"locationINFOAuth: "+locationINFOAuth);

            tempPANI = lc.getLabel();
            if (tempPANI == null) {
                Log2.debug(TAG,"Current PANI in Unavailable, Try using cached PANI ");
                tempPANI = getCachedPani(mUsedWifiMacaddress);
            }

            //Get computed P(L)ANI
            if (tempPANI == null && locationINFOAuth) {
                // Storing the fix in lastLocation lets getGeolocationPidf reuse it instead of
                // asking the location source again.
                PhoneUtils.lastLocation = lc.getLocation();
                if (PhoneUtils.lastLocation != null) {
                    tempPANI = computeRfc3825(PhoneUtils.lastLocation.getLatitude(), PhoneUtils.lastLocation.getLongitude(),
                            PhoneUtils.lastLocation.getAltitude());
                }
            }

            if (tempPANI == null) {
                tempPANI = computeDefaultPani();
            }

        }
        return tempPANI;
    }

      /*
   * Api to get the LTE PANI
   * */
    public static String getPLANI() {
        // Uses the same first two sources as getPANI (the live label, then the cache) but has no
        // computed or default fallback, so it can return null.
        String tempLANI;
        Log2.info(TAG, "getPLANI");
        String mUsedWifiMacaddress = ConnectivityState.getMacAddress();
        tempLANI = SmartChatEngine.getInstance().getLocationSource().getLabel();
        if (tempLANI == null) {
            Log2.debug(TAG,"Current PLANI in Unavailable, Try using cached PANI ");
            tempLANI = getCachedPani(mUsedWifiMacaddress);
        }
        return tempLANI;
    }

    /**
     * Creates the shared list on first use; callers then add to and clear that same list.
     */
    static List<SmsRecord> getPaniCache(){
        if(paniCache == null) {
            paniCache = new ArrayList<>();
        }
        return paniCache;
    }

    /**
     * Unlike getDeniedGroupPermissions, this lists each missing permission by name. Below M every
     * checked permission is listed, because checkAndUpdateDeniedPermission treats that whole range
     * as denied; areAllPermsGranted only consults this list on M and later.
     */
    public static List<String> getDeniedPermissions() {
        List<String> deniedPermissions = new ArrayList<String>();

        // The camera is only required when ConfigStore reports isVideoEcallEnabled.
        if (ConfigStore.CallSettings.VideoCall.isVideoEcallEnabled()) {
            checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.CAMERA);
        }
        // Check Contacts Permissions
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.READ_CONTACTS);
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.WRITE_CONTACTS);
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.GET_ACCOUNTS);
        // Check Location Permissions
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Check Microphone Permissions
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.RECORD_AUDIO);
        // Check Phone Call Permissions
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.READ_PHONE_STATE);
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.CALL_PHONE);
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.READ_CALL_LOG);
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.WRITE_CALL_LOG);
        checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.PROCESS_OUTGOING_CALLS);
        // Check SMS and STORAGE Permissions
        if (AppLibBridge.getAppLib().isSmsEnabled()) {
            checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.SEND_SMS);
            checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.RECEIVE_SMS);
            checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.READ_SMS);
            checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.RECEIVE_WAP_PUSH);
            checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.RECEIVE_MMS);
            checkAndUpdateDeniedPermission(deniedPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return deniedPermissions;
    }

    /**
     * Get self number without country code.
     *
     * @return The self number withour country code.
     */
    public static String getSelfNumberWithoutCC() {
        Log2.info(TAG, "getSelfNumberWithoutCC");
        String selfNumWithoutCC = null;
        // After activation, the configured country code is stripped from the stored self number
        // only when it is a prefix: '15551234567' with code '1' gives '5551234567'. A number
        // without that prefix, an empty number or an empty code gives null. Before activation, the
        // stored activation number is normalized and returned with no country code handling.
        if (ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext())) {
            Log2.debug(TAG,
                    "ServiceActivation is Completed. Read IMPU value from preference as self number");

            String selfNumber = IdentityUtils.getSelfNumber();
            String countryCode = CountryCodeUtil.resolveCountryCode(ConfigStore.Identity.getCountryCode());
            Log2.debug(TAG, "selfNumber : " + selfNumber + " countryCode : " + countryCode);

            if (StringUtils.isEmpty(selfNumber) || StringUtils.isEmpty(countryCode)) {
                selfNumWithoutCC = null;
            } else {
                //Check if self number is maintained with country code
                if (selfNumber.startsWith(countryCode)) {
                    selfNumWithoutCC = IdentityUtils.getSelfNumber().substring(
                            countryCode.length(), selfNumber.length());
                }
            }
        } else {
            Log2.debug(TAG,
                    "ServiceActivation is not Completed. Read Stored activation number from cache as self number");
            selfNumWithoutCC = ProviderUtil.normalizePhoneNumber(ServiceActivationUtil.stored);
        }
        Log2.debug(TAG, "selfNumberWithoutCC : " + selfNumWithoutCC);
        return selfNumWithoutCC;
    }

    /**
     * Builds the quoted instance URN from the carrier's instance type label. 'UUID' gives a
     * urn:uuid value, and 'IMEI' gives a hyphenated IMEI URN for a GSM phone or a MEID URN
     * otherwise. A null label or any other label returns null.
     */
    public static String getSipInstance() {
        Log2.info(TAG, "getSipInstance");
        CarrierRules carrierRules = AppLibBridge.getAppLib();
        String sipInstanceType = carrierRules.getLabel();
        boolean uuidFallback = carrierRules.isEmergencyCall();
        Log2.info(TAG, "sipInstanceType = " + sipInstanceType);
        String sipInstance = null;
        if (sipInstanceType != null) {
            if (sipInstanceType.equals("UUID")) {
                sipInstance = "\"<urn:uuid:" + getDeviceUuid() + ">\"";
            } else if (sipInstanceType.equals("IMEI")) {
                String imei = TelephonyInfo.getInstance(AppContext.getContext()).getDeviceIdBySlotId(0);
                if (imei != null) {
                    int length = imei.length();
                    // Only a 15-character IMEI is formatted, and other lengths return null. The
                    // UUID fallback, gated by isEmergencyCall on the carrier rules, is taken when
                    // no IMEI can be read.
                    if (length != 15) {
                        Log2.info(TAG, "getSipInstance imei length is not 15 digits");
                    } else {
                        String formattedImei = getFormattedIMEI(imei, length);
                        Log2.info(TAG, "getSipInstance " + formattedImei);
                        if (formattedImei != null) {
                            // phone type 1 is GSM
                            sipInstance = TelephonyInfo.getInstance(AppContext.getContext()).getPhoneType() == 1
                                    ? "\"<urn:gsma:imei:" + formattedImei + ">\""
                                    : "\"<urn:3gpp2:meid:" + formattedImei + ">\"";
                        } else if (uuidFallback) {
                            sipInstance = "\"<urn:uuid:" + getDeviceUuid() + ">\"";
                        }
                    }
                } else if (uuidFallback) {
                    sipInstance = "\"<urn:uuid:" + getDeviceUuid() + ">\"";
                }
            }
        } else {
            Log2.warn(TAG, "getSipInstance: sipInstanceType is null");
        }
        return sipInstance;
    }

    /**
     * With an IMEI, both 64-bit halves of the UUID are the IMEI parsed as a long, so the value is
     * the same on every call. Without one, a new random UUID is made each time.
     */
    public static String getDeviceUuid() {
        String imei = TelephonyInfo.getInstance(AppContext.getContext()).getDeviceIdBySlotId(0);
        UUID uuid;
        if (imei != null) {
            long imeiValue = Long.parseLong(imei);
            uuid = new UUID(imeiValue, imeiValue);
        } else {
            Log2.info(TAG, "uid : ");
            uuid = UUID.randomUUID();
        }
        Log2.info(TAG, "uid : " + uuid);
        return uuid.toString();
    }

    /**
     * Maps both null and the empty string to the empty string.
     */
    public static String getCachedNumberOrEmpty() {
        String number = getCachedNumber();
        return number == null || number.isEmpty() ? "" : number;
    }

    /*
     * Returns true when the default messaging app state is first known or has changed.
     */
    public static boolean hasDefaultMessagingAppChanged() {
        // Returns true on the very first call, and afterwards only when the default-SMS state has
        // flipped in either direction. The new state is stored, so the next call compares against
        // it.
        boolean isDefaultApp = isDefaultSmsApp();
        Log2.info(TAG, " isDefaultApp is  " + isDefaultApp);
        Log2.info(TAG, "isDefaultMessagingApp " + PhoneUtils.defaultMessagingApp);
        Boolean defaultMessagingApp = PhoneUtils.defaultMessagingApp;
        if (defaultMessagingApp == null) {
            PhoneUtils.defaultMessagingApp = new Boolean(isDefaultApp);
            return true;
        }
        if (!defaultMessagingApp && isDefaultApp) {
            PhoneUtils.defaultMessagingApp = isDefaultApp;
            return true;
        }
        if (PhoneUtils.defaultMessagingApp && !isDefaultApp) {
            PhoneUtils.defaultMessagingApp = isDefaultApp;
            return true;
        }
        return false;
    }

    /**
     * This API is used to check if the device android version is JELLY_BEAN or greater.
     *
     * @return true if android version of the device is JELLY_BEAN or greater.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean isJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Formats a string of digits and '+' the way it would look while being typed, using the
     * libphonenumber as-you-type formatter for the given region. Null input gives the empty
     * string, and input with any other character is returned unchanged.
     */
    public String reformatString(String inputString, String cc) {
        Log2.debug(TAG, "reformatString enter : inputString : " + inputString);
        String formatted = null;
        if (inputString != null) {
            if (inputString.matches("^[+0-9]+$")) {
                char[] s = inputString.toCharArray();
                Log2.debug(TAG, "s : " + s.toString());
                char reset = 0;
                String countryCode = cc;
                Log2.debug(TAG, "reformatString countryCode : " + countryCode);
                // A fresh formatter is taken for every call and cleared, so nothing from a
                // previous number leaks into this one; cc is passed as the library's region code.
                numberFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
                numberFormatter.clear();
                int len = s.length;
                Log2.debug(TAG, "len : " + len);
                for (int i = 0; i < len; i++) {
                    char ch = s[i];
                    // Every character allowed by the match above counts as a non-separator. Each
                    // one is held in reset and fed when the next arrives, and the final one is fed
                    // after the loop, so formatted ends as the formatter's output after the last
                    // character.
                    if (PhoneNumberUtils.isNonSeparator(ch)) {
                        if (reset != 0) {
                            formatted = getFormattedString(reset, false /*lastChar*/);
                        }
                        reset = ch;
                    }
                }
                if (reset != 0) {
                    formatted = getFormattedString(reset, false /*lastChar*/);
                    Log2.info(TAG, "formatted : " + formatted);
                }
            } else {
                formatted = inputString;
                Log2.info(TAG, "reformatString : hasAlphabets : returning input string");
            }
        }
        if (formatted == null ) {
            formatted = "";
        }
        Log2.info(TAG, "reformatString end > formatted : " + formatted);
        return formatted;
    }

    public String reformatString(String inputString) {
        Log2.debug(TAG, "reformatString enter : inputString : " + inputString);
        // The region is the configured identity country code.
        String needsCC = ConfigStore.Identity.getCountryCode();
        return reformatString(inputString, needsCC);
    }

    /**
     * Spaces come back as tokens too, so the original spacing is copied unchanged and only whole
     * words made of digits and '+' are reformatted. In 'call 5551234 now', only the middle word
     * goes through reformatString.
     */
    public String replaceAllNumbers(String original) {
        String result = "";

        Log2.info(TAG, "replaceAllNumbers : original = " + original);

        if (original != null) {
            StringTokenizer st = new StringTokenizer(original, " ", true /*retDelims*/);

            while (st.hasMoreTokens()) {
                String w = st.nextToken();
                Log2.info(TAG, "replaceAllNumbers : w >" + w + "<");
                if (w.matches("^[+0-9]+$")) {
                    result += reformatString(w);
                } else {
                    result += w;
                }
            }
        }
        Log2.info(TAG, "replaceAllNumbers : result = " + result);
        return result;
    }

    /**
     * Looks the number up through the contacts PhoneLookup filter and returns the _ID of the first
     * row. A null cursor, no match or any exception gives -1, and the finally block closes the
     * cursor on every path.
     */
    public static int getContactIdForNumber(String phoneNumber) {
        Context context = AppContext.getContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        int id = -1;
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID },
                    null,
                    null,
                    null);
            if (cursor == null) {
                return -1;
            } else {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                }
            }
        } catch (Exception e) {
            Log2.error(TAG, e.toString());
            return -1;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }

        }
        return id;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns 63 percent of the app's recorded screen width, rounded down by integer division:
     * 1080 gives 68040 / 100 = 680.
     */
    public static int getDeviceScaledWidth(Context context) {
        int devicescaledWidth = 0;
        Log2.info(TAG, "Enter getDeviceScaledWidth");
        int devicewidth = AppContext.getScreenWidth();
        Log2.debug(TAG, "deviceWidth : " + devicewidth);
        devicescaledWidth = ((devicewidth * 63) / 100);
        Log2.debug(TAG, "deviceScaledWidth : " + devicescaledWidth);
        return devicescaledWidth;
    }

    /**
     * Get the phone number in E.164 format, or the input if it cannot be formatted.
     */
    public static String getE164Number(String phoneNumber) {
        // Lollipop and later use the platform E.164 formatter with the SIM or network country;
        // older versions parse with libphonenumber. A null result from either is replaced by the
        // input.
        String e164Number;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            e164Number = formatToE164(phoneNumber, null);
        } else {
            e164Number = getInE164Format(phoneNumber, null);
        }
        if (e164Number != null) {
            Log2.debug(TAG, "getE164Number() e164Number : " + e164Number);
            return e164Number;
        }

        Log2.debug(TAG, "getE164Number() number : " + phoneNumber);
        return phoneNumber;
    }

    /**
     * Fetched from the app interface on first use and then kept; a null table from the app
     * interface leads to a new fetch on every call.
     */
    public static int[] getIndexTable() {
        if (indexTable == null) {
            indexTable = AppLibBridge.appInterface.getIndexTable();
        }
        return indexTable;
    }

    /**
     * Get phone number without country code.
     *
     * @param phoneNumber
     *            The input phone number.
     *
     * @param countryCode
     *            The country code.
     *
     * @return The phone number without country code.
     */
    public static String getNumberWithoutCC(String phoneNumber, String countryCode) {
        // Drops as many leading characters as the country code is long, going by length alone:
        // '15551234567' with '1' gives '5551234567'. A null code returns the number, a null number
        // returns '', and an empty code, or a number no longer than the code, returns the number
        // unchanged.
        Log2.info(TAG, "getNumberWithoutCC : number : " + phoneNumber + " countryCode : " + countryCode);
        String selfNumWithoutCC = null;

        if (countryCode == null) {
            return phoneNumber;
        } else if (phoneNumber == null) {
            return "";
        } else {
            // Check phone number is greater length than country code and check country code.
            if ((phoneNumber.length() > countryCode.length()) &&
                    (countryCode == null || !countryCode.isEmpty())) {
                selfNumWithoutCC = phoneNumber.substring(countryCode.length(),
                        phoneNumber.length());
            } else {
                selfNumWithoutCC = phoneNumber;
            }
        }
        return selfNumWithoutCC;
    }

    /**
     * Removes spaces, hyphens and parentheses from the phone number.
     *
     * @param phoneNumber
     *           The input phone number.
     *
     * @return The phone number without those characters.
     */
    public static String stripSeparators(String phoneNumber) {
        // Only space, '-', '(' and ')' are removed; dots, '+' and letters stay. '(202) 555-0123'
        // becomes '2025550123', and null or empty input gives ''.
        String finalValue = "";

        if (phoneNumber != null && !phoneNumber.equals("")) {
            for (int i = 0; i < phoneNumber.length(); i++) {
                if ((phoneNumber.charAt(i) == ' ') || (phoneNumber.charAt(i) == '-') ||
                        (phoneNumber.charAt(i) == '(') || (phoneNumber.charAt(i) == ')')) {
                    continue;
                }
                finalValue += phoneNumber.charAt(i);
            }
        }
        return finalValue;
    }

    public static String getAppPackageName() {
        return appPackageName;
    }

    public static int getConferenceMaxUsers() {
        return SmartChatEngine.getInstance().getPreferences().getInt2("configAcs_IMS_CONFERENCE_MAX_USERS", NgnConfig.IMS_CONFERENCE_MAX_USERS_DEFAULT);
    }

    /**
     * Application's currently installed version name
     */
    public static String getAppVersionName() {
        Context context = AppContext.getContext();
        String versionName;
        try {
            // Returns null when the package manager cannot find the app's own package.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = null;
        }
        return versionName;
    }

    /**
     * InetAddress.getByName blocks while it resolves a host name, so callers need to stay off the
     * main thread; an IP literal comes back without a lookup. Only UnknownHostException is turned
     * into null.
     */
    public static String resolveDNSQuery(String hostName) {
        Log2.info(TAG, "resolveDNSQuery");
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostName);
            Log2.info(TAG, "inetAddress : " + inetAddress);
        } catch (UnknownHostException e) {
            return null;
        }
        String ipAddress = inetAddress.getHostAddress();
        Log2.info(TAG, "ipAddress : " + ipAddress);
        return ipAddress;
    }

  /*
      * Api to get the default PANI
      * */
    public static String computeDefaultPani(){
        // Builds a cellular PANI from two configuration values. The access type picks the header
        // prefix: 3GPP-GERAN or 3GPP2-1X matched case-insensitively, with UTRAN-FDD for any other
        // value. The configured cell id is appended after ' ='. The result is never null, which
        // getPANI relies on for its last fallback.
        String computedPANI = "";

        String mIdentityLAC = SmartChatEngine.getInstance().getPreferences().getString("configAcs_NETWORK_CELL_ID", NgnConfig.NETWORK_CELL_ID_KEY);
        String accessType = SmartChatEngine.getInstance().getPreferences().getString("configAcs_ACCESS_TYPE", NgnConfig.ACCESS_TYPE_KEY);
        Log2.info(TAG, " Enter computeDefaultPani Value: " + mIdentityLAC);

        if (accessType.equalsIgnoreCase("3GPP-GERAN")) {
            computedPANI = String.format("%s%s", "3GPP-GERAN;cgi-3gpp =", mIdentityLAC);
        } else if (accessType.equalsIgnoreCase("3GPP2-1X")) {
            computedPANI = String.format("%s%s", "3GPP2-1X;ci-3gpp2 =", mIdentityLAC);
        } else {
            computedPANI = String.format("%s%s", "3GPP-UTRAN-FDD;utran-cell-id-3gpp =", mIdentityLAC);
        }

        return computedPANI;
    }

    /*
           * Api to check whether groupID belongs to active GCDV list
    * */
    public static boolean isGroupIdFromActiveGCdv(int groupId) {
        boolean isgroupIDInActiveGCDVList = false;
        Log2.info(TAG, "Enter isGroupIdFromActiveGCdv : groupId : " + groupId);
        // Only the group id is compared; unlike isGroupIdFromVisibleGCdv, the group need not be on
        // screen.
        int groupIDOfActiveGCDV = AppLibBridge.appInterface.getActiveGroupId();
        if (groupIDOfActiveGCDV == groupId) {
            Log2.info(TAG, "Active GCDV");
            isgroupIDInActiveGCDVList = true;
        }
        return isgroupIDInActiveGCDVList;
    }

    public static String getCellularHostName() {
        Log2.info(TAG, "getCellularHostName()");
        // Uses the host part of the stage-one activation URL; if extraction gives an empty string,
        // the full URL is returned instead.
        String hostName = ConfigStore.Activation.getStage1CompleteUrl();
        Log2.info(TAG, "Activation URL : " + hostName);
        String extractedHostName = extractHostName(hostName);
        if (!TextUtils.isEmpty(extractedHostName)) {
            hostName = extractedHostName;
        }
        Log2.info(TAG, "hostName after extracting from Activation URL : " + hostName);
        return hostName;
    }

    public static int getRouteState() {
        return routeState;
    }

    public static void setRouteState(int state) {
        routeState = state;
    }

    /**
     * Reports the BSSID of the connected access point, lower-cased with colons removed:
     * 'AA:BB:CC:DD:EE:FF' becomes 'aabbccddeeff'. Without connection info the preset default
     * string is returned, and a null BSSID is returned as null.
     */
    public static String getMacAddress(Context context) {
        String macAddress = "000000000000";

        WifiManager manager;
        manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (manager.getConnectionInfo() != null) {
            macAddress = manager.getConnectionInfo().getBSSID();
            if (macAddress != null) {
                macAddress = macAddress.toLowerCase().replace(":", "");
            }
        }

        Log2.debug(TAG, "getMacAddress : " + macAddress);

        return macAddress;
    }

    /**
     * A bare factory URI gets a 'sip:' prefix, so 'conf.example.net' becomes
     * 'sip:conf.example.net'. Values that already contain 'sip:' or 'tel:' anywhere, and null or
     * empty values, are returned unchanged.
     */
    public static String getConferenceURI() {
        String conferenceUri = SmartChatEngine.getInstance().getPreferences()
                .getString("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", NgnConfig.WIFI_CALLING_CONFERENCE_FACT_URI_DEFAULT);
        Log2.debug(TAG, "getConferenceURI : " + conferenceUri);
        if (StringUtils.isEmpty(conferenceUri)) {
            return conferenceUri;
        }
        return !conferenceUri.contains("sip:") && !conferenceUri.contains("tel:") ? "sip:" + conferenceUri : conferenceUri;
    }

    /*
    * Api to check whether groupID belongs to Visible GCDV list
    * */
    public static boolean isGroupIdFromVisibleGCdv(int groupId) {
        boolean isgroupIDInVisibleGCDVList = false;
        Log2.info(TAG, "Return isNumberFromVisibleGCdv : ");
        // The active group id also serves as the visible one, and the group conversation must also
        // be reported visible.
        int GroupIDOfVisibleGcdv = AppLibBridge.appInterface.getActiveGroupId();
        if (GroupIDOfVisibleGcdv == groupId && AppLibBridge.appInterface.isGroupConversationVisible()) {
            Log2.info(TAG, "Visible GCDV");
            isgroupIDInVisibleGCDVList = true;
        }
        return isgroupIDInVisibleGCDVList;
    }

    private static String extractHostName(String urlorhostName) {
        String url = urlorhostName;
        int schemeEnd = url.indexOf("://");
        if (schemeEnd > 0) {
            url = url.substring(schemeEnd + 3);
        }
        int lastValidIndex = url.indexOf(':');
        if (lastValidIndex >= 0) {
            url = url.substring(0, lastValidIndex);
        }

        lastValidIndex = url.indexOf('/');
        if (lastValidIndex >= 0) {
            url = url.substring(0, lastValidIndex);
        }

        lastValidIndex = url.indexOf('?');
        if (lastValidIndex >= 0) {
            url = url.substring(0, lastValidIndex);
        }

        return url;
    }

    /**
     * inputDigit returns the formatter's whole output so far, not only the new character; with
     * lastChar true the cursor position is also remembered. reformatString passes false in both of
     * its calls.
     */
    private String getFormattedString(char lastValidDigit, boolean lastChar) {
        Log2.info(TAG, "getFormattedString");
        return lastChar ? numberFormatter.inputDigitAndRememberPosition(lastValidDigit) : numberFormatter.inputDigit(lastValidDigit);
   }

    /**
     * Without a region, getCountryIso supplies one (SIM, then network, then configuration). It is
     * upper-cased before PhoneNumberUtils.formatNumberToE164, which returns null when the number
     * cannot be formatted.
     */
    private static String formatToE164(String inputString1, String cc) {
        String countryCode = null;
        if (cc == null) {
            countryCode = getCountryIso(0);
        } else {
            countryCode = cc;
        }
        String upperCountryCode = countryCode.toUpperCase();
        String e164number = PhoneNumberUtils.formatNumberToE164(inputString1, upperCountryCode);

        return e164number;
    }

    /**
     * Starts the system dialog that asks the user to make this app the default SMS app. The dialog
     * is started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set. The
     * choice is made later in that dialog, so RegistrationRules.runDefaultMessagingCheckTimer is
     * started to check the outcome afterwards. Any launch failure is swallowed.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void requestDefaultSmsApp(Context context) {
        if (isKitKatOrHigher()) {
            try {
                Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
                Context appContext = AppContext.getContext();
                intent.putExtra("package", appContext.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                Log2.info(TAG, "Kicking off delayed check if user really made us default");
                RegistrationRules.runDefaultMessagingCheckTimer();
            } catch (Exception e) {
                // failures to launch the default SMS picker are ignored
            }
        }
    }

    /** A number a SIP call can go to: digits with an optional leading "+", separators ignored. */
    public boolean isValidNumber(String number) {
        return com.ixvolia.ello.ui.UiUtils.isValidNumber(android.telephony.PhoneNumberUtils.stripSeparators(number));
    }

    /**
     * Accepts only literal IPv4 or IPv6 text; host names give false and no DNS lookup is made.
     */
    public static boolean isIpAddress(String url) {
        boolean result = false;
        if (InetAddressUtils.isIPv4Address(url) || InetAddressUtils.isIPv6Address(url)) {
            result = true;
        }
        return result;
    }

    /**
     * Decodes the contact's photo stream from the contacts provider into a Bitmap. It returns null
     * when the contact has no photo or when any step throws.
     */
    public static Bitmap getContactPhoto(int contactId) {
        Bitmap bitmap = null;
        try {
            Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            Log2.debug(TAG, "contactPhotoUri : " + contactPhotoUri);
            InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    AppContext.getContext().getContentResolver(), contactPhotoUri);
            if (photoStream != null) {
                bitmap = BitmapFactory.decodeStream(photoStream);
                photoStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Exact and national-significant-number matches count as the same number; short NSN matches,
     * no match and unparsable input all count as different.
     */
    public static boolean isSameNumber(String firstNumber, String secondNumber) {
        PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(firstNumber, secondNumber);
        return matchType == PhoneNumberUtil.MatchType.NSN_MATCH || matchType == PhoneNumberUtil.MatchType.EXACT_MATCH;
    }

    /**
     * Returns 27 percent of the recorded screen height, rounded down: 1920 gives 51840 / 100 =
     * 518.
     */
    public static int getDeviceScaledHeight(Context context) {
        int deviceScaledHeight = 0;
        Log2.info(TAG, "Enter getDeviceScaledHeight");
        int deviceHeight = AppContext.getScreenHeight();
        Log2.debug(TAG, "deviceHeight : " + deviceHeight);
        deviceScaledHeight = ((deviceHeight * 27) / 100);
        Log2.debug(TAG, "deviceScaledHeight : " + deviceScaledHeight);
        return deviceScaledHeight;
    }

    /**
     * Strips separators, then parses only a string made entirely of digits. Anything else,
     * including a number with '+', is returned stripped but otherwise unchanged. A parsed number
     * becomes '+', the country code and the national number: '(202) 555-0123' with region 'us'
     * yields '+12025550123'. If parsing fails, the original unstripped input is returned.
     */
    private static String getInE164Format(String phoneNumber, String regionCode) {
        Phonenumber.PhoneNumber parsedNumber = null;
        if (phoneNumber == null) {
            return null;
        }
        String numberToFormat = stripSeparators(phoneNumber);
        if (!numberToFormat.matches("[0-9]+")) {
            Log2.debug(TAG, "1.1 Cannot parse numberToFormat returning.., " + numberToFormat);
            return numberToFormat;
        }
        if (numberToFormat.startsWith("+")) {
            return numberToFormat;
        }
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String region = regionCode == null ? getCountryIso(0) : regionCode;
        try {
            parsedNumber = phoneNumberUtil.parse(numberToFormat, region.toUpperCase());
        } catch (NumberParseException parseException) {
            Log2.debug(TAG, "getInE164Format: 3.Cannot parse newNumber null numToFormat" + numberToFormat);
        }
        Log2.debug(TAG, "parsedNumber : " + parsedNumber);
        if (parsedNumber != null) {
            Log2.debug(TAG, "getInE164Format: 2.numberToFormat CC" + parsedNumber.getCountryCode() + ",National Number "
                    + parsedNumber.getNationalNumber());
            phoneNumber = toE164Digits(parsedNumber);
            // toE164Digits adds no '+', so one is put in front here.
            if (phoneNumber.charAt(0) != '+') {
                phoneNumber = "+" + phoneNumber;
            }
            Log2.debug(TAG, "getInE164Format: resultE164Number " + phoneNumber);
            Log2.debug(TAG, "getInE164Format EXIT");
        }
        return phoneNumber;
    }

    /***
     * get cached number
     * @return cached number
     */
    public static String getCachedNumber() {
        // The static field is overwritten from the app interface on every call, so it only mirrors
        // the latest value and never saves the lookup.
        PhoneUtils.cachedNumber = AppLibBridge.appInterface.getCachedNumber();
        return cachedNumber;
    }

    /*
     * Starts the call route expiry timer, which broadcasts the expiry intent after 10 seconds.
     */
    public static void startCallRouteExpiryTimer(Context context) {
        // Cancelling the shared PendingIntent first means a restart pushes the deadline out
        // instead of adding a second alarm. On M and later (device and target SDK),
        // setExactAndAllowWhileIdle lets the alarm fire during Doze; otherwise set is used.
        // RTC_WAKEUP counts wall-clock time, so 10000 ms means ten seconds from now, and the alarm
        // wakes the device.
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(expiryPendingIntent);
        if(isMarshmallowOrHigher()){
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+10000L, expiryPendingIntent);
        }else{
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+10000L, expiryPendingIntent);
        }
        setActive(true);
    }

    /**
     * Trims surrounding whitespace, then requires the whole string to match Patterns.PHONE, a
     * loose pattern of digits with optional '+', parentheses, spaces, dots and hyphens. Null and
     * blank input give false.
     */
    public boolean isPhoneNumber(String number) {
        if (number != null) {
            Log2.info(TAG, "isPhoneNumber :: input number >" + number + "<");
            String trimmedNumber = number.trim();
            Log2.info(TAG, "isPhoneNumber :: number after trim >" + trimmedNumber + "<");
            if (trimmedNumber != null) {
                if (TextUtils.isEmpty(trimmedNumber)) {
                    Log2.warn(TAG, "isPhoneNumber :: isEmpty");
                    return false;
                }
                return Patterns.PHONE.matcher(trimmedNumber).matches();
            }
            return false;
        }
        Log2.warn(TAG, "isPhoneNumber : number is null");
        return false;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Unlike getE164Number, a null result from the Lollipop-and-later path is returned as null
     * rather than replaced by the input.
     */
    public static String getE164NumberWithRegCode(String number, String regionCode) {
        Log2.debug(TAG, "getE164NumberWithRegCode : number : " + number + " regionCode : " + regionCode);
        String e164Number;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            e164Number = formatToE164(number, regionCode);
        } else {
            e164Number = getInE164Format(number, regionCode);
        }
        Log2.debug(TAG, "e164Number : " + e164Number);
        return e164Number;
    }

    static void logPaniCacheList(Iterator<SmsRecord> itr){
        while(itr.hasNext()){
            SmsRecord i = itr.next();
            Log2.debug(TAG,"logPaniCacheList panicache.mPani: "+i.address);
            Log2.debug(TAG,"logPaniCacheList panicache.mTimestamp: "+i.timestamp);
            Log2.debug(TAG,"logPaniCacheList panicache.mWifiMac: "+i.body);
        }
    }

    /**
     * Runs the same PhoneLookup query as getContactIdForNumber but returns the display name of the
     * first match; no match, a null cursor or an exception gives null.
     */
    public static String getContactName(String phoneNumber) {
        Context context = AppContext.getContext();
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String contactName = null ;
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
                    null,
                    null,
                    null);
            if (cursor == null) {
                return contactName;
            } else {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }
        } catch (Exception e) {
            Log2.error(TAG, e.toString());
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }

        }
        return contactName;
    }

    /***
     * Generate RFC3825 PANI Header
     * @param latitude
     * @param longitude
     * @param altitude
     * @return
     */
    public static String computeRfc3825(double latitude, double longitude, double altitude) {
        // Builds one long bit string from fixed-width fields in this order: two 8-bit values, a
        // 6-bit resolution and the longitude bits, a 6-bit resolution and the latitude bits, then
        // 4-, 6-, 30- and 8-bit fields. The coordinate bits come from
        // RegistrationRules.doubleToBinary and, when negative, pass through convertToComplement.
        // The hex form of the bits is appended after 'ADSL;dsl-location='.
        ArrayList<String> strcompute = new ArrayList<String>();
        String finalPANIHeader = "";
        String pANIBinaryContent = "";
        int counter = 4;
        int counter1 = 0;


        Log2.info(TAG, "computeRfc3825 Place holder");
        String longitudeBinary = RegistrationRules.doubleToBinary(longitude);
        if (longitude < 0.0) {
            longitudeBinary = RegistrationRules.convertToComplement(longitudeBinary);
        }
        String latitudeBinary = RegistrationRules.doubleToBinary(latitude);
        if (latitude < 0.0) {
            latitudeBinary = RegistrationRules.convertToComplement(latitudeBinary);
        }
        strcompute.add(RegistrationRules.padWithZeros(RegistrationRules.intToBinary(123), 8));
        strcompute.add(RegistrationRules.padWithZeros(RegistrationRules.intToBinary(16), 8));
        // longitude resolution
        strcompute.add(RegistrationRules.padWithZeros(RegistrationRules.intToBinary(14), 6));
        strcompute.add(longitudeBinary);
        // latitude resolution
        strcompute.add(RegistrationRules.padWithZeros(RegistrationRules.intToBinary(14), 6));
        strcompute.add(latitudeBinary);
        strcompute.add(RegistrationRules.padWithZeros(RegistrationRules.intToBinary(1), 4));
        strcompute.add(RegistrationRules.padWithZeros(RegistrationRules.intToBinary(0), 6));
        strcompute.add(RegistrationRules.padWithZeros(RegistrationRules.intToBinary(0), 30));
        strcompute.add(RegistrationRules.padWithZeros(RegistrationRules.intToBinary(1), 8));

        for (String item : strcompute) {
            pANIBinaryContent += item;
        }
        // counter1 and counter mark the start and end of each 4-bit slice and move forward
        // together. Each slice becomes exactly one lower-case hex digit, so leading zero nibbles
        // are kept: '0000' gives '0' and '1111' gives 'f'. Bits after the last full nibble are
        // dropped by the integer division.
        for (int i = 0; i < pANIBinaryContent.length() / 4; i++, counter += 4, counter1 += 4) {
            finalPANIHeader += Integer.toString(Integer.parseInt(pANIBinaryContent.substring(counter1, counter), 2), 16);
        }
        String completePANI = "ADSL;dsl-location=" + finalPANIHeader;
        Log2.debug(TAG, "Paniheader using computeRfc : " + completePANI);

        return completePANI;
    }

    /*
       * Api to get the sorted contact list
       * */
    public static List<NgnContact> getSortedContactList(List<NgnContact> universalContactListObj) {
        // Orders contacts through a TreeMap keyed by their upper-cased sort key, so the result
        // follows plain string order of those keys. Contacts whose key does not start with a
        // letter are kept aside in input order and appended after all lettered ones. Contacts with
        // an empty key are left out.
        List<NgnContact> tempContactList = new ArrayList<NgnContact>();
        tempContactList.clear();

        List<NgnContact> ngnContacts = new ArrayList<NgnContact>();
        TreeMap<String, NgnContact> sortedContacts = new TreeMap<String, NgnContact>();
        Boolean viewContactNameFirstNameFirst = PhoneUtils.isSortByFirstName();

        ngnContacts.clear();
        int nKeyVal = 1;
        for (NgnContact ngnContact : universalContactListObj) {
            SortKeyContact sortKeyContact = new SortKeyContact();
            sortKeyContact.displayName = ngnContact.getDisplayName();
            sortKeyContact.firstName = ngnContact.getFirstName();
            sortKeyContact.middleName = ngnContact.getMiddleName();
            sortKeyContact.lastName = ngnContact.getLastName();
            sortKeyContact.nickname = ngnContact.getNickname();
            sortKeyContact.company = ngnContact.getCompany();
            sortKeyContact.firstNameFirst = viewContactNameFirstNameFirst;
            String sortingKey = getSortingKey(sortKeyContact);
            // The contact stores its key in its original case; only the TreeMap key is
            // upper-cased, which makes the order case-insensitive.
            ngnContact.setSortKey(sortingKey);
            sortingKey = sortingKey.toUpperCase();


            if (null != sortingKey && sortingKey.length() > 0) {
                if (!Character.isLetter(sortingKey.trim().charAt(0))) {
                    tempContactList.add(ngnContact);
                } else {
                    // A repeated key gets the running counter appended, so both contacts are kept.
                    // The counter is shared by all duplicates: a second 'SMITH' becomes 'SMITH1',
                    // and a later second 'JONES' becomes 'JONES2'.
                    if (sortedContacts.containsKey(sortingKey)) {
                        sortingKey += nKeyVal++;
                        sortedContacts.put(sortingKey, ngnContact);
                    } else {
                        sortedContacts.put(sortingKey, ngnContact);
                    }
                }
            }
        }

        Set entrySet = sortedContacts.keySet();
        Iterator it = entrySet.iterator();

        while(it.hasNext()) {
            Object key = it.next();
            ngnContacts.add(sortedContacts.get(key));
        }
        if (tempContactList.size() > 0) {
            Iterator itLastAdded = tempContactList.iterator();
            while(itLastAdded.hasNext()) {
                NgnContact ngnOtherContact = (NgnContact) itLastAdded.next();
                ngnContacts.add(ngnOtherContact);
            }
        }

        return ngnContacts;
    }

    /*
    * Api to get the sort key string
    * */
    public static String getSortingKey(SortKeyContact portingContact) {
        // Returns the first non-empty field in a fixed order. With firstNameFirst it tries first,
        // middle and last name, nickname, company and then display name; otherwise last, first and
        // middle name, nickname, company and then display name. The chosen value is trimmed, so a
        // name of only spaces gives an empty key, which getSortedContactList drops.
        String sortStr = "";
        if(portingContact.firstNameFirst) {
            if(portingContact.firstName == null || portingContact.firstName.isEmpty()) {
                if(portingContact.middleName == null || portingContact.middleName.isEmpty()) {
                    if(portingContact.lastName == null || portingContact.lastName.isEmpty()) {
                        if(portingContact.nickname == null || portingContact.nickname.isEmpty()) {
                            if(portingContact.company == null || portingContact.company.isEmpty()) {
                                sortStr = portingContact.displayName;
                            } else
                                sortStr = portingContact.company;
                        } else
                            sortStr = portingContact.nickname;
                    } else
                        sortStr = portingContact.lastName;
                } else
                    sortStr = portingContact.middleName;
            } else
                sortStr = portingContact.firstName;
        } else {
            if(portingContact.lastName == null || portingContact.lastName.isEmpty()) {
                if(portingContact.firstName == null || portingContact.firstName.isEmpty()) {
                    if(portingContact.middleName == null || portingContact.middleName.isEmpty()) {
                        if(portingContact.nickname == null || portingContact.nickname.isEmpty()) {
                            if(portingContact.company == null || portingContact.company.isEmpty()) {
                                sortStr = portingContact.displayName;
                            } else
                                sortStr = portingContact.company;
                        } else
                            sortStr = portingContact.nickname;
                    } else
                        sortStr = portingContact.middleName;
                } else
                    sortStr = portingContact.firstName;
            } else
                sortStr = portingContact.lastName;
        }
        sortStr = sortStr.trim();
        Log2.verbose(TAG, "sortingKey : " + sortStr);
        return sortStr;
    }

    /*
       * Api to check whetehr the default number of the contact is from Active CDV
       * */
    public static boolean isNumberFromActiveCdv(Context context, int contactId) {
        boolean isNumberFromActiveCdv = false;

        // The contact's default number is resolved through ProviderUtil and then checked exactly
        // as in the single-number overload.
        String number = ProviderUtil.getDefaultNumberForContact(context, contactId, false);
        Log2.debug(TAG, "isNumberFromActiveCdv number fetched : " + number);
        isNumberFromActiveCdv = isNumberFromActiveCdv(number);
        Log2.debug(TAG, "isNumberFromActiveCdv with contactId : " + isNumberFromActiveCdv);
        return isNumberFromActiveCdv;
    }

    /**
     * For MMS files the URI path is opened directly as a file; otherwise the content resolver
     * opens the URI. For gallery3d provider URIs the image is decoded and its in-memory pixel byte
     * count is returned; for all others InputStream.available() is used. A missing file, an I/O
     * error or running out of memory gives 0, and the stream is closed in finally.
     */
    public static long getFileSize(ContentResolver cr, Uri uri,boolean isMmsFile) {
        Log2.debug(TAG, " Enter getFileSize()");
        InputStream assestInputStream = null;
        long size = 0;
        try {
            if(isMmsFile) {
                String absolutePath  = uri.getPath();
                Log2.debug(TAG, "absolutePath : " + absolutePath);
                File file = new File(absolutePath);
                assestInputStream = new FileInputStream(file);
            }else {
                assestInputStream = cr.openInputStream(uri);
            }
            if(uri.toString().contains("android.gallery3d.provider")) {
                Log2.debug(TAG, "fileUri contains android.gallery3d.provider ");
                BitmapFactory.Options outmageOptions = new BitmapFactory.Options ();
                outmageOptions.inSampleSize = 1;
                outmageOptions.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeStream(assestInputStream, null, outmageOptions);
                size = bitmap.getByteCount();
            }else {
                size = assestInputStream.available();
            }
        } catch (FileNotFoundException ex) {
            Log2.error(TAG, ex.getMessage() + " in the specified directory.");
        } catch (OutOfMemoryError e) {
            Log2.error(TAG, "OutOfMemoryError in getFileSize");
        } catch (IOException e) {
            Log2.error(TAG, "IOException" + e.getMessage());
        } finally {
            if (assestInputStream != null) {
                try {
                    assestInputStream.close();
                    assestInputStream = null;
                } catch (IOException e) {
                    Log2.error(TAG, "Failed to close input stream.");
                }
            }
        }
        Log2.debug(TAG, " Return file size : " + size);
        return size;
    }

    /*
    * Api to check whether the previous timestamp falls on an earlier date than the current one
     */
    public static boolean isPrevDateBefore(long currTs, long prevTs) {
        // Formatting to 'MM/dd/yy' and parsing back drops the time of day in the default time
        // zone, so only calendar days are compared. A previous time of 23:59 and a current time of
        // 00:01 the next day give true; two times on the same day give false, as does a previous
        // day later than the current one.
        boolean prevDateBefore = false;
        SimpleDateFormat outDateFormat = new SimpleDateFormat("MM/dd/yy");
        String prevDate = null;
        String currDate = null;

        Date prevDateDate = new Date(prevTs);
        Date currDateDate = new Date(currTs);
        prevDate = outDateFormat.format(prevDateDate);
        currDate = outDateFormat.format(currDateDate);

        Log2.debug(TAG, "prevDate : " + prevDate + " currDate: " + currDate);
        if (prevDate != null) {
            Date date1 = prevDateDate;
            Date date2 = currDateDate;
            try {
                date1 = outDateFormat.parse(prevDate);
            } catch (ParseException e) {
                Log2.debug(TAG, "ParseException : " + e.toString(), e);
            }

            try {
                if (currDate != null) {
                    date2 = outDateFormat.parse(currDate);

                }
            } catch (ParseException e) {
                Log2.debug(TAG, "ParseException : " + e.toString(), e);
            }
            if (date1 != null && date2 != null) {
                if (date1.before(date2)) {
                    prevDateBefore = true;
                }
            }
        } else {
            prevDateBefore = true;
        }
        return prevDateBefore;
    }

    /**
     * Builds a PIDF-LO presence document with the position as a GML point under the namespaces
     * declared on the root element. It serializes the document with a default Transformer and
     * returns the XML text, or null when no location is available or building fails.
     */
    public static String getGeolocationPidf(String accessType, String domain, String userName){


        Document doc = null;
        String data = null;
        String timeStamp;

        // The timestamp has minute precision and ends with a numeric zone offset such as +0100.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        Date nowDate = new Date();
        timeStamp  = sdf.format(nowDate);

        LocationSource lc = SmartChatEngine.getInstance().getLocationSource();
        // Reuses the fix left by getPANI when there is one; otherwise asks the location source,
        // and returns null if that has none either.
        if (PhoneUtils.lastLocation == null) {
            Log2.error(TAG, "LOCATION RECEIVED IS NULL");
            PhoneUtils.lastLocation = lc.getLocation();
            if (PhoneUtils.lastLocation == null) {
                Log2.error(TAG, "LOCATION RECEIVED IS STILL NULL");
                return null;
            }

        }

        // Presence Info with Geolocation Header
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            doc = docBuilder.newDocument();
            doc.setXmlStandalone(true);

            Element rootElement = doc.createElement("presence");
            doc.appendChild(rootElement);
            Attr attr = doc.createAttribute("xmlns");
            attr.setValue("urn:ietf:params:xml:ns:pidf");
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("xmlns:dm");
            attr.setValue("urn:ietf:params:xml:ns:pidf:data-model");
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("xmlns:gp");
            attr.setValue("urn:ietf:params:xml:ns:pidf:geopriv10");
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("xmlns:ca");
            attr.setValue("urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr");
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("xmlns:gml");
            attr.setValue("http://www.opengis.net/gml");
            rootElement.setAttributeNode(attr);

            attr = doc.createAttribute("entity");
            // The entity is written as 'pres:[user@domain]', with the square brackets included.
            attr.setValue("pres:[" + userName + "@" + domain + "]");
            rootElement.setAttributeNode(attr);

            Element device = doc.createElement("dm:device");
            rootElement.appendChild(device);
            attr = doc.createAttribute("id");
            attr.setValue(userName);
            device.setAttributeNode(attr);

            Element geopriv = doc.createElement("gp:geopriv");
            device.appendChild(geopriv);

            Element locationInfo = doc.createElement("gp:location-info");
            geopriv.appendChild(locationInfo);

            Element location = doc.createElement("gml:location");
            locationInfo.appendChild(location);

            Element point = doc.createElement("gml:Point");
            location.appendChild(point);
            attr = doc.createAttribute("srsName");
            // Coordinates are written latitude first, then longitude, the axis order of EPSG 4326.
            attr.setValue("urn:ogc:def:crs:EPSG::4326");
            point.setAttributeNode(attr);

            Element pos = doc.createElement("gml:pos");
            pos.appendChild(doc.createTextNode(PhoneUtils.lastLocation.getLatitude() + " " + PhoneUtils.lastLocation.getLongitude()));
            point.appendChild(pos);

            // A civicAddress element is added only when some country code is found;
            // getCurrentCountryIso tries the geocoder, the network, the SIM and then
            // configuration.
            String mcc = PhoneUtils.getCurrentCountryIso(0, PhoneUtils.lastLocation.getLatitude(), PhoneUtils.lastLocation.getLongitude());
            //add countrycode in location
            if (!StringUtils.isEmpty(mcc)) {
                Element civicAddress = doc.createElement("ca:civicAddress");
                location.appendChild(civicAddress);
                Element country = doc.createElement("ca:country");
                country.appendChild(doc.createTextNode(mcc));
                civicAddress.appendChild(country);
            }
            Element usage_rules = doc.createElement("gp:usage-rules");
            geopriv.appendChild(usage_rules);

            Element method = doc.createElement("gp:method");
            method.appendChild(doc.createTextNode("GPS"));
            geopriv.appendChild(method);

            Element Ts = doc.createElement("dm:timestamp");
            Ts.appendChild(doc.createTextNode(timeStamp));
            device.appendChild(Ts);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            java.io.StringWriter writer = new java.io.StringWriter();
            transformer.transform(new DOMSource(doc), new javax.xml.transform.stream.StreamResult(writer));
            java.lang.StringBuffer buffer = writer.getBuffer();
            data = buffer.toString();
            Log2.info(TAG, "data :" + data);
            // After a successful build, the stored fix is dropped and the location source
            // refreshed, so the next document does not reuse this fix. On a parser or transformer
            // error neither happens, and null is returned.
            PhoneUtils.lastLocation = null;
            lc.refresh();
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Raw cast of the contact cache's number map entry; a number not in the map gives null.
     */
    public static List<Integer> getContactIdsForNumber(NgnPhoneNumber mobileNumber) {

        return (List)SmartChatEngine.getInstance().getContactCache().getNumberMap().get(mobileNumber);
    }

    /**
     * Splits a 15-digit IMEI 8-6-1 with hyphens: '123456789012345' becomes '12345678-901234-5'.
     * The string needs at least 15 characters, or substring throws.
     */
    public static String getFormattedIMEI(String imei, int length) {
        Log2.info(TAG, "getFormattedIMEI imei: " + imei);
        String imeiWithHyphen = String.format("%s-%s-%s", imei.substring(0, 8), imei.substring(8, 14), imei.substring(14));
        Log2.info(TAG, "FormattedIMEI imeiWithHyphen: " + imeiWithHyphen);
        return imeiWithHyphen;
    }

    private static String getCountryCode(Context context, double latitude, double longitude) {
        String countryCode = null;
        Log2.info(TAG, "Enter getCountryCode");

        // Makes at most two reverse-geocoding attempts, and only an IOException triggers the
        // second. Any call that completes ends the loop, so an empty address list gives null
        // without a retry. Geocoder may block on the network.
        loop: for(int i=0; i<2; i++)
        {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try {
                Log2.info(TAG, " DDD lat: " + latitude + ",  longitude: " +  longitude );
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException ioException) {
                Log2.error(TAG, "IOException when getFromLocation is called");
                continue;
            }
            if (addresses != null && addresses.size() > 0) {
                countryCode = addresses.get(0).getCountryCode();
            }
            break loop;
        }
        Log2.error(TAG, " Country code is = " + countryCode);
        return countryCode;
    }

    /**
     * Tries the geocoder with the coordinates first, then the network ISO, then the SIM ISO, then
     * the configured country code. This puts where the device is ahead of where its SIM comes
     * from, the reverse of getCountryIso.
     */
    public static String getCurrentCountryIso(int subId,double latitude, double longitude) {
        Log2.info(TAG, " getCurrentCountryIso ");
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(AppContext.getContext());
        String countryCode = getCountryCode(AppContext.getContext(), latitude, longitude);
        if(countryCode!=null){
            return countryCode;
        }
        if(telephonyInfo.getNetworkCountryIso(subId) != null && !telephonyInfo.getNetworkCountryIso(subId).equals("")){
            return telephonyInfo.getNetworkCountryIso(subId);
        }
        if(telephonyInfo.getSimCountryIso(subId) != null && !telephonyInfo.getSimCountryIso(subId).equals("")){
            return telephonyInfo.getSimCountryIso(subId);
        } else {
            SmartChatEngine.getInstance().getPreferences();
            AppLibBridge.getAppLib();
            Log2.info(TAG, "Unable to retrieve CountryCode from both Sim or NetworkCountryISO, so taking it from Preference");
            return ConfigStore.Identity.getCountryCode();
        }
    }

    /**
     * Prefers the SIM ISO over the network ISO, then falls back to the configured country code.
     * formatToE164 and getInE164Format use it when no region is passed.
     */
    public static String getCountryIso(int subId) {
        TelephonyInfo tmObject = TelephonyInfo.getInstance(AppContext.getContext());
        if(tmObject.getSimCountryIso(subId) != null && !tmObject.getSimCountryIso(subId).equals("")){
            return tmObject.getSimCountryIso(subId);
        }
        if(tmObject.getNetworkCountryIso(subId) != null && !tmObject.getNetworkCountryIso(subId).equals("")){
            return tmObject.getNetworkCountryIso(subId);
        } else {
            SmartChatEngine.getInstance().getPreferences();
            AppLibBridge.getAppLib();
            Log2.info(TAG, "Unable to retrieve CountryCode from both Sim or NetworkCountryISO, so taking it from Preference");
            return ConfigStore.Identity.getCountryCode();
        }

    }

    /**
     * Returns 1 when the SIM passes and 0 when it fails or cannot be judged. It returns -1 when
     * checking is switched off (default activation version or config pull access error) and, for
     * registration, when the SIM differs from the one stored at activation.
     */
    public static int performSimCheck(SimCheckType simCheckType, String[] plmnList) {
        String plmnCode;
        String imsi = null;
        String activationVer = null;
        boolean configPullAccessError = false;
        int  simCheck = 0;
        Log2.debug(TAG, "Perform SIM Check : " + simCheckType);
        imsi = TelephonyInfo.getInstance(AppContext.getContext()).getSubscriberId2(0);
        Preferences prefs = SmartChatEngine.getInstance().getPreferences();
        activationVer = prefs.getString("configAcs_ACTIVATION_VERSION", NgnConfig.ACTIVATION_VERSION_KEY);
        configPullAccessError = prefs.getBoolean("CONFIG_PULL_ACCESS_ERROR", NgnConfig.CONFIG_PULL_ACCESS_ERROR_KEY);
        Log2.debug(TAG, "IMSI from SIM Slot 0 : " + imsi + " activationVer : " + activationVer + " isConfigPullAccessError : " + configPullAccessError);

        if(activationVer.equals(String.valueOf(NgnConfig.ACTIVATION_VERSION_DEFAULT)) || configPullAccessError) {
            return -1;
        } else {
            if (simCheckType.equals(SimCheckType.ACTIVATION_SIM_CHECK)) {
                plmnCode = ConfigStore.Activation.getPlmnCode();
                Log2.debug(TAG, "plmnCode : " + plmnCode);
                // A configured PLMN code is added to the allowed prefixes before the IMSI is
                // examined.
                if (!TextUtils.isEmpty(plmnCode)) {
                    Log2.debug(TAG, "PlmnCode entry from easter Egg is : " + plmnCode);
                    List<String> plmnList2 = Arrays.asList(plmnList);
                    ArrayList<String> extendedPlmnList = new ArrayList<String>(plmnList2);
                    extendedPlmnList.add(plmnCode);
                    plmnList = extendedPlmnList.toArray(new String[plmnList2.size()]);
                    Log2.debug(TAG, "After adding Plmn entry from easter Egg, plmnArray.length : " + plmnList.length);
                }
                if (StringUtils.isEmpty(imsi)) {
                    return simCheck;
                }
                // The SIM passes when its IMSI starts with any listed PLMN code: with {'12345'},
                // an IMSI of '123450000000001' gives 1. An empty list lets every SIM pass, and a
                // null or empty IMSI has already returned 0 above.
                if (plmnList != null && plmnList.length > 0) {
                    Log2.debug(TAG, "plmnArray.length : " + plmnList.length );
                    boolean simCheckTemp = false;
                    for (int i = 0; i < plmnList.length; i++) {
                        if (imsi.startsWith(plmnList[i])) {
                            simCheckTemp = true;
                            break;
                        }
                    }
                    Log2.debug(TAG, "simCheck : " + simCheckTemp);
                    simCheck = simCheckTemp ? 1 : 0;
                } else {
                    Log2.debug(TAG, "plmn array length == 0");
                    simCheck = 1;
                }

            } else if (simCheckType.equals(SimCheckType.REGSITRATION_SIM_CHECK)) {
                if (StringUtils.isEmpty(imsi)) {
                    Log2.info(TAG, "IMSI is null/empty");
                    simCheck = 0;
                } else {
                    // Only a ready SIM is compared; in any other state simCheck stays 0.
                    int simState = TelephonyInfo.getInstance(AppContext.getContext()).getSimState(0);
                    Log2.info(TAG, "simState : " + simState);
                    if (simState == TelephonyManager.SIM_STATE_READY) {
                        /**
                         * Check imsi is same as one that was stored at the end of Activation.
                         * If sim is changed, we should not allow registration.
                         */
                        String activationImsi = null;
                        String activationSecondaryImsi = null;
                        SharedPreferences preferences = AppContext.getContext().getSharedPreferences("sc_configuration", Context.MODE_PRIVATE);
                        activationImsi = preferences.getString("ACTIVATION_IMSI", NgnConfig.ACTIVATION_IMSI_DEFAULT);
                        activationSecondaryImsi = preferences.getString("configAcs_ACTIVATION_SECONDARY_IMSI", NgnConfig.ACTIVATION_SECONDARY_IMSI_DEFAULT);
                        Log2.debug(TAG, "storedImsi : " + activationImsi +  " IMSI : " + imsi + " storedSecondaryImsi : " + activationSecondaryImsi);
                        // The SIM passes when its IMSI equals the stored primary or secondary
                        // activation IMSI. When neither was stored, any ready SIM is accepted. A
                        // mismatch gives -1.
                        if ((!activationImsi.isEmpty()
                                && (activationImsi.equals(imsi)))
                                || (!activationSecondaryImsi.isEmpty()
                                && (activationSecondaryImsi.equals(imsi)))
                                || (activationImsi.isEmpty()
                                && activationSecondaryImsi.isEmpty())) {
                            simCheck = 1;
                        } else {
                            simCheck = -1;
                        }
                    }
                }
            } else {
                Log2.warn(TAG, "SIM Chk Type is neither ACTIVATION_SIM_CHECK/REGSITRATION_SIM_CHECK");
            }
            }
        return simCheck;
    }

    public static void setActive(boolean b) {
        active = b;
    }

    /**
     * Joins the country code and national number without '+': 1 and 2025550123 give '12025550123'.
     * The national number is a long, so a leading zero in it does not appear.
     */
    public static String toE164Digits(Phonenumber.PhoneNumber parsedNumber) {
        StringBuilder builder = new StringBuilder("");
        builder.append(parsedNumber.getCountryCode()).append(parsedNumber.getNationalNumber());
        return builder.toString();
    }

    /*
       * Api to check app has all required permisssion or not.
       * */
    public static boolean areAllPermsGranted() {
        // Only on M and later, with an M target, can a runtime permission be missing; otherwise
        // true is returned without checking.
        boolean appPermissionGranted = true;
        if (isMarshmallowOrHigher() && getDeniedPermissions().size() > 0) {
            appPermissionGranted = false;
        }
        Log2.info(TAG, "areAllPermsGranted : " + appPermissionGranted);
        return appPermissionGranted;
    }

    /**
     * Below M every permission is added as denied; on M and later only those not granted are
     * added. The return value is always true.
     */
    private static boolean checkAndUpdateDeniedPermission(List<String> deniedPermisssions, String perm) {

        Log2.info(TAG, "checkAndUpdateDeniedPermission : permission : " + perm);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || AppContext.getContext().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            Log2.info(TAG, "DeniedPermission : permission : " + perm);
            deniedPermisssions.add(perm);
        }
        return true;
    }

    /**
     * Only the first entry of the locale's date order picks the pattern (year first, month first
     * or day first); any other first entry keeps the locale's default SimpleDateFormat. The time
     * is 'HH:mm' in 24-hour mode, otherwise 'h:mm' with lower-case 'am' or 'pm', and the two parts
     * are joined by ', '.
     */
    public static String getDisplayDateTime(Date date) {
        String displayDateTime;
        SimpleDateFormat dateFormat = new SimpleDateFormat() ;
        char[] ord = DateFormat.getDateFormatOrder(AppContext.getContext());
        for (int i = 0; i < 1; i++) {
            if (ord[i] == 'y') {
                // year before month and day EEE, yyyy, MMM d
                dateFormat = new SimpleDateFormat("EEE, yyyy, MMM d");
            } else if (ord[i] == 'M') {
                // month before day EEE, MMM d, yyyy
                dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
            } else if (ord[i] == 'd') {
                // day before month EEE, d MMM, yyyy
                dateFormat = new SimpleDateFormat("EEE, d MMM, yyyy");
            }
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat();

        if (DateFormat.is24HourFormat(AppContext.getContext())) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("h:mm a");
            DateFormatSymbols dfs = timeFormat.getDateFormatSymbols();
            dfs.setAmPmStrings(new String[] {"am", "pm"});
            timeFormat.setDateFormatSymbols(dfs);
        }

        displayDateTime = dateFormat.format(date) + ", " + timeFormat.format(date);

        Log2.debug(TAG, "getDisplayDateTime : " + displayDateTime);
        return displayDateTime;
    }

    /**
     * Keeps the most recent samples, up to the size given to the constructor, in insertion order
     * and averages them.
     */
    public static class RollingAverage {
        private final int maxCount;
        private final Deque<Integer> samples = new ArrayDeque<Integer>();

        public RollingAverage(int sz) {
            maxCount = sz;
        }

        public void addSample(int value) {
            // Adding past the limit removes the head, which is the oldest sample, so at most
            // maxCount samples remain.
            samples.add(value);
            if (samples.size() > maxCount) {
                samples.remove();
            }
        }

        @Override
        public String toString() {
            return samples.toString() + " maxCount:" + maxCount + " average:" + average();
        }

        /**
         * Integer division truncates, so samples 3, 4 and 4 give 11 / 3 = 3. With no samples the
         * result is 0.
         */
        public int average() {
            int sum = 0;
            int count = samples.size();
            if (count > 0) {
                for (Integer i : samples) {
                    sum += i;
                }
                sum = sum / samples.size();
            }
            return sum;
        }
    }

    /**
     * Selects which branch of performSimCheck runs.
     */
    public enum SimCheckType {
        ACTIVATION_SIM_CHECK,
        REGSITRATION_SIM_CHECK,
    }

}
