/*
 * VideoWriter finish listener that does nothing; its owner argument is ignored.
 */
package app.camera;

import video.VideoWriter;

public class NoOpCallback implements VideoWriter.OnFinishedListener {
    public NoOpCallback(CameraFragment3 owner) {
    }

    @Override
    public void onFinished() {
    }
}
