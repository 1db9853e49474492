package com.selnevan.ello.provider;

import android.net.Uri;

/**
 * The authority and the URIs that SmartChatProvider serves, one holder per path of its matcher.
 */
public final class ProviderUris {
    public static final String AUTHORITY = "com.rbbn.wfc.provider";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /** address table */
    public static final class AddressUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "address");
    }

    /** user_info table: numbers of each address */
    public static final class UserInfoUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "user-info");
    }

    /** call table */
    public static final class CallUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "call");
    }

    /** sms table */
    public static final class SmsUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "sms");
    }

    /** conversations table: one row per conversation */
    public static final class ConversationsUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "conversations");
    }

    /** conversation_detail table: events of each conversation */
    public static final class ConversationDetailUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "conversation-detail");
    }

    /** chat table */
    public static final class ChatUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "chat");
    }

    /** voice_chat table */
    public static final class VoiceChatUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "voice-chat");
    }

    /** mms table */
    public static final class MmsUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "mms");
    }

    /** long_chat table; append an event id for one row */
    public static final class LongChatUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "long-chat");
    }

    /** deferred_message table */
    public static final class DeferredMessageUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "deferred-message");
    }

    /** group_info table; append a group id for one row */
    public static final class GroupInfoUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "group-info");
    }

    /** group_members table */
    public static final class GroupMembersUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "group-members");
    }

    /** events of each number: user_info joined with conversation_detail */
    public static final class EventByUserUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "event-by-user");
    }

    /** tracker table */
    public static final class TrackerUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "tracker");
        public static final String categoryActionLabelSelection = "category = ? AND action = ? AND label = ? AND start_tm >= ?";
        public static final String categoryActionLabelBetweenSelection = "category = ? AND action = ? AND label = ? AND start_tm >= ? AND start_tm <= ?";
        public static final String timeSelection = "start_tm >= ? AND start_tm <= ?";
        public static final String deleteBeforeSelection = "start_tm < ?";
    }

    /** unread sms of the e164 number given as the only selection argument */
    public static final class SmsUnreadCountUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "sms-unread-count");
    }

    /** unread mms of the e164 number given as the only selection argument */
    public static final class MmsUnreadCountUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "mms-unread-count");
    }

    /** unread chats of the e164 number given as the only selection argument */
    public static final class ChatUnreadCountUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "chat-unread-count");
    }

    /** unread long chats of the e164 number given as the only selection argument */
    public static final class LongChatUnreadCountUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "longchat-unread-count");
    }

    /** social_user table */
    public static final class SocialUserUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "social-user");
    }

    /** group_delivery_status table */
    public static final class GroupDeliveryStatusUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "group-delivery-status");
        // Selections on group_members with the sender (?1) and the message id (?2): the member of
        // the message's group whose number is the sender, or is part of the sender's URI, or ends
        // with the sender's digits.
        public static final String MEMBER_SELECTION_CHAT = "number = ?1 AND group_id IN (SELECT group_id FROM chat WHERE message_id = ?2)";
        public static final String MEMBER_SELECTION_LONG_CHAT = "number = ?1 AND group_id IN (SELECT group_id FROM long_chat WHERE message_id = ?2)";
        public static final String MEMBER_SELECTION_LINK_URI = "?1 LIKE '%' || number || '%' AND group_id IN (SELECT group_id FROM chat WHERE message_id = ?2 UNION SELECT group_id FROM long_chat WHERE message_id = ?2)";
        public static final String MEMBER_SELECTION_LINK_ID = "number LIKE '%' || ?1 AND group_id IN (SELECT group_id FROM chat WHERE message_id = ?2 UNION SELECT group_id FROM long_chat WHERE message_id = ?2)";
    }

    /** cache_entry table */
    public static final class CacheEntryUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "cache-entry");
    }

    /** remembered_ap table: remembered Wi-Fi access points */
    public static final class SsidUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "remembered-ap");
    }

    /** registrationAnalyticsTracker table */
    public static final class RegistrationAnalyticsTrackerUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "registrationAnalyticsTracker");
    }

    /** callsAnalyticsTracker table */
    public static final class CallsAnalyticsTrackerUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "callsAnalyticsTracker");
    }

    /** wifiUsageAnalyticsTracker table */
    public static final class WifiUsageAnalyticsTrackerUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "wifiUsageAnalyticsTracker");
    }

    /** msgid_mapping table: native message ids mapped to app ids */
    public static final class MsgidMappingUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "msgid-mapping");
    }

    /** wifi_events table */
    public static final class WifiEventsUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "wifi-events");
    }

    /** mobileDataUsageAnalyticsTracker table */
    public static final class MobileDataUsageAnalyticsTrackerUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "mobileDataUsageAnalyticsTracker");
    }

    /** multipartsms table */
    public static final class MultipartSmsUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "multipartsms");
    }

    /** regcache table: registered SIP URIs and their expiry */
    public static final class RegcacheUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "regcache");
    }

    /** terminateAppTracker table */
    public static final class TerminateAppTrackerUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "terminateAppTracker");
    }

    /** confCallAnalyticsTracker table */
    public static final class ConfCallAnalyticsTrackerUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "confCallAnalyticsTracker");
    }

    /** blocked_number_list table */
    public static final class BlockedNumberListUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "blocked-number-list");
    }

    /** spam_message_list table */
    public static final class SpamMessageListUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "spam-message-list");
    }

    /** capability_status table; append a user id */
    public static final class CapabilityStatusUris {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "user/capability");
    }

    private ProviderUris() {
    }
}
