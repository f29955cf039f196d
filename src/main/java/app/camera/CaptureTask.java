package app.camera;

/**
 * Runs the Camera2 card camera's still capture; started on a new thread.
 */
public class CaptureTask implements Runnable {
    public final CameraFragment3 camera;

    public CaptureTask(CameraFragment3 camera) {
        this.camera = camera;
    }

    @Override
    public void run() {
        // takePhoto runs on the thread that runs this task, which is not the UI thread.
        this.camera.takePhoto();
    }
}
