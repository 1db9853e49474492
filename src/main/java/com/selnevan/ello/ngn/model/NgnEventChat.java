/*
 * A chat message that can be passed in a Parcel. The private constructor reads the fields in
 * exactly the order writeToParcel writes them, so a field added to one must be added at the same
 * place in the other, or every later field reads shifted.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat message row of the app's message store.
 */
public class NgnEventChat implements Parcelable {
	public int messageId;
	public int groupId;
	public String number;
	public String body;
	public long timestamp;
	public long networkTimestamp;
	public int status;
	public int readStatus;
	public int direction;
	public int retryCount;
	public boolean deliveryRequired;
	public boolean deliverySent;
	public boolean displayedRequired;
	public boolean displayedSent;

	public static final Parcelable.Creator<NgnEventChat> CREATOR = new Parcelable.Creator<NgnEventChat>() {
		public NgnEventChat createFromParcel(Parcel in) {
			return new NgnEventChat(in);
		}

		// Used by Parcel to build arrays of this type; the slots start null.
		public NgnEventChat[] newArray(int size) {
			return new NgnEventChat[size];
		}
	};

	public NgnEventChat() {
	}

	private NgnEventChat(Parcel in) {
		messageId = in.readInt();
		groupId = in.readInt();
		number = in.readString();
		body = in.readString();
		timestamp = in.readLong();
		networkTimestamp = in.readLong();
		status = in.readInt();
		readStatus = in.readInt();
		direction = in.readInt();
		retryCount = in.readInt();
		// Each flag travels as an int: it is written as 1 or 0, and any nonzero value reads back
		// as true.
		deliveryRequired = in.readInt() != 0;
		deliverySent = in.readInt() != 0;
		displayedRequired = in.readInt() != 0;
		displayedSent = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(messageId);
		dest.writeInt(groupId);
		dest.writeString(number);
		dest.writeString(body);
		dest.writeLong(timestamp);
		dest.writeLong(networkTimestamp);
		dest.writeInt(status);
		dest.writeInt(readStatus);
		dest.writeInt(direction);
		dest.writeInt(retryCount);
		dest.writeInt(deliveryRequired ? 1 : 0);
		dest.writeInt(deliverySent ? 1 : 0);
		dest.writeInt(displayedRequired ? 1 : 0);
		dest.writeInt(displayedSent ? 1 : 0);
	}

	@Override
	public int describeContents() {
		// 0 because none of the fields is a file descriptor.
		return 0;
	}
}
