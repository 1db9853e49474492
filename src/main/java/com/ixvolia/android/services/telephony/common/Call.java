/*
 * Holds the state of one call: its fixed id, number, state code, capability bits, video and
 * session details, and the ids of the calls merged into it. Most setters and getters read and
 * write the fields directly. A few getters derive values instead: privacy from the presentation,
 * conference status from the child map, and video support from capability bits plus the device's
 * front camera. The copy constructor takes a snapshot whose child map is its own.
 */
package com.ixvolia.android.services.telephony.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * One call of the in-call model, as CallModeler builds it and the in-call UI shows it.
 * States: 1 idle, 2 active, 3 incoming, 4 call waiting, 5 dialing, 6 redialing, 7 on hold,
 * 8 disconnecting, 9 disconnected, 10 conferenced. Capabilities are bits: 1 hold, 2 support hold,
 * 4 merge, 8 swap, 16 add call, 32 respond via text, 64 mute, 128 generic conference,
 * 256 and 512 video.
 */
public class Call {

    /** Style of the lock screen in-call controls; 1 selects the alternate end button. */
    public static int lockscreenStyle = 0;

    /**
     * getPrivacyType compares against PRESENTATION_RESTRICTED and returns PRIVACY_TYPE_PRIVATE;
     * PRESENTATION_ALLOWED is the default presentation.
     */
    public static final int CALLER_ID_TYPE_CNAP = 1;
    public static final int PRIVACY_TYPE_PRIVATE = 1;
    public static final int PRESENTATION_ALLOWED = 1;
    public static final int PRESENTATION_RESTRICTED = 2;

    public enum DisconnectCause {
        UNKNOWN, NORMAL, BUSY, HANDOVER
    }

    public static class State {
        public static final int IDLE = 1;
        public static final int ACTIVE = 2;
        public static final int INCOMING = 3;
        public static final int CALL_WAITING = 4;
        public static final int DIALING = 5;
        public static final int REDIALING = 6;
        public static final int ONHOLD = 7;
        public static final int DISCONNECTING = 8;
        public static final int DISCONNECTED = 9;
        public static final int CONFERENCED = 10;
    }

    public static class CallStates {
        public static boolean isDialing(int state) {
            // Redialing counts as dialing: isDialing(5) and isDialing(6) are true, isDialing(2) is
            // false.
            return state == State.DIALING || state == State.REDIALING;
        }
    }

    /**
     * Fixed at construction; getCallId and getId both return it.
     */
    private final int callId;
    /**
     * Starts as an empty string, so getNumber returns a non-null value unless setNumber(null) is
     * called.
     */
    private String number = "";
    private String name;
    private int state = State.IDLE;
    private int capabilities;
    private DisconnectCause disconnectCause = DisconnectCause.UNKNOWN;
    private boolean mergeable = true;
    private boolean speakerOn;
    private int videoState;
    private long connectTime;
    private int numberPresentation = PRESENTATION_ALLOWED;
    private int callerIdType;
    private int privacyType;
    private long sessionId;
    private int callFocus;
    private int callDirection;
    private int mediaType = 1;
    private int hdStatus;
    private boolean wifiOverCellular;
    /**
     * Child call id mapped to its number; a non-empty map is what makes isConferenceCall true.
     */
    private final HashMap<Integer, String> childCallIds = new HashMap<Integer, String>();

    public Call(int callId) {
        this.callId = callId;
    }

    public Call(Call call) {
        // Every field is copied one by one, so a new field must be added here too or copies will
        // carry its default.
        this.callId = call.callId;
        this.number = call.number;
        this.name = call.name;
        this.state = call.state;
        this.capabilities = call.capabilities;
        this.disconnectCause = call.disconnectCause;
        this.mergeable = call.mergeable;
        this.speakerOn = call.speakerOn;
        this.videoState = call.videoState;
        this.connectTime = call.connectTime;
        this.numberPresentation = call.numberPresentation;
        this.callerIdType = call.callerIdType;
        this.privacyType = call.privacyType;
        this.sessionId = call.sessionId;
        this.callFocus = call.callFocus;
        this.callDirection = call.callDirection;
        this.mediaType = call.mediaType;
        this.hdStatus = call.hdStatus;
        this.wifiOverCellular = call.wifiOverCellular;
        // The children go into this call's own map, so adding or removing a child on either call
        // later leaves the other unchanged.
        this.childCallIds.putAll(call.childCallIds);
    }

    public int getCallId() {
        return callId;
    }

    public int getId() {
        return callId;
    }

    public String getNumber() {
        return number;
    }

    public String getPhoneNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCallerIdType() {
        return callerIdType;
    }

    public int getPrivacyType() {
        // A restricted presentation overrides the stored value. Example: numberPresentation 2
        // gives 1 whatever privacyType holds; presentation 1 returns privacyType as stored.
        return numberPresentation == PRESENTATION_RESTRICTED ? PRIVACY_TYPE_PRIVATE : privacyType;
    }

    /** A call can be handed over when the handout capability (1048576) is set. */
    public boolean isHandoverable() {
        return (capabilities & 1048576) != 0;
    }

    public DisconnectCause getDisconnectCause() {
        return disconnectCause;
    }

    public void setDisconnectCause(DisconnectCause disconnectCause) {
        this.disconnectCause = disconnectCause;
    }

    public boolean hasCapability(int capability) {
        // True only when every bit of the mask is set. Example: with capabilities 768,
        // hasCapability(256 | 512) is true; with 256 alone it is false, since 256 & 768 is 256,
        // not 768.
        return (capabilities & capability) == capability;
    }

    public int getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(int capabilities) {
        this.capabilities = capabilities;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public boolean canMerge() {
        return mergeable;
    }

    public void setMergeable(boolean mergeable) {
        this.mergeable = mergeable;
    }

    /** A conference call is the merged call that holds child calls. */
    public boolean isConferenceCall() {
        return !childCallIds.isEmpty();
    }

    public boolean isConference() {
        return isConferenceCall();
    }

    public int getVideoState() {
        return videoState;
    }

    public void setVideoState(int videoState) {
        this.videoState = videoState;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    /** Video needs both video capability bits and a front camera on the device. */
    public boolean isVideoCapable(Context context) {
        return hasCapability(256 | 512)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public int getNumberPresentation() {
        return numberPresentation;
    }

    public void setNumberPresentation(int numberPresentation) {
        this.numberPresentation = numberPresentation;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public int getCallFocus() {
        return callFocus;
    }

    public void setCallFocus(int callFocus) {
        this.callFocus = callFocus;
    }

    public void setCallDirection(int callDirection) {
        this.callDirection = callDirection;
    }

    /** 1 for an incoming call. */
    public int getCallDirection() {
        return callDirection;
    }

    public HashMap<Integer, String> getChildCallIds() {
        // Returns the live map, not a copy, so a caller that changes it changes whether this call
        // is a conference.
        return childCallIds;
    }

    public void addChildCall(int callId, String number) {
        // put replaces the number when the same child id is added twice, so a child is held once.
        childCallIds.put(callId, number);
    }

    public void removeChildCall(int callId) {
        childCallIds.remove(callId);
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getCallMediaType() {
        return mediaType;
    }

    public void setHdStatus(int hdStatus) {
        this.hdStatus = hdStatus;
    }

    public void setWifiOverCellular(boolean wifiOverCellular) {
        this.wifiOverCellular = wifiOverCellular;
    }

    @Override
    public String toString() {
        // Capabilities print in hex, e.g. 768 as 300; number and name are left out of the string.
        return "Call{id=" + callId + ", state=" + state + ", session=" + sessionId
                + ", caps=" + Integer.toHexString(capabilities) + ", focus=" + callFocus + "}";
    }
}
