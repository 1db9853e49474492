/*
 * Holds one entry of a contact or conversation list as public fields that callers fill and read
 * directly. The shared list merger joins two entries when their phoneData strings name the same
 * phone number, and lists sort them by display name.
 */
package com.selnevan.ello.ngn.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.selnevan.ello.ngn.util.BaseModel;

import common.contacts.app.list.merge.ItemMerger;
import common.contacts.app.list.merge.MergeUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;

public class ContactItem extends BaseModel implements ItemMerger.Mergeable<ContactItem>, Comparable<ContactItem> {
    public String category;
    public int colorIndex;
    public String company;
    public int dataVersion;
    public String lookupKey;
    public String note;
    public String postalAddress;
    public String title;
    public String phoneData;
    public String emailAddress;
    public String displayName;
    public boolean favorite;
    public int groupId;
    public long lastContacted;
    public String sortKey;
    public int sortOrder;
    public int rawId;
    public int timesSent;
    public int position;
    public int starCount;
    public boolean muted;

    public String nickname;
    public Bitmap thumbnail;
    public boolean selected;
    /**
     * Keyed by NgnPhoneNumber, so lookups go through its last-three-digit hash and PhoneUtils
     * number matching rather than exact strings.
     */
    public HashMap<NgnPhoneNumber, ConversationEvent> conversationEvents;
    public int pinned;
    public int unreadCount;
    public int sendCount;
    public boolean archived;
    public int rank;
    public Bitmap avatar;
    public int flags;
    public boolean hidden = false;
    public boolean checked = false;
    public int threadId;
    public int photoId;
    // The conversation's latest event (MessagingUtil.setEventToConversation).
    public int eventId;
    public String remoteParty;
    public String content;
    public long timestamp;
    public int eventType;
    public int simSlot;
    public int locked;
    public int readState;
    public int deliveryState;

    /**
     * Keeps insertion order and drops numbers that are equal under NgnPhoneNumber.equals.
     */
    public LinkedHashSet<NgnPhoneNumber> phoneNumbers;

    @Override
    public boolean canMergeWith(ContactItem contact, Context context) {
        // Both sides are tagged with the phone MIME type, so MergeUtils matches them as phone
        // numbers, not as plain text.
        return MergeUtils.isSameData("vnd.android.cursor.item/phone_v2", this.phoneData, "vnd.android.cursor.item/phone_v2", contact.phoneData);
    }

    @Override
    public int compareTo(ContactItem contact) {
        // Case-sensitive String order; a null displayName on either item throws
        // NullPointerException.
        return this.displayName.compareTo(contact.displayName);
    }
}
