/*
 * Per-frame camera pipeline. It takes the newest ImageReader image, converts the camera crop area
 * into a reusable bitmap, rotates and mirrors it, cuts out CROP_RECT and posts that crop to
 * processHandler for native card checks. Results go to camera.resultListener on the UI thread.
 * Frames are dropped while camera.capturing is false. Clearing processHandler before each post
 * leaves at most the newest frame queued.
 */
package app.camera;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;

import config.AppConfig;
import config.CaptureMode;
import utils.YuvToRgbConverter;

public class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
    public final CameraFragment3 camera;
    public final YuvToRgbConverter converter;

    public ImageAvailableHandler(final CameraFragment3 camera, final YuvToRgbConverter converter) {
        this.camera = camera;
        this.converter = converter;
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {

        // acquireLatestImage discards older queued frames and can return null when none is ready.
        onImage(imageReader.acquireLatestImage());
    }

    public void onImage(final Image image) {

        if (image == null) return;

        // Each acquired image is closed on every path, so the reader does not run out of buffers.
        if (!this.camera.capturing) {
            image.close();
            return;
        }

        // Resets the session once more than 45 s have passed since lastResetTime.
        if (System.currentTimeMillis() - this.camera.lastResetTime > 45000) {
            this.camera.resetSession();
        }

        // CROP_RECT is in rotated-bitmap coordinates, while camera.cropRect limits the raw image
        // before conversion.
        final Rect cropRect = CameraFragment3.CROP_RECT;

        image.setCropRect(this.camera.cropRect);

        // Allocated at the crop size only when missing or recycled, then reused for later frames.
        if (this.camera.frameBitmap == null || this.camera.frameBitmap.isRecycled()) {
            this.camera.frameBitmap = Bitmap.createBitmap(image.getCropRect().width(), image.getCropRect().height(), Bitmap.Config.ARGB_8888);
        }

        // Convert the image to a bitmap
        this.converter.convert(image, this.camera.frameBitmap);
        image.close();

        // Rotate and mirror the bitmap as required.
        Matrix matrix = new Matrix();
        // Rotation is applied before mirroring. For example, orientation 90 turns a 640x480 frame
        // into 480x640, and a factor of -1 then flips it horizontally.
        matrix.postRotate(this.camera.sensorOrientation);
        matrix.postScale(this.camera.mirrorFactor, 1);
        final Bitmap frameBitmap = this.camera.frameBitmap;
        final Bitmap rotatedBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), this.camera.frameBitmap.getHeight(), matrix, true);
        // CROP_RECT must lie inside the rotated bitmap, or createBitmap throws
        // IllegalArgumentException.
        final Bitmap cropped = Bitmap.createBitmap(rotatedBitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());

        if(AppConfig.recordOcrVideo){
            // The copy joins savedFrames 1000 ms later through delayHandler.
            final Bitmap savedFrame = rotatedBitmap.copy(Bitmap.Config.ARGB_8888,false);
            this.camera.delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    camera.savedFrames.add(savedFrame);
                }
            }, 1000);
        }

        // Send the cropped frame for processing.
        this.camera.processHandler.removeCallbacksAndMessages(null);
        this.camera.processHandler.post(new Runnable() {
            public void run() {

                // Advance mode runs both validateCard and checkCard on every frame and reports
                // both whatever the result. Other modes, apart from MediumFlip, do no checking.
                if (AppConfig.captureMode == CaptureMode.Advance.getCode()){
                    CardConfig config = new CardConfig(true,camera.cardSide);
                    final boolean valid = CardWrapper.validateCard(cropped, config);

                    final Utils.ValidationResult result = CardWrapper.checkCard(cropped, config);
                    // Without a host activity, both bitmaps are freed here because the early
                    // return skips the shared recycling below.
                    if (camera.getHostActivity() == null) {
                        cropped.recycle();
                        rotatedBitmap.recycle();
                        return;
                    }

                    camera.getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(camera.resultListener != null){
                                camera.resultListener.onCardResult(result, valid, camera.cardSide);
                            }
                        }
                    });
                }else if (AppConfig.captureMode == CaptureMode.MediumFlip.getCode()){

                    // MediumFlip works only on card side 0, in two stages. The first frame whose
                    // check is not NO_CARD sets frontDone, then frames are checked for flipping
                    // until CARD_FLIPPING_DONE sets flipDone; after that, frames are only
                    // recycled.
                    if(camera.cardSide == 0){
                        if(!camera.frontDone){
                            CardConfig config = new CardConfig(true,camera.cardSide);

                            final Utils.ValidationResult result = CardWrapper.checkCard(cropped, config);
                            if(result != Utils.ValidationResult.NO_CARD){
                                CameraFragment3.setFrontDone(camera,true);
                                if (camera.getHostActivity() != null)
                                    camera.getHostActivity().runOnUiThread(new CardResultNotifier(camera, result));
                            }

                        }else if(!camera.flipDone){
                            final Utils.ValidationResult result = CardWrapper.validateFlipping(cropped);
                            if(result == Utils.ValidationResult.CARD_FLIPPING_DONE){
                                CameraFragment3.setFlipDone(camera,true);
                                if (camera.getHostActivity() != null)
                                    camera.getHostActivity().runOnUiThread(new CardResultNotifier(camera, result));
                            }
                        }
                    }
                }


                // Both bitmaps are recycled after processing in every mode, which is why the
                // recordOcrVideo path stores a copy.
                cropped.recycle();
                rotatedBitmap.recycle();
            }
        });
    }

}
