package app.camera;

import ai.icenter.face3d.native_lib.CardWrapper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.telviren.idg.sdk.view.AutoFitTextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import app.listeners.OcrResultListener;
import app.listeners.ResultReadyCallback;
import config.AppConfig;
import config.Phase;
import idcard.rear.HostActivity;
import utils.YuvToRgbConverter;
import utils.FileUtils;
import video.VideoWriter;

/**
 * The Camera2 card camera. The preview is shown on a TextureView; YUV frames go through
 * ImageAvailableHandler, which checks the card inside the guide while capturing is on. The still
 * capture takes the last frame and the guide's band of it, like the Camera1 CameraFragment.
 */
public class CameraFragment3 extends BaseFragment {
    /** The card guide in the upright (rotated) frame's coordinates. */
    public static Rect CROP_RECT = new Rect();

    public CameraManager cameraManager;
    public String cameraId;
    public CameraCharacteristics characteristics;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public ImageAvailableHandler frameHandler;
    public AutoFitTextureView textureView;
    /**
     * One permit. Each device callback and a failed openCamera call give it back.
     */
    public Semaphore cameraLock = new Semaphore(1);
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public HandlerThread processThread;
    public Handler processHandler;
    public Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * Degrees the frame is turned to stand upright. 90 or 270 swaps width and height everywhere
     * below.
     */
    public int sensorOrientation;
    /**
     * Horizontal scale applied in takePhoto: 1 keeps the picture, -1 mirrors it.
     */
    public float mirrorFactor = 1.0F;
    public int viewWidth, viewHeight, displayRotation;
    /** Size of the frames the camera delivers, in sensor orientation. */
    public Size frameSize;
    /** Size of the preview on screen. */
    public Size previewSize;
    public boolean ready;
    public ResultReadyCallback readyCallback;
    public OcrResultListener resultListener;

    /** Frames are checked only while this is on. */
    public volatile boolean capturing = true;
    public long lastResetTime;
    /** Part of the raw frame that is converted; the whole frame. */
    public Rect cropRect;
    public Bitmap frameBitmap;
    /**
     * stopPreview writes these to the OCR video, recycles them and clears the list.
     */
    public List<Bitmap> savedFrames = Collections.synchronizedList(new ArrayList<Bitmap>());
    /** 0 front, 1 rear: the side the card check looks for. */
    public int cardSide;
    public boolean frontDone, flipDone;
    /** The guide's rect relative to the preview view, and that view's width, or null. */
    public int[] cardBounds;
    public int boundsViewWidth;

    public static CameraFragment3 newInstance() {
        CameraFragment3 fragment = new CameraFragment3();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static void setFrontDone(CameraFragment3 camera, boolean done) {
        camera.frontDone = done;
    }

    public static void setFlipDone(CameraFragment3 camera, boolean done) {
        camera.flipDone = done;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        textureView = new AutoFitTextureView(inflater.getContext(), null);
        root.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cameraThread = new HandlerThread("CardCameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        processThread = new HandlerThread("CardProcessThread");
        processThread.start();
        processHandler = new Handler(processThread.getLooper());
        // Attaches the native card checker as soon as a context exists.
        resetSession();
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // A session made before the preview surface existed has only the frame reader.
                if (cameraDevice != null) createCameraSession();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraThread != null) cameraThread.quitSafely();
        if (processThread != null) processThread.quitSafely();
        // Pairs with CardWrapper.attach in resetSession.
        CardWrapper.release();
    }

    /**
     * Picks the first back camera (else the first camera) and opens it on the camera thread. The
     * activities ask for the permission; without it nothing is opened, and the next onResume
     * tries again.
     */
    public final void startCamera() {
        // Returns while a device is still open. onResume calls this on every resume.
        if (getActivity() == null || cameraDevice != null) return;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            String[] ids = cameraManager.getCameraIdList();
            if (ids.length == 0) return;
            cameraId = ids[0];
            for (String id : ids) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The back lens is preferred; ids[0] is used when there is none.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (Exception e) {
            Log.e("IDG_Camera3Fragment", "No camera", e);
            return;
        }
        View root = getView();
        // Before layout the root view is 0 wide, so the display size is used instead.
        viewWidth = root != null && root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
        viewHeight = root != null && root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
        // Read here on the main thread; the open itself runs on the camera thread.
        displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        cameraHandler.post(new CameraOpenTask(this));
    }

    /**
     * Runs on the camera thread holding cameraLock, which the device callbacks release. The frame
     * size is the smallest YUV size at least 720 high (1280x720 when the camera lists none).
     */
    @SuppressLint("MissingPermission")
    public void openCamera(int width, int height, int rotation) {
        // Kept when the camera lists no YUV_420_888 sizes.
        frameSize = new Size(1280, 720);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes != null && sizes.length > 0) {
            List<Size> sorted = new ArrayList<>(Arrays.asList(sizes));
            Collections.sort(sorted, new HeightComparator(this));
            // Used when no listed size is at least 720 high.
            frameSize = sorted.get(sorted.size() - 1);
            for (Size size : sorted) {
                if (size.getHeight() >= 720) {
                    frameSize = size;
                    break;
                }
            }
        }
        // Upright frame size; the on-screen preview fills the view's width at that ratio.
        boolean turned = sensorOrientation % 180 != 0;
        final int uprightWidth = turned ? frameSize.getHeight() : frameSize.getWidth();
        final int uprightHeight = turned ? frameSize.getWidth() : frameSize.getHeight();
        // Example: width 1080 and a 1280x720 frame with sensorOrientation 90 give upright 720x1280
        // and a preview of 1080*1280/720 = 1080x1920.
        previewSize = new Size(width, width * uprightHeight / uprightWidth);
        cropRect = new Rect(0, 0, frameSize.getWidth(), frameSize.getHeight());
        // takePhoto does nothing while this is null, so no frame from an earlier size is taken.
        frameBitmap = null;
        computeCropRect();

        // At most two images can be held at once. Further frames wait until one is closed.
        imageReader = ImageReader.newInstance(frameSize.getWidth(), frameSize.getHeight(), ImageFormat.YUV_420_888, 2);
        frameHandler = new ImageAvailableHandler(this, new YuvToRgbConverter(getContext()));
        // Frames are handled on the camera thread, so a runnable that takePhoto posts runs after
        // the frame being converted.
        imageReader.setOnImageAvailableListener(frameHandler, cameraHandler);
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice device) {
                    // Released first so that a closeCamera waiting on the lock can go on.
                    cameraLock.release();
                    cameraDevice = device;
                    createCameraSession();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    cameraLock.release();
                    device.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    cameraLock.release();
                    device.close();
                    cameraDevice = null;
                    Log.e("IDG_Camera3Fragment", "Camera " + cameraId + " error " + error);
                }
            }, cameraHandler);
        } catch (Exception e) {
            // A failed open must also give the permit back, or closeCamera would wait forever.
            cameraLock.release();
            Log.e("IDG_Camera3Fragment", "Cannot open camera", e);
            return;
        }

        // Posted to the main looper because it touches the view and the UI callback. ready turns
        // on once the open is requested, before onOpened.
        delayHandler.post(new Runnable() {
            @Override
            public void run() {
                if (textureView != null) textureView.setAspectRatio(uprightWidth, uprightHeight);
                ready = true;
                if (readyCallback != null) readyCallback.onReady();
            }
        });
    }

    /**
     * The repeating request feeds the frame reader and, once it exists, the preview surface.
     */
    public final void createCameraSession() {
        // A local copy, so the callback builds its request on the device that this session was
        // made from.
        final CameraDevice device = cameraDevice;
        if (device == null || imageReader == null) return;
        final List<Surface> surfaces = new ArrayList<>();
        surfaces.add(imageReader.getSurface());
        SurfaceTexture texture = textureView != null ? textureView.getSurfaceTexture() : null;
        if (texture != null) {
            // The preview buffer takes the reader's size in sensor orientation, so one request can
            // feed both.
            texture.setDefaultBufferSize(frameSize.getWidth(), frameSize.getHeight());
            surfaces.add(new Surface(texture));
        }
        try {
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        // Every surface of the session is a target of the one repeating request.
                        for (Surface surface : surfaces) builder.addTarget(surface);
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        session.setRepeatingRequest(builder.build(), null, cameraHandler);
                    } catch (Exception e) {
                        Log.e("IDG_Camera3Fragment", "Cannot start preview", e);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e("IDG_Camera3Fragment", "Session configuration failed");
                }
            }, cameraHandler);
        } catch (Exception e) {
            Log.e("IDG_Camera3Fragment", "Cannot create session", e);
        }
    }

    /**
     * Waits for a pending open (see Face3DCaptureFragment.closeCamera), then closes the session
     * and the device. The next startCamera opens it again.
     */
    public void closeCamera() {
        try {
            // Only waits for a pending open; the permit is given back at once. After an interrupt
            // it closes anyway.
            cameraLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            cameraLock.release();
        }
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // openCamera makes a new reader each time, so this one is closed here.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /** The native card checker is attached anew; ImageAvailableHandler calls this every 45 s. */
    public void resetSession() {
        // The frame handler measures the 45 s from this timestamp.
        lastResetTime = System.currentTimeMillis();
        if (getContext() != null) CardWrapper.attach(getContext().getApplicationContext());
    }

    /**
     * Turns the frame checks on or off. Off while the exit dialog is open and after a still
     * capture; on again for a retake or the next side.
     */
    public void setCapturing(boolean enabled) {
        capturing = enabled;
    }

    /** The passport / driver licence flip step: find the front again, then wait for the flip. */
    public void startFlipCapture() {
        frontDone = false;
        flipDone = false;
        capturing = true;
    }

    /** Called once the images are taken: stops the checks and the camera, and writes the OCR video. */
    public void stopPreview() {
        // Checks stop before the camera closes.
        capturing = false;
        closeCamera();
        // No video when recording is off, when there are no frames, or when the fragment is
        // detached.
        if (AppConfig.recordOcrVideo && !savedFrames.isEmpty() && getContext() != null) {
            VideoWriter writer = new VideoWriter();
            writer.outputPath = FileUtils.getVideoPath(getContext(), "video_ocr.mp4");
            // The video takes the first frame's size.
            writer.width = savedFrames.get(0).getWidth();
            writer.height = savedFrames.get(0).getHeight();
            writer.listener = new NoOpCallback(this);
            writer.start();
            for (int i = 0; i < savedFrames.size(); i++) {
                // Each frame is recycled once added and the list is cleared, so the video is
                // written only once.
                if (i == savedFrames.size() - 1) writer.state = VideoWriter.STATE_LAST_FRAME;
                writer.addFrame(savedFrames.get(i));
                savedFrames.get(i).recycle();
            }
            savedFrames.clear();
        }
    }

    /** Gets the guide's screen rect from the card fragments' layout listeners. */
    public void setCardBounds(int x, int y, int width, int height) {
        int[] location = new int[2];
        if (textureView == null) return;
        textureView.getLocationOnScreen(location);
        // Screen coordinates minus the view's screen position give coordinates relative to the
        // preview view.
        cardBounds = new int[]{x - location[0], y - location[1], width, height};
        boundsViewWidth = textureView.getWidth();
        computeCropRect();
    }

    /**
     * CROP_RECT is the guide scaled from the preview view to the upright frame. Without a guide it
     * is Camera1's partial-scan band: full width, 19 % to 58 % of the height.
     */
    public final void computeCropRect() {
        // Before openCamera there is no frame size. openCamera calls this again, so bounds set
        // earlier still apply.
        if (frameSize == null) return;
        boolean turned = sensorOrientation % 180 != 0;
        int width = turned ? frameSize.getHeight() : frameSize.getWidth();
        int height = turned ? frameSize.getWidth() : frameSize.getHeight();
        // Example: an upright height of 1280 gives the band 243 to 742.
        Rect guide = new Rect(0, (int) (height * 0.19f), width, (int) (height * 0.58f));
        if (cardBounds != null && boundsViewWidth > 0) {
            // The preview fills the view's width, so one factor scales both axes. Example: upright
            // width 720 and a view 1440 wide give 0.5, so x 100 becomes 50.
            float scale = (float) width / boundsViewWidth;
            guide = new Rect((int) (cardBounds[0] * scale), (int) (cardBounds[1] * scale),
                    (int) ((cardBounds[0] + cardBounds[2]) * scale), (int) ((cardBounds[1] + cardBounds[3]) * scale));
        }
        // A guide clipped to nothing, or empty, falls back to the whole frame.
        if (!guide.intersect(0, 0, width, height) || guide.isEmpty()) {
            guide = new Rect(0, 0, width, height);
        }
        CROP_RECT = guide;
    }

    /**
     * The still capture, started on a new thread by CaptureTask. It runs on
     * the camera thread, after the frame being converted. As in Camera1's takePhoto, the picture
     * (here the last upright frame) is taken with the guide's band: full width, guide top to
     * bottom. HostActivity.cropBounds gets width, height, top, bottom and, with cropEnabled,
     * cropParams the fractions cut away above and below. The checks stop, and the images go off
     * the UI thread to the front or rear card fragment (by the current phase), which recycle them.
     */
    public void takePhoto() {
        if (cameraHandler == null) return;
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read once, since the field can be replaced between the check and its use.
                Bitmap frame = frameBitmap;
                if (frame == null || frame.isRecycled()) return;
                Matrix matrix = new Matrix();
                matrix.postRotate(sensorOrientation);
                // The mirror is applied after the rotation, so the flip is horizontal in the
                // upright picture.
                matrix.postScale(mirrorFactor, 1);
                Bitmap full = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
                // Recomputed because the guide bounds may have changed since the last frame.
                computeCropRect();
                int width = full.getWidth();
                int height = full.getHeight();
                // Clamped to the picture so that the band always fits inside createBitmap's
                // bounds.
                int top = Math.max(0, CROP_RECT.top);
                int bottom = Math.min(height, CROP_RECT.bottom);
                HostActivity.cropBounds[0] = width;
                HostActivity.cropBounds[1] = height;
                HostActivity.cropBounds[2] = top;
                HostActivity.cropBounds[3] = bottom;
                if (AppConfig.cropEnabled) {
                    // Rounded up to hundredths. Example: top 243 of 1280 gives 0.19, and bottom
                    // 742 gives 1 - 0.5797 = 0.4203, so 0.43.
                    HostActivity.cropParams[0] = Math.ceil((double) top / height * 100) / 100;
                    HostActivity.cropParams[1] = Math.ceil((1 - (double) bottom / height) * 100) / 100;
                }
                Bitmap preview = Bitmap.createBitmap(full, 0, top, width, bottom - top);
                // Checks stop after one capture. setCapturing or startFlipCapture turns them back
                // on.
                capturing = false;

                HostActivity host = getHostActivity();
                // The receiving fragment recycles both bitmaps. When there is no receiver for the
                // phase, they are recycled here.
                if (host != null && BaseFragment.currentPhase == Phase.FRONT.getValue() && host.frontFragment != null) {
                    host.frontFragment.onCardImages(full, preview);
                } else if (host != null && BaseFragment.currentPhase == Phase.REAR.getValue() && host.cardScanFragment != null) {
                    host.cardScanFragment.onCardCaptured(full, preview);
                } else {
                    full.recycle();
                    preview.recycle();
                }
            }
        });
    }
}
