/*
 * A voice-chat call's date, type, category, number, duration and status, passed through a Parcel
 * in one fixed field order.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A voice-chat call row of the app's call store.
 */
public class NgnEventVoiceChat implements Parcelable {
	public long date;
	public int callType;
	public int callCategory;
	public String phoneNumber;
	public long duration;
	public int status;

	public static final Parcelable.Creator<NgnEventVoiceChat> CREATOR = new Parcelable.Creator<NgnEventVoiceChat>() {
		public NgnEventVoiceChat createFromParcel(Parcel in) {
			return new NgnEventVoiceChat(in);
		}

		public NgnEventVoiceChat[] newArray(int size) {
			return new NgnEventVoiceChat[size];
		}
	};

	public NgnEventVoiceChat() {
	}

	/**
	 * Reads date, callType, callCategory, phoneNumber, duration and status in the order they were
	 * written. The two longs, three ints and one string must keep their places, or values land in
	 * the wrong fields.
	 */
	private NgnEventVoiceChat(Parcel in) {
		date = in.readLong();
		callType = in.readInt();
		callCategory = in.readInt();
		phoneNumber = in.readString();
		duration = in.readLong();
		status = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(date);
		dest.writeInt(callType);
		dest.writeInt(callCategory);
		dest.writeString(phoneNumber);
		dest.writeLong(duration);
		dest.writeInt(status);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
