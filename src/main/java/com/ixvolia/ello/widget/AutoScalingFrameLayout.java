/*
 * Shrinks the frame's content so that its largest child fits the space the parent offers, and
 * never enlarges it. onMeasure measures the visible children once and keeps their largest width
 * and height until an add or remove override resets needsMeasure. From those sizes it derives one
 * uniform scale and caps the height spec to the scaled content height. onDraw then uses the scale
 * and scaledWidth stored by onMeasure to centre and scale the canvas, so drawing relies on a prior
 * measure pass.
 */
package com.ixvolia.ello.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AutoScalingFrameLayout extends FrameLayout {
  /**
   * Uniform factor applied in onDraw; each onMeasure recomputes it to at most 1, and setScale can
   * overwrite it until the next measure.
   */
  private float scale = 1;
  /**
   * Widest child's width times scale, rounded, which onDraw uses to centre content narrower than
   * this view.
   */
  private int scaledWidth;
  // Set once the children have been measured; cleared whenever views are added or removed.
  private boolean needsMeasure = false;
  /**
   * Largest measured height and width among non-GONE children, kept across measure passes while
   * needsMeasure stays true.
   */
  private int maxChildHeight = 0;
  private int maxChildWidth = 0;

  public AutoScalingFrameLayout(Context context) {
    this(context, null);
  }

  public AutoScalingFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AutoScalingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // A ViewGroup skips onDraw by default, so without this the translate and scale below would
    // never be applied.
    setWillNotDraw(false);
  }

  @Override
  public void addView(View child) {
    // Each add and remove override resets the flag so the next onMeasure measures every child
    // again before the view hierarchy changes.
    needsMeasure = false;
    super.addView(child);
  }

  @Override
  public void addView(View child, int index) {
    needsMeasure = false;
    super.addView(child, index);
  }

  @Override
  public void addView(View child, ViewGroup.LayoutParams params) {
    needsMeasure = false;
    super.addView(child, params);
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    needsMeasure = false;
    super.addView(child, index, params);
  }

  @Override
  public void addView(View child, int width, int height) {
    needsMeasure = false;
    super.addView(child, width, height);
  }

  public float getScale() {
    return scale;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Centres content narrower than the view; e.g. a measured width of 400 and a scaledWidth of
    // 300 shift the canvas right by 50.
    if (scaledWidth < getMeasuredWidth()) {
      canvas.translate((getMeasuredWidth() / 2f) - (scaledWidth / 2f), 0);
    }
    // Scaling after the translate keeps the centring offset in unscaled view pixels.
    canvas.scale(scale, scale);
    super.onDraw(canvas);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (!needsMeasure) {
      final int childCount = getChildCount();

      maxChildWidth = 0;
      maxChildHeight = 0;

      View child;
      for (int i = 0; i < childCount; i++) {
        child = getChildAt(i);
        if (child.getVisibility() == GONE) continue;

        // Zero parent specs mean UNSPECIFIED with size 0, so each child reports a size not bounded
        // by this layout's own spec.
        measureChildWithMargins(child, 0, 0, 0, 0);
        maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
        maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
      }
      needsMeasure = true;
    }

    // Float.MAX_VALUE means no limit, so a dimension with no content leaves the other dimension to
    // decide the scale.
    float widthScale = Float.MAX_VALUE;
    float heightScale = Float.MAX_VALUE;

    if (maxChildWidth != 0) {
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      switch (MeasureSpec.getMode(widthMeasureSpec)) {
        case MeasureSpec.AT_MOST:
          // Example: AT_MOST 300 wide with a widest child of 600 gives a widthScale of 0.5.
          widthScale = (float) widthSize / (float) maxChildWidth;
          break;

        case MeasureSpec.EXACTLY:
          widthScale = (float) widthSize / (float) maxChildWidth;
          break;

        case MeasureSpec.UNSPECIFIED:
          // An UNSPECIFIED spec sets no bound, so this dimension alone keeps the content at full
          // size.
          widthScale = 1;
          break;
      }
    }
    if (maxChildHeight != 0) {
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);
      switch (MeasureSpec.getMode(heightMeasureSpec)) {
        case MeasureSpec.AT_MOST:
          heightScale = (float) heightSize / (float) maxChildHeight;
          break;

        case MeasureSpec.EXACTLY:
          heightScale = (float) heightSize / (float) maxChildHeight;
          break;

        case MeasureSpec.UNSPECIFIED:
          heightScale = 1;
          break;
      }
    }

    scale = Math.min(widthScale, heightScale);
    // Capping at 1 means content is only ever shrunk; if both maxima are 0, the MAX_VALUE
    // placeholders also collapse to 1 here.
    scale = Math.min(scale, 1f);
    scaledWidth = Math.round(scale * maxChildWidth);

    // The height spec is limited to the scaled content height; e.g. content 800 tall at scale 0.5
    // under EXACTLY 1000 becomes EXACTLY 400, while the width spec passes through unchanged.
    int scaledHeight = Math.round(scale * maxChildHeight);
    if (scaledHeight != 0) {
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);
      switch (MeasureSpec.getMode(heightMeasureSpec)) {
        case MeasureSpec.AT_MOST:
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, scaledHeight),
              MeasureSpec.AT_MOST);
          break;

        case MeasureSpec.EXACTLY:
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, scaledHeight),
              MeasureSpec.EXACTLY);
          break;

        case MeasureSpec.UNSPECIFIED:
          // With no bound from the parent, the height is capped at the scaled content height.
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.AT_MOST);
          break;
      }
    }

    // FrameLayout measures the children again here against the adjusted specs, but the scale comes
    // only from the cached maxima.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void removeAllViews() {
    needsMeasure = false;
    super.removeAllViews();
  }

  @Override
  public void removeAllViewsInLayout() {
    needsMeasure = false;
    super.removeAllViewsInLayout();
  }

  @Override
  public void removeView(View view) {
    needsMeasure = false;
    super.removeView(view);
  }

  @Override
  public void removeViewAt(int index) {
    needsMeasure = false;
    super.removeViewAt(index);
  }

  @Override
  public void removeViewInLayout(View view) {
    needsMeasure = false;
    super.removeViewInLayout(view);
  }

  @Override
  public void removeViews(int start, int count) {
    needsMeasure = false;
    super.removeViews(start, count);
  }

  @Override
  public void removeViewsInLayout(int start, int count) {
    needsMeasure = false;
    super.removeViewsInLayout(start, count);
  }

  /**
   * The value lasts only until the next onMeasure recomputes it; invalidate requests a redraw
   * without a new layout pass.
   */
  public void setScale(float scale) {
    this.scale = scale;
    invalidate();
  }
}
