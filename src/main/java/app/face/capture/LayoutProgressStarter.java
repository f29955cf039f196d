/*
 * Waits for the progress bar's first global layout, when its width is known, and sets the maximum
 * to that width so one unit is one pixel. It then animates the progress from 0 to the width
 * linearly over five seconds through ProgressAnimatorListener, and unregisters itself so this runs
 * only once.
 */
package app.face.capture;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

public class LayoutProgressStarter implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LivenessGuideFragment context;

    public LayoutProgressStarter(LivenessGuideFragment context) {
        this.context = context;
    }

    @Override
    public void onGlobalLayout() {
        int max = context.progressBar.getWidth();
        context.progressBar.setMax(max);
        context.progressAnimator = ValueAnimator.ofInt(0, max);
        context.progressAnimator.setInterpolator(new LinearInterpolator());
        context.progressAnimator.setStartDelay(0);
        context.progressAnimator.setDuration(5000);
        context.progressAnimator.addUpdateListener(new ProgressAnimatorListener(context));
        context.progressAnimator.start();

        // removeOnGlobalLayoutListener exists from API 16; older versions use the older method
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            context.progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            context.progressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
