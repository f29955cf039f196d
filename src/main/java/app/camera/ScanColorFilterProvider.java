/*
 * Gives Lottie a colour filter that tints the animation with the scanAnimationColor resource,
 * using SRC_ATOP so only drawn pixels take the colour.
 */
package app.camera;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;

import res.ColorRes;

public class ScanColorFilterProvider implements SimpleLottieValueCallback<ColorFilter>
{
    public final ScanFragment fragment;

    @Override
    public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo)
    {
        // The colour is looked up on every call through requireContext, which throws if the
        // fragment is not attached.
        int color = ContextCompat.getColor(fragment.requireContext(), ColorRes.scanAnimationColor);

        // create a dynamic color filter
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public ScanColorFilterProvider(ScanFragment scanFragment)
    {
        this.fragment = scanFragment;
    }
}
