/*
 * Raw comparator over android.util.Size. Subtracting size1's width from size2's makes 1920 against
 * 1280 give -640, so 1920 sorts first.
 */
package app.camera;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by width, widest first
 */
public class WidthComparator implements Comparator {

    public WidthComparator(CameraFragment2 owner) {
    }

    @Override
    public int compare(Object size1, Object size2) {

        return ((Size) size2).getWidth() - ((Size) size1).getWidth();

    }
}
