package res;

import vn.com.norbenor.app.R;

/** The app's R.color entries under the names the code uses. */
public final class ColorResources {
    /**
     * These are resource ids; resolve one with ContextCompat.getColor to get the color.
     */
    public static final int defaultTextColor = R.color.defaultTextColor;
    public static final int nav_bar_color = R.color.nav_bar_color;
    public static final int progress_dialog = R.color.progress_dialog;
}
