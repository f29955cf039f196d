package app.face.capture;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Sizes the logo to the measured width of the given view, with height equal to width times
 * logoHeightRatio; for example, width 400 and ratio 0.5 give height 200.
 */
public class AspectResizeTask implements Runnable {
   public final LivenessGuideFragment aspectFragment;
   public final View view;

   public AspectResizeTask(LivenessGuideFragment aspectFragment, View view) {
      this.aspectFragment = aspectFragment;
      this.view = view;
   }

   @Override
   public void run() {
      // The cast requires the logo to sit directly inside a ConstraintLayout.
      ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) this.aspectFragment.logoImage.getLayoutParams();
      params.width = this.view.getMeasuredWidth();
      params.height = (int)(this.view.getMeasuredWidth() * this.aspectFragment.logoHeightRatio);
      this.aspectFragment.logoImage.setLayoutParams(params);
   }
}
