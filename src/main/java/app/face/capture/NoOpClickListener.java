/*
 * Click listener whose onClick ignores the click; it only holds the LivenessGuideFragment it was
 * given.
 */
package app.face.capture;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {
   public final LivenessGuideFragment aspectFragment;

   public NoOpClickListener(LivenessGuideFragment aspectFragment) {
      this.aspectFragment = aspectFragment;
   }

   @Override
   public void onClick(View v) {
   }
}
