/*
 * Runs the front-side capture screen for a card or document. It sets up the guide frame and mask,
 * gives live feedback while the camera checks frames, and after a good frame switches to a preview
 * where the user confirms or retakes. Validation results come in through handleCardCheck and pass
 * through showGuidance to showMessage and updateScanIndicator, which post their view changes to
 * the UI thread. onCardImages keeps copies of the two delivered bitmaps and calls
 * setCaptureState(STATE_PREVIEW). The confirm button then detects or saves the copies, hands them
 * to captureListener and tells the host's camera what to do next. Much of the flow reads and
 * writes static AppConfig fields, while cardSeen and flipDone carry state from one callback to the
 * next.
 */
package app.camera;

import ai.icenter.face3d.native_lib.CardConfig;
import ai.icenter.face3d.native_lib.CardWrapper;
import ai.icenter.face3d.native_lib.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.telviren.idg.sdk.widget.BasicGuideText;
import com.telviren.innovation.ai.cv.Core;

import config.AppConfig;
import config.CaptureMode;
import config.CardType;
import common.DialogUtils;
import config.FaceEventName;
import config.LayoutVariant;
import config.Phase;
import config.ScreenId;

import app.listeners.ResultReadyCallback;

import idcard.rear.HostActivity;

import res.BoolRes;
import res.ColorIds;
import res.DimenIds;
import res.IdRes;
import res.IntegerRes;
import res.LayoutIds;
import res.StringRes;

import utils.AppUtils;
import utils.FileUtils;

/**
 * Views are held in public fields. GuideTintFilterProvider, GuideTouchListener and
 * GuideLayoutListener are each built with this fragment, and onDestroyView clears many of the
 * fields again.
 */
public class FrontCaptureFragment extends BaseFragment {
    /**
     * Result of Core.detect on previewBitmap. It is set only in the confirm click when
     * AppConfig.useCoreProcessing is true, and stays null when detection returns null.
     */
    public Core.Result previewCardData;
    /**
     * Result of Core.detect on fullBitmap. Its label fills AppConfig.token when the token is
     * empty.
     */
    public Core.Result fullCardData;
    public TextView messageText;
    /**
     * Set to true by showCardStatus on CARD_FLIPPING_DONE and never reset in this class. In
     * Advance and MediumFlip modes it decides whether STATE_CAPTURE shows the flip hint and the
     * flip icon.
     */
    public boolean flipDone = false;

    public FrameLayout messageFrame;
    public LinearLayout overlayFrame;
    /**
     * The four corner indicators are tinted together by updateScanIndicator: the good colour when
     * the card is acceptable, the bad colour otherwise.
     */
    public ImageView topLeftIndicator;
    public ImageView topRightIndicator;
    public ImageView bottomLeftIndicator;
    public ImageView bottomRightIndicator;

    public ConstraintLayout cardContainer;

    /**
     * Brought to front and tinted on every layer in onCreateView, then played each time the
     * fragment enters STATE_PREVIEW.
     */
    public LottieAnimationView scanAnimation;
    public TextView detailText;
    public TextView subtitleText;
    public TextView footerText;
    public BasicGuideText topGuide;
    public BasicGuideText bottomGuide;
    public LinearLayout sideFrame;
    public TextView hintLabel;
    /**
     * Disabled in the capture state and again as soon as it is clicked. Only entering
     * STATE_PREVIEW enables it, so each preview allows a single confirm.
     */
    public LinearLayout captureButton;


    /**
     * Receives the confirmed pair of images. The full image comes first, and both call sites in
     * clickListener keep that order.
     */
    public interface CaptureListener {

        void onCardCaptured(Bitmap fullImage, Bitmap previewImage);
    }

    /**
     * May be null; both call sites check it before calling, so a capture without a listener still
     * saves files.
     */
    public CaptureListener captureListener;
    /**
     * Recoloured through a new "**" colour-filter callback on every updateScanIndicator call.
     */
    public LottieAnimationView borderAnimation;
    public ImageView cardImageView;
    /**
     * The layout root. On LOLLIPOP and later, GuideLayoutListener is attached to it when it
     * exists.
     */
    public View globalLayoutView;

    /**
     * Handles five view ids. captureButton confirms the preview, sideFrame starts a retake, either
     * guide image goes back, and flipIcon takes a photo. Every click that passes isDoubleClick is
     * logged at the end, whatever its id.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A rejected double click returns before logClick, so it is not logged either.
            if (isDoubleClick()) {
                return;
            }
            int id = v.getId();
            if (id == IdRes.captureButton) {
                captureButton.setEnabled(false);
                if (AppConfig.useCoreProcessing) {
                    // Both copies go through Core.detect. If either result is null, nothing is
                    // saved, the listener is not called, and the button stays disabled until the
                    // next preview.
                    previewCardData = Core.detect(AppUtils.toCoreImage(previewBitmap));
                    fullCardData = Core.detect(AppUtils.toCoreImage(fullBitmap));
                    // An existing token is kept; only an empty one is replaced by the full image's
                    // label.
                    if (AppUtils.isEmpty(AppConfig.token) && fullCardData != null) {
                        AppConfig.token = fullCardData.getLabel();
                    }

                    if (previewCardData != null && fullCardData != null) {
                        // The images given to the listener are rebuilt from the detected points,
                        // not taken from the captured copies.
                        Bitmap preview = AppUtils.toBitmap(previewCardData.getPoints());
                        Bitmap full = AppUtils.toBitmap(fullCardData.getPoints());
                        // The images are saved only when neither processed result is empty. The
                        // listener is still called in either case, as long as both results are
                        // non-null.
                        if (!AppUtils.isAnyBitmapEmpty(preview, full)) {
                            FileUtils.saveBitmap(getContext(), preview, "front_preview");
                            FileUtils.saveBitmap(getContext(), full, "front_full");
                        }
                        if (captureListener != null) {
                            captureListener.onCardCaptured(full, preview);
                        }
                    }
                } else {
                    // Without core processing, the captured copies are saved and passed on
                    // unchanged.
                    FileUtils.saveBitmap(getActivity(), previewBitmap, "front_preview");
                    FileUtils.saveBitmap(getActivity(), fullBitmap, "front_full");
                    if (captureListener != null) {
                        captureListener.onCardCaptured(fullBitmap, previewBitmap);
                    }
                }
                // After capture, passports and driver licences go to the flip capture only when
                // flipRequired is set on LOLLIPOP or later. All other card types turn the frame
                // checks back on and set the camera's cardSide to 1.
                boolean isSpecial =
                        AppConfig.cardType == CardType.PASSPORT.getCode()
                                || AppConfig.cardType == CardType.DRIVER_LICENSE.getCode();
                boolean flipOnPreview =
                        AppConfig.flipRequired
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                if (!isSpecial) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getHostActivity().cameraFragment3.setCapturing(true);
                        getHostActivity().cameraFragment3.cardSide = 1;
                    }
                } else if (flipOnPreview) {
                    getHostActivity().cameraFragment3.startFlipCapture();
                }
            } else if (id == IdRes.sideFrame) {
                // A retake frees the stored copies first, then turns the camera's frame checks
                // back on (LOLLIPOP and later) and returns the views to the capture state.
                recycleBitmaps();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getHostActivity().cameraFragment3.setCapturing(true);
                }
                setCaptureState(STATE_CAPTURE);
            } else if (id == IdRes.guideImageFirst
                    || id == IdRes.guideImageSecond) {
                // Goes back through the host's onBackPressed, and only when the fragment is
                // attached to a HostActivity.
                if (getActivity() != null && getActivity() instanceof HostActivity) {
                    ((HostActivity) (getActivity())).onBackPressed();
                }
            } else if (id == IdRes.flipIcon) {
                // Does nothing while no host activity is attached.
                if (getHostActivity() != null) {
                    if (AppUtils.useCamera3()) {
                        // The Camera2 capture runs on a new thread. Without Camera2 the legacy
                        // camera takes the picture itself.
                        new Thread(new CaptureTask(getHostActivity().cameraFragment3)).start();
                    } else {
                        getHostActivity().cameraFragment.takePhoto(false);
                    }
                }
            }
            logClick(v);
        }
    };


    public ImageView previewImage; // ImageView hiển thị ảnh
    public ConstraintLayout cardLayout;
    public LinearLayout bottomPanel;
    public LinearLayout topPanel;
    public Bitmap fullBitmap;
    public Bitmap previewBitmap;
    public View maskView;
    public LinearLayout touchArea;
    public TextView titleText;
    public LinearLayout instructionLayout;
    public TextView descriptionText;
    public ImageView guideImageFirst;
    public ImageView guideImageSecond;
    public TextView hintText;
    public ImageView flipIcon;
    public LinearLayout cardFrame;
    public LinearLayout previewLayout;
    public RelativeLayout actionLayout;


    private static final int STATE_CAPTURE = 1;
    private static final int STATE_PREVIEW = 2;
    public boolean cardSeen = false;

    /**
     * Attaches an empty argument Bundle; no arguments are read by this class.
     */
    public static FrontCaptureFragment newInstance() {
        FrontCaptureFragment fragment = new FrontCaptureFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View root = inflater.inflate(LayoutIds.fragmentFrontCapture, container, false);
        // Marks this fragment as the FRONT phase through the inherited currentPhase field.
        currentPhase = Phase.FRONT.getValue();

        bottomPanel = root.findViewById(IdRes.bottomPanel);
        cardLayout = root.findViewById(IdRes.cardLayout);
        topPanel = root.findViewById(IdRes.topPanel);
        maskView = root.findViewById(IdRes.maskView);
        touchArea = root.findViewById(IdRes.touchArea);
        titleText = root.findViewById(IdRes.titleText);
        instructionLayout = root.findViewById(IdRes.instructionLayout);
        descriptionText = root.findViewById(IdRes.descriptionText);
        guideImageFirst = root.findViewById(IdRes.guideImageFirst);
        guideImageSecond = root.findViewById(IdRes.guideImageSecond);
        hintText = root.findViewById(IdRes.hintText);
        flipIcon = root.findViewById(IdRes.flipIcon);
        cardFrame = root.findViewById(IdRes.cardFrame);
        previewLayout = root.findViewById(IdRes.previewLayout);
        cardContainer = root.findViewById(IdRes.cardContainer);
        scanAnimation = root.findViewById(IdRes.scanAnimation);
        // Draws the scan animation above its siblings so the frame art does not cover it.
        scanAnimation.bringToFront();
        // The "**" key path matches every layer, so the colour filter from GuideTintFilterProvider
        // applies to the whole animation.
        scanAnimation.addValueCallback(
                new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new GuideTintFilterProvider(this)
        );
        actionLayout = root.findViewById(IdRes.actionLayout);
        hintLabel = root.findViewById(IdRes.hintLabel);
        // Hidden until STATE_PREVIEW shows it for identity, chip and military cards.
        hintLabel.setVisibility(View.GONE);
        sideFrame = root.findViewById(IdRes.sideFrame);
        previewImage = root.findViewById(IdRes.previewImage);
        detailText = root.findViewById(IdRes.detailText);
        captureButton = root.findViewById(IdRes.captureButton);
        subtitleText = root.findViewById(IdRes.subtitleText);
        footerText = root.findViewById(IdRes.footerText);
        overlayFrame = root.findViewById(IdRes.overlayFrame);
        topGuide = root.findViewById(IdRes.topGuide);
        bottomGuide = root.findViewById(IdRes.bottomGuide);
        topRightIndicator = root.findViewById(IdRes.topRightIndicator);
        bottomRightIndicator = root.findViewById(IdRes.bottomRightIndicator);
        bottomLeftIndicator = root.findViewById(IdRes.bottomLeftIndicator);
        topLeftIndicator = root.findViewById(IdRes.topLeftIndicator);
        messageFrame = root.findViewById(IdRes.messageFrame);
        messageText = root.findViewById(IdRes.messageText);
        borderAnimation = root.findViewById(IdRes.borderAnimation);
        messageText.bringToFront();
        root.findViewById(IdRes.previewMask);
        int maskWidth = 0;
        int maskHeight = 0;

        Context context = requireContext();
        // The horizontal margin, in pixels, is taken off the screen width to get the mask width.
        int resFrame = context.getResources().getDimensionPixelSize(DimenIds.cardHorizontalMargin);

        // Card height as a fraction of its width, used for a screen with the base aspect.
        float CARD_RATIO_HEIGHT = 0.67f;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        maskWidth = screenWidth - resFrame;
        android.util.DisplayMetrics metrics =
                requireContext().getResources().getDisplayMetrics();

        // Height over width of the display; a taller screen gives a taller mask.
        float screenAspect =
                (float) metrics.heightPixels /
                        metrics.widthPixels;

        float baseAspect = 1.78f;
        // For example, on a 1080x2400 screen with an 80 px margin, maskWidth is 1000 and
        // screenAspect is 2.222. Divided by 1.78 that gives 1.248, so maskHeight is (int)(1000 *
        // 0.67 * 1.248) = 836. On a screen with aspect 1.78 the height is exactly 0.67 of the
        // width.
        maskHeight = (int) (maskWidth * CARD_RATIO_HEIGHT * (screenAspect / baseAspect));

        cardImageView = root.findViewById(IdRes.cardImageView);
        // The layout may not contain cardImageView; sizing is then skipped.
        if (cardImageView != null) {
            ViewGroup.LayoutParams layoutParams = cardImageView.getLayoutParams();
            layoutParams.width = maskWidth;
            layoutParams.height = maskHeight;
            cardImageView.setLayoutParams(layoutParams);
            cardImageView.requestLayout(); // Yêu cầu layout lại
        }

        boolean showCardFrame = requireContext().getResources().getBoolean(BoolRes.showCardFrame);
        // INVISIBLE hides the frame and overlay but keeps their space in the layout.
        if (!showCardFrame) {
            cardFrame.setVisibility(View.INVISIBLE);
            overlayFrame.setVisibility(View.INVISIBLE);
        } else {
            cardFrame.setVisibility(View.VISIBLE);
            overlayFrame.setVisibility(View.VISIBLE);
            // Frame and overlay get the same size, read from integer resources in dp and converted
            // to pixels by AppUtils.dp.
            cardFrame.getLayoutParams().width = AppUtils.dp(getResources().getInteger(IntegerRes.cardFrameWidth));
            cardFrame.getLayoutParams().height = AppUtils.dp(getResources().getInteger(IntegerRes.cardFrameHeight));
            overlayFrame.getLayoutParams().width = AppUtils.dp(getResources().getInteger(IntegerRes.cardFrameWidth));
            overlayFrame.getLayoutParams().height = AppUtils.dp(getResources().getInteger(IntegerRes.cardFrameHeight));

            // The logo is loaded into both frames, and only when AppConfig.logo is not empty.
            if (!AppUtils.isEmpty(AppConfig.logo)) {
                AppUtils.loadImage(cardFrame, getActivity(), AppConfig.logo);
                AppUtils.loadImage(overlayFrame, getActivity(), AppConfig.logo);
            }
        }
        // guideImageVariant picks which of the two guide images shows. Any other value leaves both
        // as the layout defined them.
        if (requireContext().getResources().getInteger(IntegerRes.guideImageVariant) == LayoutVariant.FIRST.getValue()) {
            guideImageSecond.setVisibility(View.GONE);
            guideImageFirst.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerRes.guideImageVariant) == LayoutVariant.SECOND.getValue()) {
            guideImageSecond.setVisibility(View.VISIBLE);
            guideImageFirst.setVisibility(View.GONE);
        }

        boolean isShow = requireContext().getResources().getBoolean(BoolRes.showBackground);
        // With showBackground off, the card container gets a solid colour background.
        if (!isShow) {
            cardContainer.setBackgroundResource(ColorIds.cardBackground);
        }

        // Starting in the capture state also records the front screen and the Capture_Front event
        // in AppConfig.
        setCaptureState(STATE_CAPTURE);

        // Touches on touchArea are handled by GuideTouchListener. Taps on the other four views go
        // to clickListener.
        touchArea.setOnTouchListener(new GuideTouchListener(this));
        flipIcon.setOnClickListener(clickListener);
        guideImageFirst.setOnClickListener(clickListener);
        guideImageSecond.setOnClickListener(clickListener);
        captureButton.setOnClickListener(clickListener);
        sideFrame.setOnClickListener(clickListener);

        // Looked up by id, so a layout without layoutRoot gets no global layout listener.
        globalLayoutView = root.findViewById(IdRes.layoutRoot);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (globalLayoutView != null) {
                globalLayoutView.getViewTreeObserver().addOnGlobalLayoutListener(new GuideLayoutListener(this));
            }
        }
        return root;

    }

    @Override
    public void onDestroyView() {
        // Drops references to many inflated views once the view hierarchy is gone; onCreateView
        // assigns them again.
        super.onDestroyView();
        cardFrame = null;
        overlayFrame = null;
        scanAnimation = null;
        captureButton = null;
        cardContainer = null;
        borderAnimation = null;
        topGuide = null;
        bottomGuide = null;
        maskView = null;
        sideFrame = null;
        bottomPanel = null;
        previewImage = null;
        bottomRightIndicator = null;
        topRightIndicator = null;
        bottomLeftIndicator = null;
        topLeftIndicator = null;
        guideImageSecond = null;
        guideImageFirst = null;
        flipIcon = null;
        hintText = null;
        detailText = null;
        actionLayout = null;
        messageFrame = null;
    }

    /**
     * Preview-width matching runs only when the matchPreviewWidth flag is set. If the camera is
     * not ready yet, the resize is deferred through readyCallback, which replaces any callback
     * set earlier.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        HostActivity activity = getHostActivity();
        // Returns with no change when the host activity or its cameraFragment3 is missing.
        if (activity == null) return;

        CameraFragment3 camera = activity.cameraFragment3;
        if (camera == null) return;
        boolean matchPreviewWidth = activity.getResources().getBoolean(BoolRes.matchPreviewWidth);
        if (!matchPreviewWidth) {
            return;
        }
        if (camera.ready) {
            // Camera đã init xong
            adjustLayoutWidths(camera);
        } else {
            // Camera chưa init, đăng ký callback
            camera.readyCallback = new ResultReadyCallback() {
                @Override
                public void onReady() {
                    adjustLayoutWidths(camera);
                }
            };
        }
    }

    /**
     * All widths follow the camera preview width. The image view gets 16 extra px, and the bottom
     * panel is 64dp narrower. For example, a preview width of 1080 at density 3 gives 1080, 1096
     * and 888. Without a preview size the width is -1, which equals MATCH_PARENT, and every view,
     * the offset ones too, gets MATCH_PARENT.
     */
    public final void adjustLayoutWidths(CameraFragment3 camera) {
        int px64 = AppUtils.dp(64);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (camera.previewSize != null) {
            width = camera.previewSize.getWidth();
        }

        // Each width goes through setViewWidth, which skips a view that is null.
        setViewWidth(topPanel, width);
        setViewWidth(cardLayout, width);
        setViewWidth(cardImageView, width == ViewGroup.LayoutParams.MATCH_PARENT ? width : width + 16);
        setViewWidth(bottomPanel, width == ViewGroup.LayoutParams.MATCH_PARENT ? width : width - px64);
    }

    /**
     * Switches the views between two states. STATE_CAPTURE shows the mask, instructions and
     * card-type texts and hides the preview. STATE_PREVIEW plays the scan animation, clears the
     * instructions and shows the preview and actions. Both record the current screen and event in
     * AppConfig, and any other value does nothing. Views are changed directly, so onCardImages
     * posts its call to the UI thread.
     */
    public final void setCaptureState(int state) {
        switch (state) {
            case STATE_CAPTURE:
                AppConfig.currentScreen = ScreenId.FRONT_SCREEN.getValue();
                AppConfig.currentEvent = FaceEventName.Capture_Front.getCode();
                // Confirm stays unavailable until a frame has been accepted and the preview is
                // shown.
                captureButton.setEnabled(false);
                maskView.setVisibility(View.VISIBLE);
                instructionLayout.setVisibility(View.VISIBLE);
                // Restores the guide image that STATE_PREVIEW hides, again chosen by
                // guideImageVariant.
                if (requireContext().getResources().getInteger(IntegerRes.guideImageVariant) == LayoutVariant.FIRST.getValue()) {
                    guideImageFirst.setVisibility(View.VISIBLE);
                } else if (requireContext().getResources().getInteger(IntegerRes.guideImageVariant) == LayoutVariant.SECOND.getValue()) {
                    guideImageSecond.setVisibility(View.VISIBLE);
                }

                // Identity, chip and military cards share the title and guide texts and differ
                // only in description. Passport and driver licence clear the title and use the
                // document top guide, and the passport also has its own hint. A card type outside
                // these five leaves the texts as they were.
                if (AppConfig.cardType == CardType.IDENTITY_CARD.getCode()) {
                    titleText.setText(getString(StringRes.frontTitle));
                    // Html.fromHtml with a flags argument exists only from Android N, so older
                    // versions use the one-argument form. The same split repeats for every HTML
                    // text in this class.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        hintText.setText(Html.fromHtml(getString(StringRes.frontHint)));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.identityCardDescription)));
                    } else {
                        hintText.setText(Html.fromHtml(getString(StringRes.frontHint), Html.FROM_HTML_MODE_COMPACT));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.identityCardDescription), Html.FROM_HTML_MODE_COMPACT));
                    }
                    topGuide.setText(getString(StringRes.cardTopGuide));
                    bottomGuide.setText(getString(StringRes.bottomGuide));
                } else if (AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode()) {
                    titleText.setText(getString(StringRes.frontTitle));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        hintText.setText(Html.fromHtml(getString(StringRes.frontHint)));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.chipCardDescription)));
                    } else {
                        hintText.setText(Html.fromHtml(getString(StringRes.frontHint), Html.FROM_HTML_MODE_COMPACT));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.chipCardDescription), Html.FROM_HTML_MODE_COMPACT));
                    }
                    topGuide.setText(getString(StringRes.cardTopGuide));
                    bottomGuide.setText(getString(StringRes.bottomGuide));
                } else if (AppConfig.cardType == CardType.MILITARY_CARD.getCode()) {
                    titleText.setText(getString(StringRes.frontTitle));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        hintText.setText(Html.fromHtml(getString(StringRes.frontHint)));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.militaryCardDescription)));
                    } else {
                        hintText.setText(Html.fromHtml(getString(StringRes.frontHint), Html.FROM_HTML_MODE_COMPACT));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.militaryCardDescription), Html.FROM_HTML_MODE_COMPACT));
                    }
                    topGuide.setText(getString(StringRes.cardTopGuide));
                    bottomGuide.setText(getString(StringRes.bottomGuide));
                } else if (AppConfig.cardType == CardType.PASSPORT.getCode()) {
                    titleText.setText("");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        hintText.setText(Html.fromHtml(getString(StringRes.passportHint)));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.passportDescription)));
                    } else {
                        hintText.setText(Html.fromHtml(getString(StringRes.passportHint), Html.FROM_HTML_MODE_COMPACT));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.passportDescription), Html.FROM_HTML_MODE_COMPACT));
                    }
                    topGuide.setText(getString(StringRes.documentTopGuide));
                    bottomGuide.setText(getString(StringRes.bottomGuide));
                } else if (AppConfig.cardType == CardType.DRIVER_LICENSE.getCode()) {
                    titleText.setText("");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        hintText.setText(Html.fromHtml(getString(StringRes.frontHint)));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.driverLicenseDescription)));
                    } else {
                        hintText.setText(Html.fromHtml(getString(StringRes.frontHint), Html.FROM_HTML_MODE_COMPACT));
                        descriptionText.setText(Html.fromHtml(getString(StringRes.driverLicenseDescription), Html.FROM_HTML_MODE_COMPACT));
                    }
                    topGuide.setText(getString(StringRes.documentTopGuide));
                    bottomGuide.setText(getString(StringRes.bottomGuide));
                }
                // In Advance and MediumFlip modes the flip icon stays hidden until flipDone. Then
                // flipHint replaces the hint set above and the icon shows. Every other mode shows
                // the icon straight away.
                if (AppConfig.captureMode == CaptureMode.Advance.getCode() || AppConfig.captureMode == CaptureMode.MediumFlip.getCode()) {
                    flipIcon.setVisibility(View.GONE);
                    if (flipDone) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            hintText.setText(Html.fromHtml(getString(StringRes.flipHint), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            hintText.setText(Html.fromHtml(getString(StringRes.flipHint)));
                        }
                        flipIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    flipIcon.setVisibility(View.VISIBLE);
                }
                // The preview and action layouts belong to STATE_PREVIEW, so they are hidden here.
                previewLayout.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                break;
            case STATE_PREVIEW:
                AppConfig.currentScreen = ScreenId.PREVIEW_FRONT_SCREEN.getValue();
                AppConfig.currentEvent = FaceEventName.Preview_Front.getCode();
                // The only place that enables confirm, which clickListener disables on each press.
                captureButton.setEnabled(true);
                scanAnimation.playAnimation();
                // The capture instructions are cleared so they do not show under the preview.
                descriptionText.setText("");
                hintText.setText("");
                flipIcon.setVisibility(View.GONE);
                previewLayout.setVisibility(View.VISIBLE);

                if (requireContext().getResources().getInteger(IntegerRes.guideImageVariant) == LayoutVariant.FIRST.getValue()) {
                    guideImageFirst.setVisibility(View.GONE);
                } else if (requireContext().getResources().getInteger(IntegerRes.guideImageVariant) == LayoutVariant.SECOND.getValue()) {
                    guideImageSecond.setVisibility(View.GONE);
                }

                // Identity and chip cards share one preview text with the front side's name
                // inserted. Only identity, chip and military show hintLabel; passport and driver
                // licence hide it and use the document subtitle.
                if (AppConfig.cardType == CardType.IDENTITY_CARD.getCode() || AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        detailText.setText(Html.fromHtml(getString(StringRes.identityCardPreview, getString(StringRes.frontSideName))));
                    } else {
                        detailText.setText(Html.fromHtml(getString(StringRes.identityCardPreview, getString(StringRes.frontSideName)), Html.FROM_HTML_MODE_COMPACT));
                    }
                    hintLabel.setVisibility(View.VISIBLE);
                    subtitleText.setText(getResources().getString(StringRes.cardPreviewSubtitle));
                } else if (AppConfig.cardType == CardType.MILITARY_CARD.getCode()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        detailText.setText(Html.fromHtml(getString(StringRes.militaryCardPreview, getString(StringRes.frontSideName))));
                    } else {
                        detailText.setText(Html.fromHtml(getString(StringRes.militaryCardPreview, getString(StringRes.frontSideName)), Html.FROM_HTML_MODE_COMPACT));
                    }
                    hintLabel.setVisibility(View.VISIBLE);
                    subtitleText.setText(getResources().getString(StringRes.cardPreviewSubtitle));
                } else if (AppConfig.cardType == CardType.PASSPORT.getCode()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        detailText.setText(Html.fromHtml(getString(StringRes.passportPreview)));
                    } else {
                        detailText.setText(Html.fromHtml(getString(StringRes.passportPreview), Html.FROM_HTML_MODE_COMPACT));
                    }
                    hintLabel.setVisibility(View.GONE);
                    subtitleText.setText(getResources().getString(StringRes.documentPreviewSubtitle));
                } else if (AppConfig.cardType == CardType.DRIVER_LICENSE.getCode()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        detailText.setText(Html.fromHtml(getString(StringRes.driverLicensePreview, getString(StringRes.frontSideName))));
                    } else {
                        detailText.setText(Html.fromHtml(getString(StringRes.driverLicensePreview, getString(StringRes.frontSideName)), Html.FROM_HTML_MODE_COMPACT));
                    }
                    hintLabel.setVisibility(View.GONE);
                    subtitleText.setText(getResources().getString(StringRes.documentPreviewSubtitle));
                }
                // The footer text is the same for every card type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    footerText.setText(Html.fromHtml(getString(StringRes.previewFooter), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    footerText.setText(Html.fromHtml(getString(StringRes.previewFooter)));
                }
                // The image set by onCardImages's posted runnable is shown here together with the
                // action buttons.
                previewImage.setVisibility(View.VISIBLE);
                actionLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Any status other than NO_CARD and CARD_FLIPPING_DONE puts flipHint in the hint text.
     * CARD_FLIPPING_DONE sets flipDone and shows the flip icon. NO_CARD changes nothing.
     */
    public void showCardStatus(Utils.ValidationResult status) {
        if (status != Utils.ValidationResult.NO_CARD && status != Utils.ValidationResult.CARD_FLIPPING_DONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                hintText.setText(Html.fromHtml(getString(StringRes.flipHint), Html.FROM_HTML_MODE_COMPACT));
            } else {
                hintText.setText(Html.fromHtml(getString(StringRes.flipHint)));
            }
        }
        if (status == Utils.ValidationResult.CARD_FLIPPING_DONE) {
            flipDone = true;
            flipIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns each frame check into feedback. Before any card is seen, NO_CARD is ignored silently.
     * The first other status sets cardSeen and then shows checkFailed when isResponded is false,
     * or the guidance otherwise. For example, NO_CARD, then CARD_FAR with a response, then NO_CARD
     * gives nothing, then "too far", then "no card found".
     */
    public void handleCardCheck(Utils.ValidationResult status, boolean isResponded) {
        // Every message and indicator update below needs the host activity, so a detached fragment
        // ignores the call.
        if (getHostActivity() == null) return;

        if (!cardSeen) {
            if (status == Utils.ValidationResult.NO_CARD) return;
            cardSeen = true;
            if (!isResponded) {
                showMessage(getHostActivity().getResources().getString(StringRes.checkFailed));
                updateScanIndicator(false);
                return;
            }
        } else {
            // Once a card has been seen, a missing response is checked before NO_CARD, so an
            // unanswered NO_CARD shows checkFailed.
            if (!isResponded) {
                showMessage(getHostActivity().getResources().getString(StringRes.checkFailed));
                updateScanIndicator(false);
                return;
            }
            // This is reached only after cardSeen is set, so the "no card found" text comes
            // up only when the card goes missing again.
            if (status == Utils.ValidationResult.NO_CARD) {
                showMessage(getHostActivity().getResources().getString(StringRes.noCardFound));
                updateScanIndicator(false);
                return;
            }
        }
        // Reached only with a responded status other than NO_CARD.
        showGuidance(status);
    }


    /**
     * Takes the two frames delivered for the front side and moves the fragment to preview. Frames
     * with an empty one are dropped at once and are not recycled here. The copies are made
     * before validation because the originals are recycled at the end.
     */
    public void onCardImages(Bitmap fullImage, Bitmap previewImage) {
        if (AppUtils.isAnyBitmapEmpty(fullImage, previewImage)) return;
        // copy with false makes an immutable ARGB_8888 bitmap that this fragment owns until
        // recycleBitmaps.
        this.previewBitmap = previewImage.copy(Bitmap.Config.ARGB_8888, false);

        // Only Basic and MediumFlip modes check the preview with CardWrapper.validateCard; other
        // modes go straight to the preview.
        if (AppConfig.captureMode == CaptureMode.Basic.getCode() || AppConfig.captureMode == CaptureMode.MediumFlip.getCode()) {
            CardConfig config = new CardConfig(false, 0);
            // On a failed check the frame checks go back on and an error dialog is shown. Both
            // incoming bitmaps are left unrecycled on this path, and the fragment stays in the
            // capture state.
            if (!CardWrapper.validateCard(this.previewBitmap, config)) {
                if (getHostActivity() == null) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getHostActivity().cameraFragment3.setCapturing(true);
                }
                DialogUtils.showCardError(getHostActivity());
                return;
            }
        }
        // The full image is copied only after the preview has passed any validation.
        this.fullBitmap = fullImage.copy(Bitmap.Config.ARGB_8888, false);
        if (getActivity() != null) {
            // The runnable reads the previewBitmap field, which holds the copy, so recycling the
            // originals right after posting does not affect it. Without an activity no preview is
            // shown, but the originals are still recycled.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCaptureState(STATE_PREVIEW);
                    FrontCaptureFragment.this.previewImage.setImageBitmap(previewBitmap);
                }
            });
        }
        // The originals are freed here; the copies in fullBitmap and previewBitmap live on until a
        // retake or onDestroy.
        fullImage.recycle();
        previewImage.recycle();
    }

    /**
     * Changes only the width and keeps the height and the other layout params. A null view is
     * skipped.
     */
    public final void setViewWidth(View view, int width) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        view.setLayoutParams(lp);
    }

    // -------------------------
    // Bounding box
    // -------------------------
    public final void updateScanIndicator(boolean cardOk) {
        if (getHostActivity() == null) return;
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hintText.setVisibility(View.GONE);
                messageFrame.setVisibility(View.VISIBLE);
                if (cardOk) {
                    messageText.setTextColor(getResources().getColor(ColorIds.messageTextColor));
                    topLeftIndicator.setColorFilter(getResources().getColor(ColorIds.indicatorGood));
                    bottomRightIndicator.setColorFilter(getResources().getColor(ColorIds.indicatorGood));
                    topRightIndicator.setColorFilter(getResources().getColor(ColorIds.indicatorGood));
                    bottomLeftIndicator.setColorFilter(getResources().getColor(ColorIds.indicatorGood));
                    flipIcon.setVisibility(View.VISIBLE);
                    // Each call adds a callback on the "**" key path, so the whole border
                    // animation takes the chosen colour.
                    borderAnimation.addValueCallback(
                            new KeyPath("**"),
                            LottieProperty.COLOR_FILTER,
                            new SimpleLottieValueCallback() {
                                @Override
                                public Object getValue(LottieFrameInfo frameInfo) {
                                    // The colour is looked up from resources on each getValue
                                    // call, not cached.
                                    int color = ContextCompat.getColor(
                                            requireContext(),
                                            ColorIds.indicatorGood
                                    );
                                    return new PorterDuffColorFilter(
                                            color,
                                            PorterDuff.Mode.SRC_ATOP
                                    );
                                }
                            }
                    );
                } else {
                    messageText.setTextColor(getResources().getColor(ColorIds.messageTextColor));
                    flipIcon.setVisibility(View.GONE);
                    topLeftIndicator.setColorFilter(getResources().getColor(ColorIds.indicatorBad));
                    bottomRightIndicator.setColorFilter(getResources().getColor(ColorIds.indicatorBad));
                    topRightIndicator.setColorFilter(getResources().getColor(ColorIds.indicatorBad));
                    bottomLeftIndicator.setColorFilter(getResources().getColor(ColorIds.indicatorBad));
                    borderAnimation.addValueCallback(
                            new KeyPath("**"),
                            LottieProperty.COLOR_FILTER,
                            new SimpleLottieValueCallback() {
                                @Override
                                public Object getValue(LottieFrameInfo frameInfo) {
                                    int color = ContextCompat.getColor(
                                            requireContext(),
                                            ColorIds.indicatorBad
                                    );
                                    return new PorterDuffColorFilter(
                                            color,
                                            PorterDuff.Mode.SRC_ATOP
                                    );
                                }
                            }
                    );
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Frees the stored copies before the fragment is torn down.
        recycleBitmaps();
        super.onDestroy();
    }

    /**
     * Maps a validation result to a message and an indicator colour. Blur, near, far and tilt each
     * have their own message, while the four edge results (left, top, right, bottom) share
     * cardOutOfFrame; all of these pass false. Any other result shows cardReady and passes true.
     * For example, CARD_TILT shows cardTilted with bad-coloured corners. A host activity must be
     * attached; handleCardCheck checks this before calling.
     */
    public final void showGuidance(Utils.ValidationResult quality) {
        String msg;
        boolean autoCapture = true;
        if (quality == Utils.ValidationResult.CARD_BLUR) {
            autoCapture = false;
            msg = getHostActivity().getResources().getString(StringRes.cardBlurry);
            showMessage(msg);
            updateScanIndicator(autoCapture);
        } else if (quality == Utils.ValidationResult.CARD_NEAR) {
            autoCapture = false;
            msg = getHostActivity().getResources().getString(StringRes.cardTooNear);
            showMessage(msg);
            updateScanIndicator(autoCapture);
        } else if (quality == Utils.ValidationResult.CARD_FAR) {
            autoCapture = false;
            msg = getHostActivity().getResources().getString(StringRes.cardTooFar);
            showMessage(msg);
            updateScanIndicator(autoCapture);
        } else if (quality == Utils.ValidationResult.CARD_TILT) {
            autoCapture = false;
            msg = getHostActivity().getResources().getString(StringRes.cardTilted);
            showMessage(msg);
            updateScanIndicator(autoCapture);
        } else if (quality == Utils.ValidationResult.CARD_LEFT) {
            autoCapture = false;
            msg = getHostActivity().getResources().getString(StringRes.cardOutOfFrame);
            showMessage(msg);
            updateScanIndicator(autoCapture);
        } else if (quality == Utils.ValidationResult.CARD_TOP) {
            autoCapture = false;
            msg = getHostActivity().getResources().getString(StringRes.cardOutOfFrame);
            showMessage(msg);
            updateScanIndicator(autoCapture);
        } else if (quality == Utils.ValidationResult.CARD_RIGHT) {
            autoCapture = false;
            msg = getHostActivity().getResources().getString(StringRes.cardOutOfFrame);
            showMessage(msg);
            updateScanIndicator(autoCapture);
        } else if (quality == Utils.ValidationResult.CARD_BOTTOM) {
            autoCapture = false;
            msg = getHostActivity().getResources().getString(StringRes.cardOutOfFrame);
            showMessage(msg);
            updateScanIndicator(autoCapture);
        } else {
            // Every result not named above, CARD_FLIPPING_DONE included, counts as ready.
            msg = getHostActivity().getResources().getString(StringRes.cardReady);
            showMessage(msg);
            updateScanIndicator(autoCapture);
        }
    }

    /**
     * Sets the text on the UI thread, so worker threads may call it. It returns silently when no
     * host activity is attached.
     */
    public final void showMessage(final String msg) {
        if (getHostActivity() == null) return;
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(msg);
            }
        });
    }

    /**
     * A bitmap is recycled and cleared only when isBitmapEmpty reports that it still holds pixels. This
     * method is used both for a retake and for teardown.
     */
    public final void recycleBitmaps() {
        // Both are checked separately, so a retake with only one stored copy still frees that one.
        if (!AppUtils.isBitmapEmpty(fullBitmap)) {
            fullBitmap.recycle();
            fullBitmap = null;
        }
        if (!AppUtils.isBitmapEmpty(previewBitmap)) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }
}
