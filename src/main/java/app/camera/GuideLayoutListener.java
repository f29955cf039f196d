/*
 * Global layout listener that reports the card frame's screen position and measured size to
 * cameraFragment3 through setCardBounds. It stays registered, so the bounds are sent again after
 * every layout pass.
 */
package app.camera;

import android.view.ViewTreeObserver;

public class GuideLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final FrontCaptureFragment fragment;

    public GuideLayoutListener(FrontCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // The listener outlives the fragment's views, which are cleared when it is replaced.
        if (this.fragment.cardFrame == null) return;

        int[] location = new int[2];

        // location[0] receives x and location[1] receives y in screen pixels; width and height are
        // the last measured values.
        this.fragment.cardFrame.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int width = this.fragment.cardFrame.getMeasuredWidth();
        int height = this.fragment.cardFrame.getMeasuredHeight();

        if(fragment.getHostActivity() != null){
            this.fragment.getHostActivity().cameraFragment3.setCardBounds(x, y, width, height);
        }
    }
}
