package com.selnevan.ello.data;

/**
 * Plain mutable holder; strings start null and numbers zero, except id.
 */
public class ConversationRecord {
    public int count;
    public String body;
    public String address;
    public long timestamp;
    public int id = -1; // -1 until an id is assigned
    public String name;
    public int type;
}
