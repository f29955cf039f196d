package com.telviren.innovation.ai.cv;

/** Native hook that reports the vision library's version. */
public class Common {
    /**
     * The library must be loaded through NativeLoader.load first, or this call throws
     * UnsatisfiedLinkError.
     */
    public static native String getLibraryVersion();
}
