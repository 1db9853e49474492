/*
 * Wraps a tinyWRAP PublicationSession for lookup by id in a static cache. It is built with no SIP
 * stack and reports its state through the parent's session state.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.ngn.util.LruCache2;

import org.fenvavia.tinyWRAP.PublicationSession;
import org.fenvavia.tinyWRAP.SipSession;

public class NgnPublicationSession extends NgnCallSession {
    protected NgnPublicationSession() {
        super((NgnSipStack)null);
        
    }

    private static final LruCache2<Long, NgnPublicationSession> sessionCache = new LruCache2(true);
    private PublicationSession publicationSession;

    /**
     * Returns null when the id is not cached, checking and fetching under one lock.
     */
    public static NgnPublicationSession getSession(long id) {
        synchronized(sessionCache) {
            return sessionCache.containsKey(id)?sessionCache.get(id):null;
        }
    }

    @Override
    protected SipSession getSipSession() {
        return this.publicationSession;
    }

    public SessionState getState() {
        return getSessionState();
    }
}
