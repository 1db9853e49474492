package com.selnevan.ello.ngn.model;

import android.net.Uri;

import java.io.Serializable;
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
	public Uri attachmentUri;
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
	public Uri contentUri;
	public Uri dataUri;
	public long date;
	public int direction;
	public String errorDescription;
	public int eventId;
	public int eventState;
	public int eventStatus;
	public long expiry;
	public int messageId;
	public Uri mmsContent;
	public int mmsId;
	public int mmsStatus;
	public int nativeEventId;
	public Uri partUri;
	public List<Uri> partUris;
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
}
