package com.selnevan.ello.ngn.call;

import com.selnevan.ello.activation.Log2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SubscriptionSession;

/**
 * A SUBSCRIBE dialog: the reg event package of the app's own registration, or the conference
 * package of a conference call. Live sessions are kept by id so stack events find them.
 */
public class NgnSubscriptionSession extends NgnCallSession {
    private static final String TAG = "SmartChat:NgnSubscriptionSession";
    private static final Map<Long, NgnSubscriptionSession> sessions = new ConcurrentHashMap<Long, NgnSubscriptionSession>();

    public enum SubscribeType {
        None,
        Reg,
        Conference
    }

    private final SubscriptionSession session;
    private final SubscribeType subscribeType;

    protected NgnSubscriptionSession(NgnSipStack sipStack, String toUri, SubscribeType subscribeType) {
        super(sipStack);
        this.session = new SubscriptionSession(sipStack);
        this.subscribeType = subscribeType;
        this.outgoing = true;
        setSigCompCompartment(sipStack.getSigCompCompartment());
        setToUri(toUri);
        setFromUri(toUri);
        if (subscribeType == SubscribeType.Reg) {
            addHeader("Event", "reg");
            addHeader("Accept", "application/reginfo+xml");
        } else if (subscribeType == SubscribeType.Conference) {
            addHeader("Event", "conference");
            addHeader("Accept", "application/conference-info+xml");
        }
        sessions.put(getId(), this);
    }

    /** A subscription to the reg event package of the given identity. */
    public static NgnSubscriptionSession createOutgoingSession(NgnSipStack sipStack, String toUri, SubscribeType subscribeType) {
        return new NgnSubscriptionSession(sipStack, toUri, subscribeType);
    }

    /** A subscription on its own dialog, e.g. to a conference focus. */
    public static NgnSubscriptionSession createSession(NgnSipStack sipStack, String toUri, SubscribeType subscribeType) {
        return new NgnSubscriptionSession(sipStack, toUri, subscribeType);
    }

    public static NgnSubscriptionSession getSession(long id) {
        return sessions.get(id);
    }

    @Override
    protected SipSession getSipSession() {
        return session;
    }

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    public SessionState getState() {
        return getSessionState();
    }

    public boolean subscribe() {
        Log2.Logger2.info(TAG, "subscribe " + subscribeType + " to " + getToUri());
        return session.subscribe();
    }

    /** Ends the subscription with a SUBSCRIBE of expiry 0. */
    public boolean cancel() {
        return session.unSubscribe();
    }

    @Override
    public void release() {
        sessions.remove(getId());
        super.release();
    }
}
