package com.selnevan.ello.ngn.media;

/**
 * The device orientation the video call sends to the far end, and who is told when it turns.
 */
public class ScreenOrientationHelper {

    /** The last orientation, in degrees (0, 90, 180, 270). */
    public static int screenOrientation = 0;
    /** The video screen showing the call, told when the device turns. */
    public static ScreenOrientationListener orientationCallback;

    public interface ScreenOrientationListener {
        void onRotationAngleChange();
    }
}
