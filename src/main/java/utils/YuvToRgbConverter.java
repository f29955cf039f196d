package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Converts YUV_420_888 camera images into ARGB bitmaps. Used from the preview handler threads.
 */
public class YuvToRgbConverter {
    /**
     * Reused across calls and only ever grown; convert is synchronized so that two threads never
     * fill it at once.
     */
    private int[] pixels = new int[0];

    public YuvToRgbConverter(Context context) {
    }

    /**
     * Writes the part of the image inside its crop rect into out, from out's top-left corner.
     * Colours use the full-range BT.601 (JFIF) conversion.
     */
    public synchronized void convert(Image image, Bitmap out) {
        Rect crop = image.getCropRect();
        // Clipped to out, so pixels are never written past the bitmap's edges.
        int width = Math.min(crop.width(), out.getWidth());
        int height = Math.min(crop.height(), out.getHeight());
        if (width <= 0 || height <= 0) {
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        // Pixel strides cover both planar chroma (stride 1) and interleaved chroma (stride 2).
        int yPixelStride = planes[0].getPixelStride();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();

        if (pixels.length < width * height) {
            pixels = new int[width * height];
        }
        for (int row = 0; row < height; row++) {
            int y = crop.top + row;
            for (int col = 0; col < width; col++) {
                int x = crop.left + col;
                int luma = yBuffer.get(y * yRowStride + x * yPixelStride) & 0xFF;
                // Chroma is subsampled 2x2, so each U/V sample covers four luma pixels; the crop
                // offset is already in x and y.
                int u = (uBuffer.get((y / 2) * uRowStride + (x / 2) * uPixelStride) & 0xFF) - 128;
                int v = (vBuffer.get((y / 2) * vRowStride + (x / 2) * vPixelStride) & 0xFF) - 128;
                // Example: luma 128 with v = 50 gives r = round(128 + 70.1) = 198.
                int r = clamp(Math.round(luma + 1.402f * v));
                int g = clamp(Math.round(luma - 0.344136f * u - 0.714136f * v));
                int b = clamp(Math.round(luma + 1.772f * u));
                pixels[row * width + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        // Only the top-left width x height of out changes; the rest keeps its old pixels.
        out.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
