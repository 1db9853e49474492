/*
 * A single dial-pad key: it inflates a layout with a digit line and a letters line, fills them
 * from XML attributes when the key is declared in a layout, and reports presses to a
 * DialKeyListener. The character reported comes from the view's own id, not from the text it
 * shows, so a key needs one of the dkv ids for its presses to report anything. Presses report
 * nothing until setOnListener has been called, and a long press on the 0 key reports "+" instead
 * of "0".
 */
package com.ixvolia.ello.phone;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2.AppLogger;

public class DialpadKeyView extends LinearLayout {

    TextView numberText, lettersText;
    View rootView;
    DialKeyListener listener;

    public DialpadKeyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DialpadKeyView(Context context) {
        super(context);
        init(null);
    }

    private void init(@Nullable AttributeSet attrs) {
        // Inflating with this view as root attaches the layout's children to this LinearLayout and
        // returns this view, so rootView is the key itself.
        rootView = LinearLayout.inflate(getContext(), R.layout.dialpad_key_view, this);
        numberText = rootView.findViewById(R.id.number);
        lettersText = rootView.findViewById(R.id.letters);

        if (attrs != null) {
            setAttributes(attrs);
        }
    }

    private void setAttributes(AttributeSet attrs) {
        // Attributes are read by index from the DialpadKeyView styleable: index 1 fills the digit,
        // index 0 the letters, and index 2 the digit colour, falling back to a colour resource.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                com.ixvolia.ello.R.styleable.DialpadKeyView, 0, 0);

        try {
            numberText.setText(a.getString(1));
            lettersText.setText(a.getString(0));
            numberText.setTextColor(a.getColor(2,getContext().getResources().getColor(R.color.dialpad_key_number_text_color)));
            a.recycle();
        } catch (Exception e) {
            AppLogger.error("DialpadKeyView", e.toString());
        }
    }

    public void setLetters(String letters) {
        lettersText.setText(letters);
    }

    /**
     * Changes only the text shown; the character reported on a press still follows the view id.
     */
    public void setNumber(int value) {
        numberText.setText(String.valueOf(value));
    }

    public void setOnListener(DialKeyListener dialKeyListener) {
        listener = dialKeyListener;
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getId() resolves to the key view's id, since the anonymous listener has no getId
                // of its own; an id outside these cases reports nothing.
                switch (getId()) {
                    case R.id.dkv1:
                        listener.onKeyPressed("1");
                        break;
                    case R.id.dkv2:
                        listener.onKeyPressed("2");
                        break;
                    case R.id.dkv3:
                        listener.onKeyPressed("3");
                        break;
                    case R.id.dkv4:
                        listener.onKeyPressed("4");
                        break;
                    case R.id.dkv5:
                        listener.onKeyPressed("5");
                        break;
                    case R.id.dkv6:
                        listener.onKeyPressed("6");
                        break;
                    case R.id.dkv7:
                        listener.onKeyPressed("7");
                        break;
                    case R.id.dkv8:
                        listener.onKeyPressed("8");
                        break;
                    case R.id.dkv9:
                        listener.onKeyPressed("9");
                        break;
                    case R.id.dkv0:
                        listener.onKeyPressed("0");
                        break;
                    case R.id.dkvStar:
                        listener.onKeyPressed("*");
                        break;
                    case R.id.dkvSharp:
                        listener.onKeyPressed("#");
                        break;
                }
            }
        });
        // Returning true for the 0 key consumes the long press, so no "0" click follows it; other
        // keys return false and a normal click can still follow.
        rootView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                switch (getId()) {
                    case R.id.dkv0:
                        listener.onKeyPressed("+");
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Gets the pressed character as a one-character string, or "+" for a long press on 0.
     */
    public interface DialKeyListener {
        void onKeyPressed(String key);
    }
}
