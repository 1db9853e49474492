package com.ixvolia.android.incallui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * An in-call button that shows its word (its content description) over its background, in the
 * colour of R.color.incall_button_text for its state, shrunk to fit the button's width.
 */
public class WordButton extends ImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ColorStateList wordColor;

    public WordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordColor = context.getResources().getColorStateList(R.color.incall_button_text, null);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, canvas, paint, wordColor);
    }

    /** Draws the view's word over it, in the colour for its state, shrunk to fit its width. */
    public static void drawWord(View view, Canvas canvas, Paint paint, ColorStateList wordColor) {
        CharSequence word = view.getContentDescription();
        if (word == null) {
            return;
        }
        float wordSize = 12 * view.getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(wordSize);
        float room = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float width = paint.measureText(word.toString());
        if (width > room && room > 0) {
            paint.setTextSize(wordSize * room / width);
        }
        paint.setColor(wordColor.getColorForState(view.getDrawableState(), wordColor.getDefaultColor()));
        canvas.drawText(word.toString(), view.getWidth() / 2f, (view.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
