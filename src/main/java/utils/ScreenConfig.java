package utils;

/**
 * Size of the face preview in pixels, set by the face capture fragments when their layout is
 * measured (height = width * 4 / 3). 0 until then.
 */
public class ScreenConfig {
    /**
     * Static, so every fragment shares one value. Example: width 1080 gives height 1440.
     */
    public static int previewWidth;
    public static int previewHeight;
}
