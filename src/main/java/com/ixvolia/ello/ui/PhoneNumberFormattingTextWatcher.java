/*
 * Formats a phone number in an editable field as the user types, using libphonenumber's
 * AsYouTypeFormatter for a region code; by default the code comes from ConfigStore.Identity. After
 * each edit, afterTextChanged replays every non-separator character through the formatter. It then
 * replaces the whole text and puts the cursor at the formatter's remembered position. isFormatting
 * makes the watcher ignore the callbacks caused by its own replace.
 */
package com.ixvolia.ello.ui;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.ixvolia.ello.config2.ConfigStore;

public class PhoneNumberFormattingTextWatcher implements TextWatcher {
    private AsYouTypeFormatter formatter;
    private boolean skipNextChange;
    private boolean isFormatting = false;

    public PhoneNumberFormattingTextWatcher() {
        this(ConfigStore.Identity.getCountryCode());
    }

    public PhoneNumberFormattingTextWatcher(String countryCode) {
        if (countryCode == null) {
            throw new IllegalArgumentException();
        }

        // The argument is a region code such as "US", not a dialing prefix.
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
    }

    /**
     * Feeds the characters one step behind: each non-separator is sent only when the next one is
     * found, so hasCursor can mark the digit at the cursor. With the text "12" and cursor 1, '1'
     * is sent with remembering on and '2' without. The method returns null if the text has no
     * non-separators.
     */
    private String formatNumber(CharSequence text, int cursor) {
        int selectionEnd = cursor - 1;
        formatter.clear();

        char lastNonSeparator = 0;
        boolean hasCursor = false;
        int len = text.length();
        String formatted = null;

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                if (lastNonSeparator != 0) {
                    formatted = formatChar(lastNonSeparator, hasCursor);
                    hasCursor = false;
                }
                lastNonSeparator = c;
            }

            if (i == selectionEnd) {
                hasCursor = true;
            }
        }

        if (lastNonSeparator != 0) {
            formatted = formatChar(lastNonSeparator, hasCursor);
        }

        return formatted;
    }

    @Override
    public synchronized void afterTextChanged(Editable text) {
        // While skipNextChange is set, edits pass through without formatting; the flag clears
        // itself only once the field is empty.
        if (skipNextChange) {
            skipNextChange = text.length() != 0;
            return;
        }

        if (isFormatting) {
            return;
        }

        String formatted = formatNumber(text, Selection.getSelectionEnd(text));

        if (formatted == null) {
            return;
        }

        int selection = formatter.getRememberedPosition();
        isFormatting = true;
        // The replace causes this watcher to be called again; isFormatting makes those nested
        // calls return at once.
        text.replace(0, text.length(), formatted, 0, formatted.length());

        // The cursor is moved only if the field ended up with exactly the formatted text, for
        // example when no input filter changed it.
        if (formatted.equals(text.toString()))
        Selection.setSelection(text, selection);

        isFormatting = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // Both pre- and post-change callbacks call resetFormatter only when the changed span
        // contains a separator, and never during our own replace.
        if (!isFormatting && !skipNextChange) {
            if (count > 0 && hasSeparatorInRange(s, start, count)) {
                resetFormatter();
            }
        }
    }

    private boolean hasSeparatorInRange(CharSequence s, int start, int count) {
        int end = start + count;
        for (int i = start; i < end; i++) {
            if (!PhoneNumberUtils.isNonSeparator(s.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!isFormatting && !skipNextChange) {
            if (count > 0 && hasSeparatorInRange(s, start, count)) {
                resetFormatter();
            }
        }
    }

    /**
     * Only the digit at the cursor uses the remembering variant, and that sets the index that
     * getRememberedPosition later returns.
     */
    private String formatChar(char c, boolean hasCursor) {
        return hasCursor ? formatter.inputDigitAndRememberPosition(c) : formatter.inputDigit(c);
    }

    private void resetFormatter() {
        // Intentionally left empty.
    }
}
