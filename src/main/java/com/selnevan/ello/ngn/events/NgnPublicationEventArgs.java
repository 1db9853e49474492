/*
 * Carries one publication event inside an intent as a Parcelable, rebuilt through CREATOR and the
 * base constructor's readFromParcel. The fields travel as id, event type name, SIP code and
 * phrase, and both methods must keep that order.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A publication event: session id, event type, SIP code and phrase.
 */
public class NgnPublicationEventArgs extends NgnEventArgs {
	public static final String ACTION_PUBLICATION_EVENT = "SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT";

	private long sessionId;
	private PublicationEventType eventType;
	private short sipCode;
	private String phrase;

	public NgnPublicationEventArgs(long sessionId, PublicationEventType eventType, short sipCode, String phrase) {
		this.sessionId = sessionId;
		this.eventType = eventType;
		this.sipCode = sipCode;
		this.phrase = phrase;
	}

	protected NgnPublicationEventArgs(Parcel in) {
		// readFromParcel runs before this class's field initializers, so a field with an
		// initializer would lose the value read.
		super(in);
	}

	public static final Parcelable.Creator<NgnPublicationEventArgs> CREATOR = new Parcelable.Creator<NgnPublicationEventArgs>() {
		public NgnPublicationEventArgs createFromParcel(Parcel in) {
			return new NgnPublicationEventArgs(in);
		}

		public NgnPublicationEventArgs[] newArray(int size) {
			return new NgnPublicationEventArgs[size];
		}
	};

	public long getSessionId() {
		return sessionId;
	}

	public PublicationEventType getEventType() {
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
		eventType = Enum.valueOf(PublicationEventType.class, in.readString());
		// The code is sent as an int and cast back, so any short round trips unchanged; for
		// example, 200 returns as 200.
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
