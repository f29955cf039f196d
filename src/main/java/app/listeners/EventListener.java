package app.listeners;

/**
 * Receives the paths of the captured near portrait, far portrait and 3D scan.
 */
public interface EventListener {
    void onEvent(String nearPortrait, String farPortrait, String scan3dPortrait);
}
