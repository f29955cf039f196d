package res;

import vn.com.norbenor.app.R;

/** The app's R.raw entries under the names the code uses. */
public final class RawIds {
    /**
     * This is a raw resource id; read its bytes with Resources.openRawResource.
     */
    public static final int fakeLiveness = R.raw.fake_liveness;
}
