/*
 * Performs the fragment's still capture. PreviewImageListener runs it on a new thread after six
 * consecutive FIT frames.
 */
package app.face.capture;

public class StillCaptureTask implements Runnable {

    public final Face3DCaptureFragment fragment;

    public StillCaptureTask(Face3DCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.captureStillImage();
    }
}
