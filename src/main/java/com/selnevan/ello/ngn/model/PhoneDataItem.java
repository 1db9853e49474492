/*
 * Holds one phone data row, with account, raw contact and photo details, as public fields filled
 * by callers. Two rows merge in the shared list merger when their phone numbers match as phone
 * data, and rows sort by sortKey.
 */
package com.selnevan.ello.ngn.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.selnevan.ello.ngn.util.BaseModel;

import common.contacts.app.list.merge.ItemMerger;
import common.contacts.app.list.merge.MergeUtils;

public class PhoneDataItem extends BaseModel implements ItemMerger.Mergeable<PhoneDataItem>, Comparable<PhoneDataItem> {
    public String accountType;
    public String accountName;
    public int dataId;
    public String displayLabel;
    public int dataType;
    public boolean redacted;
    public int groupRow;
    public int dataVersion;
    public String sourceName;
    public byte[] photoBytes;
    public int photoId;
    public String phoneNumber;
    public long rawContactId;
    public String sortKey;
    public int isSuperPrimaryFlag;
    public Bitmap photo;
    public int isPrimaryFlag;
    public String lookupKey;
    /** For a spam message: 1 SMS, 2 MMS. */
    public int messageType;
    /** For a spam MMS: its expiry time in milliseconds, as text. */
    public String expiryTime;
    /** For a spam MMS: its size in bytes. */
    public int messageSize;

    @Override
    public boolean canMergeWith(PhoneDataItem contact, Context context) {
        // Both values carry the phone MIME type, so MergeUtils compares them as phone numbers.
        return MergeUtils.isSameData("vnd.android.cursor.item/phone_v2", this.phoneNumber, "vnd.android.cursor.item/phone_v2", contact.phoneNumber);
    }

    @Override
    public int compareTo(PhoneDataItem contact) {
        // Case-sensitive String order; a null sortKey on either item throws NullPointerException.
        return this.sortKey.compareTo(contact.sortKey);
    }
}
