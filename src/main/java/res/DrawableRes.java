package res;

import vn.com.norbenor.app.R;

/** The app's R.drawable entries under the names the code uses. */
public final class DrawableRes {
    /**
     * These are drawable resource ids; pass them to setImageResource or ContextCompat.getDrawable,
     * never use one as a color.
     */
    public static final int bgButtonEnabled = R.drawable.bg_button_enabled;
    public static final int defaultGuideIcon = R.drawable.default_guide_icon;
    public static final int icFailure = R.drawable.ic_failure;
    public static final int icSuccess = R.drawable.ic_success;
    public static final int icVolumeOff = R.drawable.ic_volume_off;
    public static final int icVolumeOn = R.drawable.ic_volume_on;
}
