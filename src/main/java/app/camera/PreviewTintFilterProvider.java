/*
 * Supplies a Lottie color filter for the card scan screen. It paints the animation_tint color over
 * each layer with SRC_ATOP, so transparent areas stay transparent.
 */
package app.camera;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;

import res.ColorRes;

public class PreviewTintFilterProvider implements SimpleLottieValueCallback<ColorFilter> {
    public final CardScanFragment owner;

    public PreviewTintFilterProvider(CardScanFragment owner) {
        this.owner = owner;
    }

    @Override
    public ColorFilter getValue(LottieFrameInfo<ColorFilter> context) {
        // Built fresh on every call; it needs the CardScanFragment attached, since requireContext
        // throws otherwise.
        int color = ContextCompat.getColor(owner.requireContext(), ColorRes.animation_tint);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
