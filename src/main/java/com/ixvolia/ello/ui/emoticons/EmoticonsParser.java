package com.ixvolia.ello.ui.emoticons;

import android.content.Context;

import java.util.ArrayList;

/**
 * Finds the characters of a message that take four bytes in UTF-8 (emoji and the other code
 * points outside the Basic Multilingual Plane, written as surrogate pairs in Java strings).
 */
public class EmoticonsParser {
    private static EmoticonsParser instance;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new EmoticonsParser();
        }
    }

    public static synchronized EmoticonsParser getInstance() {
        if (instance == null) {
            instance = new EmoticonsParser();
        }
        return instance;
    }

    /**
     * Returns the char index in the message of each four-byte character.
     */
    public ArrayList<Integer> countFourByteChars(String message) {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        if (message == null) {
            return positions;
        }
        int index = 0;
        while (index < message.length()) {
            int codePoint = message.codePointAt(index);
            if (Character.charCount(codePoint) == 2) {
                positions.add(index);
            }
            index += Character.charCount(codePoint);
        }
        return positions;
    }
}
