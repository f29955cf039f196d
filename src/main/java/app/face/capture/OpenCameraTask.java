/*
 * Copies the camera's sensor orientation and lens facing into the fragment, then waits up to 2500
 * ms for cameraLock before opening the camera on cameraHandler. Any exception, the timeout
 * included, is printed, and the camera then stays unopened.
 */
package app.face.capture;

import android.hardware.camera2.CameraCharacteristics;

import java.util.concurrent.TimeUnit;

/**
 * Reads the sensor orientation and lens facing, then opens the camera.
 */
public class OpenCameraTask implements Runnable {

    public final Face3DCaptureFragment fragment;

    public OpenCameraTask(Face3DCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            fragment.sensorRotation = fragment.cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            if (fragment.cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                // A front lens gets -1, which makes PreviewImageListener mirror its frames
                // horizontally.
                fragment.mirrorScale = -1;
            } else {
                fragment.mirrorScale = 1;
            }

            if (!fragment.cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            fragment.openCamera(fragment.cameraManager, fragment.cameraId, fragment.cameraHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
