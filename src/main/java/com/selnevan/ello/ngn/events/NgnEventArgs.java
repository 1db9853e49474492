package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the event arguments the SIP service broadcasts; they travel in the intent extra
 * EXTRA_EMBEDDED.
 */
public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = "SmartChat:NgnEventArgs.EXTRA_EMBEDDED";
	public static final String EXTRA_EVENT_ARGS = EXTRA_EMBEDDED;

	protected NgnEventArgs() {
	}

	protected NgnEventArgs(Parcel in) {
		readFromParcel(in);
	}

	protected abstract void readFromParcel(Parcel in);

	@Override
	public int describeContents() {
		return 0;
	}
}
