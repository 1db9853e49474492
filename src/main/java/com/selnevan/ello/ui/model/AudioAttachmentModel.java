/*
 * Describes an audio attachment by its Uri, display name and content type, and carries the three
 * through a Parcel. The Context constructor queries the Uri through the ContentResolver to fill
 * the name, and for non-MMS Uris the content type as well. The Uri-only and Parcel constructors
 * skip that query. isAudioType classifies a MIME string against a fixed list.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.activation.Log2.Logger2;

public class AudioAttachmentModel implements IAttachmentModel {

	private String contentType;
	private Uri uri = null;
	/**
	 * Kept only by the Uri-only constructor; the Context constructor replaces it, with null if the
	 * query finds no row or fails.
	 */
	private String name = "Audio";

	public AudioAttachmentModel(Uri uri) {
		this.uri = uri;
	}

	public AudioAttachmentModel(Context context, Uri uri) {
		this.uri = uri;
		this.name = getAudioName(context, uri);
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

	public String getName() {
		return this.name;
	}

	/**
	 * Reads the first row only. An MMS Uri takes its name from column "cl". Any other Uri takes
	 * the last path segment of "_data", so "/sdcard/rec/a1.amr" gives "a1.amr", and sets
	 * contentType from "mime_type". A missing column or any other failure is caught and logged.
	 */
	private String getAudioName(Context context, Uri uri) {
		Cursor cursor = null;
		String name = null;
		Logger2.debug("SmartChat:AudioAttachmentModel", "Enter getAudioName uri : " + uri);
		ContentResolver cr = context.getContentResolver();
		try {
			cursor = cr.query(uri, null, null, null, null);
			if ((null != cursor) && cursor.moveToFirst()) {
				if (isMmsUri(uri)) {
					name = cursor.getString(cursor.getColumnIndexOrThrow("cl"));
				} else {
					String mmsStr = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					String mime = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                    name = mmsStr.substring(mmsStr.lastIndexOf('/') + 1);
					Logger2.debug("SmartChat:AudioAttachmentModel", "mSrc : " + name);
					Logger2.debug("SmartChat:AudioAttachmentModel", "New AudioModel created : mSrc : " + name + " mContentType : " + mime + " mUri : "  + uri);
					contentType = mime;
                }
			}
		} catch (Exception ex) {
			Logger2.error("SmartChat:AudioAttachmentModel", ex.toString());
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		Logger2.info("SmartChat:AudioAttachmentModel", "Exit getAudioName");
		return name;
	}

	/**
	 * Matches by prefix, so any authority beginning with "mms" counts, not just "mms" itself.
	 */
	private boolean isMmsUri(Uri uri) {
		if (uri == null) {
			return false;
		} else if (uri.getAuthority().startsWith("mms")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, 0);
		dest.writeString(contentType);
		dest.writeString(name);
	}

	public AudioAttachmentModel(Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		uri = in.readParcelable(AudioAttachmentModel.class.getClassLoader());
		contentType = in.readString();
		name = in.readString();
	}

	public static final Parcelable.Creator<AudioAttachmentModel> CREATOR = new Parcelable.Creator<AudioAttachmentModel>() {
		public AudioAttachmentModel createFromParcel(Parcel in) {
			return new AudioAttachmentModel(in);
		}

		public AudioAttachmentModel[] newArray(int size) {
			return new AudioAttachmentModel[size];
		}
	};

	/**
	 * Exact, case-sensitive matches, so "audio/MP3" or "audio/mpeg; rate=8000" return false, as
	 * does null; "application/ogg" is accepted.
	 */
	public static boolean isAudioType(String mimeType) {
		if (mimeType != null) {
			return mimeType.equals("audio/*") || mimeType.equals("audio/3gpp") || mimeType.equals("audio/*") || mimeType.equals("audio/3gpp") || mimeType.equals("audio/aac") || mimeType.equals("audio/amr")
					|| mimeType.equals("audio/imelody") || mimeType.equals("audio/mid") || mimeType.equals("audio/midi") || mimeType.equals("audio/mp3") || mimeType.equals("audio/mp4") || mimeType.equals("audio/mpeg")
					|| mimeType.equals("audio/mpeg3") || mimeType.equals("audio/mpg") || mimeType.equals("application/ogg") || mimeType.equals("audio/*") || mimeType.equals("audio/x-mid")
					|| mimeType.equals("audio/x-midi") || mimeType.equals("audio/x-mp3") || mimeType.equals("audio/x-mpeg") || mimeType.equals("audio/x-mpeg3") || mimeType.equals("audio/x-mpg");
		}

		return false;
	}
}
