/*
 * Records whether the camera preview was started. The start and stop calls only flip a flag, which
 * is false until the first start and is read by isPreviewing.
 */
package com.selnevan.ello.ngn.media;

/**
 * Captures the camera video sent in a session.
 */
public class VideoProducer extends MediaPlugin {
    public VideoProducer(long id) {
        super(id);
    }

    private boolean previewing;

    public void startCameraPreview() {
        previewing = true;
    }

    public void stopCameraPreview() {
        previewing = false;
    }

    public boolean isPreviewing() {
        return previewing;
    }
}
