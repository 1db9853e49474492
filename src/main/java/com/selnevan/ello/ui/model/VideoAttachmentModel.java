/*
 * Holds a video attachment's URI, MIME content type and thumbnail bitmap, and makes it Parcelable.
 * The constructor chosen decides where the thumbnail comes from. An MMS part id or a file URI is
 * copied in 4096-byte chunks into a timestamped temporary file, and a mini thumbnail is built from
 * that copy. A media-store URI is queried for its name and MIME type, and the thumbnail is built
 * from its DATA path. Parceling carries only the URI, thumbnail and content type, in that order.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.selnevan.ello.activation.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class VideoAttachmentModel implements IAttachmentModel {
	private static final String TAG = "SmartChat:VideoAttachmentModel";
    private Bitmap thumbnail;
    private String contentType;
	
	private Uri uri = null;
	/**
	 * Both thumbnail builders start from this reference's value, so a builder that fails before
	 * decoding returns whatever it holds, which is null on first use.
	 */
	private SoftReference<Bitmap> thumbnailRef = new SoftReference<Bitmap>(null);	// Empty until a thumbnail has been created.
	/**
	 * Set only by the constructors that take a content type; it stays null for the others.
	 */
	File tmpFile = null;
	/**
	 * Static, so the external-storage path is resolved once, when the class is loaded.
	 */
	private static final File tmpDir = new File(Environment.getExternalStorageDirectory(), "smartchat");
	
	public VideoAttachmentModel(Uri uri) {
		this.uri = uri;
	}
	
	public VideoAttachmentModel(final Context context, Uri uri, String contentType) {
        this.uri = uri;
        this.contentType = contentType;
        // Must run after contentType is assigned, because the file extension is cut from it.
        tmpFile = createTmpFile();
        thumbnail = createThumbnailFromUri(uri, context);
    }
	
    public VideoAttachmentModel(Context context, String part, String contentType) {
        this.contentType = contentType;
        tmpFile = createTmpFile();
        // The MMS builder also stores the part URI in the uri field, since this constructor never
        // sets it.
        thumbnail = createThumbnailFromMmsPart(part, context);
    }
    
    private File createTmpFile() {
        final Date date = new Date(System.currentTimeMillis());
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

        Log2.Logger2.debug(TAG, "TMP_DIR file path : "+tmpDir.getAbsolutePath());
        // The extension is the text after the last '/', so "video/mp4" gives
        // "<yyyyMMdd-HHmmss>-video.mp4". With no '/', lastIndexOf returns -1 and the whole string
        // becomes the extension. Two models made in the same second get the same name.
        File file = new File(tmpDir, dateFormat.format(date) + "-video." + contentType.substring(contentType.lastIndexOf('/') + 1));
        Log2.Logger2.debug(TAG, "tmpFile path : " + file.getAbsolutePath());
        return file;
    }
    
    public VideoAttachmentModel(Context context, Uri uri) {
        this.uri = uri;
        // Only the side effect is used here: for non-MMS rows, contentType is set from the media
        // store. The returned name is dropped.
        queryFileName(context, uri);
        thumbnail = ThumbnailUtils.createVideoThumbnail(getDataPath(uri, context), MediaStore.Images.Thumbnails.MINI_KIND);
    }
    
    private Bitmap createThumbnailFromMmsPart(String part, Context context) {
        Log2.Logger2.info(TAG, "Enter getMmsVideoThumbnail");
        ContentResolver resolver = context.getContentResolver();
        Uri uri = this.uri = Uri.parse("content://mms/part/" + part);
        Bitmap bitmap = thumbnailRef.get();
        
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            out = new FileOutputStream(tmpFile);
            byte[] buf = new byte[4096];
            int bytes = -1;
            // read returns -1 at end of stream. Only the bytes actually read are written, so a
            // short final chunk is not padded.
            while ((bytes = in.read(buf)) != -1) {
                out.write(buf, 0, bytes);
            }
            bitmap = ThumbnailUtils.createVideoThumbnail(tmpFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            // Only the bitmap is kept, so the copy is removed as soon as the thumbnail is decoded.
            tmpFile.delete();
            if (bitmap != null) {
                thumbnailRef = new SoftReference<Bitmap>(bitmap);
            }
        } catch (IOException e) {
            // ignore
        } catch (OutOfMemoryError e) {
            // ignore. InputStream.read and OutputStream.write may throw this.
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        Log2.Logger2.info(TAG, "Exit getMmsVideoThumbnail");
		return bitmap;
    }
    
	private Bitmap createThumbnailFromUri(Uri uri, Context context) {
	    Log2.Logger2.info(TAG, "Enter getMmsVideoThumbnail");
        // The URI path is used directly as a filesystem path, so only file-style URIs resolve
        // here.
        String path = uri.getPath();
        Bitmap bitmap = thumbnailRef.get();
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File srcFile = new File(path);
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(tmpFile);
            byte[] buf = new byte[4096];
            int bytes = -1;
            while ((bytes = in.read(buf)) != -1) {
                out.write(buf, 0, bytes);
            }
            bitmap = ThumbnailUtils.createVideoThumbnail(tmpFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            tmpFile.delete();
            if (bitmap != null) {
                thumbnailRef = new SoftReference<Bitmap>(bitmap);
            }
        } catch (IOException e) {
            // ignore
        } catch (OutOfMemoryError e) {
            // ignore. InputStream.read and OutputStream.write may throw this.
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        Log2.Logger2.info(TAG, "Exit getMmsVideoThumbnail");
		return bitmap;
    }
	
	public String getDataPath(Uri uri, Context context) {
	    String[] projection = new String[]{Video.Media.DATA};
	    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
	    if (cursor != null) {
	        try {
	            // The result of moveToFirst is not checked. On an empty cursor getString throws,
	            // the catch logs it, and the method returns null.
	            cursor.moveToFirst();
	            String data = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.DATA));
	            return data;
	        } catch (Exception e) {
	            Log2.Logger2.error(TAG, e.toString());
	            return null;
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	    }
	    if (cursor != null) {
            cursor.close();
        }
	    // Reached when the resolver returns no cursor.
	    return null;
    }
	
	private String queryFileName(Context context, Uri uri) {
        // A null projection asks for all columns, because the branch needed depends on the URI
        // type.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String name = null;
        
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                	// MMS part rows take the name from column "cl" and leave contentType
                	// untouched.
                	if (isMmsUri(uri)) {
                		int nameIndex = 0;
                        nameIndex = cursor.getColumnIndexOrThrow("cl");
                        name = cursor.getString(nameIndex);
    				} else {
    				    String path = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.DATA));
    				    // A path such as "/sdcard/DCIM/a.mp4" yields "a.mp4". A path with no '/'
    				    // is used whole.
    				    name = path.substring(path.lastIndexOf('/') + 1);
    				    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.MIME_TYPE));
    				    contentType = mimeType;
    				    
    				    // Check if we need to add the 3gpp mime type
    				    if (mimeType.equals("video/mp4")
    				            && !TextUtils.isEmpty(name)) {
    				        // Matching is case-insensitive, so "clip.3GP" gives "video/3gpp". Both
    				        // mimeType and contentType are updated.
    				        int idx = name.lastIndexOf(".");
    				        try {
    				            if (idx != -1) {
    				                String ext = name.substring(idx + 1);
    				                if (!TextUtils.isEmpty(ext)
    				                        && (ext.equalsIgnoreCase("3gp")
    				                        		|| ext.equalsIgnoreCase("3gpp")
    				                                || ext.equalsIgnoreCase("3g2"))) {
    				                    // For example, a row typed "video/mp4" whose name is
    				                    // "clip.3gp" ends up with contentType "video/3gpp".
    				                    mimeType = "video/3gpp";
    				                    contentType = mimeType;
    				                }
    				            }
    				        } catch (IndexOutOfBoundsException e) {
    				        	Log2.Logger2.error(TAG, "IndexOutOfBoundsException : " + e.toString());
    				        }
    				    }
    				
    				    Log2.Logger2.debug(TAG, "New VideoModel created :  mSrc : "+name+" mContentType : "+mimeType+" mUri : "+uri);
    				}
                }
            } catch (Exception e) {
            	// Any failure here, such as a missing column or a null DATA value, is logged. The
            	// method then returns the name as far as it was set.
            	Log2.Logger2.error(TAG, e.toString());
			}finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }
	
	private boolean isMmsUri(Uri uri) {
        if (uri == null) {
            return false;
        }
       
        String scheme = uri.getAuthority();
        if (scheme.startsWith("mms")) {
            return true;
        }
        return false;
    }

    public static boolean isVideoMimeType(String mimeType) {
        if (mimeType != null) {
            return (mimeType.equals("video/*")
                    || mimeType.equals("video/3gpp2")
                    || mimeType.equals("video/3gpp")
                    || mimeType.equals("video/h263")
                    || mimeType.equals("video/mp4"));
        }

        return false;
    }
	
	@Override
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public String getContentType() {
	    return contentType;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}
	
	public void readFromParcel(final Parcel in) {
		final ClassLoader classLoader = VideoAttachmentModel.class.getClassLoader();
		// The read order must mirror writeToParcel: URI, thumbnail, then content type. tmpFile and
		// thumbnailRef are not restored.
		uri = in.readParcelable(classLoader);
		thumbnail = in.readParcelable(classLoader);
		contentType = in.readString();
	}
	
	public VideoAttachmentModel(final Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // Flags 0 means no special write options for the nested Parcelables.
        dest.writeParcelable(uri, 0);
        dest.writeParcelable(thumbnail, 0);
        dest.writeString(contentType);
    }

	/**
	 * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<VideoAttachmentModel> CREATOR
	        = new Parcelable.Creator<VideoAttachmentModel>() {
             @Override
             public VideoAttachmentModel createFromParcel(final Parcel in) {
                   return new VideoAttachmentModel(in);
               }

                @Override
                public VideoAttachmentModel[] newArray(int size) {
                    // The array slots start out null. The framework fills them.
                    return new VideoAttachmentModel[size];
                }
          };
}
