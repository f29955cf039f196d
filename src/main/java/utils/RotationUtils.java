package utils;

import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * EXIF orientations for camera frames, and the matrix that brings a frame upright.
 */
public class RotationUtils {

    /**
     * The EXIF orientation of a frame that has to be turned clockwise by rotationDegrees and then,
     * when mirrored (front camera), flipped horizontally.
     */
    public static int computeRotation(int rotationDegrees, boolean mirrored) {
        // Only exactly 0, 90, 180 and 270 are mapped; -90 or 360 give UNDEFINED, which
        // getRotationMatrix treats as identity.
        switch (rotationDegrees) {
            case 0:
                return mirrored ? ExifInterface.ORIENTATION_FLIP_HORIZONTAL : ExifInterface.ORIENTATION_NORMAL;
            case 90:
                return mirrored ? ExifInterface.ORIENTATION_TRANSPOSE : ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                // Turning 180 degrees and then mirroring horizontally is the same as a vertical
                // flip.
                return mirrored ? ExifInterface.ORIENTATION_FLIP_VERTICAL : ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return mirrored ? ExifInterface.ORIENTATION_TRANSVERSE : ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /** The matrix for an EXIF orientation; NORMAL, UNDEFINED and unknown values give identity. */
    public static Matrix getRotationMatrix(int exifOrientation) {
        // Each post call applies after the ones before it, so the two-step cases rotate first and
        // mirror second, matching computeRotation.
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // TRANSPOSE is the mirrored 90-degree case from computeRotation: turn 90, then
                // flip horizontally.
                matrix.postRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // TRANSVERSE is the mirrored 270-degree case: turn 270, then flip horizontally.
                matrix.postRotate(270f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270f);
                break;
            default:
                break;
        }
        return matrix;
    }
}
