package app.face.capture;

/**
 * Closes the camera, then processes the captured images.
 */
public class RestartPreviewTask implements Runnable {

    public final Face3DCaptureFragment fragment;

    public RestartPreviewTask(Face3DCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.closeCamera();
        fragment.processCapturedImages();
    }
}
