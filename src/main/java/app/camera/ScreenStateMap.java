/*
 * Static table that showState reads at index state minus one. Values 1 and 2 go where
 * ArrayHelper.toIndex points, and an entry whose write throws NoSuchFieldError stays zero.
 */
package app.camera;

public class ScreenStateMap
{
    public static final int[] stateIndexMap;

    static {
        stateIndexMap = new int[ArrayHelper.copyOf(2).length];

        try {
            ScreenStateMap.stateIndexMap[ArrayHelper.toIndex(1)] = 1;
        }
        catch (final NoSuchFieldError ignored) {}
        try {
            ScreenStateMap.stateIndexMap[ArrayHelper.toIndex(2)] = 2;
        }
        catch (final NoSuchFieldError ignored) {}
    }
}
