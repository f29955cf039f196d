package com.telviren.innovation.ai.cv;

/** Native hook that starts face tracking. */
public class FaceTracking {
    /**
     * The library must be loaded through NativeLoader.load first, or this call throws
     * UnsatisfiedLinkError.
     */
    public static native void initTracking();
}
