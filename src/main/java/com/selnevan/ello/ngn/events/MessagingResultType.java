package com.selnevan.ello.ngn.events;

/**
 * Outcome of a SIP MESSAGE: received, or the result of one sent.
 */
public enum MessagingResultType {
	INCOMING, SUCCESS, FAILURE
}
