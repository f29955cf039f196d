package res;

import vn.com.norbenor.app.R;

/** The app's R.drawable entries under the names the code uses. */
public final class DrawableResources {
    public static final int defaultGuideIcon = R.drawable.default_guide_icon;
}
