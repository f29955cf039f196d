/*
 * Shows the face-capture guide over the camera: a Lottie oval animation, a status message, a hint,
 * and back and close buttons. onViewCreated binds the views, tints the animation layers, applies
 * visibility from resources, raises brightness and installs a frame listener that pauses the oval
 * inside fixed frame windows. setMode moves the animation from one of those stops to the next.
 * setMode, setMessage and showFaceStatus act only while the fragment tagged "UIFragment" is of
 * this class. The shared AppConfig screen and event values change as the mode advances, and
 * onDestroyView restores brightness and clears view references.
 */
package app.face.capture;

import ai.icenter.face3d.native_lib.Utils;

import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;

import app.camera.BaseFragment;
import config.AppConfig;
import config.Environment;
import config.FaceEventName;
import config.FaceMode;
import config.LayoutVariant;
import config.ScreenId;
import app.listeners.MessageListener;
import res.BoolRes;
import res.ColorRes;
import res.IdRes;
import res.IntegerRes;
import res.LayoutIds;
import res.StringRes;
import utils.AppUtils;

public class FaceGuideFragment extends BaseFragment {
    public LottieAnimationView ovalAnimation;
    public RelativeLayout topLayout;
    public ImageView rightIndicator;
    public ImageView leftIndicator;
    public RelativeLayout bottomLayout;
    public RelativeLayout centerLayout;
    public FrameLayout messageFrame;
    public TextView messageText;
    public TextView hintText;
    public View overlayView;
    public ImageView closeButton;
    public ImageView backButton;
    public ImageView guideImage;
    public TextView titleText;
    public MessageListener controller;
    /**
     * Last mode accepted by setMode. It starts at 0, and setMode(2) is ignored while it is still
     * 0, so the final stage needs mode 1 first.
     */
    public int currentMode = 0;

    public FaceGuideFragment() {
    }

    /**
     * Shows msg in messageText only when the fragment registered under the tag "UIFragment" is of
     * this class. The tag is checked twice: once for an early return and again around the write.
     */
    public final void setMessage(final String msg) {
        try {
            if (getActivity() == null) {
                return;
            }
            // findFragmentByTag returns null when no fragment has this tag, and the chained
            // getClass then throws. The catch prints the trace and execution goes on to the second
            // check.
            String tag = getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName();
            if (!tag.equals(FaceGuideFragment.class.getName())) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            Class topClass = manager.findFragmentByTag("UIFragment").getClass();
            if (topClass.getName().equals(FaceGuideFragment.class.getName())) {
                messageText.setText(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 0 plays from the start until the frame listener pauses in frames 19–24. Mode 1 jumps to
     * frame 26, just past that stop, and resumes. Mode 2 jumps to frame 119, past the last stop,
     * and resumes. Any other value changes nothing after the log line.
     */
    public void setMode(int mode) {
        try {
            if (getActivity() == null) {
                return;
            }
            String tag = getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName();
            if (!tag.equals(FaceGuideFragment.class.getName())) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("jdoe", "mode: " + mode);
        if (mode == 0) {
            currentMode = mode;
            ovalAnimation.playAnimation();
        } else if (mode == 1) {
            AppConfig.currentScreen = ScreenId.CHECK_OVAL_NEAR.getValue();
            AppConfig.currentEvent = FaceEventName.Authen_Near_Face.getCode();
            currentMode = mode;
            // The message frame goes transparent now and becomes opaque again 2 × 1000 = 2000 ms
            // later.
            messageFrame.setAlpha(0.f);
            ovalAnimation.setFrame(26);
            ovalAnimation.resumeAnimation();
            messageFrame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // onDestroyView sets messageFrame to null, so a delayed run after the view is
                    // gone does nothing.
                    if (messageFrame != null) {
                        messageFrame.setAlpha(1.f);
                    }
                }
            }, 2 * 1000);
        } else if (mode == 2) {
            // A mode 2 request that arrives while currentMode is still 0 is dropped.
            if (currentMode == 0) {
                return;
            }
            AppConfig.currentScreen = ScreenId.DONE_OVAL.getValue();
            currentMode = mode;
            // Nothing here restores the alpha, unlike mode 1, so the message frame stays
            // transparent from this point.
            messageFrame.setAlpha(0.f);
            ovalAnimation.setFrame(119);
            ovalAnimation.resumeAnimation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with raiseBrightness at the end of onViewCreated. The view fields are cleared
        // afterwards, so later callbacks such as the delayed runnable in setMode must check for
        // null.
        restoreBrightness();
        guideImage = null;
        ovalAnimation = null;
        topLayout = null;
        rightIndicator = null;
        leftIndicator = null;
        bottomLayout = null;
        messageFrame = null;
        centerLayout = null;
        backButton = null;
        closeButton = null;
    }

    public static FaceGuideFragment newInstance() {
        Bundle args = new Bundle();
        FaceGuideFragment fragment = new FaceGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_face_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Creating the view resets the shared screen and event to CHECK_OVAL_FAR and
        // Authen_Far_Face. setMode(1) later switches them to the near values.
        AppConfig.currentScreen = ScreenId.CHECK_OVAL_FAR.getValue();
        AppConfig.currentEvent = FaceEventName.Authen_Far_Face.getCode();
        ovalAnimation = view.findViewById(IdRes.oval_animation);
        LottieAnimationView glowImageView = view.findViewById(IdRes.glow_animation);
        // The "**" key path matches every layer of the glow animation, and all of them get
        // oval_roll. SRC_ATOP keeps each layer's alpha and replaces its colour. The colour is
        // looked up from the context each time Lottie asks for the value.
        glowImageView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
            @Override
            public Object getValue(LottieFrameInfo frameInfo) {
                int color = ContextCompat.getColor(FaceGuideFragment.this.requireContext(), ColorRes.oval_roll);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        // Each oval layer and its children get a fixed tint: the three roll layers take oval_roll,
        // the white oval takes oval_white, and the background and final shape take
        // oval_background. A layer name that does not match a name in the animation file leaves
        // that callback without effect.
        ovalAnimation.addValueCallback(new KeyPath("Roll oval 3", "**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
            @Override
            public Object getValue(LottieFrameInfo frameInfo) {
                int color = ContextCompat.getColor(FaceGuideFragment.this.requireContext(), ColorRes.oval_roll);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        ovalAnimation.addValueCallback(new KeyPath("Roll oval 2", "**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
            @Override
            public Object getValue(LottieFrameInfo frameInfo) {
                int color = ContextCompat.getColor(FaceGuideFragment.this.requireContext(), ColorRes.oval_roll);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        ovalAnimation.addValueCallback(new KeyPath("Roll oval 1", "**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
            @Override
            public Object getValue(LottieFrameInfo frameInfo) {
                int color = ContextCompat.getColor(FaceGuideFragment.this.requireContext(), ColorRes.oval_roll);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        ovalAnimation.addValueCallback(new KeyPath("White oval", "**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
            @Override
            public Object getValue(LottieFrameInfo frameInfo) {
                int color = ContextCompat.getColor(FaceGuideFragment.this.requireContext(), ColorRes.oval_white);
                return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        });
        ovalAnimation.addValueCallback(new KeyPath("Background", "**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
            @Override
            public Object getValue(LottieFrameInfo frameInfo) {
                int color1 = ContextCompat.getColor(FaceGuideFragment.this.requireContext(), ColorRes.oval_background);
                return new PorterDuffColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
            }
        });
        ovalAnimation.addValueCallback(new KeyPath("Final shape", "**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
            @Override
            public Object getValue(LottieFrameInfo frameInfo) {
                int color1 = ContextCompat.getColor(FaceGuideFragment.this.requireContext(), ColorRes.oval_background);
                return new PorterDuffColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
            }
        });
        topLayout = view.findViewById(IdRes.top_layout);
        bottomLayout = view.findViewById(IdRes.bottom_layout);
        centerLayout = view.findViewById(IdRes.center_layout);
        messageFrame = view.findViewById(IdRes.message_frame);
        overlayView = view.findViewById(IdRes.overlay_view);
        messageText = view.findViewById(IdRes.message_text);
        hintText = view.findViewById(IdRes.hint_text);
        rightIndicator = view.findViewById(IdRes.right_indicator);
        leftIndicator = view.findViewById(IdRes.left_indicator);
        titleText = view.findViewById(IdRes.title_text);
        backButton = view.findViewById(IdRes.back_button);
        closeButton = view.findViewById(IdRes.close_button);
        guideImage = view.findViewById(IdRes.guide_image);

        // bringToFront moves a child to the top of its parent's z-order. The later calls here
        // (overlay, message frame, message text, and hintText further down) therefore end up above
        // the earlier ones where they share a parent.
        backButton.bringToFront();
        closeButton.bringToFront();

        ImageView beta = view.findViewById(IdRes.beta_badge);

        // The badge is only ever made visible here; in every other case it keeps the visibility
        // given in the layout.
        if (AppConfig.environment == Environment.iBETA.getValue() && !AppConfig.betaBadgeHidden) {
            beta.setVisibility(View.VISIBLE);
        }
        overlayView.bringToFront();
        overlayView.setAlpha(1.f);
        messageFrame.bringToFront();
        messageText.bringToFront();
        messageText.setTextColor(getResources().getColor(ColorRes.message_text));
        // Runs on each animation update and pauses the oval inside three frame windows: 19–24 and
        // 112–117 always, and 58–63 only in FACE_FAR face mode. Because each window spans six
        // frames, the pause fires on whichever update first lands inside it. setMode resumes past
        // a window by jumping to frame 26 or 119.
        ovalAnimation.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                int currentFrame = ovalAnimation.getFrame();
                if (currentFrame >= 19 && currentFrame < 25) {
                    Log.d("jdoe", "pause");
                    ovalAnimation.pauseAnimation();
                }
                if (currentFrame >= 112 && currentFrame < 118) {
                    Log.d("jdoe", "pause");
                    ovalAnimation.pauseAnimation();
                }
                if (AppConfig.faceMode == FaceMode.FACE_FAR.getValue()) {
                    if (currentFrame >= 58 && currentFrame < 64) {
                        ovalAnimation.pauseAnimation();
                    }
                }
            }
        });

        // Before API N only the single-argument Html.fromHtml exists.
        titleText.setText(HtmlCompat.fromHtml(getString(StringRes.title), HtmlCompat.FROM_HTML_MODE_COMPACT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hintText.setText(Html.fromHtml(getString(StringRes.hint), Html.FROM_HTML_MODE_COMPACT));
        } else {
            hintText.setText(Html.fromHtml(getString(StringRes.hint)));
        }
        // When show_guide_image is false the image is INVISIBLE, so it still occupies its layout
        // space. When it is shown, it is resized and loaded only if AppConfig.logo is non-empty;
        // otherwise it keeps the size and drawable from the layout.
        if (!requireContext().getResources().getBoolean(BoolRes.show_guide_image)) {
            guideImage.setVisibility(View.INVISIBLE);
        } else {
            guideImage.setVisibility(View.VISIBLE);
            if (!AppUtils.isEmpty(AppConfig.logo)) {
                // The width and height come from integer resources passed through AppUtils.dp and
                // are set on the layout params before the logo is loaded.
                guideImage.getLayoutParams().width = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.guide_image_width));
                guideImage.getLayoutParams().height = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.guide_image_height));
                AppUtils.loadImage(guideImage, getActivity(), AppConfig.logo);
            }
        }

        // INVISIBLE rather than GONE keeps the indicators' space, so the surrounding layout does
        // not shift.
        if (requireContext().getResources().getBoolean(BoolRes.show_indicators)) {
            rightIndicator.setVisibility(View.VISIBLE);
            leftIndicator.setVisibility(View.VISIBLE);
        } else {
            rightIndicator.setVisibility(View.INVISIBLE);
            leftIndicator.setVisibility(View.INVISIBLE);
        }

        // Each of the two known variants shows exactly one of back or close. Any other value
        // leaves both as the layout file defines them.
        int layout = requireContext().getResources().getInteger(IntegerRes.layout_variant);
        if (layout == LayoutVariant.FIRST.getValue()) {
            closeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } else if (layout == LayoutVariant.SECOND.getValue()) {
            closeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        }
        // Back and close behave the same: the activity handles back navigation first, and the
        // click is logged afterwards.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                requireActivity().onBackPressed();
                logClick(view);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                requireActivity().onBackPressed();
                logClick(view);
            }
        });
        hintText.bringToFront();
        // A hint tap reaches the controller only when one is set. In that case it sets
        // AppConfig.hintClicked and sends an empty message. The click is logged either way.
        hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (controller != null) {
                    AppConfig.hintClicked = true;
                    controller.onMessage("");
                }
                logClick(view);
            }
        });

        // Brightness is raised after every view is set up, and onDestroyView restores it.
        raiseBrightness();
    }

    /**
     * Maps a validation result to a status string, makes the message frame visible and hands the
     * text to setMessage, which repeats the top-fragment check. For example, TOO_NEAR shows
     * status_too_near, while a result with no case of its own, such as TIME_EXCEED, falls to
     * status_default.
     */
    public void showFaceStatus(final Utils.ValidationResult result) {
        try {
            if (getActivity() == null) {
                return;
            }
            String tag = getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName();
            if (!tag.equals(FaceGuideFragment.class.getName())) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String message;
        switch (result) {
            case FIT:
                messageFrame.setVisibility(View.VISIBLE);
                message = getResources().getString(StringRes.status_fit);
                break;
            case TOO_NEAR:
                messageFrame.setVisibility(View.VISIBLE);
                message = getResources().getString(StringRes.status_too_near);
                break;
            case MANY_FACES:
                messageFrame.setVisibility(View.VISIBLE);
                // This text is a literal in the code rather than a string resource, so resource
                // localisation does not apply to it.
                message = "Có nhiều hơn một khuôn mặt";
                break;
            case TOO_FAR:
                messageFrame.setVisibility(View.VISIBLE);
                message = getResources().getString(StringRes.status_too_far);
                break;
            default:
                messageFrame.setVisibility(View.VISIBLE);
                message = getResources().getString(StringRes.status_default);
                break;
        }

        setMessage(message);
    }
}
