/*
 * Runs a front-camera face capture screen. When the preview surface appears, it sizes the preview
 * and the guide overlay, then opens the camera and streams 320x240 YUV frames to a preview
 * listener. captureStillImage takes 1280x720 JPEG stills, rotates and saves each one, and appends
 * its path to capturedPaths; captureMode then advances from 0 to 2 on the UI thread, and in
 * FACE_FULL mode the second still also writes an encrypted report file. scheduleNextCapture then
 * either submits buffered video frames or finishes. processCapturedImages runs Core.detect on the
 * saved images and reports the paths through eventListener. Three handler threads split the work
 * between camera callbacks, still-image arrival and preview frames, and helper task classes
 * receive the fragment and share its public fields.
 */
package app.face.capture;

import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telviren.idg.sdk.view.AutoFitSurfaceView;
import com.telviren.innovation.ai.cv.Core;

import app.camera.BaseFragment;
import app.listeners.EventListener;
import app.listeners.FaceCallback;
import app.listeners.MessageListener;
import config.AppConfig;
import config.FaceMode;
import idcard.rear.HostActivity;
import res.DimenIds;
import res.IdRes;
import res.LayoutIds;
import utils.AppUtils;
import utils.YuvToRgbConverter;
import utils.FileUtils;
import utils.RotationUtils;
import utils.ScreenConfig;
import video.VideoWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

public class Face3DCaptureFragment extends BaseFragment {

    /**
     * Index into the list of matching camera ids in findCameraId; 0 selects the first id in the
     * camera manager's order.
     */
    public static final int DEFAULT_FLAG = 0;
    /**
     * Read as degrees of sensor rotation and truncated to int when a still is rotated in
     * captureStillImage.
     */
    public float sensorRotation;
    public float mirrorScale = 1.0F;
    /**
     * Region of the 320x240 preview frame that matches the displayed preview, set in onOpened;
     * faceRect and landmarkRect are centred inside it.
     */
    public Rect frameRect;
    /**
     * Centred box of 65% of frameRect's width by 58% of its height.
     */
    public Rect faceRect;

    /**
     * Core.detect result for the near image at index 1, set only in the three-image flow.
     */
    public Core.Result primaryResult;

    /**
     * Core.detect result for the far image at index 0, set in both flows.
     */
    public Core.Result secondaryResult;
    /**
     * Centred box of frameRect's full width by 88% of its height.
     */
    public Rect landmarkRect;
    public CameraDevice cameraDevice;
    public CameraManager cameraManager;
    public String cameraId;
    /**
     * JPEG reader holding maxImages buffers; only captureStillImage sends requests to it.
     */
    public ImageReader stillImageReader;
    /**
     * YUV reader fed by the repeating preview request; onDestroyView drops the reference.
     */
    public ImageReader previewReader;
    public Bitmap lastBitmap;
    public String logTag = "Face3D_" + Face3DCaptureFragment.class.getSimpleName();

    /**
     * Paths are appended in capture order: far JPEG at index 0, near JPEG at index 1 and, in
     * FACE_FULL mode, the report at index 2. processCapturedImages depends on this order.
     */
    public List<String> capturedPaths = new ArrayList<>();

    /**
     * Created in onOpened only when AppConfig.recordVideo is set, so it stays null otherwise and
     * users check for null.
     */
    public List<Bitmap> frameBuffer;

    public VideoWriter videoWriter;

    public AutoFitSurfaceView cameraView;
    /**
     * Each handler runs on the matching HandlerThread below: camera callbacks and requests,
     * still-image arrival, and preview frames. All three are created in onViewCreated before the
     * surface callback is added, and quit in onDestroy.
     */
    public Handler cameraHandler;
    public Handler imageReaderHandler;
    public Handler previewHandler;
    public HandlerThread cameraThread;
    public HandlerThread imageReaderThread;
    public HandlerThread previewThread;
    /**
     * Single-permit semaphore. Each CameraDevice callback releases it, and closeCamera waits for a
     * permit before closing the device.
     */
    public Semaphore cameraLock = new Semaphore(1);
    public CameraCaptureSession captureSession;
    /**
     * Rebuilt on every onConfigured and used there for the repeating preview request.
     */
    public CaptureRequest.Builder requestBuilder = null;
    public CameraCharacteristics cameraCharacteristics;

    public EventListener eventListener;

    public FaceCallback statusListener;

    public MessageListener errorCallback;

    /**
     * Capture step: 0 before the far still, 1 before the near still, 2 after both.
     * createOutputFile names files "far" only at 0.
     */
    public int captureMode = 0;

    /**
     * Set back to true after the first still through setCaptureAllowed.
     */
    public boolean captureAllowed = true;

    /**
     * Measured size of the fragment view, taken on the first surfaceCreated while still 0 and kept
     * when the surface is recreated later.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;

    public int fitFrameCount = 0;

    /**
     * Buffer count of stillImageReader and capacity of the per-capture image queue, so the queue
     * can hold every image the reader can hand out at once.
     */
    public int maxImages = 3;

    public int previewMaxImages = 2;

    public Face3DCaptureFragment() {
        System.currentTimeMillis();
    }

    /**
     * The attached bundle carries no values.
     */
    public static Face3DCaptureFragment newInstance() {
        final Bundle args = new Bundle();
        final Face3DCaptureFragment fragment = new Face3DCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the first listed camera that faces lensFacing and reports the backward-compatible
     * capability. If none matches, or listing throws CameraAccessException, it falls back to "1"
     * for front facing and "0" for any other value, without checking that such an id exists on the
     * device.
     */
    @SuppressLint("InlinedApi")
    public final String findCameraId(CameraManager manager, int lensFacing) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics cameraInfo = manager.getCameraCharacteristics(id);
                int[] capabilities = cameraInfo.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                int facing = cameraInfo.get(CameraCharacteristics.LENS_FACING);
                // Check if the camera has this capability
                boolean capabilityMatch = false;
                if (capabilities != null) {
                    // The facing test sits inside the capability loop, so a camera counts only
                    // when both conditions hold.
                    for (int c : capabilities) {
                        if (c == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
                                && facing == lensFacing) {
                            capabilityMatch = true;
                            break;
                        }
                    }
                }
                // collect the cameras that match the capability and type
                if (capabilityMatch) {
                    result.add(id);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        if (!result.isEmpty())
            return result.get(DEFAULT_FLAG);
        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT)
            return "1";
        else
            return "0";
    }

    /**
     * Each SurfaceHolder output size is turned landscape (long side as width) and kept only if it
     * is exactly 4:3 and its short side fits within targetHeight. With targetHeight 720, 1280x960
     * fails because 960 > 720, 960x720 passes, and 1920x1080 fails the ratio. No match gives
     * 960x720, a single match is returned as is, and several go to Collections.max with
     * SizeHeightComparator.
     */
    public static Size chooseOutputSize(Face3DCaptureFragment fragment, CameraCharacteristics characteristics, int targetHeight) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] outputSizes = map.getOutputSizes(SurfaceHolder.class);
        ArrayList<Size> validatedSizes = new ArrayList<>();
        for (Size previewSize : outputSizes) {
            int w = Math.max(previewSize.getWidth(), previewSize.getHeight());
            int h = Math.min(previewSize.getWidth(), previewSize.getHeight());
            // Integer cross-multiplication keeps the 4:3 test exact: for 960x720, 960*240 and
            // 720*320 are both 230400.
            if (w * 240 == h * 320 && h <= targetHeight)
                validatedSizes.add(new Size(w, h));
        }
        if (validatedSizes.size() == 0) {
            return new Size(960, 720);
        } else if (validatedSizes.size() == 1)
            return validatedSizes.get(0);
        else
            return Collections.max(validatedSizes, new SizeHeightComparator(fragment));
    }

    /**
     * Attaches the native library, starts the worker threads, wires the surface callback that lays
     * out and opens the camera, and narrows the view on tablets.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with Face3DWrapper.release in onDestroy.
        Face3DWrapper.attach(requireContext(), new Face3DConfig(
                120
        ));
        // The threads start before the surface callback is registered, because the camera is
        // opened from that callback and uses these handlers.
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        imageReaderThread = new HandlerThread("imageReaderThread");
        imageReaderThread.start();
        imageReaderHandler = new Handler(imageReaderThread.getLooper());

        previewThread = new HandlerThread("previewImageReaderThread");
        previewThread.start();
        previewHandler = new Handler(previewThread.getLooper());

        cameraView = view.findViewById(IdRes.cameraSurfaceView);
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d("Face3D_cameraView", "surfaceCreated");
                // Only the first measurement is taken, so a recreated surface reuses the earlier
                // size.
                if (viewWidth == 0 || viewHeight == 0) {
                    viewWidth = view.getMeasuredWidth();
                    viewHeight = view.getMeasuredHeight();
                }
                cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
                cameraId = findCameraId(cameraManager, CameraCharacteristics.LENS_FACING_FRONT);
                try {
                    cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    // The short side of the output size is capped by the view width and by 1080.
                    // Here the chosen size only sets the view's aspect ratio.
                    int limitHeight = Math.min(viewWidth, 1080);
                    Size size = chooseOutputSize(Face3DCaptureFragment.this, cameraCharacteristics, limitHeight);
                    Log.d(logTag, "chosen size: " + size);
                    cameraView.setAspectRatio(size.getWidth(), size.getHeight());
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                // Portrait 3:4 preview: the height is the width times 4/3, so a width of 1080
                // gives 1440.
                int h = (int) (viewWidth * 1.3333334f);
                ScreenConfig.previewWidth = viewWidth;
                ScreenConfig.previewHeight = h;
                // Because previewWidth equals viewWidth here, this reduces to a quarter of the
                // height left below the preview. For example, viewHeight 2280 and h 1440 give
                // (2280 - 1440) / 4 = 210.
                int topMargin = (int) (((float) viewHeight / viewWidth - (float) h / ScreenConfig.previewWidth)
                        * viewWidth * 0.25f);
                cameraView.setTopMargin(topMargin);

                // Height left between the top margin and the preview: 2280 - 1440 - 210 = 630 with
                // the numbers above. It can go negative on short views, which is why the indicator
                // height below is clamped at 0.
                int centerHeight = viewHeight - ScreenConfig.previewHeight - topMargin;
                // The host must be HostActivity; this cast sits outside the try, so any other host
                // throws here.
                HostActivity activity = ((HostActivity) getActivity());
                FaceGuideFragment fragment = activity.faceGuideFragment;
                // Errors while adjusting the guide layout are logged and skipped, so the camera is
                // still opened below.
                try {
                    LinearLayout.LayoutParams layoutTopParams = (LinearLayout.LayoutParams) fragment.topLayout.getLayoutParams();
                    layoutTopParams.height = topMargin;
                    fragment.topLayout.setLayoutParams(layoutTopParams);

                    LinearLayout.LayoutParams layoutBottomParams = (LinearLayout.LayoutParams) fragment.bottomLayout.getLayoutParams();
                    layoutBottomParams.height = ScreenConfig.previewHeight;
                    fragment.bottomLayout.setLayoutParams(layoutBottomParams);

                    LinearLayout.LayoutParams layoutCenterParams = (LinearLayout.LayoutParams) fragment.centerLayout.getLayoutParams();
                    layoutCenterParams.height = centerHeight;
                    fragment.centerLayout.setLayoutParams(layoutCenterParams);

                    ViewGroup.LayoutParams rightIndicatorParams = fragment.rightIndicator.getLayoutParams();
                    rightIndicatorParams.height = centerHeight > 0 ? centerHeight : 0;
                    // The params object was changed in place, so requestLayout is called instead
                    // of setLayoutParams.
                    fragment.rightIndicator.requestLayout();

                    RelativeLayout.LayoutParams guideImageParams = (RelativeLayout.LayoutParams) fragment.guideImage.getLayoutParams();
                    guideImageParams.bottomMargin = fragment.getResources().getDimensionPixelSize(DimenIds.guideBottomMargin);
                    fragment.guideImage.setLayoutParams(guideImageParams);

                    // Fades the overlay out over 3000 ms.
                    fragment.overlayView.animate().alpha(0).setDuration(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posting through the view and then again to the main looper runs OpenCameraTask
                // on the main thread, behind the messages already queued there.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new Handler(Looper.getMainLooper()).post(new OpenCameraTask(Face3DCaptureFragment.this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("Face3D_cameraView", "surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d("Face3D_cameraView", "surfaceDestroyed");
            }
        });
        boolean isTablet = AppUtils.isTablet(requireContext());
        // Tablets get a fixed width of 600 dp, centred horizontally; densityDpi / 160 converts dp
        // to pixels, so 320 dpi gives 1200 px. The cast assumes the view sits in a FrameLayout.
        if (isTablet) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // Set the width to 600 dip for tablets
            float scale = requireContext().getResources().getDisplayMetrics().densityDpi / 160f;
            params.width = (int) (600 * scale);
            view.setLayoutParams(params);
            view.requestLayout(); // Request layout update
        }
    }

    /**
     * Picks the step after a capture. With video recording on, buffered frames are submitted after
     * 500 ms, or at once when 150 or more are waiting. With an empty buffer, or without recording,
     * the camera is closed and the captured images processed after 1.5 s.
     */
    public static void scheduleNextCapture(Face3DCaptureFragment fragment) {
        if (AppConfig.recordVideo) {
            if (fragment.frameBuffer != null && !fragment.frameBuffer.isEmpty()) {
                int waitingTime = 500;
                if (fragment.frameBuffer.size() >= 150) {
                    waitingTime = 0;
                }
                fragment.cameraView.postDelayed(new SubmitFramesTask(fragment), waitingTime);
            } else {
                fragment.cameraView.postDelayed(new FinishCaptureTask(fragment), 1500);
            }
        } else {
            fragment.cameraView.postDelayed(new FinishCaptureTask(fragment), 1500);
        }
    }

    /**
     * Once the session is configured, a repeating TEMPLATE_PREVIEW request targets the SurfaceView
     * and previewReader on cameraHandler. stillImageReader is part of the session but receives
     * frames only from captureStillImage. The request is built from the cameraDevice field, not
     * from the device argument. CameraAccessException is only logged; any other exception also
     * sends an empty message to errorCallback when one is set. A failed configuration is logged
     * and not retried.
     */
    public final void createCameraSession(final CameraDevice device, List<Surface> targetSurfaces,
                                          Handler handler) {
        try {
            device.createCaptureSession(targetSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (errorCallback != null) errorCallback.onMessage("");
                    }
                    // previewReader must already exist here; onOpened creates it before starting
                    // the session.
                    if (requestBuilder != null) {
                        requestBuilder.addTarget(cameraView.getHolder().getSurface());
                        requestBuilder.addTarget(previewReader.getSurface());
                        try {
                            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (errorCallback != null) errorCallback.onMessage("");
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    final RuntimeException exc = new RuntimeException("Camera " + device.getId()
                            + " session configuration failed");
                    Log.e(logTag, exc.getMessage(), exc);
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            if (errorCallback != null) errorCallback.onMessage("");
        }
    }

    /**
     * Stores the flag and returns the same value, so the call can be used inline.
     */
    public static boolean setCaptureAllowed(Face3DCaptureFragment fragment, boolean allowed) {
        fragment.captureAllowed = allowed;
        return allowed;
    }

    /**
     * Copies plane 0, which for a JPEG image holds the whole compressed frame, decodes it, applies
     * the rotation matrix for rotation, and re-encodes the result at quality 100 into
     * createOutputFile("jpg"). Returns null if writing fails. The Image is only read here; the
     * caller closes it afterwards.
     */
    public static File saveImage(Face3DCaptureFragment fragment, Image image, int rotation) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        int size = buffer.remaining();
        byte[] jpegBuff = new byte[size];
        buffer.get(jpegBuff);
        File photoFile = null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBuff, 0, jpegBuff.length, null);
        Matrix matrix = RotationUtils.getRotationMatrix(rotation);
        Bitmap originalBitmap = bitmap;
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        // The unrotated decode is freed once the rotated copy exists, to limit peak memory for a
        // 1280x720 frame. Without rotation the copy is the same bitmap and is kept.
        if (originalBitmap != bitmap) originalBitmap.recycle();
        File outputFile = fragment.createOutputFile("jpg");
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            photoFile = outputFile;
        } catch (IOException e) {
            Log.e(fragment.logTag, "Unable to write JPEG image to file", e);
            e.printStackTrace();
        }
        return photoFile;
    }

    /**
     * Blocks until cameraLock has a permit and hands it back at once, so the close comes after any
     * current holder releases the lock. Any Throwable from close, including a NullPointerException
     * when no device was ever opened, is only logged.
     */
    public void closeCamera() {
        try {
            cameraLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            cameraLock.release();
        }
        try {
            cameraDevice.close();
        } catch (Throwable e) {
            Log.e(logTag, "Error closing camera", e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bitmap is recycled before the reference is dropped, which frees its pixels at once.
        if (lastBitmap != null && !lastBitmap.isRecycled()) {
            lastBitmap.recycle();
            lastBitmap = null;
        }
        // Listeners are null-checked where they are called, so callbacks that arrive after this
        // point skip them.
        eventListener = null;
        statusListener = null;
        errorCallback = null;
        previewReader = null;
        cameraView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentFace3dCapture, container, false);
    }

    /**
     * Does nothing without an eventListener. With AppConfig.useCoreProcessing set, it runs
     * Core.detect on the saved JPEGs and overwrites each file with the bitmap built from the
     * result points, unless that bitmap is empty; the first label seen fills AppConfig.token.
     * FACE_FAR uses only index 0 and reports onEvent(null, far, null). Other modes need three
     * paths and report (near, far, third path). Fewer paths, or none, clear the list and report
     * three nulls.
     */
    public final void processCapturedImages() {
        if (eventListener != null) {
            if (capturedPaths != null && capturedPaths.size() >= 1) {
                if (AppConfig.useCoreProcessing) {
                    if (AppConfig.faceMode == FaceMode.FACE_FAR.getValue()) {
                        Bitmap portrait = BitmapFactory.decodeFile(capturedPaths.get(0));
                        int[] preProcessedImg = AppUtils.toCoreImage(portrait);
                        secondaryResult = Core.detect(preProcessedImg);
                        // The first Core token is kept; an existing token is never overwritten.
                        if (AppUtils.isEmpty(AppConfig.token)) {
                            if (secondaryResult != null)
                                AppConfig.token = secondaryResult.getLabel();
                        }
                        if (secondaryResult != null) {
                            Bitmap secondaryImg = AppUtils.toBitmap(secondaryResult.getPoints());
                            if (!AppUtils.isBitmapEmpty(secondaryImg)) {
                                FileUtils.saveBitmap(capturedPaths.get(0), secondaryImg);
                            }
                        }
                    } else {
                        // Three entries mean both stills and the report were saved; with fewer,
                        // processing stops here with the empty result.
                        if (capturedPaths.size() >= 3) {
                            Bitmap portrait = BitmapFactory.decodeFile(capturedPaths.get(1));
                            Bitmap leftPortrait = BitmapFactory.decodeFile(capturedPaths.get(0));
                            int[] preProcessedImg = AppUtils.toCoreImage(portrait);
                            int[] preProcessedLeftIMG = AppUtils.toCoreImage(leftPortrait);
                            primaryResult = Core.detect(preProcessedImg);
                            secondaryResult = Core.detect(preProcessedLeftIMG);
                            if (AppUtils.isEmpty(AppConfig.token)) {
                                if (primaryResult != null)
                                    AppConfig.token = primaryResult.getLabel();
                            }
                            // Files are rewritten only when both detections succeed and neither
                            // rebuilt bitmap is empty, so the pair changes together.
                            if (primaryResult != null && secondaryResult != null) {
                                Bitmap secondaryImg = AppUtils.toBitmap(primaryResult.getPoints());
                                Bitmap leftSecondaryImg = AppUtils.toBitmap(secondaryResult.getPoints());
                                if (!AppUtils.isAnyBitmapEmpty(secondaryImg, leftSecondaryImg)) {
                                    FileUtils.saveBitmap(capturedPaths.get(1), secondaryImg);
                                    FileUtils.saveBitmap(capturedPaths.get(0), leftSecondaryImg);
                                }
                            }
                        } else {
                            notifyEmptyResult();
                            return;
                        }
                    }
                }
                // Reached whether or not core processing ran.
                if (AppConfig.faceMode == FaceMode.FACE_FAR.getValue()) {
                    eventListener.onEvent(null, capturedPaths.get(0), null);
                    return;
                }
                if (capturedPaths.size() >= 3) {
                    eventListener.onEvent(capturedPaths.get(1), capturedPaths.get(0), capturedPaths.get(2));
                    return;
                }
            }
            notifyEmptyResult();
        }
    }

    /**
     * captureMode 0 gives the prefix "far" and any other value "near". JPEGs go to
     * FileUtils.getImagePath with a suffix such as "far_portrait_preview"; other extensions, such
     * as "3dobj", go to getOutputPath under "3DFace_portrait".
     */
    public final File createOutputFile(String extension) {
        String prefix = (captureMode == 0) ? "far" : "near";
        if (extension.equals("jpg")) {
            String suffix = prefix + "_portrait_preview";
            return new File(FileUtils.getImagePath(getContext(), suffix));
        } else {
            return new File(FileUtils.getOutputPath(getContext(), "3DFace_portrait", extension));
        }
    }

    /**
     * eventListener is called without a null check, so callers must check it first, as
     * processCapturedImages does.
     */
    public final void notifyEmptyResult() {
        if (capturedPaths != null) capturedPaths.clear();
        eventListener.onEvent(null, null, null);
    }

    /**
     * The callbacks run on handler, and each one first releases cameraLock. onOpened builds the
     * readers, the preview geometry and the session; onDisconnected and onError close the device
     * and only log, without calling errorCallback.
     */
    @SuppressLint("MissingPermission")
    public final void openCamera(CameraManager manager, String cameraId, Handler handler) {
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                                 @Override
                                 public void onOpened(CameraDevice camera) {
                                     cameraLock.release();
                                     cameraDevice = camera;
                                     // The small YUV stream is used for frame analysis and, when
                                     // recording, for the video at the same 320x240. Only two
                                     // buffers are held, so the listener must close each image it
                                     // acquires. Readers of an earlier open are closed first.
                                     if (previewReader != null) previewReader.close();
                                     if (stillImageReader != null) stillImageReader.close();
                                     previewReader = ImageReader.newInstance(
                                             320, 240,
                                             ImageFormat.YUV_420_888, previewMaxImages);
                                     // The writer takes its size from previewReader, 320x240,
                                     // because recorded frames come from the preview stream.
                                     if (AppConfig.recordVideo) {

                                         int videoWidth = previewReader.getWidth(), videoHeight = previewReader.getHeight();
                                         videoWriter = new VideoWriter();
                                         videoWriter.outputPath = FileUtils.getVideoPath(getHostActivity(), "video_face.mp4");
                                         videoWriter.height = videoHeight;
                                         videoWriter.width = videoWidth;
                                         videoWriter.start();
                                         videoWriter.listener = new VideoFinishedListener(Face3DCaptureFragment.this);

                                         // A synchronized wrapper: each single call is serialised,
                                         // but iterating over it still needs a lock on the list.
                                         frameBuffer = Collections.synchronizedList(new ArrayList<>());
                                         frameBuffer.clear();
                                     }
                                     try {
                                         // Maps the displayed 3:4 preview onto the 320x240 frame.
                                         // With previewHeight / previewWidth = 1440 / 1080, the
                                         // width is (int)(1.3333334 * 240) = 320, so frameRect is
                                         // (0, 0, 320, 240); a smaller ratio narrows it and
                                         // centres it horizontally. If anything here throws, the
                                         // catch leaves all three rects as they were.
                                         int desiredPreviewWidth = (int)(((float) ScreenConfig.previewHeight / ScreenConfig.previewWidth) * 240);
                                         int offsetWidth = (320 - desiredPreviewWidth) / 2;
                                         frameRect = new Rect(offsetWidth, 0, (320 + desiredPreviewWidth) / 2, 240);

                                         // With frameRect (0, 0, 320, 240): 320 * 0.65 = 208 wide
                                         // and (int)(240 * 0.58) = 139 high, centred, giving (56,
                                         // 50, 264, 189).
                                         int desiredCenterWidth = (int)(frameRect.width() * 0.65f);
                                         int desiredCenterHeight = (int)(frameRect.height() * 0.58f);
                                         faceRect = new Rect((frameRect.width()-desiredCenterWidth)/2 + frameRect.left, (frameRect.height() - desiredCenterHeight)/2 + frameRect.top,
                                                 (frameRect.width() + desiredCenterWidth)/2 + frameRect.left, (frameRect.height() + desiredCenterHeight)/2+ frameRect.top);

                                         // Same frame: the full 320 width and (int)(240 * 0.88) =
                                         // 211 high, giving (0, 14, 320, 225).
                                         desiredCenterWidth = (int)(frameRect.width() * 1f);
                                         desiredCenterHeight = (int)(frameRect.height() * 0.88f);
                                         landmarkRect = new Rect((frameRect.width()-desiredCenterWidth)/2 + frameRect.left, (frameRect.height() - desiredCenterHeight)/2 + frameRect.top,
                                                 (frameRect.width() + desiredCenterWidth)/2 + frameRect.left, (frameRect.height() + desiredCenterHeight)/2+ frameRect.top);

                                     }catch (Exception e){
                                         e.printStackTrace();
                                     }
                                     YuvToRgbConverter converter = new YuvToRgbConverter(getContext());
                                     previewReader.setOnImageAvailableListener(
                                             new PreviewImageListener(Face3DCaptureFragment.this, converter),
                                             previewHandler);

                                     // The still size is fixed and does not depend on the preview
                                     // size chosen in surfaceCreated.
                                     Size imageDimensions = new Size(1280, 720);
                                     stillImageReader = ImageReader.newInstance(
                                             imageDimensions.getWidth(), imageDimensions.getHeight(),
                                             ImageFormat.JPEG, maxImages);
                                     // Every surface a later request uses must be listed when the
                                     // session is created, so the still reader is included even
                                     // though the preview request skips it.
                                     List<Surface> surfaces = new ArrayList<>();
                                     surfaces.add(cameraView.getHolder().getSurface());
                                     surfaces.add(stillImageReader.getSurface());
                                     surfaces.add(previewReader.getSurface());

                                     Surface previewSurface = cameraView.getHolder().getSurface();
                                     // If the preview surface is already gone, the readers exist
                                     // but no session is created, and the device stays open
                                     // without one.
                                     if (!previewSurface.isValid()) {
                                         Log.e(logTag, "surface is closed");
                                         return;
                                     }
                                     createCameraSession(cameraDevice, surfaces, cameraHandler);
                                 }

                                 @Override
                                 public void onDisconnected(CameraDevice device) {
                                     cameraLock.release();
                                     device.close();
                                     Log.w(logTag, "Camera " + cameraId + " has been disconnected");
                                 }

                                 @Override
                                 public void onError(CameraDevice device, int error) {
                                     cameraLock.release();
                                     device.close();
                                     final String errorName;
                                     // The name only enriches the log message.
                                     switch (error) {
                                         case ERROR_CAMERA_IN_USE:
                                             errorName = "Camera in use";
                                             break;
                                         case ERROR_MAX_CAMERAS_IN_USE:
                                             errorName = "Maximum cameras in use";
                                             break;
                                         case ERROR_CAMERA_DISABLED:
                                             errorName = "Device policy";
                                             break;
                                         case ERROR_CAMERA_DEVICE:
                                             errorName = "Fatal (device)";
                                             break;
                                         case ERROR_CAMERA_SERVICE:
                                             errorName = "Fatal (service)";
                                             break;
                                         default:
                                             errorName = "Unknown";
                                             break;
                                     }
                                     final RuntimeException exc = new RuntimeException("Camera " + cameraId
                                             + " error: (" + error + ")" + errorName);
                                     Log.e(logTag, exc.getMessage(), exc);
                                 }
                             }
                    , handler)
            ;
        } catch (final CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears buffered frames and releases the video writer when recording. It then stops the
     * threads with quitSafely, so messages that are already due are still delivered, and releases
     * the native library attached in onViewCreated. The camera itself is closed earlier, in
     * onStop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (frameBuffer != null && !frameBuffer.isEmpty())
            frameBuffer.clear();
        if (AppConfig.recordVideo && videoWriter != null)
            videoWriter.release();
        if (cameraThread != null)
            cameraThread.quitSafely();
        if (imageReaderThread != null)
            imageReaderThread.quitSafely();
        if (previewThread != null)
            previewThread.quitSafely();
        Face3DWrapper.release();
    }

    /**
     * Requires the session and stillImageReader created after onOpened. Arriving images are queued
     * on imageReaderHandler, while the completion callback runs on cameraHandler and blocks on
     * take() until an image arrives.
     */
    public final void captureStillImage() {
        // drop any images still waiting in the reader
        Image waiting;
        while ((waiting = stillImageReader.acquireNextImage()) != null) waiting.close();
        ArrayBlockingQueue<Image> imageQueue = new ArrayBlockingQueue<Image>(maxImages);
        stillImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = null;
                try {
                    image = reader.acquireNextImage();
                    if (image != null) {
                        Log.d(logTag, "Image available in queue: " + image.getTimestamp());
                        // add throws when the queue is full, and the catch only logs that.
                        imageQueue.add(image);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, imageReaderHandler);
        // Create capture request
        CaptureRequest.Builder captureBuilder = null;
        try {
            captureBuilder = captureSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(stillImageReader.getSurface());

            captureSession.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    Image image = null;
                    // The sensor timestamp identifies which queued image belongs to this request.
                    long timestamp = result.get(TotalCaptureResult.SENSOR_TIMESTAMP);
                    Log.d(logTag, "Capture result received: " + timestamp);
                    try {
                        while (true) {
                            image = imageQueue.take();
                            // From Android Q, the loop takes the image whose timestamp matches, or
                            // any DEPTH_JPEG, and closes the others; before Q, the first queued
                            // image is used.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (image.getFormat() == ImageFormat.DEPTH_JPEG || image.getTimestamp() == timestamp)
                                    break;
                                Log.d(logTag, "Matching image dequeued: " + image.getTimestamp());
                                image.close();
                            } else {
                                break;
                            }
                        }
                        // The listener is detached before the leftovers are closed, so no new
                        // image enters the queue while it drains.
                        stillImageReader.setOnImageAvailableListener(null, null);
                        while (imageQueue.size() > 0)
                            imageQueue.take().close();

                        // The rotation combines sensorRotation with the lens direction, because
                        // front-camera images need different handling.
                        boolean isFrontFacing = cameraCharacteristics.get(
                                CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
                        int rotation = RotationUtils.computeRotation(
                                (int) sensorRotation,
                                isFrontFacing);
                        File file = saveImage(Face3DCaptureFragment.this, image, rotation);
                        image.close();
                        if (file != null) {
                            capturedPaths.add(file.getAbsolutePath());
                            Log.d(logTag, "Image saved: " + file.getAbsolutePath());
                        }
                        // 3D object
                        if (captureMode == 1 && AppConfig.faceMode == FaceMode.FACE_FULL.getValue()) {
                            String json = Face3DWrapper.buildEncryptedReport(AppConfig.logBuffer);
                            File outputFile = createOutputFile("3dobj");

                            boolean successful = true;
                            try (FileWriter fileWriter = new FileWriter(outputFile)) {
                                fileWriter.append(json);
                                fileWriter.flush();
                            } catch (IOException e) {
                                successful = false;
                                e.printStackTrace();
                            }
                            if (successful) {
                                capturedPaths.add(outputFile.getAbsolutePath());
                                Log.d(logTag, "3DObject saved: " + outputFile.getAbsolutePath());
                            }
                        }
                        // Advancing on the UI thread: at 0, the mode becomes 1, progress 1 is
                        // reported and captures are allowed again; in FACE_FAR, the finish is also
                        // scheduled, since only one still is used. At 1, the mode becomes 2,
                        // progress 2 is reported and the next step is scheduled. Any other value
                        // does nothing. File naming and the report check above ran earlier on
                        // cameraHandler, so they saw the old mode.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (captureMode) {
                                    case 0: {
                                        captureMode++;
                                        if (statusListener != null)
                                            statusListener.onProgress(captureMode);
                                        setCaptureAllowed(Face3DCaptureFragment.this, true);
                                        if (AppConfig.faceMode == FaceMode.FACE_FAR.getValue()) {
                                            scheduleNextCapture(Face3DCaptureFragment.this);
                                        }
                                    }
                                    break;
                                    case 1: {
                                        captureMode++;
                                        if (statusListener != null)
                                            statusListener.onProgress(captureMode);
                                        scheduleNextCapture(Face3DCaptureFragment.this);
                                    }
                                    break;
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A failed capture is only logged: no image is saved, captureMode does not
                // advance, and the image listener stays attached.
                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.d(logTag, "onCaptureFailed");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera is closed when the fragment stops, while the handler threads live on until
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        closeCamera();
    }
}
