package res;

import vn.com.norbenor.app.R;

/** The app's R.color entries under the names the code uses. */
public final class ColorIds {
    /**
     * These are color resource ids, not colors; resolve one with ContextCompat.getColor first.
     */
    public static final int cardBackground = R.color.cardBackground;
    public static final int indicatorBad = R.color.indicatorBad;
    public static final int indicatorGood = R.color.indicatorGood;
    public static final int messageTextColor = R.color.messageTextColor;
}
