package com.selnevan.ello.ngn.media;

/**
 * Which camera the video call's producer uses: the front one unless switched.
 */
public class CameraState {
    public static boolean frontCamera = true;
}
