package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;

import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.AnalyticsReporter;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.Tracker;
import com.selnevan.ello.ngn.model.WifiNetworkConfig;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.provider.ProviderContract.ChatUris;
import com.selnevan.ello.provider.ProviderContract.LongChatUris;
import com.selnevan.ello.provider.ProviderContract.SsidUris;
import com.selnevan.ello.provider.ProviderContract.TrackerUris;
import com.selnevan.ello.registration.AccessPointItem;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import java.util.ArrayList;
import java.util.List;

public class ProviderUtil {

    private static final String TAG = "SmartChat:ProviderUtil";

    public static int pendingCount = 0;
    public static boolean enabled = false;

    // Cached index of the call log raw_contact_id column: 0 = not checked yet, -1 = not available
    static int count = 0;

    static class ChatMessageInfo {
        boolean isGroup;
        boolean blocked;
        int id;

        ChatMessageInfo(boolean isGroup, boolean blocked, int id) {
            this.isGroup = isGroup;
            this.blocked = blocked;
            this.id = id;
        }
    }

    /**
     * With a null messageId or no matching row, groupId stays -1, number stays null and id stays
     * -1. The result then counts as a non-group message, and its blocked flag comes from
     * isNumberBlocked(null).
     */
    private static ChatMessageInfo getChatMessageInfo(Context context, String messageId, boolean isLongChat) {
        Log2.Logger2.info(TAG, "Enter getChatMessageInfo");
        int groupId = -1;
        String number = null;
        int id = -1;
        if (messageId != null) {
            Uri uri = isLongChat ? LongChatUris.uri : ChatUris.uri;
            Cursor cursor = context.getContentResolver().query(uri, null, "message_id = ?",
                    new String[] { messageId }, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        // the last matching row wins
                        while (cursor.moveToNext()) {
                            number = cursor.getString(cursor.getColumnIndex("number"));
                            groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                            id = cursor.getInt(cursor.getColumnIndex("_id"));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        boolean blocked;
        // Only a positive group id counts as a group, so 0 and -1 both fall back to the number
        // check.
        if (groupId > 0) {
            blocked = PhoneUtils.isGroupBlocked(groupId);
        } else {
            blocked = PhoneUtils.isNumberBlocked(number);
        }
        Log2.Logger2.info(TAG, "Return getChatMessageInfo : " + blocked);
        return new ChatMessageInfo(groupId > 0, blocked, id);
    }

    /**
     * The needs_refresh and no_refresh extras are only added when true, so receivers must treat a
     * missing extra as false. db_change_type is sent as the enum ordinal, so reordering
     * DatabaseOperation constants changes what receivers decode.
     */
    private static void sendDbUpdateBroadcast(boolean needsRefresh, boolean noRefresh, boolean isGroupRelated,
            int eventId, int eventType, DatabaseOperation dbChangeType) {
        Log2.Logger2.debug(TAG,
                "sendDBUpdateBroadcast: isNeedsRefresh: " + needsRefresh + " isNoRefresh: " + noRefresh);
        Log2.Logger2.debug(TAG,
                "eventId: " + eventId + " eventType: " + eventType + " dbChangeType: " + dbChangeType.ordinal());
        Intent intent = new Intent("com.selnevan.ello.ACTION_DB_UPDATE");
        if (needsRefresh) {
            intent.putExtra("needs_refresh", true);
        }
        if (noRefresh) {
            intent.putExtra("no_refresh", true);
        }
        intent.putExtra("is_group_rltd_update", isGroupRelated);
        intent.putExtra("event_id", eventId);
        intent.putExtra("event_type", eventType);
        intent.putExtra("db_change_type", dbChangeType.ordinal());
        // Sent through the application context, not a caller-supplied one.
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * Returns the first matching row only, or null when nothing matches or the query throws. The
     * midnight time is passed as its decimal string, for example 1700000000000L becomes
     * "1700000000000".
     */
    public static Tracker getTrackerByCategoryActionLabel(Context context, String category, String action, String label, long gmtMidnightTime) {
        Log2.Logger2.info(TAG, "Enter getTrackerByCatActLblGETm()");
        Cursor cursor = null;
        Tracker tracker = null;
        try {

            cursor = context
                    .getContentResolver().query(TrackerUris.uri, null,
                            TrackerUris.categoryActionLabelSelection,
                            new String[] { category, action, label, "" + gmtMidnightTime },
                            null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    tracker =  trackerFromCursor2(cursor);
                }
            }
        } catch(Exception e) {
            Log2.Logger2.error(TAG, "Exception: " + e.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return tracker;
    }

    /**
     * Returns an empty list, never null, when nothing matches or the query throws. Rows read
     * before an exception are kept.
     */
    public static List<Tracker> getTrackersBetweenTimesByCategoryActionLabel(Context context, String category,
            String action, String label, long earliestTime, long latestTime) {
        Log2.Logger2.info(TAG, "Enter getTrackerBetweenTimes(), w/category, action and label");
        Cursor cursor = null;
        List<Tracker> trackers = new ArrayList<Tracker>();
        try {

            cursor = context
                    .getContentResolver().query(TrackerUris.uri, null,
                            TrackerUris.categoryActionLabelBetweenSelection,
                            new String[] { category, action, label, "" + earliestTime, "" + latestTime },
                            null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        trackers.add(trackerFromCursor2(cursor));
                    }while(cursor.moveToNext());
                }
            }
        } catch(Exception e) {
            Log2.Logger2.error(TAG, "Exception: " + e.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return trackers;
    }

    /**
     * Same contract as the category, action and label variant, filtered only by the two time
     * bounds.
     */
    public static List<Tracker> getTrackersBetweenTimes(Context context, long startTime, long endTime) {
        Log2.Logger2.info(TAG, "Enter getTrackerBetweenTimes()");
        Cursor cursor = null;
        List<Tracker> trackers = new ArrayList<Tracker>();
        try {

            cursor = context
                    .getContentResolver().query(TrackerUris.uri, null,
                            TrackerUris.timeSelection,
                            new String[] {"" + startTime, "" + endTime},
                            null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        trackers.add(trackerFromCursor2(cursor));
                    }while(cursor.moveToNext());
                }
            }
        } catch(Exception e) {
            Log2.Logger2.error(TAG, "Exception: " + e.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return trackers;

    }

    /**
     * Reads the row the cursor is already positioned on; the caller moves the cursor.
     */
    private static Tracker trackerFromCursor2(Cursor cursor) {
        Log2.Logger2.info(TAG, "Enter trackerFromCursor()");
        Tracker tracker = new Tracker();
        tracker.id = cursor.getInt(cursor.getColumnIndex("_id"));
        tracker.category = cursor.getString(cursor.getColumnIndex("category"));
        tracker.action = cursor.getString(cursor.getColumnIndex("action"));
        tracker.label = cursor.getString(cursor.getColumnIndex("label"));
        tracker.value1 = cursor.getDouble(cursor.getColumnIndex("value1"));
        tracker.value1Units = cursor.getString(cursor.getColumnIndex("value1_units"));
        tracker.value2 = cursor.getDouble(cursor.getColumnIndex("value2"));
        tracker.value2Units = cursor.getString(cursor.getColumnIndex("value2_units"));
        tracker.startTm = cursor.getLong(cursor.getColumnIndex("start_tm"));
        tracker.endTm = cursor.getLong(cursor.getColumnIndex("end_tm"));
        tracker.lastUpdateTm = cursor.getLong(cursor.getColumnIndex("last_update_tm"));
        tracker.postedTm = cursor.getLong(cursor.getColumnIndex("posted_tm"));
        return tracker;
    }


    /**
     * _id is left out, so an insert lets the provider assign the id.
     */
    private static ContentValues trackerToValues(Tracker tracker) {
        ContentValues trackerValues = new ContentValues();

        trackerValues.put("category", tracker.category);
        trackerValues.put("action", tracker.action);
        trackerValues.put("label", tracker.label);
        trackerValues.put("value1", tracker.value1);
        trackerValues.put("value1_units", tracker.value1Units);
        trackerValues.put("value2", tracker.value2);
        trackerValues.put("value2_units", tracker.value2Units);
        trackerValues.put("start_tm", tracker.startTm);
        trackerValues.put("end_tm", tracker.endTm);
        trackerValues.put("last_update_tm", tracker.lastUpdateTm);
        trackerValues.put("posted_tm", tracker.postedTm);
        return trackerValues;
    }

    public static int insertTracker2(Context context, Tracker tracker) {
        Log2.Logger2.info(TAG, "Enter insertTracker()");
        // This empty ContentValues is replaced on the next line.
        ContentValues values = new ContentValues();
        values = trackerToValues(tracker);
        Uri uri = context.getContentResolver().insert(TrackerUris.uri, values);
        // The new id is parsed from the last path segment of the returned URI. The provider must
        // return a row URI ending in the numeric id, for example ".../5" gives 5.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    public static int deleteTrackersBeforeTime(Context context, long time) {
        Log2.Logger2.info(TAG, "Enter deleteTrackerBeforeTime()");
        int rowsDeleted = context.getContentResolver().delete(TrackerUris.uri,
                TrackerUris.deleteBeforeSelection,
                new String[] {"" + time});
        return rowsDeleted;
    }

    /**
     * Uses today's midnight from AnalyticsReporter as the time argument, so only a tracker stored
     * with that exact value matches.
     */
    public static Tracker getTodaysTracker2(Context context, String category, String action, String label) {
        Log2.Logger2.info(TAG, "Enter getTodaysTracker()");
        return getTrackerByCategoryActionLabel(context, category, action, label,
                        AnalyticsReporter.getTodayMidnight().getTimeInMillis());
    }

    //get all AP from providerdb
    public static ArrayList<AccessPointItem> getApListFromDb(Context context) {
        Log2.Logger2.debug(TAG, "Enter getAPListFromDB");
        Cursor cursor = null;
        ArrayList<AccessPointItem> arrayList = new ArrayList<AccessPointItem>();
        try {

            cursor = context.getContentResolver().query(SsidUris.uri,
                    null, null, null, "state DESC, ssid ASC");

            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    AccessPointItem accessPointItem = new AccessPointItem(cursor.getString(cursor.getColumnIndex("ssid")),
                                         (cursor.getInt(cursor.getColumnIndex("state")) == 1) ? true : false);
                    arrayList.add(accessPointItem);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log2.Logger2.error(TAG, "Exception:getAPListFromDB() " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log2.Logger2.debug(TAG,"accessPointsList.size : " + arrayList.size());
        Log2.Logger2.debug(TAG, "Exit getAPListFromDB");
        return arrayList;
    }

    public static void addNewAp(Context context, String newSsid, int state) {
        Log2.Logger2.debug(TAG, "Enter addNewApToDatabase : ssid = " + newSsid);

        // An invalid SSID returns here before the broadcast, so listeners hear nothing.
        if(!isValidSsid(newSsid)) {
            Log2.Logger2.debug(TAG, "did not add bad ssid");
            return;
        }
        boolean isAlreadyExistingInDB = isApInDatabase(context, newSsid);
        Log2.Logger2.debug(TAG,"isAlreadyExistingInDB : " + isAlreadyExistingInDB);
        // An SSID already stored is left as is; its state is not updated to the new value.
        if(!isAlreadyExistingInDB) {
            try {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("ssid", newSsid);
                contentValues.put("state", state);
                context.getContentResolver().insert(SsidUris.uri, contentValues);

                // Analytics state is refreshed only after a new row is inserted.
                if (FeaturesUtil.isWifiCallingEnabled(context)) {
                    Analytics.updateWifiCallingState();
                }
                if (FeaturesUtil.isSmartWifiEnabled(context)) {
                    Analytics.updateSmartWifiState();
                }

                Log2.Logger2.debug(TAG,"addNewApToDatabase : AP added");
            }catch (Exception e) {
                Log2.Logger2.error(TAG, "Exception:addNewApToDatabase " + e.toString());
            }
        }
        // The broadcast goes out for both new and existing SSIDs, and also after a failed insert.
        // It carries the requested state, not the stored one.
        Log2.Logger2.debug(TAG, "addNewApToDatabase send broadcast");
        Intent dbSsidsChangedbroadcast = new Intent("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
        dbSsidsChangedbroadcast.putExtra ("ssid", newSsid);
        dbSsidsChangedbroadcast.putExtra ("state", state);
        context.sendBroadcast(dbSsidsChangedbroadcast);
        Log2.Logger2.debug(TAG, "Exit addNewApToDatabase");
    }

    /**
     * Every network goes through addNewAp, so duplicates and invalid SSIDs are filtered there. A
     * null list throws before any work is done.
     */
    public static void addAllNetworks(List<WifiConfiguration> mConfigList) {
        Log2.Logger2.info(TAG, "Enter getAllNetworks");
        for (WifiConfiguration wifiConfiguration : mConfigList) {
            Log2.Logger2.debug(TAG,"Checking AP " + wifiConfiguration);
            WifiNetworkConfig config = new WifiNetworkConfig(wifiConfiguration);
            String ssidString = config.getDisplayName();
            // Quotes are stripped so the stored SSID is the bare name, for example "\"Home\""
            // becomes "Home".
            ssidString = FeaturesUtil.removeDoubleQuotes(ssidString);
            // The preference is read again for each network, and it decides whether the network is
            // stored with state 1 or state 0.
            boolean mAskToEnable = WifiCallingPrefs.getAskToEnable();
            Log2.Logger2.debug(TAG, "mWifiReceiver : WIFI_SERVICE ASK_TO_ENABLE : " + mAskToEnable);

            if(mAskToEnable){
                Log2.Logger2.debug(TAG, "mWifiReceiver : askToEnable");
                //add ssid to db with state 1
                addNewAp(AppContext.getContext(), ssidString, 1);
            }else {
                Log2.Logger2.debug(TAG, "mWifiReceiver : askToEnable else");
                //add ssid to db with state 0
                addNewAp(AppContext.getContext(), ssidString, 0);
            }

        }
    }

    /**
     * Caches the call log column index in count. Only an index above 0 is kept; an index of 0, a
     * missing column or any exception stores -1, so the query is never repeated. A null cursor or
     * an empty call log leaves count at 0, so the next call queries again.
     */
    private static int getRawContactId()
    {
        Log2.Logger2.debug(TAG, "Enter getRawContactId : rawcontactidexists : "+count);
        if (count == 0) {

            ContentResolver mCR = AppContext.getContext().getContentResolver();
            String[] projection =
                    new String[]{"raw_contact_id"};

            try {
                Cursor cursor = mCR.query(android.provider.CallLog.Calls.CONTENT_URI,
                                projection, null, null, null);

                try {
                    if (cursor != null && cursor.getCount() > 0) {
                        Log2.Logger2.debug(TAG, "Raw Contact ID column does exists");
                        cursor.moveToNext();
                        int indexRawContactId = cursor.getColumnIndex("raw_contact_id");
                        Log2.Logger2.info(TAG, "indexRawContactId : " + indexRawContactId);
                        // A column found at index 0 also falls to the -1 branch.
                        if (indexRawContactId > 0) {
                            count = indexRawContactId;
                            Log2.Logger2.info(TAG, "raw contact id exists!");
                        } else {
                            count = -1;
                            Log2.Logger2.info(TAG, "raw contact id does not exists :-(");
                        }
                    } else {
                        Log2.Logger2.debug(TAG, "Raw Contact ID column does not exists");
                    }
                } catch (Exception e) {
                    count = -1;
                    Log2.Logger2.info(TAG, "raw contact id does not exists, Exception while get column :" + e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                count = -1;
                Log2.Logger2.info(TAG, "raw contact id does not exists , Exception while query :" + e);
            }

        }
        return count;

    }

}
