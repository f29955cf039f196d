// Stand-in for the analytics client that AppLifecycleTracker reports to (the real client is not
// served by any registry): the client instance, its switches, and the events it was asked to track.
package app.lifecycle;

import java.util.ArrayList;
import java.util.List;

public final class Analytics {
    /** The client; null until the host app sets one up. */
    public static Analytics instance;
    /** Whether lifecycle events are tracked. */
    public static boolean enabled;
    /** Whether the client is being set up. */
    public static boolean initializing;

    /** The tracked events, in order. */
    public final List<String> events = new ArrayList<>();

    public void track(String event) {
        events.add(event);
    }
}
