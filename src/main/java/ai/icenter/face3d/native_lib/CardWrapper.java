/*
 * Manages one process-wide native card validator through static state. attach stores a Context and
 * creates the native handle, the check methods pass bitmaps to that handle, and release frees it.
 * A handle of zero means not initialized. Initialization is retried from the check methods once
 * the native library has loaded.
 */
package ai.icenter.face3d.native_lib;

import android.content.Context;
import android.graphics.Bitmap;

import loader.NativeLoader;

public class CardWrapper {
    public static Context context;

    public static long nativeHandle = 0L;
    public static native long init(Context context);
    public static native boolean validate(long ptr, Bitmap bitmap, CardConfig cardConfig);
    public static native int validateV2(long ptr, Bitmap bitmap, CardConfig cardConfig);
    public static native void deInit(long ptr);
    public static native int validateCardFlipping(long ptr, Bitmap bitmap);

    /**
     * The handle stays zero when the native library failed to load, so callers go on treating the
     * wrapper as uninitialized.
     */
    public static void initIfReady() {
        NativeLoader.load();
        if (!NativeLoader.loaded) return;
        nativeHandle = init(context);
    }

    public static boolean isInitialized() {
        return nativeHandle != 0L;
    }

    /**
     * Frees any earlier handle first, so attaching again does not leave the old native instance
     * allocated.
     */
    public static void attach(Context context) {
        if (isInitialized()) release();
        CardWrapper.context = context;
        initIfReady();
    }

    public static void release() {
        deInit(nativeHandle);
        nativeHandle = 0L;
        context = null;
    }

    /**
     * While uninitialized it tries to initialize and returns true for this frame instead of
     * calling native code with a zero handle.
     */
    public static boolean validateCard(Bitmap bitmap, CardConfig cardConfig) {
        if (!isInitialized()) {
            initIfReady();
            return true;
        }
        return validate(nativeHandle, bitmap, cardConfig);
    }

    /**
     * Unlike the other checks, this one does no initialization test and passes the current handle
     * as it is.
     */
    public static Utils.ValidationResult validateFlipping(Bitmap bitmap) {
        int code = validateCardFlipping(nativeHandle, bitmap);
        return Utils.ValidationResult.fromCode(code);
    }

    /**
     * Unlike validateCard, the uninitialized case returns INVALID after the init attempt.
     */
    public static Utils.ValidationResult checkCard(Bitmap bitmap, CardConfig cardConfig) {
        if (!isInitialized()) {
            initIfReady();
            return Utils.ValidationResult.INVALID;
        }

        int code = validateV2(nativeHandle, bitmap, cardConfig);
        return Utils.ValidationResult.fromCode(code);
    }
}
