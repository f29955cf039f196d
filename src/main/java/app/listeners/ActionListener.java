package app.listeners;

/**
 * Told when the help screen's container is tapped, so the capture can start.
 */
public interface ActionListener {
    /**
     * Called on each tap of the help screen's container, so it may be called more than once.
     */
    void onAction();
}
