/*
 * Turns the bitmap shown in an image view into a circular bitmap whose side is the photo's shorter
 * side.
 */
package com.ixvolia.ello.ui.adhoc.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A contact photo drawn as a circle. toBitmap renders the photo into a round bitmap for list rows
 * and notifications.
 */
public class ImageAvatarView extends ImageView {

    public ImageAvatarView(Context context) {
        super(context);
    }

    public ImageAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null unless the given view's drawable is a BitmapDrawable that holds a bitmap.
     */
    public Bitmap toBitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        Bitmap photo = ((BitmapDrawable) drawable).getBitmap();
        // The side is the photo's shorter side, at least 1 so that createBitmap never gets zero; a
        // 200 by 300 photo gives 200.
        int size = Math.max(1, Math.min(photo.getWidth(), photo.getHeight()));
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader places the photo at the top-left without scaling, so the circle shows the
        // photo's top square when it is portrait, or its left square when it is landscape.
        paint.setShader(new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return round;
    }
}
