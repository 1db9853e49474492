package com.selnevan.ello.ngn.model;

import java.util.LinkedHashSet;

/**
 * One conversation of the message list: its thread, group or contact, last snippet and counts.
 */
public class ContactRow {
    public int groupId;
    public int threadId;
    public int contactId;
    public String number;
    public String snippet;
    public int isGroupMessage;
    public int groupType;
    public int eventType;
    public LinkedHashSet<NgnPhoneNumber> members;
    public long timestamp;
    public int unreadCount;
    public int messageCount;
}
