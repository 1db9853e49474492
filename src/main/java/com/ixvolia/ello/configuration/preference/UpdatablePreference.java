package com.ixvolia.ello.configuration.preference;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

/**
 * A configuration preference that edits its value in a dialog of its own; the engineering menu
 * asks it to show that dialog over the preference fragment, which gets the result back.
 */
public interface UpdatablePreference
{
    PreferenceDialogFragmentCompat showDialogFragment(@NonNull Fragment prefFragment, int requestCode);
}
