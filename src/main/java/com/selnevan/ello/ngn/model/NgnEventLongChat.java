/*
 * A long chat message, with its content type and the path of its data, passed through a Parcel by
 * writing every field in a fixed order and reading it back in the same order.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A long chat message (a file or large body) row of the app's message store.
 */
public class NgnEventLongChat implements Parcelable {
	public int messageId;
	public int groupId;
	public String number;
	public String body;
	public String contentType;
	public String dataPath;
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

	/**
	 * Parcel calls createFromParcel to rebuild a message and newArray to make arrays of it.
	 */
	public static final Parcelable.Creator<NgnEventLongChat> CREATOR = new Parcelable.Creator<NgnEventLongChat>() {
		public NgnEventLongChat createFromParcel(Parcel in) {
			return new NgnEventLongChat(in);
		}

		public NgnEventLongChat[] newArray(int size) {
			return new NgnEventLongChat[size];
		}
	};

	public NgnEventLongChat() {
	}

	/**
	 * The order here must match writeToParcel field for field. body, contentType and dataPath are
	 * all strings, so a swap would not fail but would quietly put one into another.
	 */
	private NgnEventLongChat(Parcel in) {
		messageId = in.readInt();
		groupId = in.readInt();
		number = in.readString();
		body = in.readString();
		contentType = in.readString();
		dataPath = in.readString();
		timestamp = in.readLong();
		networkTimestamp = in.readLong();
		status = in.readInt();
		readStatus = in.readInt();
		direction = in.readInt();
		retryCount = in.readInt();
		// Each flag is an int on the wire: 1 or 0 when written, and any nonzero value reads as
		// true.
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
		dest.writeString(contentType);
		dest.writeString(dataPath);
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
		// 0 because no field is a file descriptor.
		return 0;
	}
}
