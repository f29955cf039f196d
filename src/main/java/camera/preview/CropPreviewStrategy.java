/*
 * Chooses and places a camera preview that covers the whole viewfinder, cutting off whatever
 * overflows. PreviewSizeSelector ranks candidate sizes with scoreFit, and cropRect then gives the
 * rectangle where the chosen preview is drawn.
 */
package camera.preview;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;

public class CropPreviewStrategy extends PreviewSizeSelector {
    private static final String TAG = "CropPreviewStrategy";

    @Override
    public Rect cropRect(Size previewSize, Size viewfinderSize) {
        Size nativelySized = previewSize.scaleCrop(viewfinderSize);
        Log.i(TAG, "Preview: " + previewSize + "; Scaled: " + nativelySized + "; Want: " + viewfinderSize);
        // Centres the overflow. For example, a 1280x720 preview in a 1080x1080 viewfinder scales
        // to 1920x1080, so inset1 is 420, inset2 is 0 and the rect is (-420, 0, 1500, 1080).
        int inset1 = (nativelySized.width - viewfinderSize.width) / 2;
        int inset2 = (nativelySized.height - viewfinderSize.height) / 2;
        return new Rect(-inset1, -inset2, nativelySized.width - inset1, nativelySized.height - inset2);
    }

    // Penalises zooming in and the part of the scaled preview that gets cropped away.
    @Override
    protected float scoreFit(Size previewSize, Size viewfinderSize) {
        if (previewSize.width <= 0 || previewSize.height <= 0) {
            return 0.0f;
        }
        Size nativelySized = previewSize.scaleCrop(viewfinderSize);
        float inverseZoomFactor = (1.0f * ((float) nativelySized.width)) / ((float) previewSize.width);
        // An enlarged preview with factor f scores (1/f)^1.1 instead. In the example above f is
        // 1.5, giving about 0.64; the kept-area fraction 0.5625 cubed is about 0.178, so the score
        // is about 0.114.
        if (inverseZoomFactor > 1.0f) {
            inverseZoomFactor = (float) Math.pow((double) (1.0f / inverseZoomFactor), 1.1d);
        }
        float croppedEdgeFraction = ((1.0f * ((float) viewfinderSize.width)) / ((float) nativelySized.width))
                * ((1.0f * ((float) viewfinderSize.height)) / ((float) nativelySized.height));
        return inverseZoomFactor * (croppedEdgeFraction * croppedEdgeFraction * croppedEdgeFraction);
    }
}
