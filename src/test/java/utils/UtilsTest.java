package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Looper;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaCodec;
import video.VideoWriter;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void savedBitmapIsFoundUnderItsNameWithTheSamePixels() {
    Bitmap bitmap = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(40, 120, 200));
    String path = FileUtils.saveBitmap(context, bitmap, "front");
    assertEquals(FileUtils.getImagePath(context, "front"), path);
    Bitmap read = BitmapFactory.decodeFile(path);
    assertEquals(32, read.getWidth());
    int pixel = read.getPixel(10, 5);
    // Two units of slack per channel, so a lossy encoding of the saved file still passes.
    assertTrue(Math.abs(Color.red(pixel) - 40) <= 2 && Math.abs(Color.green(pixel) - 120) <= 2
        && Math.abs(Color.blue(pixel) - 200) <= 2);
  }

  @Test
  public void emptyChecksTakeNullRecycledAndBlank() {
    Bitmap good = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    Bitmap recycled = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    // A recycled bitmap counts as empty, just like null.
    recycled.recycle();
    assertTrue(AppUtils.isBitmapEmpty(null));
    assertTrue(AppUtils.isBitmapEmpty(recycled));
    assertFalse(AppUtils.isBitmapEmpty(good));
    assertTrue(AppUtils.isAnyBitmapEmpty(good, recycled));
    assertTrue(AppUtils.isAnyBitmapEmpty(null, good));
    assertFalse(AppUtils.isAnyBitmapEmpty(good, good));

    assertTrue(AppUtils.isEmpty(null));
    assertTrue(AppUtils.isEmpty("  "));
    assertFalse(AppUtils.isEmpty("x"));
  }

  /** A YUV_420_888 image with one luma value and one chroma pair, cropped to its right half. */
  static final class FlatYuvImage extends Image {
    private final Plane[] planes;

    FlatYuvImage(int width, int height, int luma, int u, int v) {
      // The chroma planes have pixel stride 2 and half the luma size. For 8 by 4 that is 32 luma
      // bytes and 16 bytes each for U and V.
      planes = new Plane[] {plane(width, 1, width * height, luma),
          plane(width, 2, width * height / 2, u), plane(width, 2, width * height / 2, v)};
      // Android's Image throws from its crop-rect methods while mIsImageValid is false.
      mIsImageValid = true;
      // Crops to the right half, columns 4 to 7.
      setCropRect(new Rect(width / 2, 0, width, height));
    }

    private static Plane plane(int rowStride, int pixelStride, int size, int value) {
      ByteBuffer buffer = ByteBuffer.allocate(size);
      for (int i = 0; i < size; i++) buffer.put(i, (byte) value);
      return new Plane() {
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
      };
    }

    @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
    /**
     * The size is fixed at 8 by 4 whatever the constructor gets, so build it only with 8 and 4.
     */
    @Override public int getWidth() { return 8; }
    @Override public int getHeight() { return 4; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() {}
  }

  @Test
  public void yuvToRgbConverterConvertsWithinTheCropRect() {
    Bitmap out = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
    out.eraseColor(Color.BLACK);
    // Y 128, U 128, V 228 is a strong red: R = 128 + 1.402 * 100.
    new YuvToRgbConverter(context).convert(new FlatYuvImage(8, 4, 128, 128, 228), out);
    // R is 268 before it is clamped to 255. G = 128 - 0.714 * 100 rounds to 57, and B stays 128
    // because U is 128. The crop's four columns land in output columns 0 to 3.
    assertEquals(Color.rgb(255, 57, 128), out.getPixel(0, 0));
    assertEquals(Color.rgb(255, 57, 128), out.getPixel(3, 3));
    // Only the crop (4 columns) was written.
    assertEquals(Color.BLACK, out.getPixel(4, 0));
  }

  @Test
  public void mirroredQuarterTurnGivesTransverseAndItsMatrix() {
    assertEquals(ExifInterface.ORIENTATION_TRANSVERSE, RotationUtils.computeRotation(270, true));
    assertEquals(ExifInterface.ORIENTATION_ROTATE_270, RotationUtils.computeRotation(270, false));
    Matrix matrix = RotationUtils.getRotationMatrix(ExifInterface.ORIENTATION_TRANSVERSE);
    float[] point = {1, 0};
    matrix.mapPoints(point);
    // Turned a quarter anticlockwise, (1, 0) goes to (0, -1); the mirror then keeps x at 0.
    assertEquals(0f, point[0], 1e-5);
    assertEquals(-1f, point[1], 1e-5);
  }

  @Test
  public void videoWriterEncodesTheFramesAndCallsBackOnce() throws Exception {
    AtomicInteger encoded = new AtomicInteger();
    // Each buffer holds one 64 by 64 YUV 4:2:0 frame: 64 * 64 * 3 / 2 = 6144 bytes. The encoder
    // copies input to output and counts frames.
    ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 64 * 3 / 2, 64 * 64 * 3 / 2,
        (in, out) -> {
          encoded.incrementAndGet();
          out.put(in);
        }));
    File file = new File(context.getFilesDir(), "video.mp4");
    VideoWriter writer = new VideoWriter();
    writer.outputPath = file.getAbsolutePath();
    writer.width = 64;
    writer.height = 64;
    AtomicInteger calls = new AtomicInteger();
    writer.listener = calls::incrementAndGet;
    writer.start();
    Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    for (int i = 0; i < 3; i++) {
      frame.eraseColor(Color.rgb(80 * i, 50, 50));
      // The third frame is marked last before it is added, and the listener is expected to be
      // called exactly once after that.
      if (i == 2) writer.state = VideoWriter.STATE_LAST_FRAME;
      writer.addFrame(frame);
    }
    // Waits up to 200 * 20 ms = 4 s, idling the main looper each round so callbacks posted there
    // can run.
    for (int i = 0; i < 200 && calls.get() == 0; i++) {
      Thread.sleep(20);
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(1, calls.get());
    assertTrue(encoded.get() >= 3);
    assertNotNull(file);
    // At least three raw frames' worth of bytes: 3 * 6144 = 18432.
    assertTrue(file.length() >= 3 * 64 * 64 * 3 / 2);
  }
}
