package app.camera;

import static testing.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.TextView;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.activity.VnptRearActivity;
import config.CaptureMode;
import idcard.rear.HostActivity;
import java.util.function.BooleanSupplier;
import launcher.DeviceStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class CardCameraTest {
  /**
   * Paths are relative to the test's working directory.
   */
  static final Bitmap CARD = BitmapFactory.decodeFile("run/card_front.png");
  static final Bitmap BLANK = BitmapFactory.decodeFile("run/blank.png");

  @Before
  public void device() {
    DeviceStandIn.install();
  }

  /**
   * Returns only once the camera fragment has a frame handler, so frames pumped afterwards are
   * processed.
   */
  static <T extends HostActivity> T start(Class<T> type) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("IS_SHOW_TUTORIAL", false)
        .putExtra("TYPE_VALIDATE_DOCUMENT", CaptureMode.Advance.getCode());
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    waitFor(() -> activity.cameraFragment3.frameHandler != null);
    return activity;
  }

  /** Runs the main looper and lets the camera and capture threads work until the condition holds. */
  static void waitFor(BooleanSupplier condition) {
    // At most 500 rounds of 10 ms, about five seconds, before the check fails with "timed out".
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt fails the test instead of being swallowed mid-wait.
        throw new AssertionError(e);
      }
    }
    // One last idle runs whatever the final round posted to the main thread before the condition
    // is judged.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", condition.getAsBoolean());
  }

  @Test
  public void frontCaptureReportsTheCheckAndHandsOnBothImages() {
    VnptIdentityActivity activity = start(VnptIdentityActivity.class);
    FrontCaptureFragment front = activity.frontFragment;
    TextView message = activity.findViewById(IdRes.messageText);

    DeviceStandIn.show(CARD);
    DeviceStandIn.pump(activity);
    // The verdict text is set by a main-thread post, so the looper must run before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(StringRes.cardReady), message.getText().toString());
    DeviceStandIn.show(BLANK);
    DeviceStandIn.pump(activity);
    shadowOf(Looper.getMainLooper()).idle();
    // No card: the check does not pass, and the screen says so.
    assertEquals(activity.getString(StringRes.checkFailed), message.getText().toString());

    DeviceStandIn.show(CARD);
    DeviceStandIn.pump(activity);
    tap(activity, IdRes.flipIcon);
    waitFor(() -> front.fullBitmap != null);
    // The crop bounds are those of the upright 720 x 1280 frame and its guide band.
    int[] bounds = HostActivity.cropBounds;
    assertEquals(720, bounds[0]);
    assertEquals(1280, bounds[1]);
    // The guide band is a non-empty row range inside the 1280-row frame.
    assertTrue(bounds[2] < bounds[3] && bounds[3] <= 1280);
    assertEquals(720, front.fullBitmap.getWidth());
    // The preview is the band cut from the full frame, so its height is the band's.
    assertEquals(bounds[3] - bounds[2], front.previewBitmap.getHeight());

    Bitmap[] handed = new Bitmap[2];
    // Set before the tap. The images are checked right after it, so the handoff has to happen
    // within the tap.
    front.captureListener = (full, preview) -> {
      handed[0] = full;
      handed[1] = preview;
    };
    tap(activity, IdRes.captureButton);
    assertNotNull(handed[0]);
    assertArrayEquals(new int[] {720, 1280}, new int[] {handed[0].getWidth(), handed[0].getHeight()});
    assertEquals(front.previewBitmap.getHeight(), handed[1].getHeight());
  }

  @Test
  public void rearScreenHandsItsImagesToTheCardScanScreen() {
    VnptRearActivity activity = start(VnptRearActivity.class);
    DeviceStandIn.show(BitmapFactory.decodeFile("run/card_back.png"));
    DeviceStandIn.pump(activity);
    tap(activity, IdRes.upload);
    waitFor(() -> activity.cardScanFragment.fullBitmap != null);
    assertEquals(720, activity.cardScanFragment.fullBitmap.getWidth());
  }
}
