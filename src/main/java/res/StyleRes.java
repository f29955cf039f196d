package res;

import vn.com.norbenor.app.R;

/** The app's R.style entries under the names the code uses. */
public final class StyleRes {
    /**
     * This style id can be passed as the theme argument of a dialog constructor.
     */
    public static final int dialogTheme = R.style.DialogTheme;
}
