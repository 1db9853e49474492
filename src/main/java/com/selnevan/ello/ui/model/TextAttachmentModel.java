/*
 * Plain-text attachment holding a body and a subject. Its only constructor reads both from a
 * Parcel, and its content type is the fixed "text/plain" that isTextType accepts.
 */
package com.selnevan.ello.ui.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class TextAttachmentModel implements IAttachmentModel {

	private String body;
	private String subject;

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public Uri getUri() {
		return null;
	}

	@Override
	public Bitmap getThumbnail() {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Body is written before subject, the same order readFromParcel uses.
		dest.writeString(this.body);
		dest.writeString(this.subject);
	}

	public TextAttachmentModel(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		this.body = in.readString();
		this.subject = in.readString();
	}

	public static final Parcelable.Creator<TextAttachmentModel> CREATOR = new Parcelable.Creator<TextAttachmentModel>() {
		public TextAttachmentModel createFromParcel(Parcel in) {
			return new TextAttachmentModel(in);
		}

		public TextAttachmentModel[] newArray(int size) {
			return new TextAttachmentModel[size];
		}
	};

	public static boolean isTextType(String mimeType) {
		// Exact, case-sensitive match, so "text/plain; charset=utf-8" or "TEXT/PLAIN" returns
		// false.
		if (mimeType != null && mimeType.equals("text/plain")) {
			return true;
		}

		return false;
	}
}
