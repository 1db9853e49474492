package com.ixvolia.ello.ui.contact.model;

import java.io.Serializable;

/**
 * One recipient chip of the recipient field: the contact's name, the number the message goes to,
 * and the contact id (-1 or 0 for a number that is not saved). Two chips are the same recipient
 * when they carry the same number.
 */
public class ContactToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String number;
    private final int id;

    public ContactToken(String name, String number, int id) {
        this.name = name;
        this.number = number;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ContactToken)) {
            return false;
        }
        String otherNumber = ((ContactToken) other).number;
        return number == null ? otherNumber == null : number.equals(otherNumber);
    }

    @Override
    public int hashCode() {
        return number == null ? 0 : number.hashCode();
    }

    @Override
    public String toString() {
        return name != null && !name.isEmpty() ? name : number;
    }
}
