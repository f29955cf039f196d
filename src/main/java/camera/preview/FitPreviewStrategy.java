/*
 * Scores preview sizes for a display that shows the whole preview stretched over the viewfinder
 * with no cropping, so cropRect is simply the viewfinder's own bounds.
 */
package camera.preview;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public class FitPreviewStrategy extends PreviewSizeSelector {
    /**
     * Folds a ratio to one at or above 1, so half size and double size are penalised alike.
     */
    private static float invertIfBelowOne(float f) {
        return f < 1.0f ? 1.0f / f : f;
    }

    @Override
    public Rect cropRect(Size previewSize, Size viewfinderSize) {
        return new Rect(0, 0, viewfinderSize.width, viewfinderSize.height);
    }

    // Penalises size mismatch in each direction and, more strongly, aspect ratio mismatch.
    @Override
    protected float scoreFit(Size previewSize, Size viewfinderSize) {
        int previewWidth = previewSize.width;
        if (previewWidth <= 0 || previewSize.height <= 0) {
            return 0.0f;
        }
        float widthRatio = ((1.0f * ((float) previewWidth)) / ((float) viewfinderSize.width));
        float heightRatio = ((1.0f * ((float) previewSize.height)) / ((float) viewfinderSize.height));
        float widthScale = invertIfBelowOne(widthRatio);
        float heightScale = invertIfBelowOne(heightRatio);
        float aspectRatio = invertIfBelowOne(((1.0f * ((float) previewSize.width)) / ((float) previewSize.height))
                / ((1.0f * ((float) viewfinderSize.width)) / ((float) viewfinderSize.height)));
        // For example, 1280x720 for a 1080x1920 viewfinder gives scales of 1.185 and 2.667 and an
        // aspect of 3.16, so the score is 0.316 times 1/31.6, about 0.010; an exact match scores
        // 1.
        return (1.0f / widthScale / heightScale) * (1.0f / aspectRatio / aspectRatio / aspectRatio);
    }
}
