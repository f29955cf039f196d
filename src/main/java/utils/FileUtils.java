package utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the captured images, videos and other outputs are kept. Every lookup of a name goes
 * through the same path function as the save of that name.
 */
public class FileUtils {

    /** The images: {@code <files dir>/<name>.jpg}. */
    public static String getImagePath(Context context, String name) {
        // Saving the same name again overwrites the earlier image.
        return new File(context.getFilesDir(), name + ".jpg").getAbsolutePath();
    }

    /** Other outputs: {@code <files dir>/<name>.<extension>}. */
    public static String getOutputPath(Context context, String name, String extension) {
        return new File(context.getFilesDir(), name + "." + extension).getAbsolutePath();
    }

    public static String getVideoFolderName() {
        return "videos";
    }

    /**
     * The videos: {@code <external files dir>/<video folder>/<fileName>}, the folder HostActivity
     * clears at start. The folder is created when missing.
     */
    public static String getVideoPath(Context context, String fileName) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the videos then go
        // to internal storage.
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, getVideoFolderName());
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return new File(folder, fileName).getAbsolutePath();
    }

    /** Writes the bitmap as the image of that name and returns its path, null if writing fails. */
    public static String saveBitmap(Context context, Bitmap bitmap, String name) {
        String path = getImagePath(context, name);
        // Callers get null rather than a path to a file that was never written.
        return write(new File(path), bitmap) ? path : null;
    }

    /** Overwrites the file at path with the bitmap. */
    public static void saveBitmap(String path, Bitmap bitmap) {
        write(new File(path), bitmap);
    }

    public static void deleteRecursively(File file) {
        // listFiles is null for plain files and for unreadable folders, which are then deleted
        // directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Runs after the children, because File.delete does not remove a folder that still has
        // entries.
        file.delete();
    }

    /** JPEG at quality 100, as the captures and the upload ("image/jpg") have it. */
    private static boolean write(File file, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // The parent folder is created first, since FileOutputStream fails when it is missing.
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
