/*
 * A deferred message's number, data and size, carried through a Parcel as two strings and an int.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A deferred message row of the app's message store: number, data and its size.
 */
public class NgnEventDeferred implements Parcelable {
	public String number;
	public String data;
	public int size;

	public static final Parcelable.Creator<NgnEventDeferred> CREATOR = new Parcelable.Creator<NgnEventDeferred>() {
		public NgnEventDeferred createFromParcel(Parcel in) {
			return new NgnEventDeferred(in);
		}

		public NgnEventDeferred[] newArray(int size) {
			return new NgnEventDeferred[size];
		}
	};

	public NgnEventDeferred() {
	}

	/**
	 * Reads number, data and size in the order writeToParcel writes them; swapping the two strings
	 * on one side would put data into number without any error.
	 */
	private NgnEventDeferred(Parcel in) {
		number = in.readString();
		data = in.readString();
		size = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeString(data);
		// size is copied as given, not worked out from data.
		dest.writeInt(size);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
