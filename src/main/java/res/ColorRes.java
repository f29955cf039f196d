package res;

import vn.com.norbenor.app.R;

/** The app's R.color entries under the names the code uses. */
public final class ColorRes {
    /**
     * These are resource ids, not ARGB values, so passing one to setColor paints the wrong color.
     * Resolve them with ContextCompat.getColor. They draw on the same R.color as ColorIds and
     * ColorResources.
     */
    public static final int animation_tint = R.color.animation_tint;
    public static final int focusCircle = R.color.focusCircle;
    public static final int focusOverlay = R.color.focusOverlay;
    public static final int grey_border = R.color.grey_border;
    public static final int guide_color = R.color.guide_color;
    public static final int hint_text = R.color.hint_text;
    public static final int message_text = R.color.message_text;
    public static final int oval_background = R.color.oval_background;
    public static final int oval_roll = R.color.oval_roll;
    public static final int oval_white = R.color.oval_white;
    public static final int progressTint = R.color.progressTint;
    public static final int scanAnimationColor = R.color.scanAnimationColor;
    public static final int transparent = R.color.transparent;
}
