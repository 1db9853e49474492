/*
 * Holds a circle colour and renders an avatar view into a square bitmap: a filled circle in that
 * view's colour, with the view's picture drawn inset over it.
 */
package com.ixvolia.ello.ui.adhoc.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The default avatar (a person picture) on a coloured circle. setColor picks the circle colour;
 * toBitmap renders it at the given size in pixels.
 */
public class AvatarView extends ImageView {
    /**
     * Starts at 0, which is fully transparent in ARGB, so until setColor is called toBitmap draws
     * an invisible circle.
     */
    private int color;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        // Asks for a redraw so that the new colour can show.
        invalidate();
    }

    /**
     * Reads the colour and picture of the view passed in, not of this one. size must be positive
     * for createBitmap, and the circle fills the whole square.
     */
    public Bitmap toBitmap(AvatarView view, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(view.color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        Drawable drawable = view.getDrawable();
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The picture is scaled into a centred square inset by a fifth of size on each side:
            // size 100 gives an inset of 20 and a 60 by 60 picture. Any other drawable, or none,
            // leaves only the circle.
            int inset = size / 5;
            canvas.drawBitmap(((BitmapDrawable) drawable).getBitmap(), null,
                    new Rect(inset, inset, size - inset, size - inset), null);
        }
        return bitmap;
    }
}
