/*
 * A TextView that passes its text through StringUtil.evaluate, which replaces #name references
 * with the text of the string resources of that name. Text from the layout is evaluated after
 * construction by evaluateText, and later calls through the two-argument setText override are
 * evaluated as well. The setTextAndEvaluate overloads call the superclass directly with SPANNABLE
 * buffers.
 */
package com.ixvolia.ello.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

@SpacerView.DontObfuscate
public class StringResourceEvaluatingTextView extends TextView {
  public StringResourceEvaluatingTextView(Context context) {
    this(context, null);
  }

  public StringResourceEvaluatingTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StringResourceEvaluatingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    evaluateText();
  }

  @TargetApi(21)
  public StringResourceEvaluatingTextView(Context context, AttributeSet attrs, int defStyleAttr,
                                          int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    evaluateText();
  }

  /**
   * Evaluates references in the text set during construction.
   */
  private void evaluateText() {
    // Views constructed with no initial text are left untouched.
    if (!TextUtils.isEmpty(getText())) {
      CharSequence text = getText();
      setText(StringUtil.evaluate(getContext(), text));
    }
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    // TextView's shorter setText overloads route through this form, so plain setText calls are
    // evaluated as well.
    super.setText(StringUtil.evaluate(getContext(), text), type);
  }

  public void setTextAndEvaluate(CharSequence text) {
    super.setText(StringUtil.evaluate(getContext(), text),
        BufferType.SPANNABLE);
  }

  public void setTextAndEvaluate(int id) {
    // The id is loaded through loadResourceText, so text starting with the CDATA marker is
    // converted from HTML before its references are expanded.
    super.setText(StringUtil.evaluateResourceId(getContext(), id),
        BufferType.SPANNABLE);
  }
}
