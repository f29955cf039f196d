package app.listeners;

/**
 * Told when the portrait screen's switch-camera button is tapped.
 */
public interface ClickHandler {
    /**
     * Called once for each tap of the switch-camera button.
     */
    void onSwitchCamera();
}
