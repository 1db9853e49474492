/*
 * A plain View whose height is limited to a size taken from its SpacerView styleable attribute,
 * while its width follows normal View measurement. Both attribute-taking constructors read that
 * size through loadAttributes. onMeasure rewrites only the height spec before deferring to
 * View.onMeasure, and a size of 0, the default when no attributes are given, leaves measurement
 * unchanged.
 */
package com.ixvolia.ello.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.ixvolia.ello.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SpacerView extends View {
  /** Marks a class that is to be kept from obfuscation. */
  @Retention(RetentionPolicy.CLASS)
  public @interface DontObfuscate { }

  private int size = 0;

  public SpacerView(Context context) {
    this(context, null);
  }

  public SpacerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SpacerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    loadAttributes(context, attrs);
  }

  /**
   * The four-argument View constructor exists only from API 21.
   */
  @TargetApi(21)
  public SpacerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    loadAttributes(context, attrs);
  }

  private void loadAttributes(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpacerView);
      // Reads the styleable's first attribute as a pixel size, defaulting to 0; recycle returns
      // the TypedArray so it is not reused while held.
      size = a.getDimensionPixelSize(0, 0);
      a.recycle();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (size != 0) {
      int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
      // Example: AT_MOST 500 with a size of 80 becomes AT_MOST 80, while EXACTLY 50 stays EXACTLY
      // 50 because the smaller value wins.
      switch (MeasureSpec.getMode(heightMeasureSpec)) {
        case MeasureSpec.AT_MOST:
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(maxHeight, size),
              MeasureSpec.AT_MOST);
          break;
        case MeasureSpec.EXACTLY:
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(maxHeight, size),
              MeasureSpec.EXACTLY);
          break;
        case MeasureSpec.UNSPECIFIED:
          // With no bound from the parent, the configured size becomes the upper limit.
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
          break;
      }
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
