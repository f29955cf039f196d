// Stand-in for the camera behind the QR screen (ScanFragment's dm7 scanner view, Camera1): each
// pump hands the image the device shows, as an NV21 preview frame in the sensor's orientation, to
// the preview callback the scanner has waiting on its camera (Robolectric's ShadowCamera).
package launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import app.camera.ScanFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import idcard.rear.HostActivity;
import java.util.ArrayList;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public final class QrFrames {
  private static CameraPreview surfaced;

  private QrFrames() {}

  /** Hands one preview frame to the QR screen's camera; false when no preview is running. */
  public static boolean pump(Activity activity) {
    Bitmap image = DeviceStandIn.image();
    if (image == null || !(activity instanceof HostActivity)) {
      return false;
    }
    ScanFragment scan = ((HostActivity) activity).scanFragment;
    if (scan == null || !scan.isResumed() || scan.scannerView == null) {
      return false;
    }
    // The scanner opens its camera on a thread of its own and keeps it here.
    CameraWrapper wrapper = ReflectionHelpers.getField(scan.scannerView, "mCameraWrapper");
    if (wrapper == null) {
      return false;
    }
    // The display makes the preview's surface once it is laid out, and the preview starts on it
    // (Robolectric's holder has no Surface, so its surfaceChanged would stop there): then the
    // scanner waits for a frame.
    CameraPreview preview = find(scan.scannerView);
    if (preview != null && preview != surfaced && preview.getWidth() > 0) {
      surfaced = preview;
      ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
      for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
        callback.surfaceCreated(holder);
      }
      preview.showCameraPreview();
    }
    ShadowCamera camera = Shadow.extract(wrapper.mCamera);
    if (!camera.isPreviewing()) {
      return false;
    }
    Camera.Size size = wrapper.mCamera.getParameters().getPreviewSize();
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(wrapper.mCameraId, info);
    Bitmap raw = DeviceStandIn.sensorView(image, new Size(size.width, size.height), info.orientation,
        info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    camera.invokePreviewCallback(nv21(raw));
    return true;
  }

  private static CameraPreview find(View view) {
    if (view instanceof CameraPreview) {
      return (CameraPreview) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        CameraPreview found = find(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** NV21 (full-range BT.601): the Y plane, then interleaved V and U at half resolution. */
  static byte[] nv21(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] argb = new int[width * height];
    bitmap.getPixels(argb, 0, width, 0, 0, width, height);
    byte[] data = new byte[width * height * 3 / 2];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int c = argb[row * width + col];
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        data[row * width + col] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
        if (row % 2 == 0 && col % 2 == 0) {
          int at = width * height + (row / 2) * width + col;
          data[at] = (byte) clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
          data[at + 1] = (byte) clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
        }
      }
    }
    return data;
  }

  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }

  /** A 360x640 picture of a QR code holding text, as the card's code seen in the scan frame. */
  public static Bitmap code(String text) {
    BitMatrix matrix;
    try {
      matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    } catch (WriterException e) {
      throw new IllegalArgumentException(e);
    }
    Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(200, 200, 200));
    for (int y = 0; y < 200; y++) {
      for (int x = 0; x < 200; x++) {
        bitmap.setPixel(80 + x, 220 + y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
      }
    }
    return bitmap;
  }
}
