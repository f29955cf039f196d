package res;

import vn.com.norbenor.app.R;

/** The app's R.integer entries under the names the code uses. */
public final class IntegerRes {
    /**
     * These are resource ids, not the configured numbers: read each value with
     * Resources.getInteger. The ids are generated per build, so don't store them or compare them
     * across builds.
     */
    public static final int ATTENTION_HEIGHT = R.integer.ATTENTION_HEIGHT;
    public static final int ATTENTION_WIDTH = R.integer.ATTENTION_WIDTH;
    public static final int bottomLayoutSizeHeightRatio = R.integer.bottomLayoutSizeHeightRatio;
    public static final int bottomLayoutSizeWidthRatio = R.integer.bottomLayoutSizeWidthRatio;
    public static final int cardFrameHeight = R.integer.cardFrameHeight;
    public static final int cardFrameWidth = R.integer.cardFrameWidth;
    public static final int frameHeight = R.integer.frameHeight;
    public static final int frameWidth = R.integer.frameWidth;
    public static final int guide_image_height = R.integer.guide_image_height;
    public static final int guide_image_width = R.integer.guide_image_width;
    public static final int guideImageVariant = R.integer.guideImageVariant;
    public static final int info_box_height = R.integer.info_box_height;
    public static final int info_box_width = R.integer.info_box_width;
    public static final int layout_variant = R.integer.layout_variant;
    public static final int sdk_card_height = R.integer.sdk_card_height;
    public static final int sdk_status_bar_height_guide = R.integer.sdk_status_bar_height_guide;
}
