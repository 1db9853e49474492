package com.selnevan.ello.ngn.media;

/**
 * Plays the audio received in a session.
 */
public class AudioConsumer extends MediaPlugin {
    public AudioConsumer(long id) {
        super(id);
    }

    private boolean hold;

    public void setHold(boolean hold) {
        this.hold = hold;
    }

    public boolean isHold() {
        return hold;
    }
}
