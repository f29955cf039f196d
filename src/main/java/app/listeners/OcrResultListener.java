package app.listeners;

import ai.icenter.face3d.native_lib.Utils;

/**
 * Receives the card camera's check of a frame: the result, whether it passed, and the side
 * (0 front, 1 rear).
 */
public interface OcrResultListener {
    /**
     * Check valid before using result; side is 0 for the front and 1 for the rear.
     */
    void onCardResult(Utils.ValidationResult result, boolean valid, int side);
}
