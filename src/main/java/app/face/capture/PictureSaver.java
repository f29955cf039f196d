/*
 * Handles a still JPEG from android.hardware.Camera: it rotates the image to the fragment's
 * orientation, writes it to a .jpg file and records the path in imagePaths. The fragment's
 * cropMode drives a two-shot sequence. A picture taken in mode 0 restarts the preview and moves to
 * mode 1. One taken in mode 1 also writes an encrypted report file, moves to mode 2, and then
 * either feeds the buffered frames to the video recorder or processes the captured images. A
 * failed JPEG write shows a toast and leaves cropMode unchanged.
 */
package app.face.capture;

import ai.icenter.face3d.native_lib.Face3DWrapper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import config.AppConfig;
import utils.RotationUtils;
import video.VideoWriter;

/**
 * Callback from camera to handle image capture event
 */
public class PictureSaver implements Camera.PictureCallback {

    public final FaceCaptureFragment fragment;

    public PictureSaver(FaceCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // Rotation comes from the fragment's current orientation. The source bitmap is recycled as
        // soon as its rotated copy exists, unless no rotation made the copy the same bitmap.
        int rotation = RotationUtils.computeRotation((int) fragment.rotationDegrees, true);
        // Stays null unless the JPEG write succeeds. It then decides between continuing the
        // sequence and showing the retry toast.
        File outputFile = null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
        Matrix matrix = RotationUtils.getRotationMatrix(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotatedBitmap != bitmap) bitmap.recycle();
        File jpegFile = fragment.getOutputFile("jpg");
        try (FileOutputStream stream = new FileOutputStream(jpegFile)) {
            // Quality is 100. The file is accepted only if compress and flush finish without an
            // IOException.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            outputFile = jpegFile;
        } catch (IOException e) {
            Log.e(fragment.logTag, "Unable to write JPEG image to file", e);
            e.printStackTrace();
        }
        if (outputFile != null) {
            fragment.imagePaths.add(outputFile.getAbsolutePath());
            Log.d(fragment.logTag, "Image saved: " + outputFile.getAbsolutePath());
            // cropMode is read here on the callback thread, before the UI runnable below advances
            // it, so the report goes with the picture taken in mode 1.
            if (fragment.cropMode == 1) {
                //write 3d object
                String objData = Face3DWrapper.buildEncryptedReport(AppConfig.logBuffer);
                File objFile = fragment.getOutputFile("3dobj");
                // Only a report written without an IOException is added to imagePaths. On failure,
                // just the JPEG path remains for this shot.
                boolean saved = true;
                try (FileWriter writer = new FileWriter(objFile)) {
                    writer.append(objData);
                    writer.flush();
                } catch (IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
                if (saved) {
                    fragment.imagePaths.add(objFile.getAbsolutePath());
                    Log.d(fragment.logTag, "3DObject saved: " + objFile.getAbsolutePath());
                }
            }
            if (fragment.getActivity() != null) {
                // State changes run on the UI thread. If the activity is gone, the saved file is
                // kept but cropMode does not advance.
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.cropMode == 0) {
                            // android.hardware.Camera stops the preview after takePicture, so it
                            // is restarted here for the second shot.
                            fragment.camera.startPreview();
                            fragment.cropMode = 1;
                            if (fragment.resultListener != null) {
                                fragment.resultListener.onProgress(1);
                            }
                            FaceCaptureFragment.setProcessing(fragment, true);
                        } else if (fragment.cropMode == 1) {
                            fragment.cropMode = 2;
                            if (fragment.resultListener != null) {
                                fragment.resultListener.onProgress(2);
                            }
                            if (AppConfig.recordVideo) {
                                // Each buffered frame goes to the recorder, with the state set to
                                // STATE_LAST_FRAME just before the final one; with 3 frames it is
                                // set at i = 2. An empty buffer adds nothing and sets no state.
                                for (int i = 0; i < fragment.frameBuffer.size(); i++) {
                                    if (i == fragment.frameBuffer.size() - 1) {
                                        fragment.videoRecorder.state = VideoWriter.STATE_LAST_FRAME;
                                    }
                                    fragment.videoRecorder.addFrame(fragment.frameBuffer.get(i));
                                }
                            } else {
                                FaceCaptureFragment.processCapturedImages(fragment);
                            }
                        }
                    }
                });
            }
        } else {
            Toast.makeText(fragment.getContext(), "Please try again!", Toast.LENGTH_SHORT).show();
        }
    }
}
