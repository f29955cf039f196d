/*
 * Consumes only ACTION_DOWN touches and returns false for every other action; the CardScanFragment
 * argument is ignored.
 */
package app.camera;

import android.view.MotionEvent;
import android.view.View;

public class ActionDownTouchListener implements View.OnTouchListener {
    public ActionDownTouchListener(CardScanFragment owner) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
