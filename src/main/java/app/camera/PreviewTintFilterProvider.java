package app.camera;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import res.ColorRes;

/**
 * Supplies the tint colour filter for the preview animation.
 */
public class PreviewTintFilterProvider implements m1.e_2 {
    public final CardScanFragment owner;

    public PreviewTintFilterProvider(CardScanFragment owner) {
        this.owner = owner;
    }

    @Override
    public Object a(m1.b_2 context) {
        int color = ContextCompat.getColor(owner.requireContext(), ColorRes.animation_tint);
        // SRC_ATOP paints the tint only over pixels the animation has already drawn.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
