// The launcher: does the host's part and no more. It boots MyApplication and MainActivity under
// Robolectric (the launch intent carries -Ddata=URI when given), starts what the app starts,
// hands results back to the caller, and runs the steps of the script named by -Dscript=FILE:
//   call CHANNEL METHOD [JSON]   the Dart side calls; prints the reply
//   start ACTIVITY [JSON]        the current activity starts ACTIVITY for a result, with the
//                                JSON object's values as extras; the result is printed
//   camera IMAGE                 the camera shows this image file from now on (DeviceStandIn)
//   tap ID                       clicks the view with that resource id (dialog first, then screen)
//   back                         presses back (on the dialog that shows, else on the activity)
//   wait                         runs the loopers and the background work until idle
//   show                         prints the current activity, its fragments and the visible texts
// The verification server stand-in runs on a free loopback port and IdApi.baseUrl points at it.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import io.flutter.plugin.common.DartSide;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import server.VerificationServer;
import vn.com.norbenor.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  /** The running activities, the current one first, with the request code they were started for. */
  private final Deque<Running> stack = new ArrayDeque<>();
  private final List<DartSide.Reply> pending = new ArrayList<>();

  private static final class Running {
    final ActivityController<? extends Activity> controller;
    final int requestCode;

    Running(ActivityController<? extends Activity> controller, int requestCode) {
      this.controller = controller;
      this.requestCode = requestCode;
    }

    Activity activity() {
      return controller.get();
    }
  }

  /** The replies of the script's calls, in order. */
  public final List<DartSide.Reply> replies = new ArrayList<>();
  public VerificationServer server;

  @Test
  public void run() throws Exception {
    boot(System.getProperty("data"));
    for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
      step(line);
    }
    server.stop();
  }

  /** Starts the server stand-in, the device and the app (MainActivity, with an optional data URI). */
  public void boot(String data) throws Exception {
    server = VerificationServer.start(0);
    idcard.api.IdApi.baseUrl = server.baseUrl();
    System.out.println("verification server stand-in at " + server.baseUrl());
    DeviceStandIn.install();
    Intent launch = new Intent(Intent.ACTION_MAIN);
    if (data != null && !data.isEmpty()) {
      launch.setData(Uri.parse(data));
    }
    stack.push(new Running(Robolectric.buildActivity(MainActivity.class, launch).setup(), -1));
    settle();
  }

  /** Runs one line of a script. */
  public void step(String line) throws Exception {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) {
      return;
    }
    System.out.println("> " + line);
    step(line.split("\\s+", 4));
    settle();
  }

  /** The current activity. */
  public Activity current() {
    return stack.peek().activity();
  }

  private void step(String[] words) throws Exception {
    switch (words[0]) {
      case "call":
        Object arguments = words.length > 3 ? new JSONObject(words[3]) : null;
        DartSide.Reply reply = DartSide.call(words[1], words[2], arguments);
        replies.add(reply);
        if (reply.isAnswered()) {
          System.out.println("  reply: " + reply);
        } else {
          System.out.println("  reply: none yet");
          pending.add(reply);
        }
        break;
      case "start":
        startActivity(words[1], words.length > 2 ? new JSONObject(line(words, 2)) : new JSONObject());
        break;
      case "camera":
        DeviceStandIn.show(words[1]);
        break;
      case "tap":
        // A person takes more than a second between two taps.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        tap(words[1]);
        break;
      case "back":
        Dialog dialog = showingDialog();
        if (dialog != null) {
          dialog.onBackPressed();
        } else {
          stack.peek().activity().onBackPressed();
        }
        break;
      case "wait":
        waitUntilIdle();
        break;
      case "show":
        show();
        break;
      default:
        System.out.println("  unknown step");
    }
  }

  private static String line(String[] words, int from) {
    return String.join(" ", java.util.Arrays.copyOfRange(words, from, words.length));
  }

  private void startActivity(String name, JSONObject extras) throws Exception {
    String className = name.contains(".") ? name : "com.telviren.idg.sdk.activity." + name;
    Activity current = stack.peek().activity();
    Intent intent = new Intent(current, Class.forName(className));
    for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = extras.get(key);
      if (value instanceof Boolean) {
        intent.putExtra(key, (Boolean) value);
      } else if (value instanceof Integer) {
        intent.putExtra(key, (Integer) value);
      } else {
        intent.putExtra(key, String.valueOf(value));
      }
    }
    current.startActivityForResult(intent, 7);
  }

  private Dialog showingDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private void tap(String idName) {
    Activity activity = stack.peek().activity();
    int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
    Dialog dialog = showingDialog();
    View view = dialog != null && dialog.getWindow() != null
        ? dialog.getWindow().getDecorView().findViewById(id) : null;
    if (view == null) {
      view = activity.findViewById(id);
    }
    if (view == null) {
      System.out.println("  no view " + idName);
    } else {
      // performClick clicks a disabled view too, which a real tap would not.
      System.out.println("  clicked " + idName + ": " + view.performClick());
    }
  }

  /** Runs the main looper, launches started activities and returns results, until nothing moves. */
  private void settle() {
    boolean moved = true;
    while (moved) {
      shadowOf(Looper.getMainLooper()).idle();
      moved = launchStarted() | returnResults();
    }
    for (DartSide.Reply reply : new ArrayList<>(pending)) {
      if (reply.isAnswered()) {
        System.out.println("  reply: " + reply);
        pending.remove(reply);
      }
    }
  }

  private boolean launchStarted() {
    for (Running running : new ArrayList<>(stack)) {
      ShadowActivity.IntentForResult started =
          shadowOf(running.activity()).getNextStartedActivityForResult();
      if (started == null) {
        continue;
      }
      Intent intent = started.intent;
      // An intent without a component is dropped; Android would resolve it through intent filters
      // and may open another app.
      if (intent.getComponent() == null) {
        System.out.println("  started, no activity of this app takes it: " + intent.toUri(0));
        return true;
      }
      try {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
            (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("  started " + type.getSimpleName());
        // The caller stays resumed while this activity runs; Android would pause it before
        // starting this one.
        stack.push(new Running(Robolectric.buildActivity(type, intent).setup(), started.requestCode));
      } catch (ClassNotFoundException e) {
        System.out.println("  started, unknown activity: " + intent.getComponent());
      }
      return true;
    }
    return false;
  }

  private boolean returnResults() {
    Running top = stack.peek();
    if (top == null || stack.size() < 2 || !top.activity().isFinishing()) {
      return false;
    }
    stack.pop();
    ShadowActivity finished = shadowOf(top.activity());
    // The finished activity is destroyed here before its caller resumes; Android stops and
    // destroys it only after the caller's onResume.
    top.controller.pause().stop().destroy();
    System.out.println("  finished " + top.activity().getClass().getSimpleName()
        + " with result " + finished.getResultCode());
    Intent result = finished.getResultIntent();
    if (result != null && result.getExtras() != null) {
      for (String key : new java.util.TreeSet<>(result.getExtras().keySet())) {
        System.out.println("    " + key + " = " + result.getExtras().get(key));
      }
    }
    Running caller = stack.peek();
    if (top.requestCode >= 0) {
      Intent started = new Intent(top.activity().getIntent());
      shadowOf(caller.activity()).receiveResult(
          started, finished.getResultCode(), finished.getResultIntent());
    }
    caller.controller.resume();
    return true;
  }

  private void waitUntilIdle() throws InterruptedException {
    long quietSince = System.currentTimeMillis();
    long deadline = quietSince + 30_000;
    int frames = 0;
    while (System.currentTimeMillis() < deadline) {
      BackgroundWork.finish(stack.peek().activity());
      boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
          | (frames++ < 5 && DeviceStandIn.pump(stack.peek().activity()));
      settle();
      if (busy) {
        quietSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - quietSince > 500) {
        return;
      }
      Thread.sleep(20);
    }
  }

  private void show() {
    Activity activity = stack.peek().activity();
    System.out.println("  activity: " + activity.getClass().getName());
    if (activity instanceof FragmentActivity) {
      for (Fragment fragment :
          ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
        System.out.println("  fragment: " + fragment.getClass().getName());
      }
    }
    printTexts(activity.getWindow().getDecorView());
    Dialog dialog = showingDialog();
    if (dialog != null && dialog.getWindow() != null) {
      System.out.println("  dialog:");
      printTexts(dialog.getWindow().getDecorView());
    }
  }

  private void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  text: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
