/*
 * Background task that copies the sensor orientation and lens facing into the camera fragment.
 * Once it acquires cameraLock, it opens the camera with the fragment's stored view size and
 * rotation. Any failure, including a lock timeout, is only printed.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;

import java.util.concurrent.TimeUnit;

public class CameraOpenTask implements Runnable {
    public final CameraFragment3 camera;

    public CameraOpenTask(CameraFragment3 camera) {
        this.camera = camera;
    }

    @Override
    public void run() {
        try {
            this.camera.sensorOrientation = this.camera.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // LENS_FACING_FRONT is 0, so front lenses get -1, which later mirrors frames
            // horizontally.
            this.camera.mirrorFactor = this.camera.characteristics.get(CameraCharacteristics.LENS_FACING) == 0 ? -1.0F : 1.0F;
            // Waits at most 2.5 s; on a timeout the thrown exception lands in the catch below and
            // openCamera is skipped.
            if (!this.camera.cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            this.camera.openCamera(this.camera.viewWidth, this.camera.viewHeight, this.camera.displayRotation);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
