/*
 * Runs the front-camera face capture screen: once the preview TextureView's surface is available,
 * it sizes a 3:4 portrait preview, sizes the guide overlay in the host's FaceGuideFragment, opens
 * the first front camera at 320x240 and installs PreviewFrameCallback. The crop rectangles
 * computed here and public fields such as cropMode, rotationDegrees, mirrorScale, fitFrameCount
 * and frameBuffer are shared state that PreviewFrameCallback reads or updates on every frame.
 * processCapturedImages ends a session, either when the callback sees a time-out or when the video
 * writer finishes, and hands three image paths, or three nulls, to captureCallback. onStop
 * releases the camera, the video writer and the native library, and onStart brings them back when
 * the surface survived.
 */
package app.face.capture;

import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.camera.BaseFragment;
import app.listeners.EventListener;
import app.listeners.FaceCallback;

import com.telviren.idg.sdk.view.AutoFitTextureViewV2;
import com.telviren.innovation.ai.cv.Core;

import config.AppConfig;

import idcard.rear.HostActivity;

import res.DimenIds;
import res.IdRes;
import res.LayoutIds;
import res.StringRes;

import utils.AppUtils;
import utils.FileUtils;
import utils.ScreenConfig;

import video.VideoWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceCaptureFragment extends BaseFragment {
    public static final int DEFAULT_MODE = 0;
    public String logTag = "Face3D_" + FaceCaptureFragment.class.getSimpleName();
    public AutoFitTextureViewV2 previewView;
    public Camera camera;
    /**
     * Selects the region sent to validation: 0 uses faceCropRect, 1 uses landmarkRect, and any
     * other value uses the whole transformed frame; getOutputFile also maps 0 to the "far" prefix
     * and every other value to "near".
     */
    public int cropMode = 0;
    /**
     * Central part of the 320x240 preview frame that has the on-screen aspect ratio, in raw frame
     * pixels; faceCropRect and landmarkRect are centred inside it.
     */
    public Rect viewRect;
    public Rect faceCropRect;
    public Rect landmarkRect;
    public VideoWriter videoRecorder;
    /**
     * Filled by processCapturedImages: A is detected from imagePaths index 1 and B from index 0.
     */
    public Core.Result faceResultB;
    public Core.Result faceResultA;
    /**
     * processCapturedImages needs at least three entries and reports them in the order index 1, 0,
     * 2.
     */
    public List<String> imagePaths = new ArrayList<>();
    public FaceCallback resultListener;
    public EventListener captureCallback;
    /**
     * PreviewFrameCallback applies these as a 270 degree rotation followed by a horizontal flip (x
     * scaled by -1).
     */
    public float rotationDegrees = 270f;
    public float mirrorScale = -1f;
    /**
     * Measured size of the fragment's root view, cached on the first surface callback so later
     * calls reuse the same values.
     */
    public int mWidth;
    public int mHeight;
    public  static FaceCaptureFragment newInstance() {
        Bundle bundle = new Bundle();
        FaceCaptureFragment fragment = new FaceCaptureFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static boolean setProcessing(FaceCaptureFragment faceCaptureFragment, boolean b) {
        return b;
    }

    /**
     * Ends a capture session and does nothing when captureCallback is null. With three or more
     * paths it may run detection and rewrite the first two images with their crops, then reports
     * paths 1, 0 and 2; with fewer paths or a null list it clears the list and reports three
     * nulls.
     */
    public static void processCapturedImages(FaceCaptureFragment faceCaptureFragment) {
        if (faceCaptureFragment.captureCallback != null) {
            if (faceCaptureFragment.imagePaths != null && faceCaptureFragment.imagePaths.size() >= 3) {
                if (faceCaptureFragment.captureCallback != null) {
                    // Both images are decoded and detected; only when both detections return a
                    // result are the files replaced by bitmaps built from their points.
                    if (AppConfig.useCoreProcessing) {
                        Bitmap bitmapA = BitmapFactory.decodeFile(faceCaptureFragment.imagePaths.get(1));
                        Bitmap bitmapB = BitmapFactory.decodeFile(faceCaptureFragment.imagePaths.get(0));

                        faceCaptureFragment.faceResultA = Core.detect(AppUtils.toCoreImage(bitmapA));
                        faceCaptureFragment.faceResultB = Core.detect(AppUtils.toCoreImage(bitmapB));

                        // The token comes from the label of the index-1 detection only while it is
                        // still empty, so a token that is already set is kept.
                        if (AppUtils.isEmpty(AppConfig.token)) {
                            if (faceCaptureFragment.faceResultA != null) {
                                AppConfig.token = faceCaptureFragment.faceResultA.getLabel();
                            }
                        }

                        if (faceCaptureFragment.faceResultA != null && faceCaptureFragment.faceResultB != null) {
                            Bitmap croppedA = AppUtils.toBitmap(faceCaptureFragment.faceResultA.getPoints());
                            Bitmap croppedB = AppUtils.toBitmap(faceCaptureFragment.faceResultB.getPoints());

                            // The crops are written back only when neither is empty, so an
                            // empty crop leaves the files unchanged.
                            if (!AppUtils.isAnyBitmapEmpty(croppedA, croppedB)) {
                                FileUtils.saveBitmap(faceCaptureFragment.imagePaths.get(1), croppedA);
                                FileUtils.saveBitmap(faceCaptureFragment.imagePaths.get(0), croppedB);
                            }
                        }
                    }

                    // Runs in both processing modes and after any rewrite, so the receiver sees
                    // the files in their final state.
                    faceCaptureFragment.captureCallback.onEvent(faceCaptureFragment.imagePaths.get(1), faceCaptureFragment.imagePaths.get(0), faceCaptureFragment.imagePaths.get(2));
                    return;
                }
            } else if (faceCaptureFragment.captureCallback != null) {
                if (faceCaptureFragment.imagePaths != null) {
                    faceCaptureFragment.imagePaths.clear();
                }

                faceCaptureFragment.captureCallback.onEvent(null, null, null);
            }

        }
    }

    /**
     * A "jpg" request gets a fixed image name per mode, far_portrait_preview for cropMode 0 and
     * near_portrait_preview otherwise; any other extension uses the shared "3DFace_portrait"
     * output path. ext must not be null, since equals is called on it.
     */
    public File getOutputFile(String ext) {
        String prefix = cropMode == 0 ? "far" : "near";
        if (ext.equals("jpg")) {
            String imageName = prefix + "_portrait_preview";
            return new File(FileUtils.getImagePath(getContext(), imageName));
        }
        return new File(FileUtils.getOutputPath(getContext(), "3DFace_portrait", ext));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.faceCapture, container, false);
    }

    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The native face library is attached before any frame can reach
        // Face3DWrapper.processFrame; onStop releases it and onStart attaches it again.
        Face3DConfig config = new Face3DConfig(120);
        Face3DWrapper.attach(requireContext(), config);

        previewView = (AutoFitTextureViewV2) view.findViewById(IdRes.previewTexture);

        previewView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // setup init layout
                if (mWidth == 0 || mHeight == 0) {
                    mWidth = view.getMeasuredWidth();
                    mHeight = view.getMeasuredHeight();
                }
                ScreenConfig.previewWidth = mWidth;
                // The preview is as wide as the view and 4/3 as high; for example, a width of 1080
                // gives a height of 1440.
                ScreenConfig.previewHeight = (int) (ScreenConfig.previewWidth * 4f / 3f);
                previewView.setAspectRatio(ScreenConfig.previewHeight, ScreenConfig.previewWidth);

                final float previewAspectRatio = ScreenConfig.previewHeight / (float) ScreenConfig.previewWidth;
                final float screenRatio = mHeight / (float) mWidth;
                // The top gap is a quarter of the extra height the screen has beyond the preview
                // ratio; a 1080x2160 view gives (2 - 4/3) * 1080 / 4, about 180 pixels, truncated
                // toward zero.
                int topplaceholderHeight = (int) ((screenRatio - previewAspectRatio) * mWidth * 0.25f);
                previewView.setTopMargin(topplaceholderHeight);
                int bottomPlaceHolderHeight = ScreenConfig.previewHeight;
                // The height left below the preview and the top gap, about 2160 - 1440 - 180 = 540
                // in the example above; it goes below zero when the screen is shorter than the
                // preview plus the gap.
                int rightPlaceHolderHeight = mHeight - bottomPlaceHolderHeight - topplaceholderHeight;

                // The host must be a HostActivity whose guide fragment owns the layouts resized
                // below.
                FaceGuideFragment guideFragment = ((HostActivity) getActivity()).faceGuideFragment;

                // Any failure while resizing the guide layouts, such as a missing view or another
                // LayoutParams type, is logged and skipped, so the camera setup below still runs.
                try {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) guideFragment.topLayout.getLayoutParams();
                    layoutParams.height = topplaceholderHeight;
                    guideFragment.topLayout.setLayoutParams(layoutParams);


                    layoutParams = (LinearLayout.LayoutParams) guideFragment.bottomLayout.getLayoutParams();
                    layoutParams.height = bottomPlaceHolderHeight;
                    guideFragment.bottomLayout.setLayoutParams(layoutParams);

                    layoutParams = (LinearLayout.LayoutParams) guideFragment.centerLayout.getLayoutParams();
                    layoutParams.height = rightPlaceHolderHeight;
                    guideFragment.centerLayout.setLayoutParams(layoutParams);

                    ViewGroup.LayoutParams layoutParams1 = guideFragment.rightIndicator.getLayoutParams();
                    // Only the indicator's height is clamped at zero; requestLayout applies the
                    // params that were changed in place.
                    layoutParams1.height = Math.max(rightPlaceHolderHeight, 0);
                    guideFragment.rightIndicator.requestLayout();
                    RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) guideFragment.guideImage.getLayoutParams();
                    imageParams.bottomMargin = guideFragment.getResources().getDimensionPixelSize(DimenIds.bottomMargin);
                    guideFragment.guideImage.setLayoutParams(imageParams);
                    // Fades the overlay out over three seconds; a ViewPropertyAnimator starts on
                    // its own at the next frame, without start().
                    ViewPropertyAnimator overlayAnimator = guideFragment.overlayView.animate();
                    overlayAnimator.alpha(0.0F);
                    overlayAnimator.setDuration(3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Camera setup is posted to the view's queue, so it runs on the UI thread after
                // this callback has returned.
                view.post(new Runnable() {
                    public void run() {
                        // Find the first front-facing camera
                        Context context = getContext();
                        // Without the front camera feature, cameraId stays -1 and the error path
                        // runs.
                        boolean hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                        int cameraId = -1;
                        if (hasCamera) {
                            int numberOfCameras = Camera.getNumberOfCameras();
                            // Picks the lowest-indexed front-facing camera.
                            for (int i = 0; i < numberOfCameras; i++) {
                                Camera.CameraInfo info = new Camera.CameraInfo();
                                Camera.getCameraInfo(i, info);
                                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                    cameraId = i;
                                    break;
                                }
                            }
                        }
                        if (cameraId == -1) {
                            showFatalError(getResources().getString(StringRes.noCameraMessage));
                        } else {
                            try {
                                camera = Camera.open(cameraId);
                            } catch (RuntimeException e) {
                                // There are no accessible camera or it is being used by another app
                                e.printStackTrace();
                                showFatalError(getResources().getString(StringRes.noCameraMessage));
                            }
                        }

                        // Stops any running preview before the texture and parameters change; a
                        // failure here is only logged.
                        if (previewView.getSurfaceTexture() != null) {
                            try {
                                camera.stopPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // Rotates only the on-screen preview for portrait; frames delivered to
                            // the preview callback are unaffected, which is why
                            // PreviewFrameCallback applies its own rotation matrix.
                            camera.setDisplayOrientation(90);
                            camera.setPreviewTexture(previewView.getSurfaceTexture());

                            Camera.Parameters params = camera.getParameters();
                            // Fixes the frame size at 320x240, the size that computeCropRects
                            // assumes through PREVIEW_WIDTH and PREVIEW_HEIGHT.
                            params.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                            Log.d(logTag, "openCamera() preview size: 320x240");
                            camera.setParameters(params);
                            if (AppConfig.recordVideo) {
                                Camera.Size previewSize = params.getPreviewSize();
                                startRecording(previewSize.width, previewSize.height);
                            }

                            // The crop rectangles must exist before the callback is installed,
                            // because every frame reads faceCropRect or landmarkRect.
                            computeCropRects();
                            camera.setPreviewCallback(new PreviewFrameCallback(FaceCaptureFragment.this));
                            camera.startPreview();
                        } catch (Exception e) {
                            Log.d(logTag, "Error starting camera preview: " + e.getMessage());
                        }

                        // The still-picture size is set separately, after the preview has started,
                        // and is skipped when no camera was opened.
                        if (camera != null) {
                            Camera.Parameters params = camera.getParameters();
                            params.setPictureSize(1280, 720);

                            Log.d(logTag, "openCamera() picture size: 1280 x 720");
                            camera.setParameters(params);
                        }
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Builds the rectangles in 320x240 frame pixels. With a view 1080 wide, the ratio is
     * 1440/1080, so viewWidth is 320 and viewRect is the whole frame 0,0,320,240; faceCropRect
     * then takes 65% of the width and 58% of the height, 208x139 running from 56,50 to 264,189.
     */
    public void computeCropRects() {
        try {
            int viewHeight = PREVIEW_HEIGHT;
            // Width of a region as high as the frame that has the preview's height-to-width ratio.
            int viewWidth = (int) ((float) ScreenConfig.previewHeight / ScreenConfig.previewWidth * viewHeight);

            int top = 0;
            int bottom = viewHeight;
            // Centres that region horizontally in the 320-pixel-wide frame.
            int left = (PREVIEW_WIDTH - viewWidth) / 2;
            int right = (PREVIEW_WIDTH + viewWidth) / 2;
            viewRect = new Rect(left, top, right, bottom);

            final int cropHeight = (int) (viewRect.height() * 0.58f);
            final int cropWidth = (int) (viewRect.width() * 0.65f);
            // The landmark box spans the full width and 88% of the height, 320x211 starting at 0,14.
            final int boundHeight = (int) (viewRect.height() * 0.88f);
            final int boundWidth = (int) (viewRect.width() * 1.0f);

            faceCropRect = new Rect(
                    (viewRect.width() - cropWidth) / 2 + viewRect.left,    // left
                    (viewRect.height() - cropHeight) / 2 + viewRect.top,   // top
                    (viewRect.width() + cropWidth) / 2 + viewRect.left,    // right
                    (viewRect.height() + cropHeight) / 2 + viewRect.top    // bottom
            );

            landmarkRect = new Rect(
                    (viewRect.width() - boundWidth) / 2 + viewRect.left,    // left
                    (viewRect.height() - boundHeight) / 2 + viewRect.top,   // top
                    (viewRect.width() + boundWidth) / 2 + viewRect.left,    // right
                    (viewRect.height() + boundHeight) / 2 + viewRect.top    // bottom
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds one ARGB copy of each transformed frame during recording. It stays null until
     * startRecording creates it, which happens only when AppConfig.recordVideo is set;
     * PreviewFrameCallback checks the same flag before adding.
     */
    public List<Bitmap> frameBuffer = null;
    /**
     * Number of FIT results in a row, updated by PreviewFrameCallback; any other result and each
     * capture reset it to 0.
     */
    public int fitFrameCount = 0;
    /**
     * Requested preview size in pixels; the crop rectangles are expressed in this frame.
     */
    public static final int PREVIEW_WIDTH = 320;
    public static final int PREVIEW_HEIGHT = 240;


    /**
     * Back from onStop with the view kept, the surface is still there and no availability callback
     * comes, so the native lib and the camera are started again here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (camera == null && previewView != null && previewView.isAvailable()) {
            Face3DWrapper.attach(requireContext(), new Face3DConfig(120));
            previewView.getSurfaceTextureListener().onSurfaceTextureAvailable(previewView.getSurfaceTexture(), previewView.getWidth(), previewView.getHeight());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The preview callback is cleared before release so that no frame reaches a released
        // camera, and camera is set to null so that onStart reopens it.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        if (AppConfig.recordVideo && videoRecorder != null) {
            videoRecorder.release();
        }
        // Matches the attach made in onViewCreated or onStart.
        Face3DWrapper.release();
    }

    /**
     * Creates and starts a writer for video_face.mp4 at the given frame size; when it finishes,
     * processCapturedImages ends the session.
     */
    public void startRecording(int width, int height) {
        this.videoRecorder = new VideoWriter();
        this.videoRecorder.outputPath = FileUtils.getVideoPath(getHostActivity(), "video_face.mp4");
        this.videoRecorder.width = width;
        this.videoRecorder.height = height;
        this.videoRecorder.start();
        videoRecorder.listener = new VideoWriter.OnFinishedListener() {
            @Override
            public void onFinished() {
                processCapturedImages(FaceCaptureFragment.this);
            }
        };
        this.frameBuffer = Collections.synchronizedList(new ArrayList<Bitmap>());
        this.frameBuffer.clear();
    }
}
