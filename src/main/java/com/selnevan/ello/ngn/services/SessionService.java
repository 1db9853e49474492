/*
 * Declares the session service contract: an observable session list with add, create and clear,
 * lookups of active, pending and last sessions that each take a flag, acquire and release,
 * enabling, and register and unregister with a registration query.
 */
package com.selnevan.ello.ngn.services;

import com.selnevan.ello.ngn.util.ContactList;
import com.selnevan.ello.ngn.util.Session;

public interface SessionService extends BaseService {
	ContactList<Session> getObservableSessions();

	void clearSessions();

	boolean addSession(Session session);

	boolean createSession(String first, String second, String third, int value);

	void releaseAll();

	boolean acquire();

	Session getActiveSession(boolean flag);

	Session getPendingSession(boolean flag);

	boolean hasActiveSession();

	boolean setEnabled(boolean enabled);

	Session getLastSession(boolean flag);

	void register();

	boolean release();

	boolean isRegistered();

	void unregister();
}
