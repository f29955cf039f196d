// Stand-in for the phone, a device: its ANDROID_ID, the camera permission that the person grants,
// and its cameras: Robolectric's camera shadows get a back and a front camera, and the frames come
// from the image file that the run names. Each pump hands the current
// image, as the camera would deliver it, to the camera the current screen runs: a YUV_420_888
// Image to the Camera2 card camera's frame handler.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.util.Size;
import app.camera.CameraFragment3;
import idcard.rear.HostActivity;
import java.nio.ByteBuffer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public final class DeviceStandIn {
  private static Bitmap image;

  private DeviceStandIn() {}

  /**
   * Sets the device id, grants the camera and adds camera "0" (back, sensor at 90 degrees) and "1"
   * (front, 270) for Camera2 and Camera1.
   */
  public static void install() {
    android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d684");
    android.provider.Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
        android.provider.Settings.System.SCREEN_BRIGHTNESS, 128);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CAMERA_SERVICE);
    addCamera(manager, "0", CameraCharacteristics.LENS_FACING_BACK, 90);
    addCamera(manager, "1", CameraCharacteristics.LENS_FACING_FRONT, 270);
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    back.orientation = 90;
    ShadowCamera.addCameraInfo(0, back);
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    ShadowCamera.addCameraInfo(1, front);
  }

  private static void addCamera(CameraManager manager, String id, int facing, int orientation) {
    try {
      if (java.util.Arrays.asList(manager.getCameraIdList()).contains(id)) {
        return;
      }
    } catch (android.hardware.camera2.CameraAccessException e) {
      throw new IllegalStateException(e);
    }
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
    // Preview sizes, as a real camera lists them.
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 960))
            .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
    shadowOf(manager).addCamera(id, characteristics);
  }

  /** The camera shows this image file from now on. */
  public static void show(String path) {
    image = BitmapFactory.decodeFile(path);
    if (image == null) {
      throw new IllegalArgumentException("not an image: " + path);
    }
  }

  public static void show(Bitmap bitmap) {
    image = bitmap;
  }

  public static Bitmap image() {
    return image;
  }

  /** Hands one frame to the camera of the current screen; false when no camera takes one. */
  public static boolean pump(Activity activity) {
    if (image == null || !(activity instanceof HostActivity)) {
      return false;
    }
    if (FaceFrames.pump(activity)) {
      return true;
    }
    if (QrFrames.pump(activity)) {
      return true;
    }
    CameraFragment3 card = ((HostActivity) activity).cameraFragment3;
    if (card != null && card.frameHandler != null && card.frameSize != null && card.capturing) {
      Image frame = yuvFrame(image, card.frameSize, card.sensorOrientation, card.mirrorFactor < 0);
      card.cameraHandler.post(() -> card.frameHandler.onImage(frame));
      shadowOf(card.cameraThread.getLooper()).idle();
      shadowOf(card.processThread.getLooper()).idle();
      return true;
    }
    return false;
  }

  /** The upright picture as the sensor sees it: turned back by its orientation, at the frame size. */
  static Bitmap sensorView(Bitmap upright, Size size, int sensorOrientation, boolean mirrored) {
    Matrix matrix = new Matrix();
    if (mirrored) {
      matrix.postScale(-1, 1);
    }
    matrix.postRotate(-sensorOrientation);
    Bitmap turned = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, true);
    return Bitmap.createScaledBitmap(turned, size.getWidth(), size.getHeight(), true);
  }

  /** A YUV_420_888 frame (full-range BT.601, planar chroma) of the upright picture. */
  public static Image yuvFrame(Bitmap upright, Size size, int sensorOrientation, boolean mirrored) {
    Bitmap raw = sensorView(upright, size, sensorOrientation, mirrored);
    int width = size.getWidth();
    int height = size.getHeight();
    int[] argb = new int[width * height];
    raw.getPixels(argb, 0, width, 0, 0, width, height);
    ByteBuffer y = ByteBuffer.allocate(width * height);
    ByteBuffer u = ByteBuffer.allocate(width * height / 4);
    ByteBuffer v = ByteBuffer.allocate(width * height / 4);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int c = argb[row * width + col];
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        y.put(row * width + col, (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b));
        if (row % 2 == 0 && col % 2 == 0) {
          int at = (row / 2) * (width / 2) + col / 2;
          u.put(at, (byte) clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128));
          v.put(at, (byte) clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128));
        }
      }
    }
    return new YuvImage(width, height, new ByteBuffer[] {y, u, v}, new int[] {width, width / 2, width / 2});
  }

  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }

  /** An Image over three planes, as a camera's YUV_420_888 reader gives it. */
  static final class YuvImage extends Image {
    private final int width;
    private final int height;
    private final Plane[] planes;

    YuvImage(int width, int height, ByteBuffer[] buffers, int[] rowStrides) {
      this.width = width;
      this.height = height;
      planes = new Plane[3];
      for (int i = 0; i < 3; i++) {
        ByteBuffer buffer = buffers[i];
        int rowStride = rowStrides[i];
        planes[i] = new Plane() {
          @Override public int getRowStride() { return rowStride; }
          @Override public int getPixelStride() { return 1; }
          @Override public ByteBuffer getBuffer() { return buffer; }
        };
      }
      mIsImageValid = true;
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    /**
     * Gives a new value on each call, unlike a real Image, whose timestamp stays that of its
     * frame.
     */
    @Override public long getTimestamp() { return System.nanoTime(); }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    /**
     * Planes stay readable after close, unlike a real Image, whose getPlanes then throws
     * IllegalStateException.
     */
    @Override public void close() { mIsImageValid = false; }
  }
}
