/*
 * Returns true only for ACTION_DOWN, so just the first touch is consumed; the FrontCaptureFragment
 * argument is unused.
 */
package app.camera;

import android.view.MotionEvent;
import android.view.View;

public class GuideTouchListener implements View.OnTouchListener {
    public GuideTouchListener(FrontCaptureFragment owner) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
