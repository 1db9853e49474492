package com.selnevan.ello.util;

import android.content.Intent;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.AppContext;

/**
 * Application-wide state of the activation: whether an activation is still pending, the coupon
 * validity the provisioning gave (in days), and leaving the application when activation fails
 * for good.
 */
public class AppManager {

    private static AppManager instance;

    private volatile boolean pendingActivation = true;

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void setPendingActivation(boolean pending) {
        pendingActivation = pending;
    }

    public boolean isPendingActivation() {
        return pendingActivation;
    }

    /** The stored coupon validity in days, or defaultDays when the provisioning gave none. */
    public long getCouponValidity(long defaultDays) {
        return SmartChatEngine.getInstance().getPreferences().getLong("COUPON_VALIDITY", defaultDays);
    }

    /** Closes every activation screen (they all listen for this broadcast). */
    public void exitApplication() {
        AppContext.getContext().sendBroadcast(
                new Intent("com.selnevan.ello.INTENT_FINISH_SERVICE_ACTIVATION_START"));
    }
}
