/*
 * Runs a two-step face portrait screen switched by showStep. Step 1 shows hints, skip, capture and
 * optional retry controls and brightens the window; step 2 shows a preview and a confirm control.
 * The capture button drives the host activity's camera fragment, and onBitmapReady keeps a copy of
 * the picture it is given and moves to step 2 on the UI thread. Confirming runs Core detection on
 * both bitmaps or uses them as they are, then calls Callback.onCaptured; the footer drops the
 * bitmaps and returns to step 1. Static AppConfig fields, HostActivity.cropBounds and currentPhase
 * carry shared state.
 */
package app.camera;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telviren.innovation.ai.cv.Core;

import de.hdodenhof.circleimageview.CircleImageView;

import config.AppConfig;
import config.FaceEventName;
import config.Phase;
import config.LayoutVariant;
import config.ScreenId;
import idcard.rear.HostActivity;
import app.listeners.ClickHandler;
import res.BoolRes;
import res.IdRes;
import res.IntegerRes;
import res.LayoutIds;
import res.StringRes;
import utils.AppUtils;
import utils.FileUtils;

public class PortraitFragment extends BaseFragment {
    /**
     * The full picture handed to Callback.onCaptured on confirm; releaseBitmaps recycles and
     * clears it.
     */
    public Bitmap photoBitmap;
    /**
     * This fragment's own copy of the bitmap given to onBitmapReady; it is shown in portraitView
     * and saved as portrait_preview on confirm.
     */
    public Bitmap previewBitmap;
    /**
     * Detection results from the last confirm made with Core processing on; if either is null, the
     * capture is not handed on.
     */
    public Core.Result photoResult;
    public Core.Result previewResult;
    public LinearLayout bottomPanelLeft;
    public LinearLayout bottomPanelRight;
    public LinearLayout bottomPanelMid;
    public LinearLayout captureContainer;
    public ImageButton retryButton;
    public ImageView faceImageFirst;
    public ImageView faceImageSecond;
    /**
     * Set by the owner to receive the confirmed capture or a skip; while it is null, both are
     * dropped.
     */
    public Callback callback;
    public CircleImageView portraitView;
    public ImageButton captureButton;
    public ImageView guideLeft;
    public ImageView guideRight;
    public ImageView thumbnailLeft;
    public ImageView thumbnailRight;
    public LinearLayout bottomPanelFooter;
    public TextView skipText;

    /**
     * One listener serves every clickable view here and branches on the view id; a tap within a
     * second of the last accepted one returns before any branch and is not logged.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isDoubleClick()) {
                return;
            }
            int id = view.getId();

            if (id == IdRes.capture_container) {
                //confirm the captured portrait
                captureContainer.setEnabled(false);
                if (AppConfig.useCoreProcessing) {
                    previewResult = Core.detect(AppUtils.toCoreImage(previewBitmap));
                    photoResult = Core.detect(AppUtils.toCoreImage(photoBitmap));
                    // Takes the code from the photo result only when no portrait code has been set
                    // yet.
                    if (AppUtils.isEmpty(AppConfig.token) && photoResult != null) {
                        AppConfig.token = photoResult.getLabel();
                    }
                    // Both results must be present. The capture is handed on only when neither
                    // decoded bitmap is empty.
                    if (previewResult != null && photoResult != null) {
                        // Each result's points are turned into a bitmap. If either comes out
                        // empty, nothing is saved, the callback is not called, and the confirm
                        // control stays disabled.
                        Bitmap bmpPreview = AppUtils.toBitmap(previewResult.getPoints());
                        Bitmap bmpPhoto = AppUtils.toBitmap(photoResult.getPoints());
                        if (!AppUtils.isAnyBitmapEmpty(bmpPreview, bmpPhoto)) {
                            FileUtils.saveBitmap(getContext(), bmpPreview, "portrait_preview");
                            if (callback != null) {
                                // Only the photo-derived bitmap is passed on; the preview-derived
                                // one is only written to storage.
                                callback.onCaptured(bmpPhoto, null, null);
                            }
                        }
                    }
                } else {
                    // Without Core processing, the raw bitmaps are used directly: the preview is
                    // saved and the photo is handed on.
                    FileUtils.saveBitmap(getContext(), previewBitmap, "portrait_preview");
                    if (callback != null) {
                        callback.onCaptured(photoBitmap, null, null);
                    }
                }

            } else if (id == IdRes.bottom_panel_footer) {
                //drop the bitmaps and return to the capture step
                releaseBitmaps();
                // showStep(1) also disables confirm, so it stays off until onBitmapReady runs
                // again with a new picture.
                showStep(1);
            } else if (id == IdRes.capture_button) {
                //take a picture through the camera fragment
                if (getHostActivity() != null) {
                    if (AppUtils.useCamera3()) {
                        // Camera2 path: camera.releaseBitmaps() is called before each grab of the
                        // preview bitmap.
                        CameraFragment2 camera = getHostActivity().cameraFragment2;
                        camera.releaseBitmaps();
                        Bitmap pictureBmp = camera.grabPreviewBitmap();
                        // If the first grab yields nothing usable, the user gets a toast and no
                        // capture starts.
                        if (pictureBmp == null || pictureBmp.isRecycled()) {
                            camera.showToast(camera.getString(StringRes.picture_unavailable));
                        } else {
                            camera.releaseBitmaps();
                            Bitmap previewBmp = camera.grabPreviewBitmap();

                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            if (camera.getActivity() != null) {
                                camera.getActivity().getWindowManager()
                                        .getDefaultDisplay()
                                        .getMetrics(displayMetrics);
                            }
                            // This stays 0 when the camera fragment is detached, because the
                            // metrics are then never filled.
                            int screenHeight = displayMetrics.heightPixels;

                            int width = previewBmp.getWidth();
                            int height = previewBmp.getHeight();

                            // Crop bounds cover the top 70% of the screen, clamped to the picture
                            int top = (int) (0.0F * (float) screenHeight - (float) ((screenHeight - height) / 2));
                            if (top < 0) {
                                top = 0;
                            }
                            int bottom = (int) (0.7F * (float) screenHeight - (float) ((screenHeight - height) / 2));
                            if (bottom > height) {
                                bottom = height;
                            }

                            // Stored in the host's static cropBounds in the order width, height,
                            // top, bottom, then read back for the crop below.
                            HostActivity.cropBounds[0] = width;
                            HostActivity.cropBounds[1] = height;
                            HostActivity.cropBounds[2] = top;
                            HostActivity.cropBounds[3] = bottom;

                            // Cuts rows top to bottom across the full width of pictureBmp. The
                            // bounds were measured on previewBmp, and Bitmap.createBitmap throws
                            // IllegalArgumentException if they do not fit inside pictureBmp.
                            camera.croppedBitmap = Bitmap.createBitmap(pictureBmp, 0, HostActivity.cropBounds[2], HostActivity.cropBounds[0], HostActivity.cropBounds[3] - HostActivity.cropBounds[2]);
                            // An immutable ARGB_8888 copy kept as the camera fragment's full
                            // photo.
                            camera.photoBitmap = pictureBmp.copy(Bitmap.Config.ARGB_8888, false);

                            // A still capture starts only while captureState is 0. With
                            // flashSupported set it goes through lockFocus first; otherwise
                            // captureStillPicture runs directly.
                            if (camera.captureState == 0) {
                                if (camera.flashSupported) {
                                    camera.lockFocus();
                                } else {
                                    camera.captureStillPicture();
                                }
                            }
                        }
                    } else {
                        // Without Camera2, the legacy camera fragment takes the picture instead.
                        getHostActivity().cameraFragment.takePhoto(true);
                    }
                }
            } else if (id == IdRes.face_image_first || id == IdRes.face_image_second) {
                //go back
                if (getActivity() != null && getActivity() instanceof HostActivity) {
                    ((HostActivity) getActivity()).onBackPressed();
                }
            } else if (id == IdRes.skip_text) {
                //skip the face capture
                if (getHostActivity() != null) {
                    // onSkip fires only while the fragment is attached to a HostActivity and a
                    // callback is set.
                    if (callback != null) {
                        callback.onSkip();
                    }
                }
            } else if (id == IdRes.retry_button) {
                //hand the click to the click handler
                if (clickHandler != null) {
                    // The retry button calls onSwitchCamera on the externally set clickHandler;
                    // while that is null, the tap is only logged.
                    clickHandler.onSwitchCamera();
                }
            }
            // Every tap that passes the double-tap guard is logged here after its branch has run.
            logClick(view);
        }
    };
    public LinearLayout resultPanel;
    public TextView titleText;
    public TextView hintText;
    public TextView resultText;
    public TextView resultTitle;
    public LinearLayout controlsRow;
    public ClickHandler clickHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(LayoutIds.fragment_portrait, container, false);
        // currentPhase is static, so this sets the phase for every BaseFragment, not just this
        // one.
        currentPhase = Phase.PORTRAIT.getValue();
        controlsRow = fragmentView.findViewById(IdRes.controls_row);
        titleText = fragmentView.findViewById(IdRes.title_text);
        faceImageFirst = fragmentView.findViewById(IdRes.face_image_first);
        faceImageSecond = fragmentView.findViewById(IdRes.face_image_second);
        hintText = fragmentView.findViewById(IdRes.hint_text);

        captureButton = fragmentView.findViewById(IdRes.capture_button);
        captureButton.bringToFront();
        retryButton = fragmentView.findViewById(IdRes.retry_button);

        bottomPanelLeft = fragmentView.findViewById(IdRes.bottom_panel_left);
        bottomPanelRight = fragmentView.findViewById(IdRes.bottom_panel_right);
        resultPanel = fragmentView.findViewById(IdRes.result_panel);
        bottomPanelFooter = fragmentView.findViewById(IdRes.bottom_panel_footer);
        portraitView = fragmentView.findViewById(IdRes.portrait_view);
        resultTitle = fragmentView.findViewById(IdRes.result_title);
        captureContainer = fragmentView.findViewById(IdRes.capture_container);
        bottomPanelFooter.bringToFront();
        captureContainer.bringToFront();

        resultText = fragmentView.findViewById(IdRes.result_text);
        // The middle panel is the view with id info_box in this layout.
        bottomPanelMid = fragmentView.findViewById(IdRes.info_box);

        skipText = fragmentView.findViewById(IdRes.skip_text);

        guideLeft = fragmentView.findViewById(IdRes.guide_left);
        guideRight = fragmentView.findViewById(IdRes.guide_right);
        thumbnailLeft = fragmentView.findViewById(IdRes.thumbnail_left);
        thumbnailRight = fragmentView.findViewById(IdRes.thumbnail_right);

        boolean isFaceGuideEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

        // Below API 24 the guides are hidden here, but the arrow_enabled block further down sets
        // their visibility again, so with arrows on they end up visible at every API level.
        if (!isFaceGuideEnabled) {
            guideLeft.setVisibility(View.GONE);
            guideRight.setVisibility(View.GONE);
        }

        boolean isGoodQualityCameraEnabled = getResources().getBoolean(BoolRes.good_quality_camera);

        if (!isGoodQualityCameraEnabled) {
            bottomPanelLeft.setVisibility(View.INVISIBLE);
            bottomPanelMid.setVisibility(View.INVISIBLE);
        } else {
            bottomPanelLeft.setVisibility(View.VISIBLE);
            bottomPanelMid.setVisibility(View.VISIBLE);

            bottomPanelLeft.getLayoutParams().width = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.info_box_width));
            bottomPanelLeft.getLayoutParams().height = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.info_box_height));

            bottomPanelMid.getLayoutParams().width = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.info_box_width));
            bottomPanelMid.getLayoutParams().height = AppUtils.dp(requireContext().getResources().getInteger(IntegerRes.info_box_height));

            // Both panels get the logo only when AppConfig.logo is non-empty.
            boolean isOverlayEnabled = !AppUtils.isEmpty(AppConfig.logo);
            if (isOverlayEnabled) {
                AppUtils.loadImage(bottomPanelLeft, getActivity(), AppConfig.logo);
                AppUtils.loadImage(bottomPanelMid, getActivity(), AppConfig.logo);
            }
        }
        boolean isArrowEnabled = requireContext().getResources().getBoolean(BoolRes.arrow_enabled);
        if (!isArrowEnabled) {
            guideRight.setVisibility(View.GONE);
            guideLeft.setVisibility(View.GONE);
            thumbnailLeft.setVisibility(View.GONE);
            thumbnailRight.setVisibility(View.GONE);
        } else {
            guideRight.setVisibility(View.VISIBLE);
            guideLeft.setVisibility(View.VISIBLE);
            thumbnailLeft.setVisibility(View.VISIBLE);
            thumbnailRight.setVisibility(View.VISIBLE);
        }

        // layout_variant picks which face image is shown; a value that matches neither variant
        // leaves both as the layout declares them.
        if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                == LayoutVariant.FIRST.getValue()) {
            faceImageSecond.setVisibility(View.GONE);
            faceImageFirst.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                == LayoutVariant.SECOND.getValue()) {
            faceImageSecond.setVisibility(View.VISIBLE);
            faceImageFirst.setVisibility(View.GONE);
        }
        // showStep(1) writes straight to the views found above, so it must run after them;
        // listeners are attached only after it.
        showStep(1);
        captureButton.setOnClickListener(clickListener);
        skipText.setOnClickListener(clickListener);
        faceImageFirst.setOnClickListener(clickListener);
        faceImageSecond.setOnClickListener(clickListener);
        retryButton.setOnClickListener(clickListener);
        captureContainer.setOnClickListener(clickListener);
        bottomPanelFooter.setOnClickListener(clickListener);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped so the fragment does not hold the old hierarchy; the null
        // captureContainer is what the task posted by onBitmapReady checks.
        this.guideRight = null;
        this.guideLeft = null;
        this.captureButton = null;
        this.controlsRow = null;
        this.captureContainer = null;
        this.bottomPanelRight = null;
        this.bottomPanelMid = null;
        this.bottomPanelLeft = null;
        this.thumbnailLeft = null;
        this.thumbnailRight = null;
        this.retryButton = null;
        bottomPanelFooter = null;

    }

    /**
     * Only 1 and 2 are handled, and any other value changes nothing. Both steps record the screen
     * and event in AppConfig. Step 1 disables confirm and raises brightness; step 2 enables
     * confirm and restores the brightness saved by step 1.
     */
    public final void showStep(int instructionState) {
        switch (instructionState) {
            case 1:
                AppConfig.currentScreen = ScreenId.PORTRAIT_BASIC_SCREEN.getValue();
                AppConfig.currentEvent = FaceEventName.Capture_Face_Basic.getCode();
                captureContainer.setEnabled(false);
                // FROM_HTML_MODE_COMPACT needs API 24, so older devices use the one-argument
                // fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hintText.setText(Html.fromHtml(getString(StringRes.portrait_hint), Html.FROM_HTML_MODE_COMPACT));
                    titleText.setText(Html.fromHtml(getString(StringRes.portrait_title), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    hintText.setText(Html.fromHtml(getString(StringRes.portrait_hint)));
                    titleText.setText(Html.fromHtml(getString(StringRes.portrait_title)));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    skipText.setText(Html.fromHtml(getString(StringRes.skip_label), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    skipText.setText(Html.fromHtml(getString(StringRes.skip_label)));
                }
                skipText.setVisibility(View.VISIBLE);
                if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                        == LayoutVariant.FIRST.getValue()) {
                    faceImageFirst.setVisibility(View.VISIBLE);
                } else if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                        == LayoutVariant.SECOND.getValue()) {
                    faceImageSecond.setVisibility(View.VISIBLE);
                }
                controlsRow.setVisibility(View.VISIBLE);
                bottomPanelRight.setVisibility(View.VISIBLE);
                // Retry is shown only when AppConfig.showRetryButton is set.
                if (!AppConfig.showRetryButton) {
                    retryButton.setVisibility(View.GONE);
                } else {
                    retryButton.setVisibility(View.VISIBLE);
                }
                captureButton.setVisibility(View.VISIBLE);
                resultPanel.setVisibility(View.GONE);
                captureButton.setVisibility(View.VISIBLE);
                raiseBrightness();
                break;
            case 2:
                AppConfig.currentScreen = ScreenId.PREVIEW_PORTRAIT_BASIC_SCREEN.getValue();
                AppConfig.currentEvent = FaceEventName.Preview_Face_Basic.getCode();
                captureContainer.setEnabled(true);
                restoreBrightness();
                hintText.setText("");
                retryButton.setVisibility(View.GONE);
                captureButton.setVisibility(View.GONE);
                if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                        == LayoutVariant.FIRST.getValue()) {
                    faceImageFirst.setVisibility(View.GONE);
                } else if (requireContext().getResources().getInteger(IntegerRes.layout_variant)
                        == LayoutVariant.SECOND.getValue()) {
                    faceImageSecond.setVisibility(View.GONE);
                }
                controlsRow.setVisibility(View.GONE);
                skipText.setVisibility(View.GONE);
                ((TextView) captureContainer.findViewById(IdRes.button_label)).setText(StringRes.confirm_label);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    resultTitle.setText(Html.fromHtml(getString(StringRes.result_title), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    resultTitle.setText(Html.fromHtml(getString(StringRes.result_title)));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    resultText.setText(Html.fromHtml(getString(StringRes.result_message), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    resultText.setText(Html.fromHtml(getString(StringRes.result_message)));
                }
                portraitView.setVisibility(View.VISIBLE);
                resultPanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Receives a picture, possibly off the UI thread. The input is copied and then recycled here,
     * so callers must not use it afterwards. runOnUiThread runs the task at once when already on
     * the UI thread; if the fragment is detached, the copy is kept but no step change happens.
     */
    public void onBitmapReady(Bitmap bmp) {
        if (AppUtils.isBitmapEmpty(bmp)) {
            return;
        }
        previewBitmap = bmp.copy(Bitmap.Config.ARGB_8888, false);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view may be gone by the time this runs, while the activity stays.
                    if (captureContainer == null) return;
                    captureContainer.setEnabled(true);
                    showStep(2);
                    portraitView.setImageBitmap(previewBitmap);
                }
            });
        }
        bmp.recycle();
    }


    /**
     * Recycles and clears each field only when AppUtils.isBitmapEmpty finds it non-empty;
     * otherwise the field is left as it is.
     */
    public final void releaseBitmaps() {
        if (!AppUtils.isBitmapEmpty(photoBitmap)) {
            photoBitmap.recycle();
            photoBitmap = null;
        }

        if (!AppUtils.isBitmapEmpty(previewBitmap)) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        // Bitmaps are recycled here as well as on a footer tap, since the fragment can be
        // destroyed while it still holds a capture.
        releaseBitmaps();
        super.onDestroy();

    }

    /**
     * Receives the screen's outcome; each onCaptured call shown here passes only the first bitmap
     * and null for the other two.
     */
    public interface Callback {
        void onSkip();

        void onCaptured(Bitmap faceBitmap, Bitmap mrzBitmap, Bitmap rawPortraitBitmap);
    }

}
