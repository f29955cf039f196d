/*
 * Copies a view's hit rectangle, which gives its bounds in its parent's coordinates, into the
 * scanner view as the scan area.
 */
package app.camera;

import android.graphics.Rect;
import android.view.View;

public class ScannerRectUpdater implements Runnable
{
    public final ScanFragment scanner;
    public final View targetView;

    @Override
    public void run()
    {
        Rect frame = new Rect();
        // Runs after layout via View.post, so the rectangle reflects the measured bounds.
        targetView.getHitRect(frame);
        scanner.scannerView.setRect(frame);
    }

    public ScannerRectUpdater(ScanFragment scanFragment, View view)
    {
        this.scanner = scanFragment;
        this.targetView = view;
    }
}
