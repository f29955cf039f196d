/*
 * Declares the native call Core.init uses to open a model from app assets into a handle array,
 * reporting success.
 */
package com.telviren.innovation.ai.cv;

import android.content.res.AssetManager;

public class FaceDetection {
    public static native boolean openModelDetect(AssetManager assetManager, long[] modelHandles);
}
