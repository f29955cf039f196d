package app.camera;

/**
 * Restarts the camera when it is posted, for example after a delay.
 */
public class CameraRetryTask implements Runnable {
    public final CameraFragment3 camera;

    public CameraRetryTask(CameraFragment3 camera) {
        this.camera = camera;
    }

    @Override
    public void run() {
        this.camera.restartCamera();
    }
}
