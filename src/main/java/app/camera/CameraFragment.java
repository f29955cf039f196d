/*
 * Shows the back camera's preview in a TextureView through the legacy android.hardware.Camera API
 * and captures a photo from it. onResume opens the camera at once when the texture surface already
 * exists, or else leaves that to the surface listener. onPause and configuration changes release
 * it, and startCamera does nothing while camera is non-null, so each reopen needs a release first.
 * takePhoto snapshots the on-screen preview, crops a horizontal band sized from the screen height,
 * writes the band into HostActivity's shared arrays and then fires a still capture. A denied
 * permission leads to one of two dialog fragments, which either request again with code 1 or
 * finish the activity.
 */
package app.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;

import config.AppConfig;
import idcard.rear.HostActivity;
import res.LayoutIds;
import res.IdRes;
import res.StringRes;

@SuppressWarnings({"deprecation", "unused"})
public class CameraFragment extends BaseFragment
{
    // Open camera handle, or null while released; startCamera only opens a camera when this is
    // null, and releaseCamera sets it back to null.
    public Camera camera;
    // Facing passed to findCameraId; the camera with the lowest matching index is the one opened.
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    public TextureView previewView;
    // Results of the last takePhoto: photoBitmap is a full copy of the preview frame and
    // croppedBitmap is the band between cropBounds[2] and cropBounds[3]; both are recycled before
    // the next capture replaces them.
    public Bitmap photoBitmap, croppedBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(LayoutIds.cameraLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        previewView = view.findViewById(IdRes.textureView);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // If the TextureView still has its surface, as when resuming after a pause, the camera can
        // open now; on first show the listener's onSurfaceTextureAvailable calls startCamera
        // instead.
        if (previewView.isAvailable())
        {
            startCamera();
        }
        else
        {
            previewView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause()
    {
        // The camera is freed on every pause, so onResume always reopens it from a null handle.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    // scanFull selects the crop band: false keeps screen rows from 19% to 58% of the screen height
    // and also records crop ratios, while true keeps rows from the top down to 70%.
    public void takePhoto(boolean scanFull)
    {
        Bitmap previewBitmap = previewView.getBitmap();

        // A null or recycled frame means no preview image is available, so a toast is shown and no
        // capture starts.
        if (previewBitmap == null || previewBitmap.isRecycled())
        {
            showToast(getString(StringRes.stringNull));
            return;
        }

        // The previous results are recycled first, so their pixel memory is freed before the new
        // bitmaps are allocated.
        if (photoBitmap != null && !photoBitmap.isRecycled())
            photoBitmap.recycle();
        if (croppedBitmap != null && !croppedBitmap.isRecycled())
            croppedBitmap.recycle();

        // A second snapshot supplies only the dimensions; the crop itself is cut from
        // previewBitmap.
        Bitmap sizeBitmap = previewView.getBitmap();
        DisplayMetrics dm = new DisplayMetrics();
        // Without an activity, dm keeps its default fields, so the screen height read below is 0.
        if (getActivity() != null)
        {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        }

        int screenHeight = dm.heightPixels;
        int previewBitmapWidth = sizeBitmap.getWidth();
        int previewBitmapHeight = sizeBitmap.getHeight();

        float viewRectT = screenHeight * (scanFull ? 0 : 0.19f);
        float viewRectB = screenHeight * (scanFull ? 0.7f : 0.58f);

        // Maps screen rows to bitmap rows by treating the bitmap as centred vertically on the
        // screen; the subtraction and halving are integer operations, so an odd gap loses half a
        // pixel.
        float offset = (screenHeight - previewBitmapHeight) / 2;
        // Example: screenHeight 2000, bitmap height 1800 and scanFull false give viewRectT 380,
        // viewRectB 1160 and offset 100, so top is 280 and bottom 1060; with scanFull true, top is
        // -100 and is clamped to 0, and bottom is 1300.
        int top = (int) (viewRectT - offset);
        if (top < 0)
            top = 0;

        int bottom = (int) (viewRectB - offset);
        if (bottom > previewBitmapHeight)
            bottom = previewBitmapHeight;

        // Crop region in bitmap coordinates: width, height, top, bottom
        int[] cropRegion = HostActivity.cropBounds;
        // This is HostActivity's static array, written in place, so the crop below and every
        // reader of HostActivity.cropBounds see this capture's values.
        cropRegion[0] = previewBitmapWidth;
        cropRegion[1] = previewBitmapHeight;
        cropRegion[2] = top;
        cropRegion[3] = bottom;

        if (!scanFull && AppConfig.cropEnabled)
        {
            double[] cropRatios = HostActivity.cropParams;
            // Fractions of the bitmap height trimmed above and below, rounded up to two decimals:
            // in the example, 280/1800 gives 0.16, and 1 - 1060/1800 = 0.411 gives 0.42.
            cropRatios[0] = Math.ceil((double) top / previewBitmapHeight * 100) / 100;
            cropRatios[1] = Math.ceil((1 - (double) bottom / previewBitmapHeight) * 100) / 100;
            Log.d("IDG_Camera1Fragment", cropRatios[0] + " " + cropRatios[1]);
        }

        // An immutable ARGB_8888 copy of the whole frame, held apart from previewBitmap.
        photoBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Full-width band starting at row top, with a height of bottom - top, cut from the preview
        // frame.
        croppedBitmap = Bitmap.createBitmap(previewBitmap, 0, HostActivity.cropBounds[2], HostActivity.cropBounds[0], HostActivity.cropBounds[3] - HostActivity.cropBounds[2]);

        // The no-op preview callback is removed before the still capture begins.
        camera.setPreviewCallback(null);
        // Shutter and raw callbacks are null, so only the JPEG stage reaches
        // CapturePictureCallback, which is given this fragment.
        camera.takePicture(null, null, new CapturePictureCallback(this));
    }

    // Opens and configures the camera once the permission is held; when it is missing, this starts
    // a permission flow and returns, and the outcome arrives in onRequestPermissionsResult.
    public final void startCamera()
    {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, PermissionRationaleDialog explains first and
            // then makes the request itself with code 1.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
            {
                new PermissionRationaleDialog().show(getChildFragmentManager(), "dialog");
            }
            else
            {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
            return;
        }

        // A non-null camera is already open and configured, so repeated calls do nothing.
        if (camera == null)
        {
            // -1 means no camera with this facing exists; the same lookup runs again for the open
            // call.
            if (findCameraId(cameraFacing) == -1)
            {
                showFatalError(getResources().getString(StringRes.errorLoadCameraNull));
                return;
            }

            try
            {
                camera = Camera.open(findCameraId(cameraFacing));
            }
            catch (RuntimeException e)
            {
                // The camera is held by another app or cannot be reached.
                showFatalError(getResources().getString(StringRes.errorLoadCameraNull));
                return;
            }
            // Turns the preview a quarter turn for portrait display; this call does not rotate
            // picture data.
            camera.setDisplayOrientation(90);
            Camera.Parameters params = camera.getParameters();
            // Continuous-picture focus is applied only when the device lists it; otherwise the
            // default focus mode stays.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            //Choose preview size
            int vWidth = previewView.getWidth();
            int vHeight = previewView.getHeight();
            // Picks the largest supported preview size whose pixel area fits within the view's
            // area, without comparing aspect ratios. Example: a 1080×1920 view (2073600) accepts
            // 1920×1080 but not 2560×1440.
            int previewArea = vWidth * vHeight;

            Camera.Size tmpSize;
            int bestArea = 0;
            Camera.Size psize = null;
            List<Camera.Size> supportPreviewSizes = params.getSupportedPreviewSizes();
            for (int i = 0; i < supportPreviewSizes.size(); i++)
            {
                tmpSize = supportPreviewSizes.get(i);
                int tmpArea = tmpSize.width * tmpSize.height;
                if (tmpArea <= previewArea && tmpArea > bestArea)
                {
                    bestArea = tmpArea;
                    psize = supportPreviewSizes.get(i);
                }
            }

            params.setPreviewSize(psize.width, psize.height);

            //Choose picture size
            bestArea = 0;
            Camera.Size picSize = null;
            // 1920 x 1080
            int maxPicArea = 2073600;
            List<Camera.Size> supportPictureSizes = params.getSupportedPictureSizes();
            for (int i = 0; i < supportPictureSizes.size(); i++)
            {
                tmpSize = supportPictureSizes.get(i);
                int tmpArea = tmpSize.width * tmpSize.height;
                // Same rule as for the preview: the largest supported picture area that does not
                // exceed the cap.
                if (tmpArea <= maxPicArea && tmpArea > bestArea)
                {
                    bestArea = tmpArea;
                    picSize = supportPictureSizes.get(i);
                }
            }

            params.setPictureSize(picSize.width, picSize.height);

            // Focus, preview size and picture size are committed in one call, before any preview
            // starts.
            camera.setParameters(params);
            camera.setPreviewCallback(new Camera.PreviewCallback()
            {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera)
                {
                    // preview frames are not processed
                }
            });

            // The preview starts only when a surface already exists, and only after the parameters
            // are set, since the preview size cannot change while it runs. Otherwise
            // onSurfaceTextureAvailable calls this method again, but by then camera is non-null
            // and the whole block is skipped.
            if (previewView.getSurfaceTexture() != null)
            {
                try
                {
                    // A failure here is ignored, since no preview may be running yet.
                    camera.stopPreview();
                }
                catch (Exception ignored)
                {
                }
                try
                {
                    // Failures to attach the texture or start the preview are only logged, and
                    // camera stays non-null.
                    camera.setPreviewTexture(previewView.getSurfaceTexture());
                    camera.startPreview();
                }
                catch (Exception e)
                {
                    Log.d("IDG_Camera1Fragment", "Error starting camera preview: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Releasing and reopening reads the TextureView size again, so the preview size is chosen
        // anew for the new layout.
        releaseCamera();
        startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Code 1 is the one used by startCamera and PermissionRationaleDialog; other codes go to
        // the superclass.
        if (requestCode == 1)
        {
            // An empty result array, as when the request is interrupted, counts as a denial; the
            // error dialog's OK button finishes the activity.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                String text = getString(StringRes.permissionRationaleMessage);
                ErrorDialog dialog = new ErrorDialog();

                Bundle bundle = new Bundle();
                bundle.putString("message", text);

                dialog.setArguments(bundle);
                dialog.show(getChildFragmentManager(), "dialog");
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Follows the TextureView's surface lifecycle: availability opens the camera, and size changes
    // reset the view transform.
    public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener()
    {

        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height)
        {
            startCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height)
        {
            Matrix matrix = new Matrix();
            int vWidth = previewView.getWidth();
            int vHeight = previewView.getHeight();

            float[] source = {
                    0, 0,
                    vWidth, 0,
                    0, vHeight,
                    vWidth, vHeight
            };
            float[] target = {
                    0, vHeight,
                    0, 0,
                    vWidth, vHeight,
                    vWidth, 0
            };
            // Maps the corners (0,0)→(0,vHeight), (vWidth,0)→(0,0), (0,vHeight)→(vWidth,vHeight)
            // and (vWidth,vHeight)→(vWidth,0). The result is a quarter turn that moves the top
            // edge to the left, scaled so the turned image still fills vWidth × vHeight.
            matrix.setPolyToPoly(source, 0, target, 0, 4);
            previewView.setTransform(matrix);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture)
        {
            // Returning true lets the TextureView release the SurfaceTexture itself; the camera is
            // released separately in onPause.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture)
        {
        }
    };

    // Returns the index of the first camera whose facing matches, or -1 when none matches or the
    // device reports no cameras.
    @SuppressWarnings("deprecation")
    public final int findCameraId(int facing)
    {
        int cameraId = -1;
        int numberOfCams = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCams; i++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
            {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    // Stops the preview and clears the callback before release, then nulls the field so
    // startCamera will open and configure a fresh camera; does nothing when the camera is already
    // released.
    public final void releaseCamera()
    {
        if (camera != null)
        {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    // Shows the text from the "message" argument; its OK button finishes the activity captured
    // when the dialog was built.
    public static class ErrorDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final Activity activity = getActivity();

            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            activity.finish();
                        }
                    })
                    .create();
        }
    }

    public static class PermissionRationaleDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The dialog is shown through the camera fragment's child fragment manager, so the
            // parent is that fragment, and the request result goes back to its
            // onRequestPermissionsResult.
            final Fragment parentFragment = getParentFragment();
            return new AlertDialog.Builder(getActivity()).setMessage(StringRes.permissionRationaleMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            parentFragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel closes the activity; the null check covers a parent that is
                            // no longer attached.
                            Activity activity = parentFragment.getActivity();
                            if (activity != null)
                            {
                                activity.finish();
                            }
                        }
                    })
                    .create();
        }
    }
}
