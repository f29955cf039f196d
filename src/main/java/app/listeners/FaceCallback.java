/*
 * Interface for callbacks that receive a validation result and integer progress modes.
 */
package app.listeners;

import ai.icenter.face3d.native_lib.Utils;

public interface FaceCallback {
    void onResult(Utils.ValidationResult result);
    void onProgress(int mode);
}
