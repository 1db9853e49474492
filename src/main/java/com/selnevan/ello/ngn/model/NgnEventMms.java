/*
 * Holds one MMS message's metadata as public fields and moves part of it between components as a
 * Parcelable. readFromParcel, used by the Parcel constructor and CREATOR, reads back in the same
 * fixed order that writeToParcel writes.
 */
package com.selnevan.ello.ngn.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ui.model.AttachmentInfo;

import java.util.List;

public class NgnEventMms implements Parcelable {
    public static final Parcelable.Creator<NgnEventMms> CREATOR = new Parcelable.Creator<NgnEventMms>() {
        @Override
        public NgnEventMms createFromParcel(Parcel source) {
            return new NgnEventMms(source);
        }

        @Override
        public NgnEventMms[] newArray(int size) {
            return new NgnEventMms[size];
        }
    };
    public AttachmentInfo attachment;
    public String bodyText;
    public int messageType;
    public String text;

    public int messageSize;
    public int direction;
    public int status;
    public int readStatus;
    public String subject;

    public Uri dataUri;
    public int priority;
    public int seen;
    public Uri contentUri;
    public long timestamp;
    public long expiry;
    public int retrieveStatus;
    public int responseStatus;
    public int deliveryReport;
    public String contentType;
    public int readReport;
    public List<Uri> partUris;
    public String transactionId;
    public String address;
    public int simSlot;
    public int groupId;
    public int unreadCount;

    /**
     * Leaves every field null or zero for callers to fill directly.
     */
    public NgnEventMms() {
    }

    public void readFromParcel(Parcel source) {
        // This class's loader lets readParcelable find the creator of AttachmentInfo, an app class
        // outside the framework loader.
        ClassLoader cl = NgnEventMms.class.getClassLoader();
        this.messageType = source.readInt();
        this.status = source.readInt();
        this.timestamp = source.readLong();
        this.subject = source.readString();
        this.priority = source.readInt();
        this.contentType = source.readString();
        this.transactionId = source.readString();
        this.messageSize = source.readInt();
        // A null attachment written by writeParcelable reads back as null.
        this.attachment = (AttachmentInfo) source.readParcelable(cl);
        this.direction = source.readInt();
        this.readStatus = source.readInt();
        this.seen = source.readInt();
        this.expiry = source.readLong();
        this.retrieveStatus = source.readInt();
        this.responseStatus = source.readInt();
        this.deliveryReport = source.readInt();
        this.readReport = source.readInt();
    }

    public NgnEventMms(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Seventeen fields are written; bodyText, text, dataUri, contentUri, partUris, address,
     * simSlot, groupId and unreadCount are not, so a copy rebuilt from the parcel has them null or
     * zero. A new field must be added at the same position in readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.messageType);
        dest.writeInt(this.status);
        dest.writeLong(this.timestamp);
        dest.writeString(this.subject);
        dest.writeInt(this.priority);
        dest.writeString(this.contentType);
        dest.writeString(this.transactionId);
        dest.writeInt(this.messageSize);
        // AttachmentInfo must be Parcelable with a CREATOR for the read side to rebuild it.
        dest.writeParcelable(this.attachment, 0);
        dest.writeInt(this.direction);
        dest.writeInt(this.readStatus);
        dest.writeInt(this.seen);
        dest.writeLong(this.expiry);
        dest.writeInt(this.retrieveStatus);
        dest.writeInt(this.responseStatus);
        dest.writeInt(this.deliveryReport);
        dest.writeInt(this.readReport);
    }
}
