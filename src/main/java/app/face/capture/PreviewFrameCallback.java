/*
 * Handles each camera preview frame for FaceCaptureFragment: it turns the frame into a bitmap,
 * rotates and mirrors it, crops the region chosen by cropMode and passes the crop to the native
 * validator. Runs of FIT results are counted in the fragment. The result is handled on the UI
 * thread, where a time-out ends the session and six FIT frames in a row start a capture on a new
 * thread.
 */
package app.face.capture;

import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import config.AppConfig;

import java.io.ByteArrayOutputStream;

public class PreviewFrameCallback implements Camera.PreviewCallback {
    public final FaceCaptureFragment fragment;


   
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters params = camera.getParameters();
        int w = params.getPreviewSize().width;
        int h = params.getPreviewSize().height;
        Log.d(fragment.logTag, "onPreviewFrame: " + w + "x" + h);
        // The raw bytes are wrapped in the camera's preview format, compressed to JPEG at quality
        // 50 and decoded back, giving an unrotated w x h bitmap.
        YuvImage yuv = new YuvImage(data, params.getPreviewFormat(), w, h, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Rect rect = new Rect(0, 0, w, h);
        yuv.compressToJpeg(rect, 50, out);
        byte[] bytes = out.toByteArray();
        Bitmap original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // crop frame
        Matrix matrix = new Matrix();
        matrix.postRotate(fragment.rotationDegrees);
        matrix.postScale(fragment.mirrorScale, 1);
        Bitmap newBmp = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        Bitmap cropped = null;
        if (fragment.cropMode == 0) {
            // The crop boxes are cut from the unrotated original, so they are in raw frame
            // coordinates, and each crop gets the same rotate-and-mirror matrix.
            cropped = Bitmap.createBitmap(original,
                    fragment.faceCropRect.left, fragment.faceCropRect.top, fragment.faceCropRect.width(), fragment.faceCropRect.height(), matrix, true);
        } else if (fragment.cropMode == 1) {
            cropped = Bitmap.createBitmap(original,
                    fragment.landmarkRect.left, fragment.landmarkRect.top, fragment.landmarkRect.width(), fragment.landmarkRect.height(), matrix, true);
        } else {
            cropped = newBmp;
        }

        // face validation
        Utils.ValidationResult result = Face3DWrapper.processFrame(cropped);

        // For example, FIT, FIT, other, FIT leaves the count at 1.
        if (result == Utils.ValidationResult.FIT) {
            fragment.fitFrameCount++;
        } else {
            fragment.fitFrameCount = 0;
        }

        if (AppConfig.recordVideo) {
            Bitmap copy = newBmp.copy(Bitmap.Config.ARGB_8888, false);
            fragment.frameBuffer.add(copy);
        }

        FaceCaptureFragment.setProcessing(fragment, false);

        // Only the result value is used inside the runnable, so recycling the bitmaps below does
        // not affect it.
        fragment.requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == Utils.ValidationResult.TIME_EXCEED) {

                    FaceCaptureFragment.processCapturedImages(fragment);
                    return;
                } else {
                    if (fragment.resultListener != null) {
                        fragment.resultListener.onResult(result);
                    }
                }

                // Six FIT frames in a row notify the native library, reset the count so the next
                // capture needs six more, and take the picture off the UI thread.
                if (fragment.fitFrameCount >= 6) {
                    Face3DWrapper.onCapture();
                    fragment.fitFrameCount = 0;
                    new Thread(new TakePictureTask(fragment)).start();
                } else {
                    FaceCaptureFragment.setProcessing(fragment, true);
                }
            }
        });

        cropped.recycle();
        newBmp.recycle();

    }

    public PreviewFrameCallback(FaceCaptureFragment fragment) {

        this.fragment = fragment;
    }
}
