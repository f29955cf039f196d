package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import launcher.DeviceStandIn;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do as the person using the app: tap, and let the camera run. */
public final class Screens {
  private Screens() {}

  /** Taps the view with that id in the dialog that shows, else on the screen; a person takes over a second between taps. */
  public static void tap(Activity activity, int id) {
    // The clock is moved past one second first, so each tap is spaced like a person's.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The dialog is tried first, since the activity behind it may hold a view with the same id.
    if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
      assertTrue(dialog.findViewById(id).performClick());
    } else {
      assertTrue(activity.findViewById(id).performClick());
    }
    // Runs whatever the click posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Hands camera frames and runs the main looper until the condition holds. */
  public static void until(Activity activity, BooleanSupplier condition) {
    // At most 1000 rounds with a 10 ms sleep each, over ten seconds in all, before the test fails.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      DeviceStandIn.pump(activity);
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue("timed out", condition.getAsBoolean());
  }
}
