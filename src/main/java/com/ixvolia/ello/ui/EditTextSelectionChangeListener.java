package com.ixvolia.ello.ui;

/**
 * Called by EditTextBackEvent when the selection (or cursor) of the field changes.
 */
public interface EditTextSelectionChangeListener {
    void onSelectionChanged(int selectionStart, int selectionEnd);
}
