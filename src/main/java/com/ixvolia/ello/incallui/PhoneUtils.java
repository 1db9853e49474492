/*
 * Launches the platform's dial or call screens from the application context instead of from an
 * activity. startNewCall opens the dial screen marked for adding a call. handoutCall places a call
 * to one number with gateway extras naming this app and a second number, first narrowing the
 * handlers so it can target just one. Both report whether an activity was found.
 */
package com.ixvolia.ello.incallui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.activation.Log2.Logger2;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtils {

    /**
     * Returns true once the dial screen is launched, and false after logging when no activity
     * handles ACTION_DIAL.
     */
    static boolean startNewCall(CallModeler callModeler) {
        Logger2.info("SmartChat:PhoneUtils", "startNewCall");
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // NEW_TASK is needed because the launch goes through the application context, which has no
        // task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("add_call_mode", true);
        try {
            SmartChatApplication.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger2.error("SmartChat:PhoneUtils", "Activity for adding calls isn't found.");
            return false;
        }
    }

    public static boolean handoutCall(String number, String stn) {
        Logger2.debug("SmartChat:PhoneUtils", "handoutCall : number : " + number + " stn : " + stn);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These extras attach this app's package, and stn as a tel: URI, for whichever activity
        // handles the call.
        intent.putExtra("com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE", SmartChatApplication.getContext().getPackageName());
        intent.putExtra("com.android.phone.extra.GATEWAY_URI", "tel:" + stn);
        List<ResolveInfo> possibleApps = new ArrayList<ResolveInfo>();
        PackageManager pm = SmartChatApplication.getContext().getPackageManager();
        // Only the handlers left after dropping packages whose lowercased names contain any of
        // four listed substrings count as candidates.
        List<ResolveInfo> l = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : l)
        {
            Logger2.debug("SmartChat:PhoneUtils", "Action call responder package name = " + ri.activityInfo.packageName);

            // Skip third-party calling apps
            if (ri.activityInfo.packageName.toLowerCase().contains("skype") ||
                ri.activityInfo.packageName.toLowerCase().contains("whatsapp") ||
                ri.activityInfo.packageName.toLowerCase().contains("talkatone") ||
                ri.activityInfo.packageName.toLowerCase().contains("dingtone")) {
                continue;
            }
            possibleApps.add(ri);
        }
        // With exactly one candidate the intent is pinned to it; for example, three resolvers with
        // two filtered out leaves one, and the call goes straight there. With zero or several
        // candidates the intent stays implicit and the system resolves it among all handlers.
        if (possibleApps.size() == 1)
        {
            ActivityInfo activity = possibleApps.get(0).activityInfo;
            String sPackage = activity.packageName;
            String sName = activity.name;
            intent.setComponent(new ComponentName(sPackage, sName));
            Logger2.debug("SmartChat:PhoneUtils", "launching ACTION_CALL with package = " + sPackage + " " + sName);
        }

        // Returns false only when startActivity finds no activity for the intent.
        try {
            SmartChatApplication.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger2.error("SmartChat:PhoneUtils", "Activity for placing calls isn't found.");
            return false;
        }
    }
}
