package com.selnevan.ello.registration;

import android.content.Context;

/**
 * Keeps the context the registration rules were loaded in.
 */
public class RegistrationTracker {

    private final Context context;

    public RegistrationTracker(Context context) {
        this.context = context;
    }
}
