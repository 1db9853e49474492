/*
 * Carries one subscription event inside an intent as a Parcelable, rebuilt through CREATOR and the
 * base constructor's readFromParcel. The fields travel as id, event type name, SIP code, phrase,
 * NOTIFY body, content type and subscribe type name. The write and read order must match.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.call.NgnSubscriptionSession.SubscribeType;

/**
 * A subscription event: session id, event type, SIP code, phrase, the NOTIFY body and its content
 * type, and what the subscription is for.
 */
public class NgnSubscriptionEventArgs extends NgnEventArgs {
	public static final String ACTION_SUBSCRIBTION_EVENT = "SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT";
	/**
	 * This is the same key as EXTRA_EMBEDDED.
	 */
	public static final String EXTRA_ARGS = EXTRA_EMBEDDED;

	private long sessionId;
	private SubscriptionEventType eventType;
	private short sipCode;
	private String phrase;
	private byte[] content;
	private String contentType;
	private SubscribeType subscribeType;

	public NgnSubscriptionEventArgs(long sessionId, SubscriptionEventType eventType, short sipCode, String phrase,
			byte[] content, String contentType, SubscribeType subscribeType) {
		this.sessionId = sessionId;
		this.eventType = eventType;
		this.sipCode = sipCode;
		this.phrase = phrase;
		this.content = content;
		this.contentType = contentType;
		this.subscribeType = subscribeType;
	}

	protected NgnSubscriptionEventArgs(Parcel in) {
		// readFromParcel runs before this class's field initializers, so the fields must stay
		// without initializers or the values read would be overwritten.
		super(in);
	}

	public static final Parcelable.Creator<NgnSubscriptionEventArgs> CREATOR = new Parcelable.Creator<NgnSubscriptionEventArgs>() {
		public NgnSubscriptionEventArgs createFromParcel(Parcel in) {
			return new NgnSubscriptionEventArgs(in);
		}

		public NgnSubscriptionEventArgs[] newArray(int size) {
			return new NgnSubscriptionEventArgs[size];
		}
	};

	public long getSessionId() {
		return sessionId;
	}

	public SubscriptionEventType getEventType() {
		return eventType;
	}

	public short getSipCode() {
		return sipCode;
	}

	public String getPhrase() {
		return phrase;
	}

	public byte[] getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public SubscribeType getSubscribeType() {
		return subscribeType;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		sessionId = in.readLong();
		eventType = Enum.valueOf(SubscriptionEventType.class, in.readString());
		// The code is sent as an int and cast back, so any short round trips unchanged.
		sipCode = (short) in.readInt();
		phrase = in.readString();
		// A null body was written as a null array, and createByteArray returns null for it, so an
		// event without a body keeps null content.
		content = in.createByteArray();
		contentType = in.readString();
		// The name must match a SubscribeType constant, or valueOf throws.
		subscribeType = Enum.valueOf(SubscribeType.class, in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sessionId);
		dest.writeString(eventType.toString());
		dest.writeInt(sipCode);
		dest.writeString(phrase);
		dest.writeByteArray(content);
		dest.writeString(contentType);
		// Unlike the media type in call events, a null subscribe type has no default here;
		// toString is called on it, so it must be set before writing.
		dest.writeString(subscribeType.toString());
	}
}
