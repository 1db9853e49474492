/*
 * An SMS as the app's store holds it, with its thread, group and contact ids, several text fields
 * and status counters. It is passed through a Parcel field by field.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An SMS row of the app's message store.
 */
public class NgnEventSMS implements Parcelable {
	public int id;
	public int msgId;
	public int threadId;
	public int groupId;
	public int contactId;
	public String number;
	public String address;
	public String remoteParty;
	public String body;
	public String content;
	public String smsText;
	public String service;
	public long timestamp;
	public int status;
	public int readStatus;
	public int read;
	public int direction;
	public int locked;
	public int priority;
	public int messageType;
	public int eventType;
	public int smsPath;
	public int simSlot;
	public int retryCount;
	public int unreadCount;

	public static final Parcelable.Creator<NgnEventSMS> CREATOR = new Parcelable.Creator<NgnEventSMS>() {
		public NgnEventSMS createFromParcel(Parcel in) {
			return new NgnEventSMS(in);
		}

		// Gives Parcel an array of the requested size for this type.
		public NgnEventSMS[] newArray(int size) {
			return new NgnEventSMS[size];
		}
	};

	public NgnEventSMS() {
	}

	/**
	 * A Parcel carries no field names, so a field added on only one side shifts every later value.
	 * The many adjacent ints and strings would then take each other's values without any error.
	 */
	private NgnEventSMS(Parcel in) {
		id = in.readInt();
		msgId = in.readInt();
		threadId = in.readInt();
		groupId = in.readInt();
		contactId = in.readInt();
		number = in.readString();
		address = in.readString();
		remoteParty = in.readString();
		body = in.readString();
		content = in.readString();
		smsText = in.readString();
		service = in.readString();
		// timestamp is read as a long at this point because it is written as one at the same
		// point. Reading it as an int would misalign all the fields after it.
		timestamp = in.readLong();
		status = in.readInt();
		readStatus = in.readInt();
		read = in.readInt();
		direction = in.readInt();
		locked = in.readInt();
		priority = in.readInt();
		messageType = in.readInt();
		eventType = in.readInt();
		smsPath = in.readInt();
		simSlot = in.readInt();
		retryCount = in.readInt();
		unreadCount = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(msgId);
		dest.writeInt(threadId);
		dest.writeInt(groupId);
		dest.writeInt(contactId);
		dest.writeString(number);
		dest.writeString(address);
		dest.writeString(remoteParty);
		dest.writeString(body);
		dest.writeString(content);
		dest.writeString(smsText);
		dest.writeString(service);
		dest.writeLong(timestamp);
		dest.writeInt(status);
		dest.writeInt(readStatus);
		dest.writeInt(read);
		dest.writeInt(direction);
		dest.writeInt(locked);
		dest.writeInt(priority);
		dest.writeInt(messageType);
		dest.writeInt(eventType);
		dest.writeInt(smsPath);
		dest.writeInt(simSlot);
		dest.writeInt(retryCount);
		dest.writeInt(unreadCount);
	}

	@Override
	public int describeContents() {
		// 0 because the message holds no file descriptors.
		return 0;
	}
}
