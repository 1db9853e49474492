/*
 * Draws a filled circle or rectangle in one colour, with up to lettersNumber upper-case characters
 * centred on it in white. Each setter stores its value and calls invalidate, so onDraw repaints
 * from the fields. toBitmap paints the same picture through drawIcon into a fixed 48dp square
 * instead of the view's bounds. setLetter cuts the text when it is called, so setLettersNumber
 * must come first to affect that text.
 */
package com.ixvolia.ello.ui.adhoc.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A contact's initials on a coloured circle or square, for contacts without a photo.
 * toBitmap renders the icon into a bitmap for list rows.
 */
public class IxvoliaMaterialLetterIcon extends View {
    public enum Shape {
        CIRCLE, RECT
    }

    private static final int DEFAULT_SIZE_DP = 48;

    private Shape shapeType = Shape.CIRCLE;
    private int shapeColor = Color.GRAY;
    private int lettersNumber = 1;
    private int letterSize = 25;
    private String letter = "";

    public IxvoliaMaterialLetterIcon(Context context) {
        super(context);
    }

    public IxvoliaMaterialLetterIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeType(Shape shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setShapeColor(int shapeColor) {
        this.shapeColor = shapeColor;
        invalidate();
    }

    public void setLettersNumber(int lettersNumber) {
        this.lettersNumber = lettersNumber;
        invalidate();
    }

    /** Letter size in sp. */
    public void setLetterSize(int letterSize) {
        this.letterSize = letterSize;
        invalidate();
    }

    public void setLetter(String text) {
        if (text == null) {
            letter = "";
            invalidate();
            return;
        }
        String trimmed = text.trim();
        // Trims, keeps at most lettersNumber chars and upper-cases them: " ann " with a count of 2
        // gives "AN", and a count of 0 gives "".
        letter = trimmed.substring(0, Math.min(lettersNumber, trimmed.length())).toUpperCase();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIcon(canvas, getWidth(), getHeight());
    }

    private void drawIcon(Canvas canvas, int width, int height) {
        Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shapePaint.setColor(shapeColor);
        if (shapeType == Shape.CIRCLE) {
            // The radius is half the shorter side, so a 100x60 view gets a radius-30 circle
            // centred at (50, 30). RECT fills the whole area.
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, shapePaint);
        } else {
            canvas.drawRect(0, 0, width, height, shapePaint);
        }
        Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
        letterPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, letterSize,
                getResources().getDisplayMetrics()));
        // ascent is negative, so this centres the glyph box: with height 100, ascent -20 and
        // descent 5, the baseline is 50 + 7.5 = 57.5.
        float baseline = height / 2f - (letterPaint.descent() + letterPaint.ascent()) / 2f;
        canvas.drawText(letter, width / 2f, baseline, letterPaint);
    }

    public Bitmap toBitmap(IxvoliaMaterialLetterIcon view) {
        // At density 2.0 the 48dp side becomes 96 pixels, whatever size either view is laid out
        // at.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP,
                getResources().getDisplayMetrics());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Uses the argument's shape, colour and letter, not this instance's fields.
        view.drawIcon(new Canvas(bitmap), size, size);
        return bitmap;
    }
}
