/*
 * Reads an expiry timestamp from the engine's preferences and decides whether this client version
 * has expired or is within 21 days of expiring. It also builds the dialogs and ongoing
 * notifications that send the user to an upgrade page. The expiry string is parsed as UTC into a
 * Calendar, and a missing or unparsable value makes both checks return false. The warning popup is
 * limited to once per local day: today's yyyy-MM-dd is stored under EXPIRY_POPUP_DISPLAY_DATE and
 * compared in haveShownWarningPopupToday2. Dialogs and notifications all resolve their target
 * through buildUpgradeIntent, and both notifications share one id and one lazily fetched
 * NotificationManager.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ixvolia.ello.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.activation.Log2.Logger2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.List;

/**
 * Utilities for client version expiry popups and notifications
 */
public class ClientVersionExpiryUtils {

    /**
     * Both showExpiryNotification and showVersionUpdateNotification post under this id, so either
     * one replaces the other, and cancelExpiryNotification removes whichever is showing.
     */
    public static int notificationId = 100;

    /**
     * Fetched from the application context on first use by getNotificationManager, then kept in
     * this static field for reuse.
     */
    private static NotificationManager notificationManager;

    /**
     * Returns the stored expiry as a Calendar, or null when the preference is empty or doesn't
     * match yyyy-MM-dd'T'HH:mm:ss'Z'. Both expiry checks and the displayed date go through here,
     * so a bad value turns both checks off and leaves the date string null.
     */
    private static Calendar getClientExpirationDate2() {
        SmartChatEngine engine = SmartChatEngine.getInstance();
        String clientExpirationDateStr = engine.getPreferences().getString("configAcs_ACTIVATION_EXPIRY", NgnConfig.DEFAULT_ACTIVATION_EXPIRY);
        Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "getClientExpirationDate()  clientExpirationDateStr = "+clientExpirationDateStr);
        if (TextUtils.isEmpty(clientExpirationDateStr)) {
            Logger2.WARN("SmartChat:ClientVersionExpiryUtils", "getClientExpirationDate()  Error, NgnConfigurationEntry.ACTIVATION_EXPIRY is empty");
            return null;
        }
        // The Z is quoted, so it is matched as a literal character; it marks UTC, so the time is
        // read in UTC.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The Calendar keeps the device's default zone and only the parsed instant comes from UTC,
        // so comparisons with Calendar.getInstance() are by instant.
        Calendar clientExpirationDate = Calendar.getInstance();
        try {
            Date date = simpleDateFormat.parse(clientExpirationDateStr);
            clientExpirationDate.setTime(date);
        } catch (ParseException e) {
            Logger2.error("SmartChat:ClientVersionExpiryUtils", "Error parsing NgnConfigurationEntry.ACTIVATION_EXPIRY. simpleDateFormat="+
                    "yyyy-MM-dd'T'HH:mm:ss'Z'" + "   ACTIVATION_EXPIRY="+clientExpirationDateStr, e);
            clientExpirationDate = null;
        }

        return clientExpirationDate;
    }

    /**
     * Get the date when the version expiry warning popup was last displayed
     * @return string for date in format yyyy-MM-dd
     */
    public static String getExpiryPopupDisplayDate() {
        SmartChatEngine engine = SmartChatEngine.getInstance();
        return engine.getPreferences().getString("EXPIRY_POPUP_DISPLAY_DATE", NgnConfig.DEFAULT_EXPIRY_POPUP_DISPLAY_DATE);
    }

    /**
     * Formats the current date in the device's default zone, so "today" changes at local midnight.
     * The stored popup date must use this same yyyy-MM-dd form for the daily check to match.
     */
    public static String getTodayDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        return dateFormat.format(today);
    }

    /**
     * Returns the client version expiration date displayed in format "EEE, dd MMM yyyy"
     * @return date string or null
     */
    public static String getExpiryDateString() {
        // Day and month names use the default locale and the date uses the device's zone, so a UTC
        // expiry near midnight can show as the previous or next day locally.
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy");
        Calendar clientExpirationDate = getClientExpirationDate2();
        String dateStr = null;
        if (clientExpirationDate != null) {
            dateStr = df.format(clientExpirationDate.getTime());
        }
        return dateStr;
    }

    /**
     * Returns a VIEW intent for the upgrade page, or null when no installed activity can open it.
     * A configured custom site is used on its own. Otherwise the market: URI for this package is
     * tried first. If nothing handles it, the Play Store web page is tried with flags 0, which
     * counts any matching activity rather than only those in the default category.
     */
    private static Intent buildUpgradeIntent(Context context) {
        Logger2.DEBUG("SmartChat:ClientVersionExpiryUtils", "Custom upgrade = " + ConfigStore.Activation.isCustomUpgradeSite() +
                " Upgrade site = "+ConfigStore.Activation.getUpgradeSite());
        Intent myAppActivityIntent = null;

        if(ConfigStore.Activation.isCustomUpgradeSite()){
            Logger2.DEBUG("SmartChat:ClientVersionExpiryUtils", "Creating intent for "+ConfigStore.Activation.getUpgradeSite());
            Uri uri = Uri.parse(ConfigStore.Activation.getUpgradeSite());
            myAppActivityIntent = new Intent(Intent.ACTION_VIEW, uri);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(myAppActivityIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // Unlike the store path, a custom site that nothing resolves gets no second URI to
            // try.
            if (list == null || list.isEmpty()) {
                myAppActivityIntent = null;
                Logger2.WARN("SmartChat:ClientVersionExpiryUtils", "Can't find download site for upgrade");
            }
        } else {
            Logger2.DEBUG("SmartChat:ClientVersionExpiryUtils", "Creating intent for " + "market://details?id=" + context.getPackageName());
            myAppActivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id="
                            + context.getPackageName()));

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(myAppActivityIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list == null || list.isEmpty()) {
                Logger2.DEBUG("SmartChat:ClientVersionExpiryUtils", "Failed previous URL, trying " + "http://play.google.com/store/apps/details?id=" + context.getPackageName());
                myAppActivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://play.google.com/store/apps/details?id="
                                + context.getPackageName()));

                list = pm.queryIntentActivities(myAppActivityIntent, 0);
                if (list == null || list.isEmpty()) {
                    Logger2.WARN("SmartChat:ClientVersionExpiryUtils", "getPlayStoreActivityIntent() Can't find Play store activity or browser for package =  "
                            + context.getPackageName());
                    myAppActivityIntent = null;
                }
            }
        }
        if(myAppActivityIntent!=null) {
            // NEW_TASK lets the intent start from a non-activity context, such as the application
            // context behind the notifications. CLEAR_TOP with SINGLE_TOP reuses an instance of
            // the target already at the top of its task instead of stacking another.
            myAppActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return myAppActivityIntent;
    }

    /**
     * Used to determine if the client is still in the warning period before
     * client version expiration
     * @return true if current date is within 3 weeks before the client version expiry date
     */
    public static boolean isClientVersionExpiryWarningPeriod2() {
        // The window runs from 21 days before the expiry instant up to and including it. With
        // expiry 10 days away the result is true; 30 days away gives false; one minute past expiry
        // gives false.
        Calendar clientExpirationDate = getClientExpirationDate2();

        boolean isVersionExpiryWarningPeriod;

        if (clientExpirationDate == null) {
            Logger2.WARN("SmartChat:ClientVersionExpiryUtils", "isClientVersionExpiryWarningPeriod()  Error, clientExpirationDate is null");
            return false;
        }

        final Calendar now = Calendar.getInstance();

        if (now.after(clientExpirationDate)) {
            Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "isClientVersionExpiryWarningPeriod()  Current date is after the client version expiration date");
            isVersionExpiryWarningPeriod = false;
        } else {
            Calendar threeWeeksBeforeExpiry = (Calendar) clientExpirationDate.clone();
            // Calendar.DATE steps whole calendar days, so the window's start keeps the expiry's
            // time of day.
            threeWeeksBeforeExpiry.add(Calendar.DATE, -21);

            if (now.before(threeWeeksBeforeExpiry)) {
                Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "isClientVersionExpiryWarningPeriod()  Current date is before the client version expiration date");
                isVersionExpiryWarningPeriod = false;
            } else {
                Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "isClientVersionExpired()  Current date is within the client version warning period");
                isVersionExpiryWarningPeriod = true;
            }
        }

        return isVersionExpiryWarningPeriod;
    }

    /**
     * Used to determine if the client version is expired
     * @return true if the current date is after the client version expiration date
     */
    public static boolean isClientVersionExpired2() {
        // Expired means "not before the expiry instant", so at exactly that millisecond both this
        // check and the warning check return true. A null date counts as not expired, so an unset
        // preference never reports expired.
        Calendar clientExpirationDate = getClientExpirationDate2();

        boolean isVersionExpired;

        if (clientExpirationDate == null) {
            Logger2.WARN("SmartChat:ClientVersionExpiryUtils", "isClientVersionExpired()  Error, clientExpirationDate is null");
            return false;
        }

        final Calendar now = Calendar.getInstance();

        if (now.before(clientExpirationDate)) {
            Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "isClientVersionExpired()  Current date is before the client version expiration date");
            isVersionExpired = false;
        } else {
            Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "isClientVersionExpired()  Current date is after the client version expiration date");
            isVersionExpired = true;
        }

        return isVersionExpired;
    }

    /**
     * Decides whether or not to invoke the warning popup
     * @return true if the warning pop-up should be launched
     */
    public static boolean shouldShowWarningPopup() {
        // Looks only at whether the popup was shown today, not at the warning period or the
        // expiry, so it returns true even when no expiry is stored.
        boolean should = !ClientVersionExpiryUtils.haveShownWarningPopupToday2();

        return should;
    }

    public static void showExpiryNotification() {
        NotificationManager notificationManager = getNotificationManager();
        // Uses the application context, so no activity is needed to post the notification.
        Notification notification = buildExpiryNotification(SmartChatApplication.getContext());
        notificationManager.notify(notificationId, notification);
    }

    public static void showVersionUpdateNotification() {
        NotificationManager notificationManager = getNotificationManager();
        Notification notification = buildVersionUpdateNotification(SmartChatApplication.getContext());
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Save the given popup display date to preferences.
     */
    public static void setExpiryPopupDisplayDate(String date) {
        SmartChatEngine engine = SmartChatEngine.getInstance();
        Preferences preferences = engine.getPreferences();

        // Stores the string as given. haveShownWarningPopupToday2 compares it case-insensitively
        // with getTodayDate, so passing getTodayDate() marks the popup as shown today.
        preferences.putString("EXPIRY_POPUP_DISPLAY_DATE", date);

        preferences.commit();
    }

    public static Notification buildExpiryNotification(Context context) {
        CharSequence notificationText = context.getString(R.string.notification_expire_message_38);
        return ClientVersionExpiryUtils.buildNotification(context, notificationText.toString());
    }

    public static Notification buildVersionUpdateNotification(Context context) {
        // The expiry date is appended after a space, so this text depends on
        // getClientExpirationDate2 as well as on the string resource.
        final String message = context.getString(R.string.notification_version_update_message) +" "+ getExpiryDateString();
        return ClientVersionExpiryUtils.buildNotification(context, message);
    }

    public static AlertDialog createVersionExpiryWarningPopup(final Context context) {
        Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "createVersionExpiryWarningPopUp()");

        // Cancelable: Back and the Cancel button both just close it. Neither button records the
        // display date; that must be done by whoever shows the dialog.
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_ello_38))
                .setMessage(context.getString(R.string.version_update_message_38) + " " + getExpiryDateString() + " " + context.getString(R.string.version_update_message_39))
                .setPositiveButton(R.string.update_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                startPlayStoreActivity2(context);
                            }
                        })
                .setNegativeButton(R.string.cancel_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setCancelable(true)
                .create();

        return alert;
    }

    private static Notification buildNotification(Context context, String notificationText) {
        Notification.Builder notificationBuidler = null;

        // The icon comes from the com.rbbn.wfc R class, while the title and text strings come from
        // this package's R.
        int icon = com.rbbn.wfc.R.drawable.status_notification_wificall_red;
        Intent upgradeIntent = buildUpgradeIntent(context);

        // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent in place rather than
        // keeping its old extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, upgradeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing, so the user cannot swipe it away; it stays until cancelExpiryNotification
        // cancels notificationId.
        notificationBuidler = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.update_ello_38)).setContentText(notificationText)
                .setSmallIcon(icon).setContentIntent(contentIntent).setOngoing(true);

        // From API 26 every notification needs a channel. The channel id set here is the
        // application's package name, and createNotificationChannel2 is called just before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            SmartChatNotifications.createNotificationChannel2() ;
            notificationBuidler.setCategory(Notification.CATEGORY_SERVICE);
            String channelID =SmartChatApplication.getContext().getPackageName();
            notificationBuidler.setChannelId(channelID);

        }
        Notification notification = notificationBuidler.build();
        return notification;
    }

    private static void startPlayStoreActivity2(Context context) {
        try {
            // The upgrade intent is rebuilt on each tap, so a changed upgrade site is picked up
            // without recreating the dialog. Only ActivityNotFoundException is caught.
            context.startActivity(buildUpgradeIntent(context));

        } catch (ActivityNotFoundException e) {
            Logger2.INFO("SmartChat:ClientVersionExpiryUtils",
                    "startPlayStoreActivity() Can't open Play store activity or browser for package =  "
                            + context.getPackageName());
        }
    }

    /**
     * Used to determine if the warning popup has already been shown today. If true do not show it again.
     * @return true if the pop up has been shown already today.
     */
    public static boolean haveShownWarningPopupToday2() {

        String popupDisplayDate = getExpiryPopupDisplayDate();
        boolean haveShownWarningPopupToday;

        // An empty stored value means the popup has never been recorded.
        if (TextUtils.isEmpty(popupDisplayDate)) {
            // We have not shown the popup yet
            Logger2.WARN("SmartChat:ClientVersionExpiryUtils", "haveShownWarningPopupToday()  popupDisplayDate is empty");
            haveShownWarningPopupToday = false;
        } else {
            String today = getTodayDate();
            // Any stored date other than today, earlier or later, counts as not shown, so moving
            // the device clock to another day lets the popup show again.
            if (!popupDisplayDate.equalsIgnoreCase(today)) {
                Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "haveShownWarningPopupToday()  false");
                haveShownWarningPopupToday = false;
            }
            else {
                Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "haveShownWarningPopupToday()  true");
                haveShownWarningPopupToday = true;
            }
        }
        return haveShownWarningPopupToday;
    }


    public static AlertDialog createClientVersionExpiredPopup2(final Context context) {
        Logger2.ERROR("SmartChat:ClientVersionExpiryUtils", "createClientVersionExpiredPopup()");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Not cancelable and with only an Update button, so Back and outside taps don't close it.
        // The one button both dismisses it and opens the upgrade page.
        alertDialogBuilder.setTitle(R.string.update_ello_38)
                .setMessage(R.string.deadline_expire_message_38)
                .setCancelable(false)
                .setPositiveButton(R.string.update_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                dialogInterface.dismiss();
                                startPlayStoreActivity2(context);
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }


    public static void cancelExpiryNotification() {
        NotificationManager notificationManager = getNotificationManager();

        notificationManager.cancel(notificationId);
    }

    private static NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) SmartChatApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

}
