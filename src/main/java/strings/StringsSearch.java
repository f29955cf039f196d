package strings;

import java.util.List;
import kotlin.text.StringsKt;

/**
 * Search helpers forwarded to kotlin.text.StringsKt, applying the defaults mask as
 * StringsMatching does (a missing value defaults to the whole text).
 */
final class StringsSearch {
    private StringsSearch() {}

    /**
     * missingValue is value parameter 1 (bit 2); when defaulted, text comes back unchanged if the
     * delimiter is absent. Example: "a.b" with '.' gives "a", and "ab" gives "ab".
     */
    static String substringBefore(String text, char delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsKt.substringBefore(text, delimiter, (defaultsMask & 2) != 0 ? text : missingValue);
    }

    static String substringBefore(String text, String delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsKt.substringBefore(text, delimiter, (defaultsMask & 2) != 0 ? text : missingValue);
    }

    static String substringAfter(String text, char delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsKt.substringAfter(text, delimiter, (defaultsMask & 2) != 0 ? text : missingValue);
    }

    static String substringAfter(String text, String delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsKt.substringAfter(text, delimiter, (defaultsMask & 2) != 0 ? text : missingValue);
    }

    static String substringAfterLast(String text, char delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsKt.substringAfterLast(text, delimiter, (defaultsMask & 2) != 0 ? text : missingValue);
    }

    static boolean contains(CharSequence sequence, char ch, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.contains(sequence, ch, (defaultsMask & 2) == 0 && ignoreCase);
    }

    static boolean contains(CharSequence sequence, CharSequence other, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.contains(sequence, other, (defaultsMask & 2) == 0 && ignoreCase);
    }

    static CharSequence trim(CharSequence sequence) {
        return StringsKt.trim(sequence);
    }

    static int indexOf(CharSequence sequence, char ch, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        // Bit 2 is startIndex (defaults to 0), bit 4 is ignoreCase (defaults to false).
        return StringsKt.indexOf(sequence, ch, (defaultsMask & 2) != 0 ? 0 : startIndex, (defaultsMask & 4) == 0 && ignoreCase);
    }

    static int indexOf(CharSequence sequence, String text, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.indexOf(sequence, text, (defaultsMask & 2) != 0 ? 0 : startIndex, (defaultsMask & 4) == 0 && ignoreCase);
    }

    static int lastIndexOf(CharSequence sequence, char ch, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        // A defaulted startIndex is the last index, so the search covers the whole text: "abc"
        // starts at 2, and "" starts at -1, giving -1.
        return StringsKt.lastIndexOf(sequence, ch, (defaultsMask & 2) != 0 ? StringsKt.getLastIndex(sequence) : startIndex, (defaultsMask & 4) == 0 && ignoreCase);
    }

    static int lastIndexOf(CharSequence sequence, String text, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.lastIndexOf(sequence, text, (defaultsMask & 2) != 0 ? StringsKt.getLastIndex(sequence) : startIndex, (defaultsMask & 4) == 0 && ignoreCase);
    }

    /**
     * padChar is bit 2 and defaults to a space. Example: "7" to length 3 gives "  7"; text that is
     * already long enough is returned as is.
     */
    static String padStart(String text, int length, char padChar, int defaultsMask, Object marker) {
        return StringsKt.padStart(text, length, (defaultsMask & 2) != 0 ? ' ' : padChar);
    }

    static String removePrefix(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    static String removeSuffix(String text, CharSequence suffix) {
        return StringsKt.removeSuffix(text, suffix);
    }

    static List<String> split(CharSequence sequence, char[] delimiters, boolean ignoreCase, int limit, int defaultsMask, Object marker) {
        // Bit 4 is limit; its default 0 means no limit, while a negative limit throws.
        return StringsKt.split(sequence, delimiters, (defaultsMask & 2) == 0 && ignoreCase, (defaultsMask & 4) != 0 ? 0 : limit);
    }

    static List<String> split(CharSequence sequence, String[] delimiters, boolean ignoreCase, int limit, int defaultsMask, Object marker) {
        return StringsKt.split(sequence, delimiters, (defaultsMask & 2) == 0 && ignoreCase, (defaultsMask & 4) != 0 ? 0 : limit);
    }
}
