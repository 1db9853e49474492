package com.selnevan.ello.ngn.model;

/**
 * The name parts of a contact that its sorting key is built from.
 */
public class SortKeyContact {
    public String displayName;
    public String firstName;
    public String middleName;
    public String lastName;
    public String nickname;
    public String company;
    public boolean firstNameFirst;
}
