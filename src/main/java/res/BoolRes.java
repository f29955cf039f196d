package res;

import vn.com.norbenor.app.R;

/** The app's R.bool entries under the names the code uses. */
public final class BoolRes {
    /**
     * These are resource ids, not booleans: read each value with Resources.getBoolean. The ids can
     * change between builds, so don't store them.
     */
    public static final int arrow_enabled = R.bool.arrow_enabled;
    public static final int enableAttentionView = R.bool.enableAttentionView;
    public static final int enablePreviewView = R.bool.enablePreviewView;
    public static final int enableWindowBackground = R.bool.enableWindowBackground;
    public static final int good_quality_camera = R.bool.good_quality_camera;
    public static final int matchPreviewWidth = R.bool.matchPreviewWidth;
    public static final int sdk_show_card_images = R.bool.sdk_show_card_images;
    public static final int sdk_status_bar_hidden = R.bool.sdk_status_bar_hidden;
    public static final int show_guide_image = R.bool.show_guide_image;
    public static final int show_indicators = R.bool.show_indicators;
    public static final int showBackground = R.bool.showBackground;
    public static final int showBottomLayout = R.bool.showBottomLayout;
    public static final int showCardFrame = R.bool.showCardFrame;
    public static final int showFrame = R.bool.showFrame;
    public static final int showSideIcons = R.bool.showSideIcons;
}
