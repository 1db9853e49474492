/*
 * Carries one SIP MESSAGE event inside an intent as a Parcelable, rebuilt through CREATOR and the
 * base constructor's readFromParcel. The fields travel in this order: id, result type name,
 * phrase, payload bytes, content type. writeToParcel and readFromParcel must keep that same order.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A SIP MESSAGE event: session id, outcome, phrase, payload and its content type.
 */
public class NgnMessagingEventArgs extends NgnEventArgs {
	public static final String ACTION_MESSAGING_EVENT = "SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT";
	/**
	 * This is the same key as EXTRA_EMBEDDED, so both names reach the same extra.
	 */
	public static final String EXTRA_ARGS = EXTRA_EMBEDDED;

	private long sessionId;
	private MessagingResultType eventType;
	private String phrase;
	private byte[] payload;
	private String contentType;

	public NgnMessagingEventArgs(long sessionId, MessagingResultType eventType, String phrase, byte[] payload,
			String contentType) {
		this.sessionId = sessionId;
		this.eventType = eventType;
		this.phrase = phrase;
		this.payload = payload;
		this.contentType = contentType;
	}

	protected NgnMessagingEventArgs(Parcel in) {
		// readFromParcel runs from the base constructor before any field initializer here, so
		// fields must stay without initializers.
		super(in);
	}

	public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
		public NgnMessagingEventArgs createFromParcel(Parcel in) {
			return new NgnMessagingEventArgs(in);
		}

		public NgnMessagingEventArgs[] newArray(int size) {
			return new NgnMessagingEventArgs[size];
		}
	};

	public long getSessionId() {
		return sessionId;
	}

	public MessagingResultType getEventType() {
		return eventType;
	}

	public String getPhrase() {
		return phrase;
	}

	public byte[] getPayload() {
		return payload;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		sessionId = in.readLong();
		eventType = Enum.valueOf(MessagingResultType.class, in.readString());
		phrase = in.readString();
		// When a null array was written, createByteArray returns null, so a null payload survives
		// the round trip.
		payload = in.createByteArray();
		contentType = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sessionId);
		// eventType must be non-null when written, because toString is called on it.
		dest.writeString(eventType.toString());
		dest.writeString(phrase);
		dest.writeByteArray(payload);
		dest.writeString(contentType);
	}
}
