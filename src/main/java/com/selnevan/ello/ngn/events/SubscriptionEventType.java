package com.selnevan.ello.ngn.events;

/**
 * Events of a subscription (SUBSCRIBE/NOTIFY) session.
 */
public enum SubscriptionEventType {
	SUBSCRIPTION_INPROGRESS, SUBSCRIPTION_OK, SUBSCRIPTION_NOK, UNSUBSCRIPTION_INPROGRESS, UNSUBSCRIPTION_OK,
	UNSUBSCRIPTION_NOK, INCOMING_NOTIFY
}
