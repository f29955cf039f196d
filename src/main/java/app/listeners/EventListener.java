package app.listeners;

/**
 * Receives an event name with its id and source.
 */
public interface EventListener {
    void onEvent(String event, String id, String source);
}
