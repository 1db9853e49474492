package com.ixvolia.ello.ui;

import android.widget.EditText;

/**
 * Called by the edit fields of the app when Back closes the soft keyboard, with the field and its text.
 */
public interface EditTextImeBackListener {
    void onImeBack(EditText editText, String text);
}
