package com.selnevan.ello.ngn.media;

/**
 * Captures the audio sent in a session; muting stops what is sent.
 */
public class AudioProducer extends MediaPlugin {
    public AudioProducer(long id) {
        super(id);
    }

    private boolean muted;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }
}
