package res;

import vn.com.norbenor.app.R;

/** The app's R.dimen entries under the names the code uses. */
public final class DimenIds {
    /**
     * These are dimension resource ids; getDimensionPixelSize turns one into pixels for the
     * current density.
     */
    public static final int bottomMargin = R.dimen.bottomMargin;
    public static final int cardHorizontalMargin = R.dimen.cardHorizontalMargin;
    public static final int guideBottomMargin = R.dimen.guideBottomMargin;
    public static final int white_padding = R.dimen.white_padding;
}
