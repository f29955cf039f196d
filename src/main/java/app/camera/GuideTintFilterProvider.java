package app.camera;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import res.ColorRes;

/**
 * Supplies the tint colour filter for the guide animation on the front capture screen.
 */
public class GuideTintFilterProvider implements m1.e_2 {
    public final FrontCaptureFragment owner;

    public GuideTintFilterProvider(FrontCaptureFragment owner) {
        this.owner = owner;
    }

    @Override
    public Object a(m1.b_2 context) {
        int color = ContextCompat.getColor(owner.requireContext(), ColorRes.animation_tint);
        // SRC_ATOP limits the tint to pixels that are already drawn.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
