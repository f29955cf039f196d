/*
 * Raw comparator that orders android.util.Size values by ascending height; non-Size arguments
 * throw ClassCastException.
 */
package app.camera;

import android.util.Size;

import java.util.Comparator;

public class HeightComparator implements Comparator {

    public HeightComparator(CameraFragment3 owner) {
    }

    @Override
    public int compare(Object size1, Object size2) {

        return ((Size) size1).getHeight() - ((Size) size2).getHeight();

    }
}
