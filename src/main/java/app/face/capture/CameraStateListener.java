package app.face.capture;

import app.video.VideoWriter;

/**
 * Closes the camera and processes the captured images once the video writer reports completion.
 */
public class CameraStateListener implements VideoWriter.CompletionListener {

    public final Face3DCaptureFragment fragment;

    public CameraStateListener(Face3DCaptureFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onCompleted() {
        fragment.closeCamera();
        fragment.processCapturedImages();
    }
}
