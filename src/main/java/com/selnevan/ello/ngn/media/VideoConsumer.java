package com.selnevan.ello.ngn.media;

/**
 * Shows the video received in a session.
 */
public class VideoConsumer extends MediaPlugin {
    public VideoConsumer(long id) {
        super(id);
    }
}
