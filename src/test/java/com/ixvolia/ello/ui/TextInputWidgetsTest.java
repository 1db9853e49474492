/*
 * Checks two text widgets from the activation screens, built outside any activity: a US formatting
 * watcher that rewrites digits as they are appended, and a field that hands its text to a listener
 * when back is pressed.
 */
package com.ixvolia.ello.ui;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The number and access-code fields of the activation screens. */
@RunWith(RobolectricTestRunner.class)
public class TextInputWidgetsTest {

    @Test
    public void aNumberIsFormattedAsItIsTyped() {
        EditText number = new EditText(RuntimeEnvironment.getApplication());
        number.addTextChangedListener(new PhoneNumberFormattingTextWatcher("US"));
        // Digits are appended one at a time so the watcher reformats after each change, as live
        // typing would; the ten digits end as (650) 253-0000.
        for (char digit : "6502530000".toCharArray()) {
            number.getText().append(digit);
        }
        assertEquals("(650) 253-0000", number.getText().toString());
    }

    @Test
    public void backWhileTypingHandsTheTextToTheListener() {
        EditTextBackEvent code = new EditTextBackEvent(RuntimeEnvironment.getApplication());
        code.setText("1234");
        final String[] handed = new String[1];
        code.setOnEditTextImeBackListener((field, text) -> handed[0] = text);
        // dispatchKeyEventPreIme sees the key before any input method does; an ACTION_UP back key
        // must pass the field's current text to the listener.
        code.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("1234", handed[0]);
    }
}
