// The face cameras of the stand-in device (DeviceStandIn): each pump hands the current image, as
// the front camera delivers it, to the face screen's camera, and a quarter second passes on the
// main looper (the stand-in camera gives four frames a second). Camera2 (Face3DCaptureFragment):
// the first pump gives its SurfaceView the window's surface (Robolectric's has none and never
// announces one); then a YUV_420_888 preview Image to its PreviewImageListener, and, when the
// screen has asked for a still, the JPEG picture to its still reader with the capture's result.
// Camera1 (FaceCaptureFragment): an NV21 preview frame to its preview callback.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.face.capture.Face3DCaptureFragment;
import app.face.capture.FaceCaptureFragment;
import app.face.capture.PreviewImageListener;
import idcard.rear.HostActivity;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

public final class FaceFrames {
  private static final Duration FRAME_INTERVAL = Duration.ofMillis(250);
  private static long timestamp;

  private FaceFrames() {}

  /** Hands one frame (or the asked-for still) to the current face camera; false when none runs. */
  public static boolean pump(Activity activity) {
    Bitmap image = DeviceStandIn.image();
    if (image == null || !(activity instanceof HostActivity)) {
      return false;
    }
    HostActivity host = (HostActivity) activity;
    Face3DCaptureFragment face = host.face3DCaptureFragment;
    if (face != null && face.isResumed() && face.cameraView != null && showSurface(face.cameraView)) {
      shadowOf(Looper.getMainLooper()).idle();
      return true;
    }
    if (face != null && face.isResumed() && face.previewReader != null && face.captureSession != null) {
      StillCaptureShadow session = Shadow.extract(face.captureSession);
      StillCaptureShadow.Still still = session.take();
      if (still != null) {
        takeStill(face, still, image);
      } else {
        ImageReader reader = face.previewReader;
        Image frame = DeviceStandIn.yuvFrame(image, new Size(reader.getWidth(), reader.getHeight()),
            (int) face.sensorRotation, face.mirrorScale < 0);
        PreviewImageListener listener = ReflectionHelpers.getField(reader, "mListener");
        face.previewHandler.post(() -> listener.onImage(frame));
        shadowOf(face.previewThread.getLooper()).idle();
      }
      shadowOf(Looper.getMainLooper()).idleFor(FRAME_INTERVAL);
      return true;
    }
    FaceCaptureFragment legacy = host.faceCaptureFragment;
    if (legacy != null && legacy.isResumed() && legacy.camera != null) {
      Camera.Size size = legacy.camera.getParameters().getPreviewSize();
      shadowOf(legacy.camera).invokePreviewCallback(nv21(DeviceStandIn.sensorView(
          image, new Size(size.width, size.height), (int) legacy.rotationDegrees, legacy.mirrorScale < 0)));
      shadowOf(Looper.getMainLooper()).idleFor(FRAME_INTERVAL);
      return true;
    }
    return false;
  }

  /**
   * Gives the view the window's surface, a valid one, and tells its callbacks that it was created;
   * false when it has it already.
   */
  private static boolean showSurface(SurfaceView view) {
    ShadowSurfaceView shadow = Shadow.extract(view);
    ShadowSurfaceView.FakeSurfaceHolder holder = shadow.getFakeSurfaceHolder();
    if (holder instanceof WindowSurface) {
      return false;
    }
    WindowSurface surface = new WindowSurface();
    ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", surface);
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      surface.addCallback(callback);
      // Only surfaceCreated is called; a real SurfaceView follows it with surfaceChanged and the
      // surface size.
      callback.surfaceCreated(surface);
    }
    return true;
  }

  /** A SurfaceView's holder with the window's surface, valid while the view shows. */
  static final class WindowSurface extends ShadowSurfaceView.FakeSurfaceHolder {
    private final Surface surface = new Surface() {
      @Override
      public boolean isValid() {
        // Always valid, even after release, unlike a real Surface, which turns invalid once
        // released.
        return true;
      }
    };

    @Override
    public Surface getSurface() {
      return surface;
    }
  }

  /** The camera takes the picture: the JPEG goes to the still reader, then the capture completes. */
  private static void takeStill(Face3DCaptureFragment face, StillCaptureShadow.Still still, Bitmap image) {
    ImageReader reader = face.stillImageReader;
    long at = ++timestamp;
    Bitmap raw = DeviceStandIn.sensorView(image, new Size(reader.getWidth(), reader.getHeight()),
        (int) face.sensorRotation, face.mirrorScale < 0);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    raw.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    StillReaderShadow shadow = Shadow.extract(reader);
    shadow.deliver(new JpegImage(raw.getWidth(), raw.getHeight(), ByteBuffer.wrap(jpeg.toByteArray()), at));
    ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
    face.imageReaderHandler.post(() -> listener.onImageAvailable(reader));
    shadowOf(face.imageReaderThread.getLooper()).idle();
    TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
        .set(CaptureResult.SENSOR_TIMESTAMP, at).build();
    still.handler.post(() -> still.callback.onCaptureCompleted(still.session, still.request, result));
    shadowOf(still.handler.getLooper()).idle();
  }

  /** NV21 (full-range BT.601: the Y plane, then interleaved V and U) of a picture. */
  static byte[] nv21(Bitmap raw) {
    int width = raw.getWidth();
    int height = raw.getHeight();
    int[] argb = new int[width * height];
    raw.getPixels(argb, 0, width, 0, 0, width, height);
    byte[] out = new byte[width * height * 3 / 2];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int c = argb[row * width + col];
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        out[row * width + col] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
        if (row % 2 == 0 && col % 2 == 0) {
          int at = width * height + (row / 2) * width + col;
          out[at] = (byte) clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
          out[at + 1] = (byte) clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
        }
      }
    }
    return out;
  }

  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }

  /** A JPEG Image, as a camera's JPEG reader gives it: one plane holding the whole file. */
  static final class JpegImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane plane;

    JpegImage(int width, int height, ByteBuffer data, long timestamp) {
      this.width = width;
      this.height = height;
      this.timestamp = timestamp;
      plane = new Plane() {
        @Override public int getRowStride() { return 0; }
        @Override public int getPixelStride() { return 0; }
        @Override public ByteBuffer getBuffer() { return data; }
      };
      mIsImageValid = true;
    }

    @Override public int getFormat() { return ImageFormat.JPEG; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
    /**
     * Planes stay readable after close; a real Image then throws IllegalStateException from
     * getPlanes.
     */
    @Override public void close() { mIsImageValid = false; }
    boolean isOpen() { return mIsImageValid; }
  }
}
