package res;

import vn.com.norbenor.app.R;

/** The app's R.anim entries under the names the code uses. */
public final class AnimRes {
    /**
     * These are the same ints as R.anim, and they can change between builds, so don't store them.
     */
    public static final int ENTER_ANIM = R.anim.enter_anim;
    public static final int EXIT_ANIM = R.anim.exit_anim;
}
