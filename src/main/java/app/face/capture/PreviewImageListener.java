/*
 * Analyses camera preview frames. Each accepted image is converted into a reused bitmap, rotated
 * and mirrored, optionally cropped to the face or landmark rectangle, and checked by
 * Face3DWrapper.processFrame. captureAllowed acts as a gate. It closes for each analysed frame and
 * reopens on the UI thread, except when six consecutive FIT results start a still capture or
 * TIME_EXCEED ends the session.
 */
package app.face.capture;

import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import config.AppConfig;
import utils.YuvToRgbConverter;

/**
 * Callback from a camera's preview frame stream to analyze if the image is suitable for processing
 */
public class PreviewImageListener implements ImageReader.OnImageAvailableListener {

    public final Face3DCaptureFragment fragment;
    public final YuvToRgbConverter converter;

    public PreviewImageListener(Face3DCaptureFragment fragment, YuvToRgbConverter converter) {
        this.fragment = fragment;
        this.converter = converter;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage skips to the newest frame and returns null when none is ready.
        onImage(imageReader.acquireLatestImage());
    }

    public void onImage(final Image image) {
        if (image == null) {
            return;
        }
        long timestamp = image.getTimestamp();
        Log.d(fragment.logTag, "Preview image available: " + timestamp);

        if (!fragment.captureAllowed) {
            // Frames that arrive while the gate is closed are closed at once, so the reader can
            // keep delivering images.
            image.close();
            return;
        }
        image.setCropRect(fragment.frameRect);
        // lastBitmap is reused across frames and rebuilt only when missing or recycled, so it
        // keeps the size of the first crop rect it was made for.
        if (fragment.lastBitmap == null || fragment.lastBitmap.isRecycled()) {
            fragment.lastBitmap = Bitmap.createBitmap(
                    image.getCropRect().width(),
                    image.getCropRect().height(),
                    Bitmap.Config.ARGB_8888);
        }
        converter.convert(image, fragment.lastBitmap);
        image.close();
        // Rotation by sensorRotation is applied first, then the horizontal flip from mirrorScale,
        // which is -1 for a front lens.
        Matrix matrix = new Matrix();
        matrix.postRotate(fragment.sensorRotation);
        matrix.postScale(fragment.mirrorScale, 1);
        Bitmap resultBitmap = Bitmap.createBitmap(fragment.lastBitmap,
                0,
                0,
                fragment.lastBitmap.getWidth(),
                fragment.lastBitmap.getHeight(),
                matrix,
                true);
        Bitmap cropBitmap;
        switch (fragment.captureMode) {
            case 0:
                // The crop rectangles are in lastBitmap's unrotated coordinates, because the
                // matrix is applied after the subset is taken.
                cropBitmap = Bitmap.createBitmap(fragment.lastBitmap,
                        fragment.faceRect.left,
                        fragment.faceRect.top,
                        fragment.faceRect.width(),
                        fragment.faceRect.height(),
                        matrix,
                        true);
                break;

            case 1:
                cropBitmap = Bitmap.createBitmap(fragment.lastBitmap,
                        fragment.landmarkRect.left,
                        fragment.landmarkRect.top,
                        fragment.landmarkRect.width(),
                        fragment.landmarkRect.height(),
                        matrix,
                        true);
                break;

            default:
                cropBitmap = resultBitmap;
                break;
        }

        Utils.ValidationResult result = Face3DWrapper.processFrame(cropBitmap);
        if (result == Utils.ValidationResult.FIT) {
            // Counts consecutive FIT results: FIT, FIT, TOO_FAR gives 1, 2, then 0.
            ++fragment.fitFrameCount;
        } else {
            fragment.fitFrameCount = 0;
        }
        if (AppConfig.recordVideo) {
            // The frame is copied because resultBitmap is recycled at the end of this method. The
            // copy is added to frameBuffer 150 ms later on previewHandler.
            Bitmap copy = resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
            fragment.previewHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.frameBuffer.add(copy);
                }
            }, 150);
        }
        // The gate closes before the UI-thread decision, so no other frame is analysed until that
        // runnable reopens it.
        Face3DCaptureFragment.setCaptureAllowed(fragment, false);

        fragment.requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == Utils.ValidationResult.TIME_EXCEED) {
                    fragment.processCapturedImages();
                } else {
                    if (fragment.statusListener != null) {
                        fragment.statusListener.onResult(result);
                    }
                    // On the sixth consecutive FIT the counter resets and the still capture runs
                    // on a new thread. The gate stays closed in that case.
                    if (fragment.fitFrameCount >= 6) {
                        Face3DWrapper.onCapture();
                        fragment.fitFrameCount = 0;
                        new Thread(new StillCaptureTask(fragment)).start();
                    } else {
                        Face3DCaptureFragment.setCaptureAllowed(fragment, true);
                    }
                }
            }
        });
        cropBitmap.recycle();
        resultBitmap.recycle();
    }
}
