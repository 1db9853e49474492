package com.ixvolia.android.incallui;

/**
 * Which camera the video call uses: the front one unless switched to the back.
 */
public class CameraController {

    private boolean frontFacingCamera = true;

    public boolean isFrontFacingCamera() {
        return frontFacingCamera;
    }

    public void setFrontFacingCamera(boolean frontFacingCamera) {
        this.frontFacingCamera = frontFacingCamera;
    }
}
