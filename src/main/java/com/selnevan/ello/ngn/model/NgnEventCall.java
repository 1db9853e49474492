package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A call-log row: a cellular call mirrored from the system call log, or a Wi-Fi call the app
 * logged itself.
 */
public class NgnEventCall implements Parcelable {
	public int id;
	public int callId;
	public String number;
	public long date;
	public long duration;
	/** 1 incoming, 2 outgoing, 3 missed (system call-log types). */
	public int type;
	/** 1 read, 0 new. */
	public int read;
	public int status;
	public int callType;
	public int ipCallType;
	public int eventId;
	/** 1 a cellular call (from the system call log), 2 a Wi-Fi call. */
	public int callPath;
	public int unreadCount;

	public static final Parcelable.Creator<NgnEventCall> CREATOR = new Parcelable.Creator<NgnEventCall>() {
		public NgnEventCall createFromParcel(Parcel in) {
			return new NgnEventCall(in);
		}

		public NgnEventCall[] newArray(int size) {
			return new NgnEventCall[size];
		}
	};

	public NgnEventCall() {
	}

	private NgnEventCall(Parcel in) {
		id = in.readInt();
		callId = in.readInt();
		number = in.readString();
		date = in.readLong();
		duration = in.readLong();
		type = in.readInt();
		read = in.readInt();
		status = in.readInt();
		callType = in.readInt();
		ipCallType = in.readInt();
		eventId = in.readInt();
		callPath = in.readInt();
		unreadCount = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(callId);
		dest.writeString(number);
		dest.writeLong(date);
		dest.writeLong(duration);
		dest.writeInt(type);
		dest.writeInt(read);
		dest.writeInt(status);
		dest.writeInt(callType);
		dest.writeInt(ipCallType);
		dest.writeInt(eventId);
		dest.writeInt(callPath);
		dest.writeInt(unreadCount);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
