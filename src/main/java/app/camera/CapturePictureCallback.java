/*
 * Camera picture callback that ignores the byte array and hands the fragment's current photo and
 * cropped bitmaps to the screen for the active phase. It copies both bitmaps, recycles the
 * originals and routes the copies by BaseFragment.currentPhase. Preview restarts only after front,
 * rear and standard-flow portrait captures.
 */
package app.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import config.AppConfig;
import config.Phase;
import config.FlowType;
import utils.AppUtils;

public class CapturePictureCallback implements Camera.PictureCallback {
    public final CameraFragment capture;

    public CapturePictureCallback(CameraFragment capture) {
        this.capture = capture;
    }

    @Override
    public void onPictureTaken(final byte[] bytes, Camera camera) {
        // Both source bitmaps must be live; otherwise nothing is delivered and preview is not
        // restarted.
        if (capture.photoBitmap == null || capture.photoBitmap.isRecycled())
            return;

        if (capture.croppedBitmap == null || capture.croppedBitmap.isRecycled())
            return;

        // The copies are made before recycling, so the receiving fragments get bitmaps that stay
        // valid.
        Bitmap photo = capture.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap cropped = capture.croppedBitmap.copy(Bitmap.Config.ARGB_8888, false);

        // Null or already recycled bitmaps are skipped; the others are recycled here.
        if(!AppUtils.isBitmapEmpty(capture.photoBitmap))
            capture.photoBitmap.recycle();

        if(!AppUtils.isBitmapEmpty(capture.croppedBitmap))
            capture.croppedBitmap.recycle();

        // With no host activity the copies are simply dropped.
        if (capture.getHostActivity() == null) return;

        if (BaseFragment.currentPhase == Phase.FRONT.getValue())
            capture.getHostActivity().frontFragment.onCardImages(photo, cropped);
        else if (BaseFragment.currentPhase == Phase.REAR.getValue())
            capture.getHostActivity().cardScanFragment.onCardCaptured(photo, cropped);
        else if (BaseFragment.currentPhase == Phase.PORTRAIT.getValue()){
            // The standard flow keeps a further copy of photo on the portrait fragment and
            // recycles the local one. The advanced flow returns without restarting preview.
            if(AppConfig.flowType == FlowType.STANDARD.getCode()){
                capture.getHostActivity().portraitFragment.onBitmapReady(cropped);
                PortraitFragment portrait = capture.getHostActivity().portraitFragment;
                if (!AppUtils.isBitmapEmpty(photo)) {
                    portrait.photoBitmap = photo.copy(Bitmap.Config.ARGB_8888, false);
                    photo.recycle();
                }
                capture.camera.startPreview();
                return;
            }
            else if(AppConfig.flowType == FlowType.ADVANCED.getCode()){
                // Advanced mode has no handling for the taken picture
            }
            return;
        } else
            return;

        // Reached only by the front and rear phases.
        capture.camera.startPreview();
    }
}
