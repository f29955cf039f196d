package app.listeners;

/**
 * Told once the card camera is ready and its preview size is known.
 */
public interface ResultReadyCallback {
    /**
     * Called only after the preview size is known, so layout work here can rely on it.
     */
    void onReady();
}
