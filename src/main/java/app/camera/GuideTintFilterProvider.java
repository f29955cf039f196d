/*
 * Lottie value callback that tints animation layers with the animation_tint color. SRC_ATOP keeps
 * each layer's alpha and paints the color over its opaque pixels only.
 */
package app.camera;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;

import res.ColorRes;

public class GuideTintFilterProvider implements SimpleLottieValueCallback<ColorFilter> {
    public final FrontCaptureFragment owner;

    public GuideTintFilterProvider(FrontCaptureFragment owner) {
        this.owner = owner;
    }

    @Override
    public ColorFilter getValue(LottieFrameInfo<ColorFilter> context) {
        // The color is looked up and a new filter is built on every call; requireContext throws if
        // the fragment is detached.
        int color = ContextCompat.getColor(owner.requireContext(), ColorRes.animation_tint);
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
