/*
 * Clicking the help layout notifies finishListener when one is set, then passes the clicked view
 * to the help fragment's logClick.
 */
package app.face.capture;

import android.view.View;

public class HelpClickListener implements View.OnClickListener {
   public final HelpVideoFragment helpFragment;

   public HelpClickListener(HelpVideoFragment helpFragment) {
      this.helpFragment = helpFragment;
   }

   @Override
   public void onClick(View v) {
      if (this.helpFragment.finishListener != null) {
         this.helpFragment.finishListener.onFinished();
      }

      this.helpFragment.logClick(v);
   }
}
