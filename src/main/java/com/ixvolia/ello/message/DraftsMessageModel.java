/*
 * Parcelable holder for a draft command's inputs: recipients, body, attachment URI and MIME type,
 * contact id, one phone number and a group id. It travels in intent extras to DraftHelperService,
 * and DraftsMessageHelper reads it through the getters.
 */
package com.ixvolia.ello.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.ArrayList;

public class DraftsMessageModel implements Parcelable {

    public static final Creator<DraftsMessageModel> CREATOR = new Creator<DraftsMessageModel>() {
        @Override
        public DraftsMessageModel createFromParcel(Parcel in) {
            return new DraftsMessageModel(in);
        }

        @Override
        public DraftsMessageModel[] newArray(int size) {
            return new DraftsMessageModel[size];
        }
    };
    public String mMimeType;
    private ArrayList<NgnPhoneNumber> mRecipients;
    private Uri mAttachmentUri;
    private String mBody;
    /**
     * -1 marks an unset contact id; getConversationDetail tests for exactly -1, while the save
     * path copies the id into events only when positive.
     */
    private int mContactId = -1;
    private NgnPhoneNumber mPhoneNumber;
    /**
     * -1 marks an unset group; the helper treats any value of 0 or below as missing and derives a
     * thread id from the recipients.
     */
    private int mGroupId = -1;

    public DraftsMessageModel() {
    }

    public void setRecipients(ArrayList<NgnPhoneNumber> recepientList) {

        this.mRecipients = recepientList;
    }

    public void setBody(String body) {

        this.mBody = body;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getContactId() {
        return mContactId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public ArrayList<NgnPhoneNumber> getRecipients() {
        return mRecipients;
    }

    public String getBody() {
        return mBody;
    }

    public NgnPhoneNumber getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A flag byte records whether the list is null, so the reader can restore null instead of
        // building a list.
        if (mRecipients == null) {
            dest.writeByte((byte) (0x0));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mRecipients);
        }
        // Field order from here must match the Parcel constructor exactly; writeValue lets a null
        // URI or phone number survive the round trip.
        dest.writeValue(mAttachmentUri);
        dest.writeString(mMimeType);
        dest.writeString(mBody);
        dest.writeInt(mContactId);
        dest.writeValue(mPhoneNumber);
        dest.writeInt(mGroupId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Uri getAttachmentUri() {
        return mAttachmentUri;
    }

    public void setAttachmentUri(Uri attachmentUri) {
        this.mAttachmentUri = attachmentUri;
    }

    protected DraftsMessageModel(Parcel in) {
        // Reads in the same order writeToParcel wrote; the class loaders let readList and
        // readValue rebuild NgnPhoneNumber and Uri instances.
        if (in.readByte() == 0x01) {
            mRecipients = new ArrayList<>();
            in.readList(mRecipients, NgnPhoneNumber.class.getClassLoader());
        } else {
            mRecipients = null;
        }
        mAttachmentUri = (Uri) in.readValue(Uri.class.getClassLoader());
        mMimeType = in.readString();
        mBody = in.readString();
        mContactId = in.readInt();
        mPhoneNumber = (NgnPhoneNumber) in.readValue(NgnPhoneNumber.class.getClassLoader());
        mGroupId = in.readInt();
    }

    public void setPhoneNumber(NgnPhoneNumber phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void setGroupId(int groupId) {
        this.mGroupId = groupId;
    }

    public void setMimeType(String mMimeType) {
        this.mMimeType = mMimeType;
    }
}
