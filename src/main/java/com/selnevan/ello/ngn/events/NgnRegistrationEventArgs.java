/*
 * Carries one registration event inside an intent as a Parcelable, rebuilt through CREATOR and the
 * base constructor's readFromParcel. The fields travel as id, status name, SIP code and phrase,
 * and both methods must keep that order.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A registration event: session id, event type, SIP code and phrase.
 */
public class NgnRegistrationEventArgs extends NgnEventArgs {
	public static final String ACTION_REGISTRATION_CHANGED = "SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED";

	private long sessionId;
	private RegistrationStatus eventType;
	private short sipCode;
	private String phrase;

	public NgnRegistrationEventArgs(long sessionId, RegistrationStatus eventType, short sipCode, String phrase) {
		this.sessionId = sessionId;
		this.eventType = eventType;
		this.sipCode = sipCode;
		this.phrase = phrase;
	}

	protected NgnRegistrationEventArgs(Parcel in) {
		// readFromParcel runs before this class's field initializers, so adding an initializer to
		// a field would overwrite the value read.
		super(in);
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(in);
		}

		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};

	public long getSessionId() {
		return sessionId;
	}

	public RegistrationStatus getEventType() {
		return eventType;
	}

	public short getSipCode() {
		return sipCode;
	}

	public String getPhrase() {
		return phrase;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		sessionId = in.readLong();
		eventType = Enum.valueOf(RegistrationStatus.class, in.readString());
		// The code is sent as an int and cast back, so any short round trips unchanged; for
		// example, 404 returns as 404.
		sipCode = (short) in.readInt();
		phrase = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sessionId);
		// eventType must be non-null, since toString is called on it.
		dest.writeString(eventType.toString());
		dest.writeInt(sipCode);
		dest.writeString(phrase);
	}
}
