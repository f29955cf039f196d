package loader;

import android.util.Log;

/**
 * Loads the native vision library once. When it can't be loaded, loaded stays false so that the
 * wrappers keep their handles at zero and try again on their next call.
 */
public final class NativeLoader {
    public static final String LIBRARY = "idgnative";
    public static boolean loaded;

    private NativeLoader() {}

    /**
     * Because load is synchronized, concurrent callers load the library at most once. A failed
     * load is tried again on the next call.
     */
    public static synchronized void load() {
        if (loaded) return;
        try {
            System.loadLibrary(LIBRARY);
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.w("NativeLoader", "Cannot load " + LIBRARY + ": " + e.getMessage());
        }
    }
}
