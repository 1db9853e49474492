package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixvolia.ello.activation.ui.ActivationStartActivity;
import com.selnevan.ello.activation.Log2.Logger2;

/**
 * Where notification taps and the launchers go when the app can't open the screen asked for:
 * with an expired activation token the user activates again, otherwise the messaging launcher
 * brings the app forward through its gates.
 */
public class HandleNotificationClick extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent target;
        if (UiUtils.isTokenExpired()) {
            Logger2.info("SmartChat:HandleNotificationClick", "Token expired: re-activation");
            target = new Intent(this, ActivationStartActivity.class);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            target = new Intent(this, MessagesLauncher.class);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(target);
        finish();
    }
}
