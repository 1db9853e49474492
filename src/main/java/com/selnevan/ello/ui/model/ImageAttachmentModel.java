/*
 * Builds an image attachment from a content, file or MMS part URI. It resolves a file path, reads
 * the image bounds into the width and height fields, decodes a screen-sized thumbnail, rotates it
 * by its EXIF orientation, and records the MIME type and the thumbnail's byte count. Bounds must
 * be decoded before any thumbnail or scaling helper runs, because those helpers size their output
 * from width and height. copyFile writes the image to a file in one of three ways: as is, rotated,
 * or shrunk to at most 800 pixels per side and recompressed at falling JPEG qualities until it
 * fits the MMS size limit.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.ChatException;
import com.selnevan.ello.registration.PhoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

/**
 * An image attachment that is passed between components as a Parcelable through CREATOR and
 * writeToParcel. Each constructor picks a different way to decode the image, and only the fields
 * that writeToParcel writes survive parceling.
 */
public class ImageAttachmentModel implements IAttachmentModel
{
    /**
     * Log tag passed to every Log2 call in this class.
     */
    private static final String TAG = "SmartChat:ImageAttachmentModel";

    private String contentType;
    private String filePath;
    private String fileName;
    /**
     * Carried through the parcel as 1 or 0 and read back by readFromParcel.
     */
    private boolean resized;
    /**
     * Besides being the attachment's identity, this is the URI that the content resolver fallbacks
     * in createThumbnailBitmapForUri and decodeBoundsInfoForUri open through getUri(). getMmsImage
     * and getMmsImagefromUri overwrite it with the URI they decode.
     */
    private Uri    uri      = null;
    /**
     * Decoded, possibly rotated thumbnail returned by getThumbnail. It stays null when every
     * decode attempt fails.
     */
    private Bitmap bitmap;
    /**
     * Holds the decoded bitmap's getByteCount(), which measures in-memory pixels and not the
     * source file. For example, a 1080x720 bitmap at 4 bytes per pixel gives 1080*720*4 =
     * 3,110,400.
     */
    private long   fileSize;

    /**
     * Per-instance cache shared by all the decode helpers. Each helper checks it before decoding,
     * so a second decode in the same object reuses the first result. It starts empty, and the
     * garbage collector may clear it under memory pressure.
     */
    private SoftReference<Bitmap> bitmapCache  = new SoftReference<Bitmap>(null);
    /**
     * The width of the image.
     */
    private int                   width;

    /**
     * The height of the image.
     */
    private int                   height;
    /**
     * JPEG qualities that getResizedImageData tries in order. Trace: 100, then 70, 50, 30 and 10,
     * one step for each oversize result. The attempt <= 4 bound allows exactly five compressions,
     * so the index never goes past the last entry.
     */
    private final int             qualityLevels[]        =
                                                                 { 100, 70,
                                                                         50,
                                                                         30, 10 };

    /**
     * Stores only the URI. contentType and bitmap stay null and fileSize stays 0 until something
     * else sets them.
     */
    public ImageAttachmentModel(Uri imageUri)
    {
        uri = imageUri;
    }

    /**
     * Reads the MIME type, decodes a thumbnail and applies EXIF rotation. The method used depends
     * on whether PhoneUtils.isKitKatOrHigher() is true.
     */
    public ImageAttachmentModel(Context context, Uri imageUri)
    {
        uri = imageUri;
        Log2.Logger2.debug(TAG, "camera image uri: " + imageUri);
        Cursor cur = null;
        if (uri != null)
        {
            if (PhoneUtils.isKitKatOrHigher())
            {
                // Asks the content resolver for the type. The thumbnail itself is decoded through
                // the resolved file path.
                contentType = context.getContentResolver().getType(
                        imageUri);
                // Returns null when getFilePathFromUri gives null. A path that does not open as a
                // file still falls back to the resolver through getUri().
                bitmap = getImageThumbnail(context, imageUri);
                // Yields 0 when the path has no readable EXIF data, so no rotation is applied.
                int rotateImageBy = getImageOrientation(context, imageUri,
                        getFilePathFromUri(context, imageUri));
                // Only 90, 180 or 270 reach this point. A 90 or 270 turn swaps the sides, so a
                // 400x300 thumbnail becomes 300x400.
                if (rotateImageBy > 0 && bitmap != null)
                {
                    // Post rotate only if rotateImageBy not zero.
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotateImageBy);
                    Log2.Logger2.debug(TAG, "Image Width : " + w
                            + " Image Height : " + h);
                    // Replaces the field with a new rotated bitmap. bitmapCache still holds the
                    // unrotated decode.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h,
                            matrix, true);
                }
            }
            else
            {
                ContentResolver cr = context.getContentResolver();
                try
                {
                    // Queries with a null projection so that the MIME_TYPE column is present. If
                    // that column is missing, getColumnIndexOrThrow throws
                    // IllegalArgumentException, which the catch below logs, leaving bitmap null.
                    cur = cr.query(uri, null, null, null, null);
                    if (cur != null && cur.getCount() > 0 && cur.moveToFirst())
                    {
                        contentType = cur.getString(cur
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));

                        if (contentType == null)
                        {
                            Log2.Logger2
                                    .debug(TAG,
                                            " Exit ImageAttachmentModel as contentType is null");
                            return;
                        }
                        else
                        {
                            Log2.Logger2.debug(TAG, "contentType: " + contentType);
                        }
                    }
                    // With no cursor, the type is guessed from the path's extension. For example,
                    // a path ending in ".png" gives "png", which maps to "image/png".
                    if (cur == null)
                    {
                        String extension = MimeTypeMap
                                .getFileExtensionFromUrl(uri.getPath());
                        if (extension != null)
                        {
                            contentType = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(extension);
                            Log2.Logger2.debug(TAG, "extension: " + extension
                                    + " contentType:" + contentType);
                        }

                        // Opens the URI's path as a plain file first and uses the resolver only if
                        // that fails.
                        bitmap = getMmsImagefromUri(uri, context);
                    }
                    else
                    {
                        // A cursor that exists, even one with no rows, leads here, and the image
                        // is read through the resolver.
                        bitmap = getBitmapFromUri(uri, context);
                    }
                    int rotateImageBy = getImageOrientation(context, imageUri,
                            getFilePathFromUri(context, imageUri));
                    if (rotateImageBy > 0 && bitmap != null)
                    {
                        // Post rotate only if rotateImageBy not zero.
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotateImageBy);
                        Log2.Logger2.debug(TAG, "Image Width : " + w
                                + " Image Height : " + h);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h,
                                matrix, true);
                    }
                }
                catch (Exception e)
                {
                    // Any failure, including one during rotation, is only logged. bitmap may still
                    // hold an unrotated decode.
                    Log2.Logger2.error(TAG, e.toString());
                }
                finally
                {
                    // Runs on every exit from the try, including the early return for a null type.
                    if (cur != null)
                    {
                        cur.close();
                    }
                }
            }
        }
        // The size and the default type are set only after a successful decode, so a failed decode
        // leaves fileSize at 0.
        if (bitmap != null)
        {
            setFileSize(bitmap.getByteCount());

            if (contentType == null)
            {
                // The wildcard type still satisfies isImageType.
                contentType = "image/*";
            }
        }
        else
        {
            Log2.Logger2.debug(TAG, "Not an image imageBitMap is null");
        }
    }

    public ImageAttachmentModel(Context context, Uri imageUri,
            String contentType)
    {
        // The uri field is set here too, so the content resolver fallback can open it.
        uri = imageUri;
        this.contentType = contentType;
        bitmap = getImageThumbnail(context, imageUri);
        if (bitmap != null)
        {
            setFileSize(bitmap.getByteCount());
        }
        else
        {
            Log2.Logger2.debug(TAG, "Not an image imageBitMap is null");
        }
    }

    public ImageAttachmentModel(Context context, Uri imageUri, boolean isMms)
    {
        uri = imageUri;
        Log2.Logger2.debug(TAG, "smart chat db image uri: " + imageUri);
        if(PhoneUtils.isKitKatOrHigher())
        {
            contentType = context.getContentResolver().getType(
                    imageUri);
            bitmap = getImageThumbnail(context, imageUri);
        }
        else
        {
            bitmap = getBitmapFromUri(imageUri, context);
        }
        if (bitmap != null)
        {
            setFileSize(bitmap.getByteCount());
            if (contentType == null)
            {
                contentType = "image/*";
            }
        }
        else
        {
            Log2.Logger2.debug(TAG, "Not an image imageBitMap is null");
        }
    }

    public ImageAttachmentModel(Context context, String partId, String contentType)
    {
        bitmap = getMmsImage(partId, context);
        if (bitmap != null)
        {
            setFileSize(bitmap.getByteCount());
            if (contentType == null)
            {
                contentType = "image/*";
            }
        }
        else
        {
            Log2.Logger2.debug(TAG, "Not an image imageBitMap is null");
        }

        this.contentType = contentType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: uri, bitmap, contentType,
     * filePath, fileName, resized, fileSize. width, height and the cache are not parceled, so they
     * are 0 and empty afterward.
     */
    public void readFromParcel(Parcel in)
    {

        // readParcelable needs a class loader to rebuild the Uri and Bitmap entries.
        ClassLoader classLoader = ImageAttachmentModel.class.getClassLoader();
        uri = in.readParcelable(classLoader);
        bitmap = in.readParcelable(classLoader);
        contentType = in.readString();
        filePath = in.readString();
        fileName = in.readString();
        // Only 1 maps to true. Any other int, including 0, gives false.
        resized = in.readInt() == 1;
        fileSize = in.readLong();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives 180
     * and ROTATE_270 gives 270. Every other tag value, including normal, flipped and transposed,
     * and any exception while reading the file, gives 0. imageUri is used only for the change
     * notification.
     */
    private int getImageOrientation(Context context, Uri imageUri,
            String imagePath)
    {
        int rotate = 0;
        try
        {
            Log2.Logger2.debug(TAG, "getImageOrientation imagePath: " + imagePath
                    + " imageUri: " + imageUri);
            // Notifies content observers registered on imageUri each time an orientation is read.
            context.getContentResolver().notifyChange(imageUri, null);
            // Reads the tags from imagePath, so it needs a real file path. A failure here lands in
            // the catch and leaves rotate at 0.
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation)
            {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            }

            Log2.Logger2.debug(TAG, "Exif orientation: " + orientation);
            Log2.Logger2.debug(TAG, "Rotate value: " + rotate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rotate;
    }

    @Override
    public Uri getUri()
    {
        return uri;
    }

    public long getFileSize()
    {
        return fileSize;
    }

    /**
     * Resolves a document URI to a MediaStore file path. Trace: document id "image:42" gives _ID
     * "42", and the DATA column of that image row is returned. It returns "" rather than null when
     * nothing matches. A non-document URI makes getDocumentId throw IllegalArgumentException,
     * which is caught and also gives "".
     */
    public static String getRealPathFromURI(Context context, Uri contentUri)
    {
        String filePath = "";
        try
        {
            String wholeID = DocumentsContract.getDocumentId(contentUri);
            if (wholeID != null)
            {
                Log2.Logger2.debug(TAG, "getRealPathFromURI wholeId : " + wholeID);
                // Needs at least two ':'-separated parts in the document id. The second part is
                // used as the MediaStore _ID.
                String id = wholeID.split(":")[1];
                String[] column =
                { MediaStore.Images.Media.DATA };
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column,
                        sel, new String[]
                        { id }, null);

                // A null cursor, or a cursor with no row, leaves filePath as "".
                if (cursor != null)
                {
                    int columnIndex = cursor.getColumnIndex(column[0]);
                    Log2.Logger2.debug(TAG, "getRealPathFromURI  column index : "
                            + columnIndex);
                    if (cursor.moveToFirst())
                    {
                        filePath = cursor.getString(columnIndex);
                    }
                    // Closed only on this path. The cursor is never created when getDocumentId
                    // throws.
                    cursor.close();
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            Log2.Logger2.error(TAG, e.getMessage() + ". Invalid URI");
        }
        Log2.Logger2.debug(TAG, "getRealPathFromURI filePath : " + filePath);
        return filePath;
    }

    public static boolean isExternalStorageUri(Uri uri)
    {
        // Matches the external storage documents authority exactly. uri must not be null.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocumentUri(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri)
    {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isDownloadsUri(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Uses contains rather than equals, so any authority that includes this string matches. A URI
     * with no authority makes getAuthority() return null, and the call then throws
     * NullPointerException.
     */
    public static boolean isGoogleDriveUri(Uri uri)
    {
        boolean isGoogleDrive = uri.getAuthority().contains(
                "com.google.android.apps.docs.storage");
        Log2.Logger2.debug(TAG, "isGoogleDriveUri: " + isGoogleDrive);
        return isGoogleDrive;
    }

    /**
     * Returns the "_data" column of the first row of the query, or null when there is no cursor,
     * no row, no such column, or any exception. The finally block closes the cursor even after the
     * early return.
     */
    public static String getDataColumn(Context context, Uri uri,
            String selection, String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection =
        { column };
        try
        {
            cursor = context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                int column_index = cursor.getColumnIndex(column);
                Log2.Logger2.debug(TAG, " column_index: " + column_index);
                // getColumnIndex returns -1 for a missing column, which falls through to null.
                if (column_index >= 0)
                {
                    return cursor.getString(column_index);
                }
            }
        }
        catch (Exception ex)
        {
            Log2.Logger2.error(TAG, ex.toString());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Turns a URI into a file system path where possible. Document URIs are split by provider,
     * other content URIs are read from their "_data" column, and file URIs use their path. When
     * none of these gives a path, getRealPathFromURI is tried last. The early returns skip that
     * fallback, so they can return null.
     */
    public static String getFilePathFromUri(Context context, Uri uri)
    {
        String path = null;
        if(PhoneUtils.isKitKatOrHigher() && DocumentsContract.isDocumentUri(context, uri))
        {
            if(isExternalStorageUri(uri))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                // Only the primary volume is mapped. For example, "primary:DCIM/a.jpg" becomes the
                // external storage directory followed by "/DCIM/a.jpg". Other volumes fall through
                // to the final fallback.
                if("primary".equalsIgnoreCase(split[0]))
                {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if(isDownloadsUri(uri))
            {
                String id = DocumentsContract.getDocumentId(uri);
                // Only a plain-number downloads document id is looked up here. Any other id
                // leaves path null for the fallback below.
                try
                {
                    Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    path = getDataColumn(context, downloadUri, null, null);
                }
                catch (NumberFormatException e)
                {
                    Log2.Logger2.error(TAG, e.toString());
                }
            }
            else if(isMediaDocumentUri(uri))
            {
                // A media document id such as "image:42" selects the MediaStore table by its
                // prefix and the row by _id=42. An unknown prefix leaves mediaUri null and path
                // null.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                Log2.Logger2.debug(TAG, "enter in media document type: " + type);
                Uri mediaUri = null;
                if ("image".equals(type)) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = "_id=?";
                String[] selectionArgs = new String[] {
                    split[1]
                };
                if(mediaUri != null)
                {
                    path = getDataColumn(context, mediaUri, selection, selectionArgs);
                }
            }
            else if("content".equalsIgnoreCase(uri.getScheme()))
            {
                // For these two authorities, the last path segment is returned in place of a file
                // path. When it does not open as a file, callers fall back to the resolver.
                if(isGooglePhotosUri(uri) || isGoogleDriveUri(uri))
                {
                    return uri.getLastPathSegment();
                }
                return getDataColumn(context, uri, null, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
        	Log2.Logger2.debug(TAG, "In content section, authority: " + uri.getAuthority());
        	if(isGooglePhotosUri(uri) || isGoogleDriveUri(uri)) {
                return uri.getLastPathSegment();
            }
        	path = getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
        	Log2.Logger2.debug(TAG, "In file section");
        	path = uri.getPath();
        }
        Log2.Logger2.debug(TAG, "URI value before new api: " + uri.toString());
        // getRealPathFromURI gives "" rather than null on failure. Callers then try to open "" as
        // a file, fail, and fall back to the resolver.
        if(path==null)
        	path = getRealPathFromURI(context, uri);
        Log2.Logger2.debug(TAG, "filePath : " + path);
        return path;
    }

    /**
     * First decodes the bounds from the resolved path, which sets width and height, and then
     * decodes a thumbnail unless this instance's cache already holds one. It returns null only
     * when no path could be resolved or the decode failed.
     */
    private Bitmap getImageThumbnail(Context context, Uri imageUri)
    {
        Bitmap buf_bitmap = null;
        String filePath = getFilePathFromUri(context, imageUri);
        Log2.Logger2.debug(TAG, "getImageThumbnail filePath"
                + filePath);
        if (filePath != null)
        {
            // Passing a null URI makes decodeBoundsInfoForUri open filePath. If that fails, it
            // opens getUri() through the resolver.
            decodeBoundsInfoForUri(null, context, filePath);
            buf_bitmap = bitmapCache.get();
            if (buf_bitmap == null)
            {
                try
                {
                    // Uses the width and height that were just set to pick the thumbnail size.
                    buf_bitmap = createThumbnailBitmapForUri(null, context,
                            filePath);
                    if (buf_bitmap != null)
                    {
                        bitmapCache = new SoftReference<Bitmap>(buf_bitmap);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    Log2.Logger2.error(TAG, "OutOfMemoryError : " + e.toString());
                }
            }
            return buf_bitmap;
        }
        return null;
    }

    /**
     * Opens imageUri's path, or imagePath when imageUri is null, as a file. If that fails, it
     * opens getUri() through the resolver. It then decodes the image so that its longer side
     * matches the device's scaled width or height. A stream that was opened is closed before
     * returning.
     */
    private Bitmap createThumbnailBitmapForUri(Uri imageUri, Context context, String imagePath)
    {
        Log2.Logger2.debug(TAG, "Enter createThumbnailBitmapForUri uri : " + imageUri);
        Bitmap bitmap = null;
        InputStream io = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        try
        {
            if (imageUri != null)
            {
                String path = imageUri.getPath();
                Log2.Logger2.debug(TAG, "absolutePath : " + path);
                File f = new File(path);
                io = new FileInputStream(f);
            }
            else
            {
                Log2.Logger2.debug(TAG, "filePath: " + imagePath);
                File f = new File(imagePath);
                io = new FileInputStream(f);
            }
        }
        catch (FileNotFoundException e)
        {
            try
            {
                // The fallback opens the stored uri field rather than imageUri or imagePath, so
                // callers must have set the field first.
                io = context.getContentResolver().openInputStream(
                        getUri());
            }
            catch (FileNotFoundException e1)
            {
                Log2.Logger2.error(TAG,
                        "createThumbnailBitmapForUri : FileNotFoundException : "
                                + e.toString());
                return null;
            }
        }
        catch (OutOfMemoryError e)
        {
            Log2.Logger2.error(TAG, "OutOfMemoryError : " + e.toString());
            return null;
        }
        finally
        {
            // The sizing and decoding run in the finally block, so they happen on every path,
            // including after the catches' return null. In that case io is null, and
            // createBitmapFromStream returns null.
            int desiredWidth = PhoneUtils.getDeviceScaledWidth(context);
            int desiredHeight = PhoneUtils.getDeviceScaledHeight(context);

            Log2.Logger2.debug(TAG, "mWidth : " + width + " mHeight: " + height);
            // width and height come from the bounds decoded earlier. They are 0 when no bounds
            // were read and -1 when the decode could not parse the data.
            if ((width > 0) && (height > 0))
            {
                int newW;
                int newH;

                // A landscape image is scaled to the device width. For example, 4000x3000 with a
                // desired width of 1080 gives 1080 by 3000*1080/4000 = 810. A portrait or square
                // image is scaled to the device height, so 3000x4000 with a height of 1920 gives
                // 1440x1920.
                if (width > height)
                {
                    newW = desiredWidth;
                    newH = height * newW / width;
                }
                else
                {
                    newH = desiredHeight;
                    newW = width * newH / height;
                }

                Log2.Logger2.debug(TAG, "reqWidth : " + newW + " reqHeight: "
                        + newH);
                bitmap = createBitmapFromStream(io, newW, newH);
                Log2.Logger2.debug(TAG, "bitmap : " + bitmap);
            }
            else
            {
                Log2.Logger2.info(TAG, "Either width or height or both are <= zero");
                try
                {
                    if (io != null)
                    {
                        io.close();
                    }
                }
                catch (IOException e)
                {
                    Log2.Logger2.error(TAG, "createThumbnailBitmapForUri : IOException : "
                            + e.toString());
                }
                return null;
            }
            try
            {
                if (io != null)
                {
                    io.close();
                }
            }
            catch (IOException e)
            {
                Log2.Logger2
                        .error(TAG,
                                "createThumbnailBitmapForUri : IOException : "
                                        + e.toString());
            }
        }
        Log2.Logger2.info(TAG, "Exit createThumbnailBitmapForUri : bitmap : " + bitmap);
        return bitmap;
    }

    /**
     * Resolver-only version of the thumbnail decode, used by getBitmapFromUri and getMmsImage. It
     * has no check of its own for zero sides. Callers reject -1 and 0x0, so the divisor, which is
     * always the larger side, is nonzero.
     */
    private Bitmap createThumbnailBitmap(Uri imageUri, Context context)
    {
        Log2.Logger2.debug(TAG, "Enter createThumbnailBitmap uri : " + imageUri);
        Bitmap bitmap = null;
        InputStream io = null;
        try
        {
            io = context.getContentResolver().openInputStream(
                    imageUri);
            int desiredWidth = PhoneUtils.getDeviceScaledWidth(context);
            int desiredHeight = PhoneUtils.getDeviceScaledHeight(context);

            Log2.Logger2.debug(TAG, "mWidth : " + width + " mHeight: " + height);

            int newW;
            int newH;

            if (width > height)
            {
                newW = desiredWidth;
                newH = height * newW / width;
            }
            else
            {
                newH = desiredHeight;
                newW = width * newH / height;
            }
            // The same aspect-preserving target sizes as createThumbnailBitmapForUri, passed on to
            // compute the sample size.
            bitmap = createBitmapFromStream(io, newW, newH);
            Log2.Logger2.debug(TAG, "bitmap : " + bitmap);
        }
        catch (FileNotFoundException e)
        {
            Log2.Logger2.error(TAG,
                    "createThumbnailBitmap : FileNotFoundException : "
                            + e.toString());
            return null;
        }
        catch (OutOfMemoryError e)
        {
            Log2.Logger2.error(TAG, "OutOfMemoryError : " + e.toString());
            return null;
        }
        finally
        {
            try
            {
                if (io != null)
                {
                    io.close();
                }
            }
            catch (IOException e)
            {
                Log2.Logger2.error(TAG, "createThumbnailBitmap : IOException : "
                        + e.toString());
            }
        }
        Log2.Logger2.info(TAG, "Exit createThumbnailBitmap");
        return bitmap;
    }

    /**
     * Decodes io with a sample size worked out from the stored width and height rather than from
     * the stream, so bounds must already have been decoded for this image. For example, 4000x3000
     * with a request of 1080x810 gives ratios of round(3.70) = 4 for both sides, so the image
     * decodes at about 1000x750.
     */
    private Bitmap createBitmapFromStream(InputStream io, int reqWidth,
            int reqHeight)
    {
        Log2.Logger2.debug(TAG, "Enter createBitmapFromStream mWidth : " + width
                + " mHeight: " + height + " reqWidth: " + reqWidth
                + " reqHeight: " + reqHeight);
        if(io == null)
        {
            Log2.Logger2.warn(TAG, "createBitmapFromStream : io is null");
            return null;
        }
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Loads the earlier bounds into the options fields that calculateInSampleSize reads as the
        // raw size. The stream is not read twice for them.
        opts.outHeight = height;
        opts.outWidth = width;
        int in_sam_sz = calculateInSampleSize(opts, reqWidth, reqHeight);
        opts.inSampleSize = in_sam_sz;
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        try
        {
            // available() is only logged. A failure here does not stop the decode.
            Log2.Logger2.debug(TAG, "io.available() : " + io.available());
        }
        catch (IOException e1)
        {
            Log2.Logger2.error(TAG, "IOException Caught");
        }
        // Returns null when the stream holds no decodable image.
        bitmap = BitmapFactory.decodeStream(io, null, opts);
        return bitmap;
    }

    @Override
    public Bitmap getThumbnail()
    {
        return bitmap;
    }

    /**
     * Returns 1 when the image already fits both requested sides. Otherwise it returns the smaller
     * of the rounded side ratios. Trace: 3000x2000 requested at 1080x1920 gives a height ratio of
     * round(1.04) = 1 and a width ratio of round(2.78) = 3, so the result is 1. Both sides then
     * remain at or above the request.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;
        Log2.Logger2.debug(TAG,
                "Enter calculateInSampleSize : reqWidth: " + reqWidth
                        + " reqHeight: " + reqHeight);
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth)
        {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math
                    .round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        Log2.Logger2.debug(TAG,
                "Exit calculateInSampleSize : inSampleSize: " + inSampleSize);
        return inSampleSize;
    }

    /**
     * The field order must match readFromParcel. The full thumbnail bitmap travels inside the
     * parcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {

        parcel.writeParcelable(uri, 0);
        parcel.writeParcelable(bitmap, 0);
        parcel.writeString(contentType);
        parcel.writeString(filePath);
        parcel.writeString(fileName);
        parcel.writeInt(resized ? 1 : 0);
        parcel.writeLong(fileSize);
    }

    /**
     * Rebuilds instances through the Parcel constructor, which delegates to readFromParcel.
     */
    public static final Parcelable.Creator<ImageAttachmentModel> CREATOR =
            new Parcelable.Creator<ImageAttachmentModel>()
            {
                @Override
                public ImageAttachmentModel createFromParcel(Parcel in)
                {
                    return new ImageAttachmentModel(in);
                }

                @Override
                public ImageAttachmentModel[] newArray(int size)
                {
                    return new ImageAttachmentModel[size];
                }
            };

    public ImageAttachmentModel(Parcel parcel)
    {
        readFromParcel(parcel);
    }

    /**
     * Can return null, for example after the URI-only constructor or after the main constructor
     * exits early on a null type.
     */
    @Override
    public String getContentType()
    {
        Log2.Logger2.info(TAG, "Return getAttachmentContentType : " + contentType);
        return contentType;
    }

    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }

    /**
     * Returns false for null. The startsWith("image") test covers every listed exact type, so any
     * type beginning with "image", such as "image/webp", returns true.
     */
    public static boolean isImageType(String type)
    {
        Log2.Logger2.info(TAG, "isImageType : contentType : " + type);
        return ((type != null) && ("image/*".equals(type)
                || "image/bmp".equals(type)
                || "image/jpg".equals(type)
                || "image/gif".equals(type)
                || "image/vnd.wap.wbmp".equals(type)
                || "image/png".equals(type)
                || "image/jpeg".equals(type) || type.startsWith("image")));
    }

    /**
     * Writes the image to filePath in one of three modes. With isResize, it writes the bytes from
     * getResizedImageData. Without it, an image that needs no rotation is copied byte for byte,
     * and one that does is decoded, rotated and saved as JPEG at quality 100 whatever its source
     * format. The destination is opened first, so it exists even if a later step fails.
     */
    public void copyFile(Context context, Uri imageUri, File filePath,
            boolean isResize) throws ChatException
    {
        Log2.Logger2.info(TAG, "copyFile :  FilePath :" + filePath);
        InputStream in = null;
        OutputStream out = null;
        try
        {
            ContentResolver cr = context.getContentResolver();
            out = new FileOutputStream(filePath);
            if (isResize)
            {
                // A null result means the image could not be brought under the MMS size limit or
                // could not be decoded. Both null and empty data become a ChatException, which
                // propagates directly because only FileNotFoundException and IOException are
                // caught below.
                byte[] data = getResizedImageData(imageUri, context);
                if (data != null)
                {
                    if (data.length == 0)
                    {
                        throw new ChatException(
                                " Image cannot be resized");
                    }

                    out.write(data);
                }
                else
                {
                    throw new ChatException("Image cannot be resized");
                }

            }
            else
            {
                // Rotation is read from the source's EXIF data through its resolved path. An
                // unresolved path gives 0, so such an image is copied unchanged.
                int rotateImageBy = getImageOrientation(context, imageUri,
                        getFilePathFromUri(context, imageUri));

// Plain File copy done when rotation not required.
                if (rotateImageBy <= 0)
                {
                    in = cr.openInputStream(imageUri);
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at the end of the stream, which ends the copy.
                    while ((read = in.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, read);
                    }
                }
// Else rotation is required, Decode stream, rotate and compress.
                else
                {
                    in = cr.openInputStream(imageUri);
                    Bitmap b = BitmapFactory.decodeStream(in, null, null);
                    b = getRotatedImage2(b, rotateImageBy);
                    b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    // Frees the rotated bitmap's pixels once they have been written to out.
                    b.recycle();
                }
            }
            Log2.Logger2.info(TAG, "File copied output filesize : ");
        }
        catch (FileNotFoundException e)
        {
            Log2.Logger2.error(TAG, e.getMessage() + " in the specified directory.");
            // A missing source or destination is reported to the caller.
            throw new ChatException(e.getMessage());
        }
        catch (IOException e)
        {
            // Other I/O errors are also reported to the caller. A partly written file can remain.
            Log2.Logger2.error(TAG, e.getMessage());
            throw new ChatException(e.getMessage());
        }
        finally
        {
            // Both streams are closed whatever the outcome. A close failure is only logged and
            // does not mask an exception already thrown.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Log2.Logger2.error(TAG, e.getMessage());
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    Log2.Logger2.error(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Writes b as a JPEG at quality 100. Failures are only logged, so a caller learns of a missing
     * file only when it later tries to read it.
     */
    public static void copyBitmapToFile(Bitmap b, File filePath)
    {
        Log2.Logger2.info(TAG, "Enter copyBitmapToFile");
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(filePath);
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        catch (FileNotFoundException e)
        {
            Log2.Logger2.error(TAG, "Unable to copy file");
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                Log2.Logger2.error(TAG, e.getMessage() + e);
            }
            Log2.Logger2.info(TAG, "Exit copyBitmapToFile");
        }
    }

    /**
     * Decodes the bounds through decodeBoundsInfo and, unless this instance's cache already holds
     * a bitmap, makes a thumbnail through the resolver. It returns null when the bounds are
     * unusable.
     */
    private Bitmap getBitmapFromUri(Uri imageUri, Context context)
    {

        Bitmap bm = null;
        Log2.Logger2.debug(TAG, "getBitmapFromUri : uri : " + imageUri);
        Log2.Logger2.debug(TAG, "imageUri : " + uri);
        decodeBoundsInfo(imageUri, context);
        bm = bitmapCache.get();
        Log2.Logger2.debug(TAG, "bm : " + bm);
        // Rejects -1, which marks data the decoder could not parse, and 0x0, which the fields keep
        // when no stream could be opened.
        if ((width != -1) && (height != -1) && ((width != 0) || (height != 0)))
        {
            if (bm == null)
            {
                try
                {
                    bm = createThumbnailBitmap(imageUri, context);
                    if (bm != null)
                    {
                        bitmapCache = new SoftReference<Bitmap>(bm);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    Log2.Logger2.error(TAG, "OutOfMemoryError : " + e.toString());
                }
            }
            Log2.Logger2.info(TAG, "Exit getBitmapFromUri return bitmap:" + bm);
            return bm;
        }
        Log2.Logger2.debug(TAG, "decode error!");
        return null;
    }

    /**
     * Builds the MMS part URI, stores it in uri, and then decodes it the same way getBitmapFromUri
     * does.
     */
    private Bitmap getMmsImage(String partId, Context context)
    {
        Log2.Logger2.info(TAG, "Enter getMmsImage");
        Bitmap bm = null;
        Uri partURI = Uri.parse("content://mms/part/" + partId);
        uri = partURI;
        decodeBoundsInfo(partURI, context);
        bm = bitmapCache.get();
        if (width != -1 && height != -1 && !(width == 0 && height == 0))
        {
            if (bm == null)
            {
                try
                {
                    bm = createThumbnailBitmap(partURI, context);
                    if (bm != null)
                    {
                        bitmapCache = new SoftReference<Bitmap>(bm);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    Log2.Logger2.error(TAG, "OutOfMemoryError : " + e.toString());
                }
            }
            Log2.Logger2.debug(TAG, "Exit getMmsImage return bitmap:" + bm);
            return bm;
        }
        Log2.Logger2.debug(TAG, "getMmsImage decode error!");
        return null;
    }

    /**
     * Reads only the image dimensions into width and height, without allocating pixels. On KitKat
     * or higher it prefers the resolved file path and falls back to the resolver on the same
     * imageUri. If no stream opens, it returns with the fields unchanged.
     */
    private void decodeBoundsInfo(Uri imageUri, Context context)
    {
        InputStream io;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        if (imageUri == null)
        {
            Log2.Logger2.warn(TAG, "decodeBoundsInfo : mUri is null");
            return;
        }
        try
        {
            if (PhoneUtils.isKitKatOrHigher())
            {
                String imagePath = getFilePathFromUri(context, imageUri);
                if (imagePath == null)
                {
                    // Turning a missing path into FileNotFoundException sends this case to the
                    // same resolver fallback as a file that cannot be opened.
                    throw new FileNotFoundException("No file path for " + imageUri);
                }
                File f = new File(imagePath);
                io = new FileInputStream(f);
            }
            else
            {
                io = context.getContentResolver().openInputStream(
                        imageUri);
            }
            // openInputStream can return null, for example when the provider has no stream for the
            // URI.
            if (io == null)
            {
                return;
            }
        }
        catch (FileNotFoundException e)
        {
            try
            {
                io = context.getContentResolver().openInputStream(
                        imageUri);
            }
            catch (Exception e1)
            {
                Log2.Logger2.error(TAG, "decodeBoundsInfo : FileNotFoundException : " + e.toString());
                io = null;
            }
            if(io == null)
            {
                return;
            }
        }
        try
        {
            BitmapFactory.decodeStream(io, null, opts);
            width = opts.outWidth;
            height = opts.outHeight;

            Log2.Logger2.debug(TAG, "mWidth : " + width);
            Log2.Logger2.debug(TAG, "mHeight : " + height);

            // Closed only after a successful decode. An IOException is logged.
            io.close();
        }
        catch (IOException e)
        {
            Log2.Logger2.error(TAG, "decodeBoundsInfo : IOException : " + e.toString());
        }
    }

    /**
     * Sets width and height from imageUri's path, or from imagePath when imageUri is null. If
     * neither opens, it falls back to the resolver on the stored uri field rather than on either
     * argument.
     */
    private void decodeBoundsInfoForUri(Uri imageUri, Context context, String imagePath)
    {
        InputStream io = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try
        {
            if (imageUri != null)
            {
                String path = imageUri.getPath();
                Log2.Logger2.debug(TAG, "absolutePath : " + path);
                File f = new File(path);
                io = new FileInputStream(f);
            }
            else
            {
                Log2.Logger2.debug(TAG, "filePath: " + imagePath);
                File f = new File(imagePath);
                io = new FileInputStream(f);
            }
        }
        catch (FileNotFoundException e)
        {
            try
            {
                io = context.getContentResolver().openInputStream(
                        getUri());
            }
            catch (FileNotFoundException e1)
            {
                Log2.Logger2.error(TAG,
                        "decodeBoundsInfo : FileNotFoundException : "
                                + e.toString());
            }
        }
        finally
        {
            // Runs in the finally block, so a decode is attempted whether or not any stream was
            // opened.
            BitmapFactory.decodeStream(io, null, opts);
            width = opts.outWidth;
            height = opts.outHeight;

            Log2.Logger2.debug(TAG, "mWidth : " + width);
            Log2.Logger2.debug(TAG, "mHeight : " + height);
            try
            {
                if (io != null)
                {
                    io.close();
                }
            }
            catch (IOException e)
            {
                Log2.Logger2.error(
                        TAG,
                        "decodeBoundsInfoForUri : IOException : "
                                + e.toString());
            }
        }
    }

    /**
     * Produces JPEG bytes no larger than the MMS limit. The steps are: decode the bounds, sample
     * down by a power of two, fit the result into 800x800, rotate it by EXIF, then compress at
     * falling qualities. Trace: 4000x3000 samples by 4 to about 1000x750, the target becomes 800
     * by 800*750/1000 = 600, and the density scaling decodes it at 800x600. It returns null on any
     * failure or when even quality 10 is too large.
     */
    private byte[] getResizedImageData(Uri imageUri, Context context)
    {
        Log2.Logger2.info(TAG, "Enter getResizedImageData");
        InputStream input = null;

        int maxW = 800;
        int maxH = 800;

        // Must run before getScaledBitmap, which picks its sample factor from the width and height
        // set here.
        decodeBoundsInfo(imageUri, context);
        Bitmap rotatedBitmap = null;
        Bitmap b = getScaledBitmap(imageUri, context);

        if (b == null)
        {
            return null;
        }

        int bitmapWidth = b.getWidth();
        int bitmapHeight = b.getHeight();

        try
        {
            // Write the scaled bitmap to a temporary file and decode it again from there.
            File file = new File("/data/data/" + AppContext.getAppPackageName() + "/files/MMSAttachment/temp" + System.currentTimeMillis());
            // If the MMSAttachment folder cannot be written, copyBitmapToFile only logs the error,
            // and the next line's FileNotFoundException ends the method with null.
            copyBitmapToFile(b, file);
            input = new FileInputStream(file);

            int targetImageWidth = bitmapWidth;
            int targetImageHeight = bitmapHeight;

            Log2.Logger2.debug(TAG, "imageWidth : " + bitmapWidth + " imageHeight : " + bitmapHeight +
            	" default width : " + maxW + " default height : " + maxH);
            // Only shrinks. A bitmap already within 800x800 keeps its size, and only the longer
            // side is capped.
            if (bitmapWidth > maxW || bitmapHeight > maxH)
            {

                if (bitmapWidth > bitmapHeight)
                {
                    if (bitmapWidth > maxW)
                    {
                        targetImageHeight = (maxW * bitmapHeight) / bitmapWidth;
                        targetImageWidth = maxW;
                    }
                }
                else
                {
                    if (bitmapHeight > maxH)
                    {
                        targetImageWidth = (maxH * bitmapWidth) / bitmapHeight;
                        targetImageHeight = maxH;
                    }
                }
            }
            
            Log2.Logger2.debug(TAG, "targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight);

            int rotateImageBy = getImageOrientation(context, imageUri,
                    getFilePathFromUri(context, imageUri));
            int maxFileSize;

            int attempt = 0;
            int qualityLevelIterator = 0;
            int qualityLevel = qualityLevels[qualityLevelIterator++];
            int jpgFileSize = 0;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled, the decoder resizes by inTargetDensity / inDensity. For example,
            // 800/1000 scales a 1000x750 bitmap to 800x600.
            options.inScaled = true; // this is the default

            // The ratio is taken from the larger target side. Equal sides use the height pair.
            if (targetImageWidth > targetImageHeight)
            {
                options.inDensity = bitmapWidth;
                options.inTargetDensity = targetImageWidth;
            }
            else
            {
                options.inDensity = bitmapHeight;
                options.inTargetDensity = targetImageHeight;
            }

            options.inJustDecodeBounds = false;

            options.inPurgeable = true;
            options.inInputShareable = true;

            try
            {
                Bitmap b1 = BitmapFactory.decodeStream(input, null, options);

                Log2.Logger2.debug(TAG, "b.getWidth() : " + b1.getWidth() + " b.getHeight() : " + b1.getHeight());
                file.delete();//delete the temporary file.

                rotatedBitmap = getRotatedImage2(b1, rotateImageBy);
                // The configured limit is multiplied by 1024 to get bytes. For example, 300 gives
                // 307,200 bytes.
                maxFileSize = (ConfigStore.Messaging.MmsLimits.getMaxFileSize()) * 1024;
                Log2.Logger2.info(TAG, "mmsMaxFileSize : " + maxFileSize);
                // iterate and compress the image
                ByteArrayOutputStream os = null;
                // Each pass compresses the whole rotated bitmap. When the output is too large, the
                // next quality level is taken. The loop stops at the first result that fits or
                // after five passes.
                do
                {
                    os = new ByteArrayOutputStream();
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, qualityLevel, os);
                    jpgFileSize = os.size();
                    Log2.Logger2.info(TAG, "getResizedImageData: attempt : " + attempt + " jpgFileSize : "
                            + jpgFileSize + " targetImageWidth : " + targetImageWidth
                            + " targetImageHeight : " + targetImageHeight + " quality : "
                            + qualityLevel);
                    if (jpgFileSize > maxFileSize)
                    {
                        if (qualityLevel > 10)
                        {
                            qualityLevel = qualityLevels[qualityLevelIterator++];
                        }
                    }
                    attempt++;
                }
                while ((os.size() > maxFileSize) && (attempt <= 4));

                rotatedBitmap.recycle();

                Log2.Logger2.debug(TAG, "getResizedImageData: return os(outstream) with size " + os.size());

                // After the loop, a result still over the limit, for example one too large even at
                // quality 10, gives null.
                if (os.size() > maxFileSize)//check again
                {
                    return null;
                }

                return os.toByteArray();
            }
            catch (OutOfMemoryError e)
            {
                Log2.Logger2.warn(TAG, "getResizedImageData - image too big (OutOfMemoryError)");
                return null;
            }
        }
        catch (java.io.FileNotFoundException e)
        {
            Log2.Logger2.error(TAG, "FileNotFoundException " + e.getMessage() + e);
        }
        catch (java.lang.OutOfMemoryError e)
        {
            final String FILE_FAIL_REASON = "java.lang.OutOfMemoryError ";
            Log2.Logger2.error(TAG, FILE_FAIL_REASON + e.getMessage() + e);
        }
        finally
        {
            try
            {
                if (input != null)
                {
                    input.close();
                }
            }
            catch (IOException e)
            {
                Log2.Logger2.error(TAG, e.getMessage() + e);
            }
            Log2.Logger2.info(TAG, "Exit getResizedImageData");
        }
        return null;
    }

    /**
     * Decodes uri through the resolver with a power-of-two sample factor based on the stored width
     * and height. The factor keeps doubling only while one more halving would leave the longer
     * side at 800 or more. Trace: 4000 goes to 2000, then 1000, and stops there because 500 would
     * fall below 800, giving a factor of 4. The result is null when the stream cannot be opened or
     * memory runs out.
     */
    private Bitmap getScaledBitmap(Uri uri, Context context)
    {
        int img_w = width;
        int img_h = height;
        int scaleFactor = 1;
        final int maxHeight = 800;
        final int maxWidth = 800;

        while ((img_w / scaleFactor) > maxWidth || (img_h / scaleFactor) > maxHeight)
        {
            Log2.Logger2.info(TAG, "getResizedImageData:  outWidth / scaleFactor =" + img_w / scaleFactor
                    + " outHeight / scaleFactor= " + (img_h / scaleFactor));

            // The longer side decides when to stop. Square images use the height test.
            if (img_w / scaleFactor > img_h / scaleFactor)
            {
                if ((((img_w / scaleFactor) / 2) - maxWidth) < 0)
                {
                    break;
                }
            }
            else
            {
                if (((img_h / scaleFactor / 2) - maxHeight) < 0)
                {
                    break;
                }
            }

            scaleFactor = scaleFactor * 2;
        }
        BitmapFactory.Options sOptions = new BitmapFactory.Options();
        sOptions.inSampleSize = scaleFactor;
        sOptions.inJustDecodeBounds = false;

        sOptions.inPurgeable = true;
        sOptions.inInputShareable = true;

        InputStream input = null;
        Bitmap bm = null;
        try
        {
            Log2.Logger2.info(TAG, "getScaledBitmap uri :" + uri);
            // Only for the two manufacturers named here, and only for the three authorities
            // matched, a persistable read permission on uri is taken before the stream is opened.
            if ((Build.MANUFACTURER.equalsIgnoreCase("GIONEE")
                    || Build.MANUFACTURER.equalsIgnoreCase("INTEX"))
                    && (uri.toString().contains("content://com.android.providers.media.documents/document/")
                    || uri.toString().contains("content://com.google.android.apps.docs.storage/")
                    || uri.toString().contains("content://com.google.android.apps.photos.content/")))
            {
                Log2.Logger2.debug(TAG, "The image is from Gallery/Google Drive/Google Pictures.Persistable permission granted for Gionee and Intex ");
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            input = context.getContentResolver().openInputStream(uri);
            bm = BitmapFactory
                    .decodeStream(input, null, sOptions);
        }
        catch (FileNotFoundException e)
        {
            Log2.Logger2.error(TAG, "FileNotFoundException in getScaledBitmap");
        }
        catch (OutOfMemoryError e)
        {
            Log2.Logger2.error(TAG, "OutOfMemoryError in getScaledBitmap");
        }
        finally
        {
        	if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    Log2.Logger2.error(TAG, "Exception in getScaledBitmap: input.close");
                }
            }
        }
        return bm;
    }

    /**
     * Stores imageUri in uri, then reads the bounds and thumbnail from the URI's path as a file,
     * falling back to the resolver on that same URI. A cached bitmap from this instance is
     * returned instead of decoding again.
     */
    private Bitmap getMmsImagefromUri(Uri imageUri, Context context)
    {
        Log2.Logger2.info(TAG, "Enter getMmsImagefromUri");
        Bitmap bm = null;
        uri = imageUri;
        if (imageUri == null)
        {
            Log2.Logger2.error(TAG, "getMmsImagefromUri: URI is null");
            return null;
        }
        decodeBoundsInfoForUri(imageUri, context, null);
        bm = bitmapCache.get();
        if (bm == null)
        {
            try
            {
                bm = createThumbnailBitmapForUri(uri, context, null);
                if (bm != null)
                {
                    bitmapCache = new SoftReference<Bitmap>(bm);
                }
            }
            catch (OutOfMemoryError e)
            {
                Log2.Logger2.error(TAG, "OutOfMemoryError : " + e.toString());
            }
        }
        Log2.Logger2.info(TAG, "Exit getMmsImagefromUri return bitmap:" + bm);
        return bm;
    }

    /**
     * Returns a new bitmap rotated clockwise by rotateImageBy degrees and leaves the input
     * untouched. 90 and 270 swap width and height, and 0 gives an unrotated copy of the same size.
     */
    private Bitmap getRotatedImage2(Bitmap bitmap, int rotateImageBy)
    {
        Log2.Logger2.info(TAG, "getRotatedImage()");
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateImageBy);
        Log2.Logger2.debug(TAG, "Image Width : " + w + " Image Height : " + h);
        Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return b;
    }

}
