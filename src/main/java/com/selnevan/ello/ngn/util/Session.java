package com.selnevan.ello.ngn.util;

/**
 * A session held in the session service's observable list.
 */
public interface Session {
	long getId();
}
