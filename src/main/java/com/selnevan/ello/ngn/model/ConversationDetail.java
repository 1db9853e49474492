package com.selnevan.ello.ngn.model;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One message or call event of a conversation as the detail screens show it, including drafts.
 */
public class ConversationDetail implements Serializable {
	public int id;
	public long timestamp;
	public int messageType;
	public int count;
	public int locked;
	public int eventType;
	public int status;
	public String attachmentContentType;
	public transient Uri attachmentUri;
	public String subject;
	public String number;
	public String address;
	public String attachmentType;
	public String body;
	public int category;
	public boolean checked;
	public boolean selected;
	public String contactName;
	public String contentType;
	public transient Uri contentUri;
	public transient Uri dataUri;
	public long date;
	public int direction;
	public String errorDescription;
	public int eventId;
	public int eventState;
	public int eventStatus;
	public long expiry;
	public int messageId;
	public transient Uri mmsContent;
	public int mmsId;
	public int mmsStatus;
	public int nativeEventId;
	public transient Uri partUri;
	public transient List<Uri> partUris;
	public int pduId;
	public int simSlot;
	public int size;
	/** The detail type the event was asked for (1 or 10 for SMS), where eventType is the kind. */
	public int conversationDetailEventType;
	public int groupId;
	public String failedUri;
	/** 1 SMS (10 the outgoing form) or 3 MMS: which system store nativeEventId belongs to. */
	public int nativeEventType;
	/** 1 when the message is locked. */
	public int lockState;
	/** The id of the message's row in the app's store. */
	public int recordId;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		writeUri(out, attachmentUri);
		writeUri(out, contentUri);
		writeUri(out, dataUri);
		writeUri(out, mmsContent);
		writeUri(out, partUri);
		out.writeInt(partUris == null ? -1 : partUris.size());
		if (partUris != null) {
			for (Uri uri : partUris) {
				writeUri(out, uri);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		attachmentUri = readUri(in);
		contentUri = readUri(in);
		dataUri = readUri(in);
		mmsContent = readUri(in);
		partUri = readUri(in);
		int n = in.readInt();
		if (n >= 0) {
			partUris = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				partUris.add(readUri(in));
			}
		}
	}

	private static void writeUri(ObjectOutputStream out, Uri uri) throws IOException {
		out.writeObject(uri == null ? null : uri.toString());
	}

	private static Uri readUri(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String s = (String) in.readObject();
		return s == null ? null : Uri.parse(s);
	}
}
