/*
 * Pairs an attachment model with a name and a content type and carries the three through a Parcel.
 * getAttachmentType maps a MIME string to an integer category by asking each model class's static
 * type check in turn.
 */
package com.selnevan.ello.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.activation.Log2.Logger2;

public class AttachmentInfo implements Parcelable {

	public IAttachmentModel model = null;
	public String name = null;
	public String contentType = null;

	public AttachmentInfo() {
	}

	/**
	 * The checks run in a fixed order and the first one that accepts the type decides, so a type
	 * accepted by two checks gets the earlier number. A non-null type that every check rejects
	 * gets 6.
	 */
	public static int getAttachmentType(String contentType) {
		Logger2.debug("SmartChat:AttachmentInfo", "Enter getAttachmentType: contentType : " + contentType);
		// 8 is returned when no content type is given
		int type = 8;
		if (contentType != null) {
			if (ImageAttachmentModel.isImageType(contentType)) {
				type = 1;
			} else if (VideoAttachmentModel.isVideoMimeType(contentType)) {
				type = 2;
			} else if (AudioAttachmentModel.isAudioType(contentType)) {
				type = 3;
			} else if (ContactAttachmentModel.isContactType(contentType)) {
				type = 4;
			} else if (LocationAttachmentModel.isLocationType(contentType)) {
				type = 5;
			} else if (TextAttachmentModel.isTextType(contentType)) {
				type = 7;
			} else {
				type = 6;
			}
		}
		return type;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match readFromParcel exactly: contentType, then model, then name.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(contentType);
		dest.writeParcelable(model, 0);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<AttachmentInfo> CREATOR = new Parcelable.Creator<AttachmentInfo>() {
		public AttachmentInfo createFromParcel(Parcel in) {
			return new AttachmentInfo(in);
		}

		public AttachmentInfo[] newArray(int size) {
			return new AttachmentInfo[size];
		}
	};

	public AttachmentInfo(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		// readParcelable needs a class loader that can resolve the concrete model class, whose
		// CREATOR rebuilds it; AttachmentInfo's own loader is used for the model classes in this
		// package.
		ClassLoader classLoader = AttachmentInfo.class.getClassLoader();

		contentType = in.readString();
		model = in.readParcelable(classLoader);
		name = in.readString();
	}
}
