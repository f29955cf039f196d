/*
 * Converts between 1-based values and 0-based indices over VALUES, so toIndex(2) returns 1 and
 * toIndex(0) throws.
 */
package app.camera;

public final class ArrayHelper {

    public static final int[] VALUES = {1, 2};

    public static int toIndex(int value) {
        if (value == 0) throw null;
        return value - 1;
    }

    public static int[] copyOf(int newLength) {
        int[] result = new int[newLength];
        // A newLength above 2 overruns VALUES and throws.
        System.arraycopy(VALUES, 0, result, 0, newLength);
        return result;
    }

}
