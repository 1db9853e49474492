/*
 * Keeps the shared state of a SIP session and forwards header, capability and URI settings to the
 * stack session that a subclass returns from getSipSession. Every state change goes through
 * setState, which stamps the connect time on CONNECTED and then notifies the Observable observers,
 * passing the session itself. The local copies toUri and localIdentity are stored before the stack
 * call, so their getters return them even when the stack returns false. release deletes the stack
 * session and drops all observers, which ends notification.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.ngn.util.GeolocationUtils;

import java.util.Observable;

import org.fenvavia.tinyWRAP.SipSession;

/**
 * Base of every SIP session of the app: holds the session state and the remote party, and passes
 * headers, caps and URIs to the stack session that the subclass owns (getSipSession).
 */
public abstract class NgnCallSession extends Observable {
    public enum SessionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    protected final NgnSipStack sipStack;
    protected SessionState sessionState = SessionState.NONE;
    protected boolean outgoing;

    public boolean isOutgoing() {
        return outgoing;
    }
    protected String remotePartyUri;
    protected String localIdentity;
    protected String toUri;
    /**
     * Set at construction, in epoch milliseconds.
     */
    protected long startTime;
    /**
     * Stays 0 until setState(CONNECTED) stamps it.
     */
    protected long connectedTime;

    protected NgnCallSession(NgnSipStack sipStack) {
        this.sipStack = sipStack;
        this.startTime = System.currentTimeMillis();
    }

    protected abstract SipSession getSipSession();

    protected void init() {
        setState(SessionState.NONE);
    }

    public long getId() {
        SipSession session = getSipSession();
        // Returns -1 when the subclass has no stack session, so callers can tell a missing session
        // from a real id.
        return session == null ? -1 : session.getId();
    }

    public long getSessionId() {
        return getId();
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public void setState(SessionState state) {
        this.sessionState = state;
        if (state == SessionState.CONNECTED) {
            setConnectedTime(System.currentTimeMillis());
        }
        // setChanged is forced on every call, so setting the same state twice notifies observers
        // twice.
        setChangedAndNotifyObservers(this);
    }

    public boolean isConnected() {
        return sessionState == SessionState.CONNECTED;
    }

    public boolean isConnectedState() {
        return isConnected();
    }

    public boolean isActive() {
        // Only CONNECTING and CONNECTED count as active.
        return sessionState != SessionState.NONE && sessionState != SessionState.TERMINATING && sessionState != SessionState.TERMINATED;
    }

    /** True for a connected call, placed or taken. */
    public boolean isIncomingSessionActive() {
        return isConnected();
    }

    public boolean addHeader(String name, String value) {
        return getSipSession().addHeader(name, value);
    }

    public boolean removeHeader(String name) {
        return getSipSession().removeHeader(name);
    }

    public boolean addCaps(String name) {
        return getSipSession().addCaps(name);
    }

    public boolean addFeatureTag(String tag) {
        // A feature tag goes through the same stack call as addCaps.
        return getSipSession().addCaps(tag);
    }

    public boolean addFeatureTag(String name, String value) {
        return getSipSession().addCaps(name, value);
    }

    public boolean addFeatureTagWithValue(String name, String value) {
        return addFeatureTag(name, value);
    }

    public boolean setCompartment(String compartment) {
        // A null compartment leaves the stack untouched and counts as success.
        return compartment == null || getSipSession().setSigCompId(compartment);
    }

    public boolean setSigCompCompartment(String compartment) {
        return setCompartment(compartment);
    }

    public boolean setToUri(String uri) {
        // The field is stored before the stack call, so getToUri returns this value even when the
        // stack refuses it.
        this.toUri = uri;
        return getSipSession().setToUri(uri);
    }

    public String getToUri() {
        return toUri;
    }

    public boolean setFromUri(String uri) {
        return getSipSession().setFromUri(uri);
    }

    public boolean setRequestUri(String uri) {
        // There is no separate request URI; it is set as the To URI.
        return setToUri(uri);
    }

    public void setLocalIdentity(String identity) {
        this.localIdentity = identity;
        // The stack's boolean result is dropped.
        setFromUri(identity);
    }

    public String getLocalIdentity() {
        return localIdentity;
    }

    public String getRemotePartyUri() {
        return remotePartyUri;
    }

    /** The number in the remote party's URI. */
    public String getRemoteNumber() {
        return GeolocationUtils.getUserName(remotePartyUri);
    }

    public void setRemotePartyUri(String uri) {
        this.remotePartyUri = uri;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setConnectedTime(long time) {
        this.connectedTime = time;
    }

    protected void setChangedAndNotifyObservers(Object data) {
        // Observable only notifies after setChanged; without it, notifyObservers does nothing.
        super.setChanged();
        super.notifyObservers(data);
    }

    public void release() {
        SipSession session = getSipSession();
        if (session != null) {
            session.delete();
        }
        // After this, later setState calls reach no observer.
        deleteObservers();
    }
}
