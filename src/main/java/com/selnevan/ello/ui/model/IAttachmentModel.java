/*
 * Common view of an attachment as a parcelable object that exposes its content type, Uri and
 * thumbnail.
 */
package com.selnevan.ello.ui.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

public interface IAttachmentModel extends Parcelable {

	public abstract String getContentType();

	public abstract Uri getUri();

	public abstract Bitmap getThumbnail();
}
