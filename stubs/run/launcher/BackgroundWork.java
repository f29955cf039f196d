// The launcher's part in a screen's background work: HostActivity runs its uploads and checks on
// its own HandlerThread (HostActivity.handler), which the main looper knows nothing of.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;
import idcard.rear.HostActivity;

public final class BackgroundWork {
  private BackgroundWork() {}

  /** Runs the work posted to the screen's background thread to its end (waits for it). */
  public static void finish(Activity activity) {
    if (activity instanceof HostActivity) {
      HandlerThread thread = ((HostActivity) activity).backgroundThread;
      if (thread != null && thread.isAlive()) {
        shadowOf(thread.getLooper()).idle();
      }
    }
  }
}
