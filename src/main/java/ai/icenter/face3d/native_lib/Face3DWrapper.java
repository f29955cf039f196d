/*
 * Drives one static native face-scan session. attach stores the Context and config and creates the
 * handle, processFrame feeds bitmaps and maps each returned code, onCapture signals a capture, and
 * buildEncryptedReport packages the scan values. release frees the handle and clears the stored
 * state, so attach must run again before the wrapper is used further.
 */
package ai.icenter.face3d.native_lib;

import security.CryptoUtils;
import security.RandomStrings;

import android.content.Context;
import android.graphics.Bitmap;

import loader.NativeLoader;

public class Face3DWrapper {
    public static Context context;
    public static Face3DConfig config;

    public static long nativeHandle = 0L;
    public static native long init(Context context, Face3DConfig config);
    public static native float[] get3DScan(long ptr);
    public static native int process(long ptr, Bitmap bitmap);
    public static native void notifyCapture(long ptr);
    public static native void deInit(long ptr);


    /**
     * Reads the context and config fields set by attach, so attach must have stored them before
     * this runs.
     */
    public static void initIfReady() {
        NativeLoader.load();
        if (!NativeLoader.loaded) return;
        nativeHandle = init(context, config);
    }

    public static boolean isInitialized() {
        return nativeHandle != 0L;
    }

    public static void attach(Context context, Face3DConfig config) {
        if (isInitialized()) release();
        Face3DWrapper.context = context;
        Face3DWrapper.config = config;
        initIfReady();
    }

    public static void release() {
        deInit(nativeHandle);
        nativeHandle = 0L;
        config = null;
        context = null;
    }

    /**
     * The plain report is the native version, the scan floats joined by single spaces, a
     * LOG_RECORD marker line, then the logs. For example, scans {1.0, 2.5} give the version, " 1.0
     * 2.5\nLOG_RECORD\n", then the logs. That text is encrypted with a fresh random 16-character
     * key, and the key itself is encrypted with the public key.
     */
    public static String buildEncryptedReport(StringBuilder logs) {
        float[] scans = get3DScan(nativeHandle);

        String res = null;
        StringBuilder sb = new StringBuilder();
        sb.append(Utils.getVersion());
        sb.append(" ");
        for (int i = 0; i < scans.length; i++) {
            sb.append(scans[i]);
            if (i != scans.length - 1) sb.append(" ");
        }
        sb.append("\nLOG_RECORD\n");
        sb.append(logs);

        String aesKey = RandomStrings.generate(16);

        try {
            // Encrypt the report with the random key
            String encryptedMessage = CryptoUtils.encrypt(aesKey.getBytes(), sb.toString());
            // Newlines are removed so that the blank line added below is the only separator
            // between the encrypted body and the encrypted key.
            encryptedMessage = encryptedMessage.replaceAll("\n","");

            // Encrypt the random key with the public key
            byte[] encryptedAESKey = CryptoUtils.encryptWithPublicKey(
                    Face3DEncryption.getPublicKey(),
                    aesKey.getBytes()
            );

            res = encryptedMessage +
                    "\n\n" +
                    new String(encryptedAESKey, "UTF-8");
        } catch (Exception e) {
            // Any failure leaves res null, so callers receive null instead of a report.
            e.printStackTrace();
        }

        return res;
    }

    public static void onCapture() {
        notifyCapture(nativeHandle);
    }

    /**
     * Returns NO_FACE while uninitialized, after the init attempt, so the first frames can arrive
     * before the native side is ready.
     */
    public static Utils.ValidationResult processFrame(Bitmap bitmap) {
        if (!isInitialized()) {
            initIfReady();
            return Utils.ValidationResult.NO_FACE;
        }
        int code = process(nativeHandle, bitmap);
        return Utils.ValidationResult.fromCode(code);
    }
}
