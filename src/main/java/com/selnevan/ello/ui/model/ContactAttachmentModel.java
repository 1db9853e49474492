/*
 * Represents a contact-card attachment by its Uri and content type, carried through a Parcel. The
 * Context constructor fixes the type to "text/x-vcard", while the Uri-only constructor leaves it
 * null.
 */
package com.selnevan.ello.ui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ContactAttachmentModel implements IAttachmentModel {

	private String contentType;
	private Uri uri = null;

	public ContactAttachmentModel(Context context, Uri uri) {
		this.uri = uri;
		this.contentType = "text/x-vcard";
	}

	@Override
	public String getContentType() {
		return this.contentType;
	}

	@Override
	public Uri getUri() {
		return this.uri;
	}

	@Override
	public Bitmap getThumbnail() {
		return null;
	}

	/**
	 * Constant display name, not read from the contact itself.
	 */
	public String getName() {
		return "Contact";
	}

	/**
	 * Leaves contentType null, so getContentType returns null for models built this way.
	 */
	public ContactAttachmentModel(Uri uri) {
		this.uri = uri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.uri, 0);
		dest.writeString(this.contentType);
	}

	public ContactAttachmentModel(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		this.uri = in.readParcelable(ContactAttachmentModel.class.getClassLoader());
		this.contentType = in.readString();
	}

	public static final Parcelable.Creator<ContactAttachmentModel> CREATOR = new Parcelable.Creator<ContactAttachmentModel>() {
		public ContactAttachmentModel createFromParcel(Parcel in) {
			return new ContactAttachmentModel(in);
		}

		public ContactAttachmentModel[] newArray(int size) {
			return new ContactAttachmentModel[size];
		}
	};

	/**
	 * Matches ignoring case, so "TEXT/X-VCARD" is accepted; null returns false.
	 */
	public static boolean isContactType(String mimeType) {
		if (mimeType != null && mimeType.equalsIgnoreCase("text/x-vcard")) {
			return true;
		}
		return false;
	}
}
