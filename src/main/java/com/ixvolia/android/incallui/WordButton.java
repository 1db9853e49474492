package com.ixvolia.android.incallui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An in-call button that shows its word (its content description) over its background, in the
 * colour of R.color.incall_button_text for its state, shrunk to fit the button's width.
 */
public class WordButton extends ImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ColorStateList wordColor;
    private final float wordSize;

    public WordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordColor = context.getResources().getColorStateList(R.color.incall_button_text, null);
        wordSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null) {
            return;
        }
        paint.setTextSize(wordSize);
        float room = getWidth() - getPaddingLeft() - getPaddingRight();
        float width = paint.measureText(word.toString());
        if (width > room && room > 0) {
            paint.setTextSize(wordSize * room / width);
        }
        paint.setColor(wordColor.getColorForState(getDrawableState(), wordColor.getDefaultColor()));
        canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
