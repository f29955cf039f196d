package app.face.capture;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

import res.RawIds;

/**
 * Drives the progress bar and, when it reaches its max, switches the guide to the finished state.
 */
public class ProgressAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final LivenessGuideFragment fragment;


    public ProgressAnimatorListener(LivenessGuideFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int progress = (Integer) animation.getAnimatedValue();
        fragment.progressBar.setProgress(progress);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Pauses at the first value within 50 pixels of the max, so the end-state block below
            // runs only when that value is already the max.
            if (progress >= fragment.progressBar.getMax() - 50) fragment.progressAnimator.pause();
        } else {
            // Older versions cannot pause, so the animator is cancelled at the same point.
            if (progress >= fragment.progressBar.getMax() - 50) fragment.progressAnimator.cancel();
        }

        // The end-state change needs an exact match with the max, not a value past it.
        if (progress == fragment.progressBar.getMax()) {
            fragment.instructionText.clearAnimation();
            fragment.instructionText.setText("Fake Liveness");
            fragment.lottieView.setAnimation(RawIds.fakeLiveness);
            fragment.instructionText.animate().setDuration(1000).alpha(1f).start();
            fragment.lottieView.setRepeatCount(0);
            fragment.lottieView.setSpeed(1f);
            fragment.lottieView.playAnimation();
            fragment.nextButton.setVisibility(View.VISIBLE);
            fragment.progressBar.animate().setDuration(500).alpha(0f);
        }
    }
}
