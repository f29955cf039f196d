/*
 * Touching the guide video shows the playback controls and hides the thin progress bar. Returning
 * false leaves the touch unconsumed, so the view still handles it.
 */
package app.face.capture;

import android.view.MotionEvent;
import android.view.View;

public class ControlsTouchListener implements View.OnTouchListener {
   public final GuideVideoFragment fragment;

   public ControlsTouchListener(GuideVideoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      this.fragment.controlsLayout.setVisibility(View.VISIBLE);
      this.fragment.miniProgressBar.setVisibility(View.GONE);
      return false;
   }
}
