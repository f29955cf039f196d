/*
 * Base class for choosing a camera preview size: subclasses supply scoreFit to rate a size against
 * the viewfinder and cropRect to place it, and selectBest sorts the candidates by score and takes
 * the top one.
 */
package camera.preview;

import android.graphics.Rect;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.journeyapps.barcodescanner.Size;

public abstract class PreviewSizeSelector {
    private static final String TAG = "PreviewSizeSelector";

    protected abstract float scoreFit(Size previewSize, Size viewfinderSize);

    public abstract Rect cropRect(Size previewSize, Size viewfinderSize);

    // Sorts the previews so that the best scoring one comes first.
    public List<Size> rankPreviews(List<Size> previews, final Size viewfinderSize) {
        if (viewfinderSize == null) {
            return previews;
        }
        // Sorts the caller's list in place, highest score first; scoreFit is recomputed on every
        // comparison, and the stable sort keeps equal scores in input order.
        Collections.sort(previews, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                float as = PreviewSizeSelector.this.scoreFit(a, viewfinderSize);
                float bs = PreviewSizeSelector.this.scoreFit(b, viewfinderSize);
                return Float.compare(bs, as);
            }
        });
        return previews;
    }

    public Size selectBest(List<Size> previews, Size viewfinderSize) {
        List<Size> rankedPreviews = rankPreviews(previews, viewfinderSize);
        Log.i(TAG, "Viewfinder size: " + viewfinderSize);
        Log.i(TAG, "Preview in order of preference: " + rankedPreviews);
        // Throws on an empty list; with a null viewfinder this is just the first size given.
        return rankedPreviews.get(0);
    }
}
