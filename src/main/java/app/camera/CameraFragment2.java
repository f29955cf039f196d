package app.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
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

import idcard.rear.HostActivity;

/**
 * The Camera2 portrait camera. The preview is shown on a TextureView; PortraitFragment grabs the
 * preview picture, stores its crop and full copy here, then starts the capture, which hands them
 * to the portrait fragment as the Camera1 CapturePictureCallback does.
 */
public class CameraFragment2 extends BaseFragment {
    public CameraManager cameraManager;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public CaptureRequest.Builder previewRequest;
    public AutoFitTextureView textureView;
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public int lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
    public Size previewSize;

    /** The crop (top 70 %) and the full copy of the grabbed picture, set by PortraitFragment. */
    public Bitmap croppedBitmap, photoBitmap;
    /** 0 while previewing; 1 from lockFocus until the capture is handed over. */
    public int captureState = 0;
    public boolean flashSupported;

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
        cameraThread = new HandlerThread("PortraitCameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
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
        // A surface that already exists after a pause does not fire onSurfaceTextureAvailable
        // again, so the camera is opened here.
        if (textureView.isAvailable()) openCamera();
    }

    @Override
    public void onPause() {
        // Closed before super.onPause so the device is free while the fragment is paused.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseBitmaps();
        // quitSafely lets callbacks already queued on the camera thread finish first.
        if (cameraThread != null) cameraThread.quitSafely();
    }

    /**
     * Opens the camera facing lensFacing (else the first one) and previews on the TextureView at
     * the widest size not above 1920. The activities ask for the permission; without it nothing
     * is opened.
     */
    @SuppressLint("MissingPermission")
    public final void openCamera() {
        // A device that is already open is not opened twice. Without a surface there is nothing to
        // preview on.
        if (getActivity() == null || cameraDevice != null || !textureView.isAvailable()) return;
        // Returns without a message; the next onResume tries again once the permission is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            String[] ids = cameraManager.getCameraIdList();
            if (ids.length == 0) return;
            // Used when no lens faces lensFacing.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // A missing FLASH_INFO_AVAILABLE value counts as no flash.
            flashSupported = Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
            // Kept when the camera lists no SurfaceTexture sizes.
            previewSize = new Size(1280, 720);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            if (sizes != null && sizes.length > 0) {
                List<Size> sorted = new ArrayList<>(Arrays.asList(sizes));
                Collections.sort(sorted, new WidthComparator(this));
                // Used when no listed size is at most 1920 wide.
                previewSize = sorted.get(sorted.size() - 1);
                // The first size in comparator order that is at most 1920 wide wins.
                for (Size size : sorted) {
                    if (size.getWidth() <= 1920) {
                        previewSize = size;
                        break;
                    }
                }
            }
            // Portrait screen: the landscape buffer is shown turned.
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice device) {
                    // Stored before the session is built, because createPreviewSession returns
                    // while cameraDevice is null.
                    cameraDevice = device;
                    createPreviewSession();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    // Cleared so that the cameraDevice guard in openCamera lets a later reopen
                    // through.
                    device.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    device.close();
                    cameraDevice = null;
                    Log.e("IDG_Camera2Fragment", "Camera error " + error);
                }
            }, cameraHandler);
        } catch (Exception e) {
            Log.e("IDG_Camera2Fragment", "Cannot open camera", e);
        }
    }

    public final void createPreviewSession() {
        SurfaceTexture texture = textureView != null ? textureView.getSurfaceTexture() : null;
        if (cameraDevice == null || texture == null) return;
        // The buffer takes the chosen output size, so the stream matches a size the camera lists
        // (or 1280x720).
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        final Surface surface = new Surface(texture);
        try {
            previewRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(surface);
            // Continuous-picture AF is the mode that the lockFocus trigger acts on.
            previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    captureSession = session;
                    // The session shows nothing until unlockFocus starts the repeating request.
                    unlockFocus();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e("IDG_Camera2Fragment", "Session configuration failed");
                }
            }, cameraHandler);
        } catch (Exception e) {
            Log.e("IDG_Camera2Fragment", "Cannot create session", e);
        }
    }

    public void closeCamera() {
        // The session is closed before the device that owns it.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /** Toggles between the front and back lens and reopens the camera. */
    public void switchCamera() {
        lensFacing = lensFacing == CameraCharacteristics.LENS_FACING_FRONT
                ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        // Closing first clears cameraDevice, so openCamera does not return early.
        closeCamera();
        openCamera();
    }

    /** Recycles the crop and full copy of an earlier capture. */
    public void releaseBitmaps() {
        // The isRecycled checks and the nulling make repeated calls harmless.
        if (croppedBitmap != null && !croppedBitmap.isRecycled()) croppedBitmap.recycle();
        if (photoBitmap != null && !photoBitmap.isRecycled()) photoBitmap.recycle();
        croppedBitmap = null;
        photoBitmap = null;
    }

    /** The current preview picture, like Camera1's previewView.getBitmap(); null without one. */
    public Bitmap grabPreviewBitmap() {
        return textureView != null ? textureView.getBitmap() : null;
    }

    /** Starts autofocus, then captures. */
    public void lockFocus() {
        captureState = 1;
        if (captureSession != null && previewRequest != null) {
            try {
                // The trigger stays set in the builder until unlockFocus puts it back to IDLE.
                previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                // No result callback is passed. captureStillPicture runs at once, without waiting
                // for focus.
                captureSession.capture(previewRequest.build(), null, cameraHandler);
            } catch (Exception e) {
                Log.e("IDG_Camera2Fragment", "Cannot lock focus", e);
            }
        }
        captureStillPicture();
    }

    /**
     * Hands the crop to PortraitFragment.onBitmapReady and a copy of the full picture to its
     * photoBitmap, as CapturePictureCallback's portrait branch does, then restarts the preview.
     */
    public void captureStillPicture() {
        captureState = 1;
        HostActivity host = getHostActivity();
        // With no stored crop, or a recycled one, nothing is handed over, but the preview still
        // restarts.
        if (host != null && host.portraitFragment != null && croppedBitmap != null && !croppedBitmap.isRecycled()) {
            // Copies are handed over, so releaseBitmaps here does not recycle what the portrait
            // fragment holds.
            host.portraitFragment.onBitmapReady(croppedBitmap.copy(Bitmap.Config.ARGB_8888, false));
            if (photoBitmap != null && !photoBitmap.isRecycled()) {
                host.portraitFragment.photoBitmap = photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
        }
        unlockFocus();
    }

    /** Cancels the focus trigger and resumes the repeating preview. */
    public final void unlockFocus() {
        // Reset even when there is no session, so the state never stays at 1.
        captureState = 0;
        if (captureSession == null || previewRequest == null) return;
        try {
            // Back to IDLE so the repeating request does not start autofocus again on every frame.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(previewRequest.build(), null, cameraHandler);
        } catch (Exception e) {
            Log.e("IDG_Camera2Fragment", "Cannot restart preview", e);
        }
    }
}
