package com.ixvolia.ello.ui;

/**
 * Numbers of a contact as the UI picks them.
 */
public class ContactNumbers {

    /** A number with its ContactsContract phone type (1 home, 2 mobile, 3 work, 4 and up others). */
    public static class TypedNumber {
        public final int type;
        public final String number;

        public TypedNumber(int type, String number) {
            this.type = type;
            this.number = number;
        }
    }
}
