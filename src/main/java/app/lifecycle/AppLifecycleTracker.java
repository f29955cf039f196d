package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts started activities across the whole process, so "Application Opened" fires on the first
 * start and "Application Backgrounded" when the last one stops.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static int activeCount;

    // Tasks queued while analytics is not yet available
    static List<Runnable> pendingTasks = new ArrayList<>();

    /**
     * Registration happens on the application context, so callbacks outlive the passed-in context.
     */
    AppLifecycleTracker(Context context) {
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    private static void trackOpened() {
        // The count changes whether or not analytics is enabled, so starts seen while disabled
        // are still counted; only the event needs analytics enabled.
        activeCount++;
        if (activeCount == 1 && Analytics.enabled) {
            Analytics.instance.track("Application Opened");
        }
    }

    private static void trackBackgrounded() {
        // Stops are counted like starts, whether or not analytics is enabled.
        activeCount--;
        if (activeCount == 0 && Analytics.enabled) {
            Analytics.instance.track("Application Backgrounded");
        }
    }

    static void register(Context context) {
        new AppLifecycleTracker(context);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Runnable task = () -> trackOpened();

        // Queues the update only when analytics is neither ready nor initializing; otherwise it
        // runs now and counts the start, tracking the event only if analytics is enabled.
        if (Analytics.instance == null && !Analytics.initializing) {
            pendingTasks.add(task);
        } else {
            task.run();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Runnable task = () -> trackBackgrounded();

        if (Analytics.instance == null && !Analytics.initializing) {
            pendingTasks.add(task);
        } else {
            task.run();
        }
    }
}
