package com.selnevan.ello.ui.model;

import java.util.ArrayList;

/**
 * The chunks of a long Wi-Fi SMS still to be sent, one after the other, with the concatenation
 * header values that every chunk of the message shares.
 */
public class ChunkState {
    public int msgId;
    public String number;
    public byte chunkCount;
    public byte chunkIndex;
    public byte reference;
    public boolean hasEmoji;
    public ArrayList<String> chunks;
}
