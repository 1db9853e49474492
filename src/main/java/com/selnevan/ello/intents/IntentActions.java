package com.selnevan.ello.intents;

public class IntentActions {
    /**
     * Each action below is built from this once at class load, so reassigning it afterwards leaves
     * them unchanged.
     */
    static String packagePrefix = "com.selnevan.ello";
    /**
     * Because the prefix is not final, these are not compile-time constants and cannot be switch
     * case labels.
     */
    public static final String messagingEventUpdateAction
        = packagePrefix + ".INTENT_MESSAGING_EVENT_UPDATE";
    public static final String conversationCacheUpdateAction
        = packagePrefix + ".INTENT_CONVERSATION_CACHE_UPDATE";
    public static final String updateNotificationAction
        = packagePrefix + ".ACTION_UPDATE_NOTIFICATION";
    public static final String conversationInitialCacheUpdateAction
        = packagePrefix + ".INTENT_CONVERSATION_INITIAL_CACHE_UPDATE";
    public static final String showDbErrorAction
        = packagePrefix + ".INTENT_SHOW_DB_ERROR";
    public static final String blockedNumberListUpdateAction
        = packagePrefix + ".INTENT_BLOCKED_NUMBER_LIST_UPDATE";
    public static final String spamMessagesListUpdateAction
        = packagePrefix + ".INTENT_SPAM_MESSAGES_LIST_UPDATE";
    /**
     * The app's signature permission (declared and held in the manifest): only the app and apps
     * signed with its key may send the broadcasts registered with it, or receive those sent with it.
     */
    public static final String broadcastPermission = "com.rbbn.wfc.permission.BROADCAST";
}
