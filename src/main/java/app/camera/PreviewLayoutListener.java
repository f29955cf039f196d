package app.camera;

import android.view.ViewTreeObserver;

/**
 * Reports the camera controls' on-screen bounds to the card overlay once layout is complete.
 */
public class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CardScanFragment owner;

    public PreviewLayoutListener(CardScanFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first so the bounds are sent only once, not on every later
        // layout pass.
        this.owner.cameraPreviewControls.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int[] location = new int[2];

        // Screen coordinates are used so the overlay lines up no matter which parent the view
        // sits in.
        this.owner.cameraPreviewControls.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int width = this.owner.cameraPreviewControls.getMeasuredWidth();
        int height = this.owner.cameraPreviewControls.getMeasuredHeight();

        if(owner.getHostActivity() != null){
            this.owner.getHostActivity().cameraFragment3.setCardBounds(x, y, width, height);
        }
    }
}
