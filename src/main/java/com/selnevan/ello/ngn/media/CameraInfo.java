/*
 * Reads the camera count, and whether a front-facing camera exists, from android.hardware.Camera.
 */
package com.selnevan.ello.ngn.media;

import android.hardware.Camera;

/**
 * The device's cameras.
 */
public class CameraInfo {
    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public static boolean isFrontCameraAvailable() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One info object is reused for every index; the scan stops at the first front camera and
        // returns false when there are no cameras.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }
}
