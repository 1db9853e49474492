/*
 * Holds the summary of one conversation, such as its last event, counts, recipients and state
 * flags, as public fields that callers set directly; compareTo orders a list of them and clone
 * copies one.
 */
package com.selnevan.ello.ngn.model;

import com.selnevan.ello.activation.Log2;

import java.util.LinkedHashSet;

public class ConversationEvent implements Cloneable, Comparable<ConversationEvent> {
    public String address;
    public int errorType;
    public int locked;
    public LinkedHashSet<NgnPhoneNumber> recipients;
    public int type;
    public String snippet;
    public int readFlag;
    public int threadId;
    public int subscriptionId;
    public long timestamp;
    public int priority;
    public int unreadCount;
    public int messageCount;
    /** The kind of the last event: 1 SMS, 3 MMS, 4 chat (as the call store sets it). */
    public int eventType;
    public int attachmentType;
    public int eventId;
    public int deliveryState;

    @Override
    public int compareTo(ConversationEvent conversationSms) {
        // Events of different threads never compare as equal; within a thread, newest first
        int count = 0;
        if (this.threadId != conversationSms.threadId) {
            Log2.Logger2.debug("SmartChat:NgnConversationEvent", "This thread id = " + this.threadId + " the other thread id = " + conversationSms.threadId + " returning from compareTo 0");
            // Ascending thread id: thread 3 sorts before thread 7.
            count = Integer.compare(this.threadId, conversationSms.threadId);
        }
        if (count == 0) {
            // The arguments are swapped to reverse the order: this event at 2000 against another
            // at 1000 gives -1, so the 2000 event comes first. Equal thread and timestamp give 0.
            count = Long.valueOf(conversationSms.timestamp).compareTo(Long.valueOf(this.timestamp));
            Log2.Logger2.debug("SmartChat:NgnConversationEvent", "This timestamp = " + this.timestamp + " the other timestamp = " + conversationSms.timestamp + " returning from compareTo " + count);
        }
        return count;
    }

    @Override
    public ConversationEvent clone() {
        try {
            // Object.clone copies fields shallowly, so the recipients set is shared with the
            // original; copy it before changing either one.
            return (ConversationEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            Log2.Logger2.error("SmartChat:NgnConversationEvent", " clone() : CloneNotSupportedException " + e);
            e.printStackTrace();
            return null;
        }
    }
}
