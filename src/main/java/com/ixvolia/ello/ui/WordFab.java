package com.ixvolia.ello.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.ixvolia.android.incallui.WordButton;
import com.rbbn.wfc.R;

/** A floating action button that shows its word as WordButton does, in dark text that reads on the accent colour. */
public class WordFab extends FloatingActionButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        WordButton.drawWord(this, canvas, paint, getResources().getColorStateList(R.color.dark_primary_text, null));
    }
}
