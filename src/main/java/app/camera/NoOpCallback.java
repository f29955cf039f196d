package app.camera;

import media.VideoWriter;

/**
 * A video writer callback that ignores the finished event.
 */
public class NoOpCallback implements VideoWriter.Callback {
    public NoOpCallback(CameraFragment3 owner) {
    }

    @Override
    public void onFinished() {
    }
}
