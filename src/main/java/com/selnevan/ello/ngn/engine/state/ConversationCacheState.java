package com.selnevan.ello.ngn.engine.state;

/**
 * State of the recent-conversations cache: set by the conversation list when its rows were
 * rebuilt from a reloaded cache (first load, or after a contact change).
 */
public class ConversationCacheState {
    public static volatile boolean cacheUpdated = false;
}
