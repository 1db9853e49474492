/*
 * Finds which installed activities handle contact picking, dialing and SMS sending, so tutorial
 * screens can show those apps' icons. Each public method builds an intent and queries the
 * PackageManager for default-category matches through the application instance. It returns an
 * ActivityInfo, or null when nothing fits. resolveDialerApp can fall back to resolveContactPicker.
 * resolveDefaultMessagingApp filters its matches by the system default SMS package, or else by
 * skipping this app's own package.
 */
package com.ixvolia.ello.ui.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2.Logger;

import java.util.List;

public class ActivityResolver {

    public static ActivityInfo resolveContactPicker()
    {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        return resolveActivity(SmartChatApplication.getInstance(), intent);
    }

    public static ActivityInfo resolveDefaultMessagingApp()
    {
        Context context = SmartChatApplication.getInstance();
        // The fixed smsto: URI only makes the query match activities that send SMS; the intent is
        // built for the query and not started here.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5555551234"));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(resolveInfoList == null)
        {
            throw new IllegalStateException("No messaging apps found. Intent="+intent.toString());
        }

        // The own package name serves twice: to tell whether this app is the default SMS app, and
        // to skip its own activity when choosing another one.
        String packageName = SmartChatApplication.getInstance().getPackageName();
        if(Build.VERSION.SDK_INT >= 19) {
            String defaultSms = Telephony.Sms.getDefaultSmsPackage(SmartChatApplication.getInstance());

            // When another app is the default, only that app's activity can be returned; if the
            // default package is not among the matches, the result is null.
            if (!packageName.equals(defaultSms)) {
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    if (resolveInfo.activityInfo.packageName.equals(defaultSms)) {
                        return resolveInfo.activityInfo;
                    }
                }

                // The default SMS package is not among the resolved activities
                return null;
            }

            // Here this app is itself the default, so the first match from another package wins,
            // such as a stock messaging app listed after this one.
            return pickPreferredActivity(resolveInfoList, packageName);
        }
        else
        {
            // Below API 19 there is no default SMS package to compare against, so the choice falls
            // to pickPreferredActivity alone.
            return pickPreferredActivity(resolveInfoList, packageName);
        }
    }


    public static ActivityInfo resolveDialerApp()
    {
        // Without data, the dial intent matches activities that open an empty dialer.
        Intent intent = new Intent(Intent.ACTION_DIAL);

        // On Huawei devices, resolve the contacts dialer activity directly,
        //  falling back to the contact picker
        if("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            // ACTION_MAIN with an explicit class name resolves to that one component, and a null
            // result means it is not installed.
            intent.setAction(Intent.ACTION_MAIN);
            intent.setClassName("com.android.contacts", "com.android.contacts.activities.DialtactsActivity");
            ActivityInfo activityInfo = resolveActivity(SmartChatApplication.getInstance(), intent);
            if(activityInfo != null)
                return activityInfo;
            else
                return resolveContactPicker();
        }
        else {
            return resolveActivity(SmartChatApplication.getInstance(), intent);
        }
    }

    /**
     * Returns the first ActivityInfo in the order PackageManager reports, or null when the query
     * finds nothing; both the single-match and multiple-match branches take index 0.
     */
    public static ActivityInfo resolveActivity(Context context, Intent intent)
    {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo activityInfo = null;

        if(resolveInfoList == null || resolveInfoList.size() == 0)
        {
            Logger.debug("SmartChat:PackageUtils", "queryIntentActivities returned null list");
            return activityInfo;
        }
        else if(resolveInfoList.size() == 1)
        {
            activityInfo = resolveInfoList.get(0).activityInfo;
        }
        else
        {
           activityInfo = resolveInfoList.get(0).activityInfo;
        }

        return activityInfo;
    }

    // Returns the only activity, or else the first one outside the given package
    private static ActivityInfo pickPreferredActivity(List<ResolveInfo> resolveInfoList,
                                                      String packageName) {
        // Example: with own package P, [P] returns P's activity because the list has one entry,
        // [P, Q] returns Q, and [P, P] or an empty list returns null.
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfoList.size() == 1 || !resolveInfo.activityInfo.packageName.equals(packageName)) {
                return resolveInfo.activityInfo;
            }
        }
        return null;
    }
}
