package app.face.capture;

/**
 * Closes the camera, then processes the captured images.
 */
public class FinishCaptureTask implements Runnable {

    public final Face3DCaptureFragment fragment;

    public FinishCaptureTask(Face3DCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The camera is closed first, so it is released before the captured images are processed.
        fragment.closeCamera();
        fragment.processCapturedImages();
    }
}
