package res;

import vn.com.norbenor.app.R;

/** The app's R.styleable entries under the names the code uses. */
public final class StyleableResources {
    /**
     * This is the attribute array for obtainStyledAttributes; the index constants below point into
     * it.
     */
    public static final int[] BasicGuideDrawable = R.styleable.BasicGuideDrawable;
    /**
     * This is an index into BasicGuideDrawable, not a resource id; pass it to the TypedArray
     * getters.
     */
    public static final int BasicGuideDrawable_fontFamily = R.styleable.BasicGuideDrawable_fontFamily;
    public static final int BasicGuideDrawable_iconSize = R.styleable.BasicGuideDrawable_iconSize;
    public static final int BasicGuideDrawable_image = R.styleable.BasicGuideDrawable_image;
    public static final int BasicGuideDrawable_text = R.styleable.BasicGuideDrawable_text;
    public static final int BasicGuideDrawable_textColor = R.styleable.BasicGuideDrawable_textColor;
    public static final int BasicGuideDrawable_textSize = R.styleable.BasicGuideDrawable_textSize;
    /**
     * Recycle the TypedArray from obtainStyledAttributes once these have been read.
     */
    public static final int[] BasicGuideText = R.styleable.BasicGuideText;
    public static final int BasicGuideText_fontFamily = R.styleable.BasicGuideText_fontFamily;
    public static final int BasicGuideText_text = R.styleable.BasicGuideText_text;
    public static final int BasicGuideText_textColor = R.styleable.BasicGuideText_textColor;
    public static final int BasicGuideText_textSize = R.styleable.BasicGuideText_textSize;
}
