package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.robolectric.RuntimeEnvironment;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Checks that opened and backgrounded events follow the count of started activities, and that they
 * queue while no client can take them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTrackerTest {
  @After
  public void reset() throws Exception {
    // Analytics state is static too, so every field the tests set is reset.
    Analytics.instance = null;
    Analytics.enabled = false;
    Analytics.initializing = false;
    AppLifecycleTracker.pendingTasks.clear();
    // The count is static and outlives each test in the Robolectric sandbox.
    java.lang.reflect.Field count = AppLifecycleTracker.class.getDeclaredField("activeCount");
    count.setAccessible(true);
    count.setInt(null, 0);
  }

  @Test
  public void firstStartOpensAndLastStopBackgrounds() {
    Analytics.instance = new Analytics();
    Analytics.enabled = true;
    AppLifecycleTracker.register(RuntimeEnvironment.getApplication());

    ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
    ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
    first.pause().stop();
    // The first stop leaves one activity started, so only the second backgrounds the app.
    second.pause().stop();

    assertEquals(Arrays.asList("Application Opened", "Application Backgrounded"),
        Analytics.instance.events);
  }

  @Test
  public void eventsQueueWhileThereIsNoClient() {
    AppLifecycleTracker.register(RuntimeEnvironment.getApplication());
    Robolectric.buildActivity(Activity.class).setup().pause().stop();
    // With no client, both the open and the background events wait in the queue.
    assertEquals(2, AppLifecycleTracker.pendingTasks.size());

    Analytics.initializing = true;
    Analytics.enabled = true;
    Analytics.instance = new Analytics();
    // While the client is initializing, the queue is kept, yet the new open event goes straight to
    // the instance.
    Robolectric.buildActivity(Activity.class).setup();
    assertTrue(AppLifecycleTracker.pendingTasks.size() == 2);
    assertEquals(Arrays.asList("Application Opened"), Analytics.instance.events);
  }

  @Test
  public void enablingWhileAnActivityIsStartedKeepsTheCount() {
    Analytics.instance = new Analytics();
    AppLifecycleTracker.register(RuntimeEnvironment.getApplication());
    ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
    // The start was counted before events were enabled, so the stop below still sees the last
    // activity leave.
    Analytics.enabled = true;
    first.pause().stop();
    Robolectric.buildActivity(Activity.class).setup().pause().stop();
    assertEquals(Arrays.asList("Application Backgrounded", "Application Opened",
        "Application Backgrounded"), Analytics.instance.events);
  }
}
