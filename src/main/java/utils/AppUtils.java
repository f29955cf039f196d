package utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Static checks and conversions shared by the activities and fragments.
 */
public class AppUtils {

    /** True when the bitmap is null or recycled, so it must not be used. */
    public static boolean isBitmapEmpty(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /** True when either bitmap is null or recycled. */
    public static boolean isAnyBitmapEmpty(Bitmap first, Bitmap second) {
        return isBitmapEmpty(first) || isBitmapEmpty(second);
    }

    /** True for null, empty and blank strings. */
    public static boolean isEmpty(String value) {
        // trim() drops every char up to ' ', so control characters also count as blank.
        return value == null || value.trim().isEmpty();
    }

    /** True for a non-empty string of digits only. */
    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits, and a true result says nothing
            // about size: "99999999999" passes but does not fit an int.
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The Camera2 fragments (CameraFragment3, CameraFragment2) need API 21. */
    public static boolean useCamera3() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** The Camera2 face capture (Face3DCaptureFragment) needs the same API level. */
    public static boolean useFace3d() {
        return useCamera3();
    }

    public static boolean isNetworkConnected(Context context) {
        // getSystemService can return null, which is treated as offline.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // With no default network getActiveNetworkInfo is null, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static boolean isTablet(Context context) {
        // LARGE and XLARGE both count as tablets, because the size values increase with screen
        // size.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Density-independent pixels to pixels, with the screen's density. */
    public static int dp(int dp) {
        // Uses the system density rather than a Context's. Example: 16 dp at density 2.625 gives
        // 42 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Shows the configured image in the view: an ImageView gets it as its bitmap, any other view
     * as its background. The source is a file path or Base64 image data; a source that does not
     * decode leaves the view as it is.
     */
    public static void loadImage(View view, Activity activity, String source) {
        if (view == null || isEmpty(source)) {
            return;
        }
        Bitmap bitmap;
        try {
            // A source naming an existing file is always read as a file, even if it would also
            // decode as Base64.
            if (new File(source).isFile()) {
                bitmap = BitmapFactory.decodeFile(source);
            } else {
                String data = source;
                int comma = data.indexOf(',');
                // Strips a data-URI header. Example: "data:image/png;base64,AAAA" keeps "AAAA".
                if (data.startsWith("data:") && comma >= 0) {
                    data = data.substring(comma + 1);
                }
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on malformed input; the view stays as
            // it is.
            return;
        }
        // BitmapFactory returns null for bytes or files it cannot decode.
        if (bitmap == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            // activity may be null; the view's own resources then set the drawable's density.
            Resources resources = activity != null ? activity.getResources() : view.getResources();
            view.setBackground(new BitmapDrawable(resources, bitmap));
        }
    }

    /**
     * The bitmap as Core takes it: {width, height, then the ARGB pixels row by row}. Null for a
     * null or recycled bitmap.
     */
    public static int[] toCoreImage(Bitmap bitmap) {
        if (isBitmapEmpty(bitmap)) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Two header ints plus one per pixel. Example: a 4 x 3 bitmap gives 14 ints.
        int[] values = new int[2 + width * height];
        values[0] = width;
        values[1] = height;
        // Offset 2 skips the header, and stride width packs the rows with no gaps.
        bitmap.getPixels(values, 2, width, 0, 0, width, height);
        return values;
    }

    /**
     * The reverse of toCoreImage: {width, height, ARGB pixels...} to an ARGB_8888 bitmap. Null
     * when the values do not hold a whole image.
     */
    public static Bitmap toBitmap(int[] values) {
        if (values == null || values.length < 2) {
            return null;
        }
        int width = values[0];
        int height = values[1];
        // The long cast keeps width * height from overflowing int. Example: {2, 2, p0..p3} (length
        // 6) is accepted, length 5 is rejected, and extra values are ignored.
        if (width <= 0 || height <= 0 || values.length - 2 < (long) width * height) {
            return null;
        }
        return Bitmap.createBitmap(values, 2, width, width, height, Bitmap.Config.ARGB_8888);
    }
}
