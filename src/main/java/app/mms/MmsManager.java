/*
 * A single shared front end over an MMS library. initMmsLib stores the carrier and Wi-Fi MMSC,
 * proxy and port values in two cached Settings objects, and writes the Wi-Fi and auto-download
 * flags to the default shared preferences. getApnSettings picks one of those Settings by asking
 * the MmsLibInstance passed to initMmsLib, and the send, group-send and download methods use that
 * choice. A send builds a library Transaction, then broadcasts progress read from the stored
 * message, while a download starts TransactionService. initMmsLib should run first: before it, the
 * settings are built from null addresses and port 0, and every delegating query returns its
 * fallback.
 */
package app.mms;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.mms.transaction.TransactionService;

import app.mms.receiver.MmsReceiverTask;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;

import java.io.InputStream;

public class MmsManager {
    /**
     * Created on the first getInstance call and then kept in this static field.
     */
    private static MmsManager instance;

    /**
     * Built when needed by the two settings getters and changed in place by initMmsLib. Each stays
     * cached until its MMSC becomes null or empty.
     */
    Settings carrierApnSettings = null;
    Settings wifiApnSettings = null;

    String selfNumber = "";

    String mmscUrl;
    String mmsProxy;
    int mmsPort;
    boolean autoRetrieve;
    boolean autoRetrieveOnRoaming;

    String wifiMmscUrl;
    String wifiMmsProxy;
    int wifiMmsPort;
    boolean wifiMmsEnabled = false;

    /**
     * May stay null. The delegating queries then return fixed fallbacks, and getApnSettings uses
     * the carrier settings.
     */
    MmsLibInstance libInstance = null;


    private MmsManager() {

    }

    public static MmsManager getInstance() {
        if (instance == null) {
            instance = new MmsManager();
        }
        return instance;
    }

    /**
     * Builds new carrier settings when there are none or their MMSC is null or empty, so after an
     * init with an empty MMSC URL every call builds a new object. Otherwise it returns the cached
     * object unchanged. The port becomes a decimal string, so 8080 gives "8080", and a new build
     * uses system sending.
     */
    private Settings getCarrierApnSettings() {
        Log.i("MMSLib:MMSLibWrapper", "getMyCarrierApnSetting");
        if (carrierApnSettings == null || carrierApnSettings.getMmsc() == null ||
                carrierApnSettings.getMmsc().isEmpty()) {
            carrierApnSettings = new Settings();
            carrierApnSettings.setMmsc(mmscUrl);
            carrierApnSettings.setProxy(mmsProxy);
            carrierApnSettings.setPort("" + mmsPort);
            carrierApnSettings.setUseSystemSending(!false);
        }
        return carrierApnSettings;
    }

    /**
     * Uses the same caching rule as the carrier getter. A new Wi-Fi settings object, however, uses
     * the library's own sending rather than the system's.
     */
    private Settings getWifiApnSettings() {

        Log.i("MMSLib:MMSLibWrapper", "getMyWiFiApnSetting");

        if (wifiApnSettings == null || wifiApnSettings.getMmsc() == null ||
                wifiApnSettings.getMmsc().isEmpty()) {
            wifiApnSettings = new Settings();
            wifiApnSettings.setMmsc(wifiMmscUrl);
            wifiApnSettings.setProxy(wifiMmsProxy);
            wifiApnSettings.setPort("" + wifiMmsPort);
            wifiApnSettings.setUseSystemSending(!true);
        } else {
            Log.i("MMSLib:MMSLibWrapper", "returning non-null myWifiApnSettings");
            return wifiApnSettings;
        }

        Log.i("MMSLib:MMSLibWrapper", "returning just created myWifiApnSettings");
        return wifiApnSettings;
    }

    /**
     * Stores every address and flag, then updates both cached Settings objects. Each gets system
     * sending set to the opposite of isWifiMMS: with isWifiMMS true, carrier and Wi-Fi sends both
     * go through the library's own sending. Always returns 0.
     */
    public int initMmsLib(Context context, String mmscUrl, String mmsProxy, int mmsPort, long mmsMaxFileLen,
                          boolean autoRetrieveSettings, boolean autoRetrieveOnRoamingSettings,
                          String selfNumber, boolean isWifiMMS, String wifiMMSCUrl, String wifiMMSProxy,
                          int wifiMMSPort, String wifiMMSProto, String userAgent, String UAProfileUrl,
                          long maxMsgSize, MmsLibInstance amlInst) {

        int result = 0;
        Log.i("MMSLib:MMSLibWrapper", "initMMSLib : MMSCurl : " + mmscUrl + " MMSProxy : " + mmsProxy + " MMSPort : " + mmsPort +
                " mmsMaxFileLen : " + mmsMaxFileLen + " autoRetrieveSettings : " + autoRetrieveSettings +
                " autoRetrieveOnRoamingSettings : " + autoRetrieveOnRoamingSettings + " selfNumber : " + selfNumber);

        Log.i("MMSLib:MMSLibWrapper", "initMMSLib wifiMMS isWifiMMS : " + isWifiMMS + " wifiMMSCUrl : " + wifiMMSCUrl
                + " wifiMMSProxy : " + wifiMMSProxy + " wifiMMSPort : " + wifiMMSPort + " wifiMMSProto : " + wifiMMSProto
                + " amlInst is : " + (amlInst != null));

        this.mmscUrl = mmscUrl;
        this.mmsProxy = mmsProxy;
        this.mmsPort = mmsPort;
        this.selfNumber = selfNumber;

        this.wifiMmsEnabled = isWifiMMS;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("mms_over_wifi", isWifiMMS).apply();
        this.wifiMmscUrl = wifiMMSCUrl;
        this.wifiMmsProxy = wifiMMSProxy;
        this.wifiMmsPort = wifiMMSPort;

        this.libInstance = amlInst;
        carrierApnSettings = getCarrierApnSettings();
        // Replaces the system sending that getCarrierApnSettings sets when it builds.
        carrierApnSettings.setUseSystemSending(!wifiMmsEnabled);
        carrierApnSettings.setMmsc(mmscUrl);
        carrierApnSettings.setProxy(mmsProxy);

        carrierApnSettings.setPort(Integer.toString(mmsPort));

        wifiApnSettings = getWifiApnSettings();
        Log.i("MMSLib:MMSLibWrapper", "Set myWifiApnSettings");
        wifiApnSettings.setUseSystemSending(!wifiMmsEnabled);
        wifiApnSettings.setMmsc(wifiMMSCUrl);
        wifiApnSettings.setProxy(wifiMMSProxy);
        wifiApnSettings.setPort(Integer.toString(wifiMMSPort));

        autoRetrieve = autoRetrieveSettings;
        autoRetrieveOnRoaming = autoRetrieveOnRoamingSettings;
        // Only the plain auto-download flag is written to preferences. The roaming flag is kept in
        // memory only.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_download_mms", autoRetrieve).apply();

        return result;
    }

    /**
     * This query and the delegating ones below answer from the MmsLibInstance when there is one.
     * Without it they fall back to fixed values: true here and for isMmsAllowed and isMmsReady,
     * false for the flag and address checks, and null or empty strings for the user-agent values.
     */
    public boolean isCarrierReady() {
        return libInstance != null ? libInstance.isCarrierReady() : true;
    }

    public String getMmsUserAgent() {
        return libInstance != null ? libInstance.getMmsUserAgent() : null;
    }

    public String getMmsUaProfileUrl() {
        return libInstance != null ? libInstance.getMmsUaProfileUrl() : "";
    }

    public String getMmsUaProfileName() {
        return libInstance != null ? libInstance.getMmsUaProfileName() : "";
    }


    /**
     * Picks the Wi-Fi settings only when the MmsLibInstance reports Wi-Fi MMS as on. The
     * wifiMmsEnabled field set by initMmsLib plays no part in this choice. In every other case,
     * including when there is no instance, it returns the carrier settings.
     */
    public Settings getApnSettings() {
        if (libInstance != null) {
            if (libInstance.isWifiMmsEnabled())
                return getWifiApnSettings();
            else
                Log.d("MMSLib:MMSLibWrapper", "MMS over Wifi is not OK");
        } else
            Log.d("MMSLib:MMSLibWrapper", "mms Lib Inst is null");

        return getCarrierApnSettings();
    }

    public String getSelfNumber() {
        return selfNumber;
    }

    @TargetApi(23)
    public boolean isMobileDataEnabled() {
        return libInstance != null ? libInstance.isMobileDataEnabled() : false;
    }

    /**
     * Whether the device's mobile data is on, as the MMS library reads it.
     */
    public static boolean isMobileDataEnabled(Context context) {
        // Boolean.TRUE.equals gives false for a null result instead of throwing.
        return Boolean.TRUE.equals(Utils.isMobileDataEnabled(context));
    }

    public boolean isWifiMmsEnabled() {
        return libInstance != null ? libInstance.isWifiMmsEnabled() : false;
    }

    public boolean isWifiCallActive() {
        return libInstance != null ? libInstance.isWifiCallActive() : false;
    }

    public boolean isMmsAllowed() {
        return libInstance != null ? libInstance.isMmsAllowed() : true;
    }


    public static boolean isSdkSupported(Context context) {
        Log.d("MMSLib:MMSLibWrapper", "SDK VERSION : " + Build.VERSION.SDK_INT);
        // True on KitKat (API 19) and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isDefaultSmsApp(Context context) {
        return Utils.isDefaultSmsApp(context);
    }


    /**
     * Updates both flags in memory but writes only the plain auto-download flag to preferences, as
     * initMmsLib does.
     */
    public void setAutoRetrieveSettings(Context context, boolean autoRetrieveSettings, boolean autoRetrieveOnRoamingSettings) {
        Log.i("MMSLib:MMSLibWrapper", "setAutoRetrieveSettings : " + autoRetrieveSettings + " " +
                "autoRetrieveOnRoamingSettings : " + autoRetrieveOnRoamingSettings);
        autoRetrieve = autoRetrieveSettings;
        autoRetrieveOnRoaming = autoRetrieveOnRoamingSettings;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_download_mms", autoRetrieve).apply();
    }

    /**
     * Builds the TransactionService intent from whichever settings getApnSettings picks at this
     * moment. The port string always comes from an int, so parseInt succeeds.
     */
    public void downloadMms(Context context, String uri) {
        Log.d("MMSLib:MMSLibWrapper", "downloadMMSMessage : uri : " + uri);
        Settings mmsapnsettings = getApnSettings();
        Log.d("MMSLib:MMSLibWrapper", "Port : " + mmsapnsettings.getPort());
        Log.d("MMSLib:MMSLibWrapper", "MMSC : " + mmsapnsettings.getMmsc());
        Log.d("MMSLib:MMSLibWrapper", "Proxy : " + mmsapnsettings.getProxy());

        Intent download = new Intent(context, TransactionService.class);
        download.putExtra("uri", uri.toString());
        download.putExtra("type", 1);
        download.putExtra("mmsc-url", mmsapnsettings.getMmsc());
        download.putExtra("proxy-address", mmsapnsettings.getProxy());
        download.putExtra("proxy-port", Integer.parseInt(mmsapnsettings.getPort()));
        download.putExtra("ignoreAutodownload", "Y");
        context.startService(download);
    }

    /**
     * The MMS library's own (non-system) sending reads the MMSC, proxy and port from these
     * preferences, not from the settings handed to its Transaction.
     */
    private static void putLibrarySettings(Context context, Settings settings) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mmsc_url", settings.getMmsc())
                .putString("mms_proxy", settings.getProxy()).putString("mms_port", settings.getPort()).apply();
    }

    /**
     * The open thread screens add a just-sent MMS on MMS_SEND_PROGRESS with its id, and the app
     * learns the outcome from MMS_SENT or MMS_ERROR. The MMS library's own sending (on Wi-Fi)
     * signals none of them, but it stores the m-send-req (as its system sending does) and is done
     * with it before sendNewMessage returns: the newest one is this message, in the sent box (2)
     * once the MMSC took it. The system's sending is still under way then (the message in the
     * outbox), so done is false and only the progress goes out.
     */
    private static void sendProgress(Context context, boolean done) {
        // Ordering by _id descending puts the newest row first.
        Cursor sent = context.getContentResolver().query(Uri.parse("content://mms"), new String[] { "_id", "msg_box" },
                "m_type = ?", new String[] { "128" }, "_id DESC");
        // If no row matches, nothing is broadcast.
        if (sent != null && sent.moveToFirst()) {
            context.sendBroadcast(new Intent("com.ixvolia.mmslib.MMS_SEND_PROGRESS").putExtra("com.ixvolia.mms.MSG_ID", sent.getString(0)));
            if (done)
                context.sendBroadcast(new Intent(sent.getInt(1) == 2 ? "com.ixvolia.mmslib.MMS_SENT" : "com.ixvolia.mmslib.MMS_ERROR")
                        .putExtra("com.ixvolia.mms.MSG_ID", sent.getString(0)));
        }
        // The cursor is closed on both paths.
        if (sent != null)
            sent.close();
    }

    /**
     * returns 0 for success
     * -2 if APN settings are null
     */
    public int sendMms(Context context, Bitmap imgBitmap, String toNumber, String receivedTime, String sodMessage,boolean isCellServiceAvailable) {
        // Exceptions from the send are only printed, so a return of 0 means a send was attempted,
        // not that it went out.
        Settings mmsapnsettings;
        Log.i("MMSLib:MMSLibWrapper", "sendMMSMessage : toNumber : " + toNumber + " subject : " + receivedTime + " text : " + sodMessage + " isCellServAvlb : " + isCellServiceAvailable + " overWIfi: " + isWifiMmsEnabled());
        mmsapnsettings = getApnSettings();
        if (mmsapnsettings == null) {
            Log.i("MMSLib:MMSLibWrapper", "Returning from Lib as APN Settings is null");
            return -2;
        }

        // The preferences are written before sending, so the library's own sending reads the same
        // MMSC, proxy and port.
        putLibrarySettings(context, mmsapnsettings);
        Transaction transaction = new Transaction(context, mmsapnsettings);
        Log.d("MMSLib:MMSLibWrapper", "Sending MMS to MMSCUrl: " + mmsapnsettings.getMmsc());

        Message message = new Message();
        message.setImage(imgBitmap);
        message.setAddress(toNumber);
        // receivedTime becomes the MMS subject and sodMessage its text.
        message.setSubject(receivedTime);
        message.setText(sodMessage);
        try {
            transaction.sendNewMessage(message, android.os.Process.myTid());
            // done is the opposite of system sending. Wi-Fi settings from an init with isWifiMMS
            // true have system sending off, so sent or error is broadcast right away.
            sendProgress(context, !mmsapnsettings.getUseSystemSending());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * returns 0 for success
     * -2 if APN settings are null
     */
    public int sendGroupMms(Context context, Bitmap imgBitmap, String[] toNumber, String receivedTime, String sodMessage,boolean isCellServiceAvailable) {
        Log.i("MMSLib:MMSLibWrapper", "sendGroupMMSMessage : subject : " + receivedTime + " text : " + sodMessage + " isCellServAvlb : " + isCellServiceAvailable );
        Settings mmsapnsettings = getApnSettings();
        if (mmsapnsettings == null) {
            Log.i("MMSLib:MMSLibWrapper", "Returning from Lib as APN Settings is null");
            return -2;
        }
        putLibrarySettings(context, mmsapnsettings);
        Transaction transaction = new Transaction(context, mmsapnsettings);
        Log.d("MMSLib:MMSLibWrapper", "Sending MMS to MMSCUrl: " + mmsapnsettings.getMmsc());

        Message message = new Message();
        // Unlike in sendMms, the image is optional here: a null bitmap is not set on the message.
        if (imgBitmap != null)
            message.setImage(imgBitmap);
        message.setAddresses(toNumber);
        message.setSubject(receivedTime);
        message.setText(sodMessage);
        try {
            transaction.sendNewMessage(message, android.os.Process.myTid());
            sendProgress(context, !mmsapnsettings.getUseSystemSending());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    public void processWifiPush(Context context, byte[] pushData, boolean isWiFiCallActive) {
        Log.v("MMSLib:MMSLibWrapper", "processSMSForWifiMMSReceived : pushData : " + pushData);
        Log.v("MMSLib:MMSLibWrapper", "isWiFiCallActive : " + isWiFiCallActive);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults matter below API 19: with neither preference stored, receive_with_stock reads
        // false and override reads true, so the push is handled.
        boolean receiveWithStock = prefs.getBoolean("receive_with_stock", false);
        //Before KitKat, handle the push only when not receiving with the stock app and "override" is on;
        //on KitKat and later, always handle it
        if (((!receiveWithStock && (Build.VERSION.SDK_INT < 19 && prefs.getBoolean("override", true)))) || Build.VERSION.SDK_INT >= 19) {
            //Hold a partial wakelock for up to 5 seconds and create the intent
            PowerManager.WakeLock wakelock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Receiver");
            wakelock.acquire(5000);

            Intent mmsReceived = new Intent("com.ixvolia.mmslib.INTENT_SMS_FOR_WIFI_MMS_DELIVER");
            mmsReceived.putExtra("data", pushData);
            // The Wi-Fi call flag travels in the intent next to the raw push bytes for the
            // receiver task.
            mmsReceived.putExtra("isWiFiCallActive", isWiFiCallActive);

            //Start the MMS receiver task to process the data received.
            Log.v("MMSLib:MMSLibWrapper", "Start MMS Receiver Task");
            new MmsReceiverTask(context).execute(new Intent[]{mmsReceived});
        }

    }

    public InputStream openMmsStream(Context c) {
        return libInstance != null ? libInstance.openMmsStream(c) : null;
    }

    public boolean isMmsReady() {
        return libInstance != null ? libInstance.isMmsReady() : true;
    }

    public boolean isMmsAddressValid(String text) {
        return libInstance != null ? libInstance.isMmsAddressValid(text) : false;
    }

    /**
     * Without an MmsLibInstance the push data is dropped.
     */
    public void handleWapPush(byte[] wapPushData) {
        if (libInstance != null)
            libInstance.handleWapPush(wapPushData);
    }


}
