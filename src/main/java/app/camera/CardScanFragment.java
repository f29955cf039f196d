/*
 * Runs the rear-card capture screen. It inflates and sizes the guide, hint and button views, then
 * switches between a live-scan state and a captured-preview state through showState. Per-frame
 * validation enters through onValidationResult, which sets the hint text and corner colors on the
 * UI thread. Captured pairs enter through onCardCaptured, which copies them into fullBitmap and
 * previewBitmap and shows the preview. Confirm hands those copies, or Core.detect crops of them,
 * to the callback and saves them to files; retake recycles them. AppConfig static fields and
 * resource flags drive much of the behavior, and several handlers write AppConfig back.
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
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.telviren.innovation.ai.cv.Core;

import utils.AppUtils;
import utils.FileUtils;
import res.BoolRes;
import res.ColorRes;
import res.DimenIds;
import res.IdRes;
import res.IntegerRes;
import res.LayoutIds;
import res.StringRes;
import config.AppConfig;
import config.CardType;
import config.CaptureMode;
import common.DialogUtils;
import config.FaceEventName;
import config.LayoutVariant;
import config.Phase;
import config.ScreenId;
import app.listeners.ResultReadyCallback;
import idcard.rear.HostActivity;

public class CardScanFragment extends BaseFragment {
    public View highlightedBackground;
    public LinearLayout highlightedHintDialog, highlightContainer, highlightOkContainer;
    public ConstraintLayout cameraControls;
    public ImageView closeButton, cancelButton, cardBackImage, cornerTopRight, cornerBottomLeft;
    public TextView highlightTitle, hintMessage, subHintMessage, cardHintMessage;
    public ImageButton uploadButton, okButton;
    public LinearLayout mergedLayout, cardActions;
    public RelativeLayout backContainer;
    public LottieAnimationView animationView;
    public LinearLayout cardButtons;
    public LinearLayout actionableHintDialog;

    public LinearLayout okCameraButton, actionableHint;
    public TextView confirmText, subHintMessageCard;
    /**
     * Turns true on the first result other than NO_CARD. Until then, NO_CARD results leave the
     * hint unchanged.
     */
    public boolean cardSeen = false;
    public ConstraintLayout mergedBackground;
    public ImageView cornerTopLeft, cornerBottomRight, attentionImage;
    /**
     * Shared handler for upload, close, cancel, confirm and retake. Clicks are ignored while
     * isDoubleClick() is true, and every accepted click is logged at the end.
     */
    public View.OnClickListener clickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDoubleClick()) return;
                    final int i = v.getId();
                    if (i == IdRes.ok_camera) {
                        // Stays disabled after confirm; only showState(2), after the next accepted
                        // capture, enables it again.
                        okCameraButton.setEnabled(false);
                        // With core processing, both held bitmaps go through Core.detect, and the
                        // callback gets bitmaps built from the detected points instead of the raw
                        // captures.
                        if (AppConfig.useCoreProcessing) {
                            previewResult = Core.detect(AppUtils.toCoreImage(previewBitmap));
                            fullResult = Core.detect(AppUtils.toCoreImage(fullBitmap));
                            // The token is taken from the full image's detection label only while
                            // it is still empty; a token that is already set is not overwritten
                            // here.
                            if (AppUtils.isEmpty(AppConfig.token)) {
                                if (fullResult != null) {
                                    AppConfig.token = fullResult.getLabel();
                                }
                            }
                            // If either detection returns null, nothing is saved and the callback
                            // is not called. The button still stays disabled, and the preview may
                            // still be stopped below.
                            if (previewResult != null && fullResult != null) {
                                Bitmap previewCard = AppUtils.toBitmap(previewResult.getPoints());
                                Bitmap fullCard = AppUtils.toBitmap(fullResult.getPoints());
                                // Files are written only when neither adjusted crop is empty, but
                                // the callback receives both crops either way.
                                if (!AppUtils.isAnyBitmapEmpty(previewCard, fullCard)) {
                                    FileUtils.saveBitmap(getContext(), previewCard, "rear_preview");
                                    FileUtils.saveBitmap(getContext(), fullCard, "rear_full");
                                }
                                if (callback != null) {
                                    callback.onImagesCaptured(fullCard, previewCard);
                                }
                            }
                        } else {
                            // The raw captures are saved and passed on as they are. The held
                            // bitmaps are not recycled here, so they stay held until retake or
                            // onDestroy.
                            FileUtils.saveBitmap(getContext(), previewBitmap, "rear_preview");
                            FileUtils.saveBitmap(getContext(), fullBitmap, "rear_full");

                            if (callback != null) {
                                callback.onImagesCaptured(fullBitmap, previewBitmap);
                            }
                        }
                        // Preview stop on capture is gated by config and by the API level where
                        // cameraFragment3 is used.
                        if (AppConfig.releaseOnCapture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getHostActivity().cameraFragment3.stopPreview();
                        }
                    } else if (i == IdRes.card_buttons) {
                        // Retake drops the held capture before returning to the live state.
                        // setCapturing(true) runs before showState(1).
                        recycleBitmaps();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getHostActivity().cameraFragment3.setCapturing(true);
                        }
                        // Back to the live state: upload is visible, card actions and the preview
                        // container are hidden, and confirm is disabled.
                        showState(1);
                    } else if (i == IdRes.close_highlighted || i == IdRes.cancel_highlighted) {
                        // Close and cancel share the path CardClickListener uses, the host
                        // activity's back handling.
                        if (getActivity() != null) {
                            if (getActivity() instanceof HostActivity) {
                                (((HostActivity) getActivity())).onBackPressed();
                            }
                        }
                    } else if (i == IdRes.upload) {
                        // With no host activity, the upload click does nothing but is still logged
                        // below.
                        if (getHostActivity() != null) {
                            if (AppUtils.useCamera3()) {
                                CameraFragment3 camera = getHostActivity().cameraFragment3;
                                // Camera2 capture runs on a new thread, and the result comes back
                                // through onCardCaptured off the UI thread. Legacy camera devices
                                // use takePhoto directly.
                                new Thread(new CaptureTask(camera)).start();
                            } else {
                                getHostActivity().cameraFragment.takePhoto(false);
                            }
                        }
                    }
                    logClick(v);
                }
            };

    /**
     * Creates the fragment with an empty argument Bundle.
     */
    public static CardScanFragment newInstance() {
        Bundle arguments = new Bundle();
        CardScanFragment fragment = new CardScanFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // view itself.
        View result = inflater.inflate(LayoutIds.card_view, container, false);

        // Records the rear phase on the inherited currentPhase before any view wiring.
        currentPhase = Phase.REAR.getValue();

        actionableHintDialog = (LinearLayout) result.findViewById(IdRes.actionable_hint_dialog);
        cameraControls = (ConstraintLayout) result.findViewById(IdRes.card_camera_controls);
        highlightedHintDialog = (LinearLayout) result.findViewById(IdRes.highlighted_hint_dialog);
        highlightedBackground = result.findViewById(IdRes.highlighted_bg);
        highlightContainer = (LinearLayout) result.findViewById(IdRes.highlight_container);
        highlightTitle = (TextView) result.findViewById(IdRes.highlight_title);
        highlightOkContainer = (LinearLayout) result.findViewById(IdRes.highlight_ok_container);
        hintMessage = (TextView) result.findViewById(IdRes.highlight_hint_message);
        closeButton = (ImageView) result.findViewById(IdRes.close_highlighted);
        cancelButton = (ImageView) result.findViewById(IdRes.cancel_highlighted);
        subHintMessage = (TextView) result.findViewById(IdRes.highlight_sub_hint_message);
        uploadButton = (ImageButton) result.findViewById(IdRes.upload);
        okButton = (ImageButton) result.findViewById(IdRes.ok);
        mergedLayout = (LinearLayout) result.findViewById(IdRes.merged_layout);
        cardActions = (LinearLayout) result.findViewById(IdRes.card_actions);
        mergedBackground = (ConstraintLayout) result.findViewById(IdRes.merged_background);
        animationView = result.findViewById(IdRes.animation_view);
        // The animation is drawn above its siblings. Its value callback on KeyPath("**") covers
        // every layer, and PreviewTintFilterProvider, given this fragment, supplies the color
        // filter.
        animationView.bringToFront();
        animationView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new PreviewTintFilterProvider(this));
        backContainer = (RelativeLayout) result.findViewById(IdRes.back_2);
        subHintMessageCard = (TextView) result.findViewById(IdRes.sub_hint_message_card_1);
        // Hidden here; showState(2) shows it once a capture is under review.
        subHintMessageCard.setVisibility(View.GONE);
        cardButtons = (LinearLayout) result.findViewById(IdRes.card_buttons);
        cardBackImage = (ImageView) result.findViewById(IdRes.display_card_back);
        cardHintMessage = (TextView) result.findViewById(IdRes.highlight_hint_message_card_1);
        okCameraButton = (LinearLayout) result.findViewById(IdRes.ok_camera);
        confirmText = (TextView) result.findViewById(IdRes.text);
        TextView hintMessageOk = (TextView) result.findViewById(IdRes.hint_message_pvb);
        actionableHint = (LinearLayout) result.findViewById(IdRes.actionable_hint);
        cornerTopRight = (ImageView) result.findViewById(IdRes.corner_tr);
        cornerBottomLeft = (ImageView) result.findViewById(IdRes.corner_bl);
        cornerTopLeft = (ImageView) result.findViewById(IdRes.corner_tl);
        cornerBottomRight = (ImageView) result.findViewById(IdRes.corner_br);
        subHintContainer = (FrameLayout) result.findViewById(IdRes.sub_hint_container_card_2);
        validationHint = (TextView) result.findViewById(IdRes.hint_message_pvb_2);
        tapAnimation = result.findViewById(IdRes.tap_v);
        // Kept above its siblings so validation hints stay visible over the camera overlay.
        validationHint.bringToFront();

        Context context = requireContext();
        // A pixel padding, subtracted from the screen width to get the usable width.
        float padding = getResources().getDimensionPixelSize(DimenIds.white_padding);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The float difference is truncated by the int cast; for example, 1080 minus 40.0 gives
        // 1040.
        int realWidth = (int) (screenWidth - padding);
        DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;
        float aspectRatioPreview = 1.78f;
        // The factor grows with how much taller the screen is than 1.78 times its width. At
        // 1080x1920 it is (1920/1080)/1.78 ≈ 0.999; at 1080x2340 it is about 1.217.
        float currentAspectRatio = ((float) heightPixels / (float) widthPixels) / aspectRatioPreview;
        float ratio = 0.67f;
        // The height is 0.67 of the usable width, scaled by that factor. With realWidth 1040 on a
        // 1080x2340 screen: 1040 × 0.67 × 1.217 ≈ 848 after truncation.
        int realHeight = (int) ((realWidth * ratio) * currentAspectRatio);

        attentionImage = (ImageView) result.findViewById(IdRes.attention_img);
        // The layout may lack this view, so sizing is skipped when the lookup returns null.
        if (attentionImage != null) {
            ViewGroup.LayoutParams outerParams = attentionImage.getLayoutParams();
            outerParams.width = realWidth;
            outerParams.height = realHeight;
            attentionImage.setLayoutParams(outerParams);
            attentionImage.requestLayout();
        }
        // When disabled, both views are INVISIBLE, so they keep their space in the layout, and
        // their inflated size and background are left as they are.
        if (!getResources().getBoolean(BoolRes.enableAttentionView)) {
            mergedLayout.setVisibility(View.INVISIBLE);
            actionableHint.setVisibility(View.INVISIBLE);
        } else {
            mergedLayout.setVisibility(View.VISIBLE);
            actionableHint.setVisibility(View.VISIBLE);
            // Both views get the same ATTENTION_WIDTH by ATTENTION_HEIGHT integer resources,
            // passed through AppUtils.dp.
            mergedLayout.getLayoutParams().width =
                    AppUtils.dp(
                            requireContext().getResources().getInteger(IntegerRes.ATTENTION_WIDTH));
            mergedLayout.getLayoutParams().height =
                    AppUtils.dp(
                            requireContext()
                                    .getResources()
                                    .getInteger(IntegerRes.ATTENTION_HEIGHT));
            actionableHint.getLayoutParams().width =
                    AppUtils.dp(
                            requireContext().getResources().getInteger(IntegerRes.ATTENTION_WIDTH));
            actionableHint.getLayoutParams().height =
                    AppUtils.dp(
                            requireContext()
                                    .getResources()
                                    .getInteger(IntegerRes.ATTENTION_HEIGHT));

            // The logo is loaded into both views only when AppConfig.logo is not empty.
            if (!AppUtils.isEmpty(AppConfig.logo)) {
                AppUtils.loadImage(mergedLayout, getActivity(), AppConfig.logo);
                AppUtils.loadImage(actionableHint, getActivity(), AppConfig.logo);
            }
        }

        // The layout variant picks which dismiss control shows. For any other variant value, both
        // keep their inflated visibility.
        if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                == LayoutVariant.FIRST.getValue()) {
            cancelButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                == LayoutVariant.SECOND.getValue()) {
            cancelButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
        }
        // With the window background disabled, the merged background turns transparent; otherwise
        // it keeps the layout's background.
        if (!requireContext().getResources().getBoolean(BoolRes.enableWindowBackground)) {
            mergedBackground.setBackgroundResource(ColorRes.transparent);
        }
        // Must run after every lookup above, because state 1 writes to the title, hints, upload
        // button and containers. Each new view starts in this state.
        showState(1);
        // Upload, close, cancel, confirm and retake all share one clickListener, which tells them
        // apart by view id.
        this.highlightContainer.setOnTouchListener(new ActionDownTouchListener(this));
        this.uploadButton.setOnClickListener(this.clickListener);
        this.closeButton.setOnClickListener(this.clickListener);
        this.cancelButton.setOnClickListener(this.clickListener);
        this.okCameraButton.setOnClickListener(this.clickListener);
        this.cardButtons.setOnClickListener(this.clickListener);
        View cameraPreview = result.findViewById(IdRes.camera_preview_controls);
        // Stored even when null, for example when the layout has no such view.
        cameraPreviewControls = cameraPreview;
        // The layout listener is registered only on the API levels where cameraFragment3 is used,
        // and only if the layout has this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && cameraPreview != null) {
            ViewTreeObserver viewTreeObserver = cameraPreview.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new PreviewLayoutListener(this));
        }
        return result;
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        HostActivity activity = getHostActivity();
        if (activity != null) {
            final CameraFragment3 camera = activity.cameraFragment3;
            if (camera != null && activity.getResources().getBoolean(BoolRes.enablePreviewView)) {
                if (camera.ready) {
                    applyPreviewSize(camera);
                } else {
                    camera.readyCallback =
                            new ResultReadyCallback() {
                                @Override
                                public void onReady() {
                                    applyPreviewSize(camera);
                                }
                            };
                }
            }
        }
    }

    /**
     * Matches the hint dialog and camera controls to the preview width. The attention image gets
     * 16 px more, and the actionable hint dialog gets dp(64) less. For a 1440-wide preview where
     * dp(64) is 192, the widths are 1440, 1440, 1456 and 1248.
     */
    public final void applyPreviewSize(CameraFragment3 camera) {
        int margin = AppUtils.dp(64);
        Size previewSize = camera.previewSize;
        int previewWidth;
        if (previewSize != null) {
            previewWidth = previewSize.getWidth();
        } else {
            // With no preview size, every view gets MATCH_PARENT (-1), the offset ones too.
            previewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Offsetting MATCH_PARENT (-1) would give 15 or -193, so this flag keeps -1 for the two
        // offset views.
        boolean matchParent = previewWidth == ViewGroup.LayoutParams.MATCH_PARENT;
        setViewWidth(this.highlightedHintDialog, previewWidth);
        setViewWidth(this.cameraControls, previewWidth);
        setViewWidth(this.attentionImage, matchParent ? previewWidth : previewWidth + 16);
        setViewWidth(this.actionableHintDialog, matchParent ? previewWidth : previewWidth - margin);
    }

    /**
     * Null views are skipped because attentionImage may be absent. setLayoutParams is called so
     * the new width triggers a layout pass.
     */
    public final void setViewWidth(View view, int width) {
        if (view == null) return;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Uses ScreenStateMap.stateIndexMap[state - 1], so a state below 1 throws, and a state whose
     * entry is neither 1 nor 2 changes nothing. State 1 is the live scan and state 2 is the
     * capture review. Each state also writes AppConfig.currentScreen and currentEvent. The method
     * touches views, so callers off the UI thread post it, as onCardCaptured does.
     */
    public final void showState(int state) {
        switch (ScreenStateMap.stateIndexMap[state - 1]) {
            case 1:
                AppConfig.currentScreen = ScreenId.BACK_SCREEN.getValue();
                AppConfig.currentEvent = FaceEventName.Capture_Back.getCode();
                this.okCameraButton.setEnabled(false);
                this.highlightTitle.setText(getString(StringRes.merged_title_back_2));
                // Cleared first, so a card type that matches none of the three branches below
                // leaves the hint empty.
                this.hintMessage.setText("");
                // Only the control that matches the layout variant is shown again; the other keeps
                // the visibility set in onCreateView.
                if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                        == LayoutVariant.FIRST.getValue()) {
                    closeButton.setVisibility(View.VISIBLE);
                } else if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                        == LayoutVariant.SECOND.getValue()) {
                    cancelButton.setVisibility(View.VISIBLE);
                }
                // All three card types share ic_scan_back for the sub hint; only hintMessage
                // differs per type.
                if (AppConfig.cardType.intValue() == CardType.IDENTITY_CARD.getCode()) {
                    // Html.fromHtml with a mode flag exists only from API 24 (N), so older devices
                    // use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        this.subHintMessage.setText(Html.fromHtml(getString(StringRes.ic_scan_back), Html.FROM_HTML_MODE_COMPACT));
                        hintMessage.setText(Html.fromHtml(getString(StringRes.front_card_description_back), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        this.subHintMessage.setText(Html.fromHtml(getString(StringRes.ic_scan_back)));
                        hintMessage.setText(Html.fromHtml(getString(StringRes.front_card_description_back)));
                    }
                } else if (AppConfig.cardType.intValue() == CardType.IDENTITY_CARD_CHIP.getCode()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        this.subHintMessage.setText(Html.fromHtml(getString(StringRes.ic_scan_back), Html.FROM_HTML_MODE_COMPACT));
                        hintMessage.setText(Html.fromHtml(getString(StringRes.passport_scan_back), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        this.subHintMessage.setText(Html.fromHtml(getString(StringRes.ic_scan_back)));
                        hintMessage.setText(Html.fromHtml(getString(StringRes.passport_scan_back)));
                    }
                } else if (AppConfig.cardType.intValue() == CardType.MILITARY_CARD.getCode()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        this.subHintMessage.setText(Html.fromHtml(getString(StringRes.ic_scan_back), Html.FROM_HTML_MODE_COMPACT));
                        hintMessage.setText(Html.fromHtml(getString(StringRes.military_card_scan_back), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        this.subHintMessage.setText(Html.fromHtml(getString(StringRes.ic_scan_back)));
                        hintMessage.setText(Html.fromHtml(getString(StringRes.military_card_scan_back)));
                    }
                }
                // Upload is the capture trigger in this state; the preview container and its
                // actions stay hidden until state 2.
                this.uploadButton.setVisibility(View.VISIBLE);
                cardActions.setVisibility(View.GONE);
                backContainer.setVisibility(View.GONE);
                break;
            case 2:
                AppConfig.currentScreen = ScreenId.PREVIEW_BACK_SCREEN.getValue();
                AppConfig.currentEvent = FaceEventName.Preview_Back.getCode();
                // Confirm becomes clickable only here, after onCardCaptured has accepted a pair.
                this.okCameraButton.setEnabled(true);
                animationView.playAnimation();
                this.highlightedBackground.setVisibility(View.VISIBLE);
                this.highlightOkContainer.setVisibility(View.VISIBLE);
                this.okButton.setVisibility(View.GONE);
                hintMessage.setText("");
                this.subHintMessage.setText("");
                // The dismiss control shown in state 1 is hidden while a capture is under review.
                if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                        == LayoutVariant.FIRST.getValue()) {
                    closeButton.setVisibility(View.GONE);
                } else if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                        == LayoutVariant.SECOND.getValue()) {
                    cancelButton.setVisibility(View.GONE);
                }
                uploadButton.setVisibility(View.GONE);
                cardActions.setVisibility(View.VISIBLE);
                // Both identity card types use one highlight hint, and military cards use their
                // own. The back label fills the format argument. Other card types keep whatever
                // text was set before.
                if (AppConfig.cardType.intValue() == CardType.IDENTITY_CARD.getCode() || AppConfig.cardType.intValue() == CardType.IDENTITY_CARD_CHIP.getCode()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cardHintMessage.setText(Html.fromHtml(getString(StringRes.highlight_sub_hint_color, getString(StringRes.back)), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        cardHintMessage.setText(Html.fromHtml(getString(StringRes.highlight_sub_hint_color, getString(StringRes.back))));
                    }
                } else if (AppConfig.cardType.intValue() == CardType.MILITARY_CARD.getCode()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cardHintMessage.setText(Html.fromHtml(getString(StringRes.highlight_sub_hint_color_military, getString(StringRes.back)), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        cardHintMessage.setText(Html.fromHtml(getString(StringRes.highlight_sub_hint_color_military, getString(StringRes.back))));
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    confirmText.setText(
                            Html.fromHtml(getString(StringRes.text_color), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    confirmText.setText(Html.fromHtml(getString(StringRes.text_color)));
                }
                // The image view made visible here gets its bitmap from onCardCaptured's Runnable,
                // right after this call.
                subHintMessageCard.setVisibility(View.VISIBLE);
                cardBackImage.setVisibility(View.VISIBLE);
                backContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Maps a validation result to a hint string. Left, top, right and bottom share one message.
     * Any result not listed falls to the last branch, the only one that calls
     * updateHintStyle(true), which colors the guides and shows upload.
     */
    public final void showValidationMessage(Utils.ValidationResult result)
    {
        if(result == Utils.ValidationResult.CARD_BLUR){
            showHint(getHostActivity().getResources().getString(StringRes.STR_HIGHLIGHT_MESSAGE_1));
            updateHintStyle(false);
        }else if(result == Utils.ValidationResult.CARD_NEAR){
            showHint(getHostActivity().getResources().getString(StringRes.STR_HIGHLIGHT_MESSAGE_1_1));
            updateHintStyle(false);
        }else if(result == Utils.ValidationResult.CARD_FAR){
            showHint(getHostActivity().getResources().getString(StringRes.STR_HIGHLIGHT_MESSAGE_1_2));
            updateHintStyle(false);
        }else if(result == Utils.ValidationResult.CARD_TILT){
            showHint(getHostActivity().getResources().getString(StringRes.STR_HIGHLIGHT_MESSAGE_1_4_NEW));
            updateHintStyle(false);
        }else if(result == Utils.ValidationResult.CARD_LEFT){
            showHint(getHostActivity().getResources().getString(StringRes.STR_SUB_HIGHLIGHT_MESSAGE_1));
            updateHintStyle(false);
        }else if(result == Utils.ValidationResult.CARD_TOP){
            showHint(getHostActivity().getResources().getString(StringRes.STR_SUB_HIGHLIGHT_MESSAGE_1));
            updateHintStyle(false);
        }else if(result == Utils.ValidationResult.CARD_RIGHT){
            showHint(getHostActivity().getResources().getString(StringRes.STR_SUB_HIGHLIGHT_MESSAGE_1));
            updateHintStyle(false);
        }else if(result == Utils.ValidationResult.CARD_BOTTOM){
            showHint(getHostActivity().getResources().getString(StringRes.STR_SUB_HIGHLIGHT_MESSAGE_1));
            updateHintStyle(false);
        }else {
            showHint(getHostActivity().getResources().getString(StringRes.SHORT_STR_SUB_HIGHLIGHT_MESSAGE_1));
            updateHintStyle(true);
        }
    }

    /**
     * Filters results before showValidationMessage. Before a card is seen, NO_CARD is ignored; the
     * first other result sets cardSeen and, if invalid, shows the title hint. After that, any
     * invalid result shows the title hint, and a valid NO_CARD gets its own message. Only valid
     * non-NO_CARD results reach showValidationMessage. Example: NO_CARD, then valid CARD_FAR, then
     * valid NO_CARD gives no change, then the far hint, then STR_SUB_HIGHLIGHT_MESSAGE_1_1.
     */
    public void onValidationResult(Utils.ValidationResult result, final boolean isValid) {
        if (getHostActivity() == null) return;
        if(!cardSeen){
            if(result == Utils.ValidationResult.NO_CARD) return;
            cardSeen = true;
            if(!isValid) {
                showHint(getHostActivity().getResources().getString(StringRes.STR_HIGHLIGHT_TITLE_1));
                updateHintStyle(false);
                return;
            }
        }else{
            if(!isValid) {
                showHint(getHostActivity().getResources().getString(StringRes.STR_HIGHLIGHT_TITLE_1));
                updateHintStyle(false);
                return;
            }else{
                if(result == Utils.ValidationResult.NO_CARD) {
                    showHint(getHostActivity().getResources().getString(StringRes.STR_SUB_HIGHLIGHT_MESSAGE_1_1));
                    updateHintStyle(false);
                    return;
                }
            }
        }
        showValidationMessage(result);
    }

    /**
     * Posts through runOnUiThread, so it can be called from any thread. With cardOk, the four
     * corners and the tap animation turn guide_color and upload is shown; otherwise they turn
     * grey_border and upload is hidden. The hint text color is hint_text either way.
     */
    public final void updateHintStyle(final boolean cardOk) {
        if (getHostActivity() == null) return;

        getHostActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {

                                // The static sub hint is swapped for the validation hint container
                                // as soon as any style update runs.
                                subHintMessage.setVisibility(View.GONE);
                                subHintContainer.setVisibility(View.VISIBLE);
                                if (cardOk) {
                                    validationHint.setTextColor(getResources().getColor(ColorRes.hint_text));

                                    cornerBottomLeft.setColorFilter(getResources().getColor(ColorRes.guide_color));
                                    cornerBottomRight.setColorFilter(getResources().getColor(ColorRes.guide_color));
                                    cornerTopLeft.setColorFilter(getResources().getColor(ColorRes.guide_color));
                                    cornerTopRight.setColorFilter(getResources().getColor(ColorRes.guide_color));

                                    uploadButton.setVisibility(View.VISIBLE);
                                    // Lottie asks this callback for each frame's value, so the
                                    // tint applies to every layer of the tap animation.
                                    tapAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
                                                @Override
                                                public Object getValue(LottieFrameInfo frame) {
                                                    return new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), ColorRes.guide_color), PorterDuff.Mode.SRC_ATOP);
                                                }
                                            });
                                } else {
                                    validationHint.setTextColor(getResources().getColor(ColorRes.hint_text));

                                    uploadButton.setVisibility(View.GONE);
                                    cornerBottomLeft.setColorFilter(getResources().getColor(ColorRes.grey_border));
                                    cornerBottomRight.setColorFilter(getResources().getColor(ColorRes.grey_border));
                                    cornerTopLeft.setColorFilter(getResources().getColor(ColorRes.grey_border));
                                    cornerTopRight.setColorFilter(getResources().getColor(ColorRes.grey_border));
                                    tapAnimation.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
                                                @Override
                                                public Object getValue(LottieFrameInfo frame) {
                                                    return new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), ColorRes.grey_border), PorterDuff.Mode.SRC_ATOP);
                                                }
                                            });
                                }
                            }
                        });
    }

    /**
     * Sets the validation hint text on the UI thread; it does nothing when getHostActivity returns
     * null.
     */
    public final void showHint(final String message) {
        if (getHostActivity() == null) return;
        getHostActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                validationHint.setText(message);
                            }
                        });
    }

    /**
     * Recycles each held capture and nulls its field, but only when AppUtils.isBitmapEmpty says it
     * is not empty. A bitmap reported as empty keeps its reference. Called on retake and from
     * onDestroy.
     */
    public final void recycleBitmaps() {
        if (!AppUtils.isBitmapEmpty(fullBitmap)) {
            fullBitmap.recycle();
            fullBitmap = null;
        }

        if (!AppUtils.isBitmapEmpty(previewBitmap)) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references when the view is destroyed, while the held bitmaps stay until
        // onDestroy. Methods that use these views, such as showState and updateHintStyle, need
        // onCreateView to run again before they are called.
        mergedLayout = null;
        actionableHint = null;
        animationView = null;
        okCameraButton = null;
        mergedBackground = null;
        tapAnimation = null;
        highlightedBackground = null;
        cardButtons = null;
        hintMessage = null;
        subHintMessage = null;
        highlightTitle = null;
        backContainer = null;
        cardBackImage = null;
        uploadButton = null;
        closeButton = null;
        cornerTopRight = null;
        cornerBottomLeft = null;
        cornerTopLeft = null;
        cornerBottomRight = null;
        cancelButton = null;
        cardActions = null;
        subHintContainer = null;
        highlightOkContainer = null;
        okButton = null;
    }

    @Override
    public void onDestroy() {
        // Releases the held capture copies, which onDestroyView leaves alone.
        recycleBitmaps();
        super.onDestroy();
    }
    /**
     * Accepts a captured pair. In Basic and MediumFlip modes the preview copy is first checked
     * with CardWrapper.validateCard; a rejected card restarts capturing and shows the card error
     * dialog. An accepted pair is copied into the held fields, state 2 is posted to the UI thread,
     * and both inputs are recycled, so callers must not use them afterwards.
     */
    public void onCardCaptured(final Bitmap fullImage, final Bitmap previewImage) {
        // A pair with an empty image is ignored and neither image is recycled.
        if (AppUtils.isAnyBitmapEmpty(fullImage, previewImage)) return;
        // On rejection this copy stays in previewBitmap, fullBitmap keeps its earlier value, and
        // the inputs are not recycled.
        previewBitmap = previewImage.copy(Bitmap.Config.ARGB_8888, false);
        // Other capture modes skip validation and go straight to the preview.
        if ((AppConfig.captureMode == CaptureMode.Basic.getCode())
                || (AppConfig.captureMode == CaptureMode.MediumFlip.getCode())) {
            final CardConfig config = new CardConfig(false, 1);
            if (!CardWrapper.validateCard(previewBitmap, config)) {
                // If the host is gone, the pair is dropped with no dialog.
                if (getHostActivity() == null) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Capturing is turned back on so a new capture can follow the error dialog.
                    getHostActivity().cameraFragment3.setCapturing(true);
                }
                DialogUtils.showCardError(getHostActivity());
                return;
            }
        }

        fullBitmap = fullImage.copy(Bitmap.Config.ARGB_8888, false);
        // With no activity, the copies are still stored but the screen does not change state.
        if (getActivity() != null) {
            this.getActivity()
                    .runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    showState(2);
                                    // The copy is shown, not the input, because the inputs are
                                    // recycled right after posting and this Runnable may run
                                    // later.
                                    cardBackImage.setImageBitmap(previewBitmap);
                                }
                            });
        }
        // Recycled even if the posted Runnable has not run yet; only the copies are used after
        // this point.
        fullImage.recycle();
        previewImage.recycle();
    }

    /**
     * Receives the confirmed images, full image first and preview second.
     */
    public interface OnCardImagesListener {
        void onImagesCaptured(Bitmap fullImage, Bitmap previewImage);
    }

    /**
     * When null, confirm still saves the files but notifies no one.
     */
    public OnCardImagesListener callback;

    /**
     * Copies of the last accepted capture, replaced in onCardCaptured. Confirm does not recycle
     * them; retake and onDestroy do.
     */
    public Bitmap fullBitmap;
    public Bitmap previewBitmap;
    /**
     * Detection results from the last confirm; set only when useCoreProcessing is on.
     */
    public Core.Result fullResult;
    public Core.Result previewResult;

    /**
     * Its color filter follows the latest updateHintStyle call.
     */
    public LottieAnimationView tapAnimation;
    public FrameLayout subHintContainer;
    public TextView validationHint;

    /**
     * Null when the layout has no camera_preview_controls view.
     */
    public View cameraPreviewControls;
}
