/*
 * Takes part in the system in-call flow: each added call opens PhoneActivity with the call's
 * handle as intent data, which PhoneActivity passes to its dialer tab.
 */
package com.ixvolia.ello.phone;

import android.content.Intent;
import android.telecom.Call;
import android.telecom.InCallService;

public class PhoneService extends InCallService {

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        Intent inCallIntent = new Intent(this, PhoneActivity.class)
                .setData(call.getDetails().getHandle());
        // A Service has no activity task of its own, so NEW_TASK is required to start an activity.
        inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(inCallIntent);
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
    }
}
