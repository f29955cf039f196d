package app.face.capture;

import android.util.Size;

import java.util.Comparator;

/**
 * Compares two {@code Size}s based on their heights.
 */
public class SizeHeightComparator implements Comparator<Size> {

    public SizeHeightComparator(Face3DCaptureFragment fragment) {
    }

    @Override
    public int compare(Size lhs, Size rhs) {
        return lhs.getHeight() - rhs.getHeight();
    }

}
