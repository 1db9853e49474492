/*
 * Background task that parses the pushed MMS bytes from an intent's "data" extra as a PDU and acts
 * on its message type. Delivery and read-origin reports are matched to a sent message through
 * findThreadId, stored in the inbox and moved onto that message's thread. Notification PDUs from
 * an address MmsManager accepts go to handleWapPush. Other notifications are stored, sometimes
 * with the transaction id appended to the content location. They are then either downloaded at
 * once or announced by broadcasts, depending on auto-download, Wi-Fi calling, airplane mode and
 * data availability. MmsException and RuntimeException raised while handling are logged rather
 * than thrown.
 */
package app.mms.receiver;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.mms.MmsConfig;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.DeliveryInd;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.ReadOrigInd;
import app.mms.MmsManager;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.ixvolia.ello.ui.ConversationDetailAdapter;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;

import java.lang.reflect.Method;

/**
 * 本类是负责接收收到的彩信数据处理
 */
public class MmsReceiverTask extends AsyncTask<Intent, Void, Void> {
    private static final String TAG = "MMSLib:MmsReceiverTask";

    /**
     * Compared against pdu.getMessageType(); the send-request code is only used in findThreadId to
     * pick the originally sent message.
     */
    private static final int MESSAGE_TYPE_SEND_REQ = 128;
    private static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;
    private static final int MESSAGE_TYPE_DELIVERY_IND = 134;
    private static final int MESSAGE_TYPE_READ_ORIG_IND = 136;

    private Context context;

    /**
     * The context is used for system services, the content resolver, preferences and broadcasts.
     */
    public MmsReceiverTask(Context c) {

        context = c;
    }

    /**
     * Reads the hidden getMobileDataEnabled method of ConnectivityManager by reflection. Any
     * failure, such as the method not existing or being inaccessible, leaves the result false, so
     * the caller treats mobile data as off and falls back to manual download.
     */
    private boolean isMobileDataEnabled() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean mobileDataEnabled = false; // Assume disabled
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
            Log.v(TAG, "getMobileDataEnabled is " + mobileDataEnabled);

        } catch (Exception e) {
            // Some problem accessible private API
        }

        return mobileDataEnabled;
    }


    /**
     * 这里是所有彩信数据的处理
     * @param intent 接收服务返回的数据
     */
    @Override
    protected Void doInBackground(Intent... intent) {
        // Only the first intent passed to execute is read.
        Intent intent1 = intent[0];
        Log.d(TAG, "processing MmsReceiverTask : " + intent1.getAction());
        //是否正在通话
        boolean isWiFiCallActive = intent1.getBooleanExtra("isWiFiCallActive", false);
        boolean isWiFiMMSEnabled = MmsManager.getInstance().isWifiMmsEnabled();
        Log.d(TAG, "isWiFiCallActive : " + isWiFiCallActive);
        //彩信数据
        byte[] pushData = intent1.getByteArrayExtra("data");

        // A null data extra makes toHex throw on bytes.length; the catch only prints the trace so
        // processing goes on.
        try {
            Log.d(TAG, "pushDataInHex : " + toHex(pushData));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //解析彩信数据
        PduParser parser = new PduParser(pushData);
        GenericPdu pdu = parser.parse();
        Log.d(TAG, "pdu : " + pdu);

        // The parser yields null for data it cannot parse, and then nothing is stored.
        if (null == pdu) {
            Log.e(TAG, "Invalid data. Returning...");
            return null;
        }


        PduPersister p = PduPersister.getPduPersister(context);
        ContentResolver resolver = context.getContentResolver();
        int type = pdu.getMessageType();
        Log.d(TAG, "messageType : " + type);

        try {
            switch (type) {
                //接收到了收件人发来的已读回执
                case MESSAGE_TYPE_DELIVERY_IND:
                case MESSAGE_TYPE_READ_ORIG_IND: {
                    // -1 means no single sent message with this message id was found.
                    long threadId = findThreadId(context, pdu, type);
                    if (threadId == -1) {
                        // The associated SendReq isn't found, therefore skip
                        // processing this PDU.
                        break;
                    }

                    boolean group;
                    // Group mode comes from Transaction.settings; if reading it throws, the
                    // "group_message" preference is used, defaulting to true.
                    try {
                        group = Transaction.settings.getGroup();
                    } catch (Exception e) {
                        group = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("group_message", true);
                    }

                    Uri uri = p.persist(pdu, Uri.parse("content://mms/inbox"), true, group, null, Utils.getDefaultSubscriptionId());

                    // Update thread ID for ReadOrigInd & DeliveryInd.
                    ContentValues values = new ContentValues(1);
                    values.put("thread_id", threadId);
                    // Gives the stored report the thread id of the matching sent message, so it
                    // joins that conversation.
                    SqliteWrapper.update(context, resolver, uri, values, null, null);
                }
                break;
                //有彩信进来
                case MESSAGE_TYPE_NOTIFICATION_IND: {
                    //通知消息
                    NotificationInd nInd = (NotificationInd)pdu;

                    String recipient = nInd.getFrom() != null ? nInd.getFrom().getString() : null;
                    Log.d(TAG, "recipient : " + recipient);

                    // A sender address that MmsManager accepts hands the raw push to MmsManager
                    // and skips the storing and downloading below.
                    if (recipient != null && MmsManager.getInstance().isMmsAddressValid(recipient)) {
                        MmsManager.getInstance().handleWapPush(pushData);
                        break;
                    }

                    if (MmsConfig.getTransIdEnabled()) {
                        // Append the transaction id when the content location ends with '='.
                        byte[] contentLocationRaw = nInd.getContentLocation();

                        Log.d(TAG, "contentLocation : " + contentLocationRaw);
                        if (0x3D == contentLocationRaw[contentLocationRaw.length - 1]) {
                            byte[] transactionId = nInd.getTransactionId();
                            byte[] contentLocationRawTrim = new byte[contentLocationRaw.length + transactionId.length];
                            Log.d(TAG, "transactionId : " + transactionId + " contentLocationWithId : " + contentLocationRawTrim);
                            System.arraycopy(contentLocationRaw, 0, contentLocationRawTrim, 0, contentLocationRaw.length);
                            System.arraycopy(transactionId, 0, contentLocationRawTrim, contentLocationRaw.length, transactionId.length);
                            nInd.setContentLocation(contentLocationRawTrim);
                        }
                    }

                    boolean group;
                    try {
                        group = Transaction.settings.getGroup();
                    } catch (Exception e) {
                        group = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("group_message", true);
                    }
                    boolean isAutoDownload = ConversationDetailAdapter.isAutoDownloadEnabled(context);
                    Log.d(TAG, "isGroup : " + group + " isAutoDownload : " + isAutoDownload);
                    boolean manualDownload = false;
                    // Manual download is forced when auto-download is off, a Wi-Fi call is active,
                    // or airplane mode is on.
                    if (!isAutoDownload || isWiFiCallActive || isAirplaneModeOn()) {
                        manualDownload = true;
                    }

                    // It is also forced when neither Wi-Fi MMS nor mobile data is available to
                    // fetch the content.
                    if ((!isWiFiMMSEnabled) && (!isMobileDataEnabled())) {
                        manualDownload = true;
                    }

                    Uri uri = null;


                    Log.d(TAG, "Device = " +
                            Build.BRAND.toLowerCase().trim());
                    // Either way, persist stores the notification in the inbox and returns its row
                    // uri, which is used for the download or the broadcast.
                    if ("xiaomi".equals(Build.BRAND.toLowerCase().trim())) {
                        uri = p.persist(pdu, Uri.parse("content://mms/inbox"), true, group, null, Utils.getDefaultSubscriptionId());

                    } else {
                        uri = p.persist(pdu, Uri.parse("content://mms/inbox"), true, group, null, Utils.getDefaultSubscriptionId());
                    }

                    // Automatic path: MmsManager downloads the content for the stored notification
                    // identified by its uri string.
                    if (!manualDownload) {
                        Log.d(TAG, "calling downloadMMSMessage Uri = " + uri.toString());
                        MmsManager.getInstance().downloadMms(context, uri.toString());
                    } else {
                        Log.d(TAG, "Auto Download Disabled. Send NOTIFY_OF_MMS Broadcast");
                        // Manual path: two broadcasts are sent, this one flagged
                        // receive_through_stock and then MMS_RECEIVED carrying the stored uri, so
                        // listeners can show the pending message.
                        Intent mmsNotification = new Intent("com.klinker.android.messaging.NEW_MMS_DOWNLOADED");
                        mmsNotification.putExtra("receive_through_stock", true);
                        context.sendBroadcast(mmsNotification);
                        broadcastMmsReceived(context, uri);
                    }
                }
                break;
                default:
                    Log.e(TAG, "Received unrecognized PDU.");
            }
        } catch (MmsException e) {
            Log.e(TAG, "Failed to save the data : messageType : " + type, e);
        } catch (RuntimeException e) {
            Log.e(TAG, "Unexpected RuntimeException.", e);
        }

        Log.v(TAG, "MmsReceiverTask processed.");
        return null;

    }

    /**
     * Sends the stored message uri as a string extra so receivers can load the row.
     */
    private void broadcastMmsReceived(Context context, Uri uri) {
        Intent intent = new Intent("com.ixvolia.mmslib.MMS_RECEIVED");
        intent.putExtra("com.ixvolia.mms.MSG_URI", uri.toString());
        context.sendBroadcast(intent);
    }

    /**
     * Looks up the thread of the sent message whose id the report refers to. It returns the
     * thread_id only when exactly one row matches. Zero or several rows, a null cursor or any
     * exception give -1.
     */
    private long findThreadId(Context context, GenericPdu pdu, int type) {
        String messageId;
        if (type == MESSAGE_TYPE_DELIVERY_IND) {
            // The message id bytes are decoded with the platform default charset.
            messageId = new String(
                    ((DeliveryInd) pdu).getMessageId());
        } else {
            messageId = new String(
                    ((ReadOrigInd) pdu).getMessageId());
        }

        // A char argument selects the int-capacity constructor (capacity 40), so the clause text
        // begins at m_id, e.g. m_id='abc' AND m_type=128.
        StringBuilder sb = new StringBuilder('(');
        sb.append("m_id");
        sb.append('=');
        // sqlEscapeString quotes the id and escapes embedded quotes, so the id cannot alter the
        // clause.
        sb.append(DatabaseUtils.sqlEscapeString(messageId));
        sb.append(" AND ");
        sb.append("m_type");
        sb.append('=');
        sb.append(MESSAGE_TYPE_SEND_REQ);

        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(), Uri.parse("content://mms"),
                    new String[]{"thread_id"}, sb.toString(), null, null);
            if ((cursor != null) && (cursor.getCount() == 1)
                    && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            // The cursor is closed on every path, including the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Each byte is masked to 0..255 and 256 is added, giving three hex digits; substring(1) drops
     * the leading 1. For example, byte 0x0A gives 266, which is "10a" and becomes "0a", so every
     * byte yields exactly two characters.
     */
    private String toHex(byte[] bytes) throws Exception {
        String s = "";
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toString((0xFF & bytes[i]) + 256, 16).substring(1);
            s = s + hex;
        }
        return s;
    }


    /**
     * Check if Airplane Mode is on
     *
     * @return True if Airplane Mode is on
     */
    private boolean isAirplaneModeOn() {
        // Before API 17 the airplane setting is in Settings.System, and from API 17 in
        // Settings.Global; a missing value defaults to 0, meaning off.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0 :
                Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
