/*
 * Runnable for the UI thread that forwards a card check result to the camera's result listener,
 * always flagged valid and tagged with the cardSide read when it runs.
 */
package app.camera;

import ai.icenter.face3d.native_lib.Utils;

public class CardResultNotifier implements Runnable {

    public final CameraFragment3 camera;
    public final Utils.ValidationResult result;

    public CardResultNotifier(CameraFragment3 camera, Utils.ValidationResult result) {
        this.camera = camera;
        this.result = result;
    }

    @Override
    public void run() {
        if(this.camera.resultListener != null) {
            this.camera.resultListener.onCardResult(this.result, true, this.camera.cardSide);
        }

    }
}
