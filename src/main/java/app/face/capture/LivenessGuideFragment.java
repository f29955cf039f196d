/*
 * Shows the liveness guide screen. Once the view exists, it binds the views, posts
 * AspectResizeTask to size the logo, and shows the progress container. It registers
 * LayoutProgressStarter, which starts the progress animation after layout;
 * ProgressAnimatorListener then drives the bar and switches the screen to its end state. The
 * instruction text blinks from the start, and the next button gets a NoOpClickListener.
 */
package app.face.capture;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import app.camera.BaseFragment;

import com.airbnb.lottie.LottieAnimationView;

import res.IdRes;
import res.LayoutIds;

public class LivenessGuideFragment extends BaseFragment {
    public static final int DEFAULT_MODE = 0;
    public AppCompatImageView  logoImage;
    public AppCompatTextView instructionText;
    public ProgressBar progressBar;
    /**
     * Stays null until LayoutProgressStarter creates it on the first layout.
     */
    public ValueAnimator progressAnimator = null;
    public AppCompatButton nextButton;
    public  float logoHeightRatio = 1.2f;
    public LottieAnimationView lottieView;

    public LivenessGuideFragment() {
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.logoImage = (AppCompatImageView)view.findViewById(IdRes.logo);
        this.lottieView = (LottieAnimationView)view.findViewById(IdRes.lottieView);
        this.instructionText = (AppCompatTextView)view.findViewById(IdRes.instructionText);
        this.nextButton = (AppCompatButton) view.findViewById(IdRes.nextButton);

        // Posted so that it runs after the view is attached, when sizes have been measured.
        this.logoImage.post(new AspectResizeTask(this, view));

        LinearLayoutCompat progressLayout = (LinearLayoutCompat)view.findViewById(IdRes.progressContainer);
        progressLayout.setVisibility(View.VISIBLE);
        this.progressBar = (ProgressBar)view.findViewById(IdRes.progressBar);

        ViewTreeObserver viewTreeObserver = progressBar.getViewTreeObserver();
        // The bar's width is 0 before layout, so the animation is started from the layout listener
        // instead of here.
        viewTreeObserver.addOnGlobalLayoutListener(new LayoutProgressStarter(this));

        this.nextButton.setOnClickListener(new NoOpClickListener(this));
        AlphaAnimation textAnimation = new AlphaAnimation(0.0F, 1.0F);
        // Each fade takes 450 ms and starts after a 10 ms offset.
        textAnimation.setDuration(450);
        textAnimation.setStartOffset(10);
        // The text fades in and out until the animation is cleared.
        textAnimation.setRepeatMode(Animation.REVERSE);
        textAnimation.setRepeatCount(Animation.INFINITE);
        this.instructionText.startAnimation(textAnimation);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     return inflater.inflate(LayoutIds.livenessGuide, container, false);
    }
}
