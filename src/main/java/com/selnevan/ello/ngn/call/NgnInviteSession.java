/*
 * Tracks the state of a SIP INVITE call on top of NgnCallSession and forwards a few actions to the
 * underlying InviteSession. Every state predicate is computed from the single CallState field,
 * which callers update through setState. Local and remote hold are separate flags that setState
 * does not change. The media manager is fetched from the wrapped session on first use and kept
 * afterwards.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.media.MediaType;

import java.nio.ByteBuffer;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.InviteSession;
import org.fenvavia.tinyWRAP.MediaSessionMgr;

public abstract class NgnInviteSession extends NgnCallSession {
	protected CallState state;
	protected boolean remoteHold;
	protected boolean mediaChanged;
	protected boolean localHold;
    protected MediaType mediaType;
    protected MediaSessionMgr mediaMgr = null;
	/**
	 * Left unset by the constructor, so getReferState returns null until setReferState is called.
	 */
	private ReferState referState;

	public static enum CallState {
		NONE, INCOMING, INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, INCALL, TERMINATING, TERMINATED, CALLWAITING,
		HOLD, REMOTEHOLD, HOLD_INPROGRESS, RESUME_INPROGRESS, RINGING, PRECONDITION
	}

	public static enum ReferState {
		NONE, REFERRED
	}

	public CallState getState() {
		return this.state;
	}

	public ReferState getReferState() {
		return this.referState;
	}

	public MediaType getMediaType() {
		return this.mediaType;
    }

	public NgnInviteSession(NgnSipStack sipStack) {
		super(sipStack);
		this.state = CallState.NONE;
	}

	/**
	 * False only for NONE, TERMINATING and TERMINATED, so a held or ringing call still counts as
	 * active.
	 */
	public boolean isActive() {
		return this.state != CallState.NONE && this.state != CallState.TERMINATING && this.state != CallState.TERMINATED;
	}

	public boolean isRinging() {
		return this.state == CallState.RINGING;
	}

	public boolean isAlerting() {
		return this.state == CallState.RINGING || this.state == CallState.EARLY_MEDIA;
	}

	public boolean isCallWaiting() {
		return this.state == CallState.CALLWAITING;
	}

	/**
	 * True for exactly four states: REMOTE_RINGING, INCALL, RINGING and PRECONDITION. Every other
	 * state, including all the hold states, returns false.
	 */
	public boolean isInActiveCall() {
		return this.state != CallState.NONE && this.state != CallState.TERMINATING && this.state != CallState.INCOMING
				&& this.state != CallState.CALLWAITING && this.state != CallState.TERMINATED
				&& this.state != CallState.INPROGRESS && this.state != CallState.EARLY_MEDIA
				&& this.state != CallState.HOLD && this.state != CallState.HOLD_INPROGRESS && this.state != CallState.RESUME_INPROGRESS
				&& this.state != CallState.REMOTEHOLD;
	}

	public boolean isLocalHold() {
		return this.localHold;
	}

	public boolean isRemoteHold() {
		return this.remoteHold;
    }

	public boolean isRemoteRinging() {
		return this.state == CallState.REMOTE_RINGING;
    }

	/**
	 * Unlike isInActiveCall, this allows transfer in HOLD_INPROGRESS, RESUME_INPROGRESS,
	 * REMOTEHOLD, EARLY_MEDIA and INPROGRESS. It blocks only the six states listed.
	 */
	public boolean canTransfer() {
		return this.state != CallState.NONE && this.state != CallState.TERMINATING && this.state != CallState.INCOMING
				&& this.state != CallState.CALLWAITING && this.state != CallState.TERMINATED && this.state != CallState.HOLD;
	}

	public boolean isInProgress() {
		return this.state == CallState.INPROGRESS;
	}

	public boolean isIncoming() {
		return this.state == CallState.INCOMING;
	}

	public void setState(CallState state) {
		this.state = state;
	}

	public void setReferState(ReferState state) {
		this.referState = state;
	}

	public void setLocalHold(boolean localHold) {
		this.localHold = localHold;
	}

    public boolean subscribe2() {
        Logger2.debug("SmartChat:NgnInviteSession", "sendSubscribe()");
        return ((InviteSession)this.getSipSession()).subscribe();
    }

    public void setMediaType(MediaType mediaType) {
        Logger2.debug("SmartChat:NgnInviteSession", "setMediaType : mediaType : " + mediaType);
        this.mediaType = mediaType;
    }

    public void setMediaChanged(boolean mediaChanged) {
        this.mediaChanged = mediaChanged;
    }

    /**
     * The result is cached only once it is non-null, so a null from the native session is
     * requested again on the next call.
     */
    public MediaSessionMgr getMediaMgr2() {
        if (this.mediaMgr == null) {
            this.mediaMgr = ((InviteSession)this.getSipSession()).getMediaMgr();
        }

        return this.mediaMgr;
    }

    /**
     * Returns false without calling the stack when the payload is null. The whole capacity is
     * sent, whatever the buffer's position or limit. The ActionConfig holds native memory and is
     * deleted once the send returns.
     */
    public boolean sendInfo2(ByteBuffer payload, String contentType) {
        if (payload != null) {
            ActionConfig config = new ActionConfig();
            config.addHeader("Content-Type", contentType);
            boolean result = ((InviteSession)this.getSipSession()).sendInfo(payload, payload.capacity(), config);
            config.delete();
            return result;
        } else {
            return false;
        }
    }
}
