/*
 * Carries one call event inside an intent as a Parcelable. The public constructor fills the fields
 * for sending, and CREATOR rebuilds an instance through the base constructor, which calls
 * readFromParcel. The write and read order must match: id, event type name, media type name,
 * phrase.
 */
package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.media.MediaType;

/**
 * A call event: session id, event type, media and the SIP phrase.
 */
public class NgnInviteEventArgs extends NgnEventArgs {
	public static final String ACTION_INVITE_EVENT = "SmartChat:NgnInviteEventArgs.ACTION_INVITE_EVENT";

	private long sessionId;
	private NgnInviteEventType eventType;
	private MediaType mediaType;
	private String phrase;

	public NgnInviteEventArgs(long sessionId, NgnInviteEventType eventType, MediaType mediaType, String phrase) {
		this.sessionId = sessionId;
		this.eventType = eventType;
		this.mediaType = mediaType;
		this.phrase = phrase;
	}

	protected NgnInviteEventArgs(Parcel in) {
		// The base constructor runs readFromParcel before this class's field initializers, so
		// adding an initializer to a field would overwrite the value just read.
		super(in);
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			return new NgnInviteEventArgs(in);
		}

		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};

	public long getSessionId() {
		return sessionId;
	}

	public NgnInviteEventType getEventType() {
		return eventType;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public String getPhrase() {
		return phrase;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		sessionId = in.readLong();
		// Enums travel as their names; a name with no matching constant makes valueOf throw.
		eventType = Enum.valueOf(NgnInviteEventType.class, in.readString());
		mediaType = Enum.valueOf(MediaType.class, in.readString());
		phrase = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sessionId);
		// eventType must not be null here, since its toString is called.
		dest.writeString(eventType.toString());
		// A null media type is written as None, so the rebuilt event holds None, not null.
		dest.writeString(mediaType == null ? MediaType.None.toString() : mediaType.toString());
		dest.writeString(phrase);
	}
}
