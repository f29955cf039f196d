package strings;

import kotlin.text.StringsKt;

/**
 * Matching helpers forwarded to kotlin.text.StringsKt. Java cannot call Kotlin's $default
 * bridges, so the forms with defaultsMask apply it here: bit i set means value parameter i (after
 * the receiver) takes its default.
 */
final class StringsMatching {
    private StringsMatching() {}

    /**
     * ignoreCase is value parameter 1 (after prefix), hence bit 2; when defaulted it is false
     * whatever was passed.
     */
    static boolean startsWith(String text, String prefix, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.startsWith(text, prefix, (defaultsMask & 2) == 0 && ignoreCase);
    }

    static boolean startsWith(String text, String prefix, int startIndex, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, startIndex, ignoreCase);
    }

    static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    /**
     * Value parameters here are prefix, startIndex, ignoreCase, so ignoreCase sits at bit 4.
     */
    static boolean startsWith(String text, String prefix, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.startsWith(text, prefix, startIndex, (defaultsMask & 4) == 0 && ignoreCase);
    }

    static boolean endsWith(String text, String suffix, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.endsWith(text, suffix, (defaultsMask & 2) == 0 && ignoreCase);
    }

    static boolean equals(String text, String other, boolean ignoreCase) {
        return StringsKt.equals(text, other, ignoreCase);
    }

    static boolean isBlank(CharSequence sequence) {
        return StringsKt.isBlank(sequence);
    }

    /**
     * ignoreCase is value parameter 4 (offset, other, otherOffset, length, ignoreCase), so its bit
     * is 16.
     */
    static boolean regionMatches(String text, int offset, String other, int otherOffset, int length, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.regionMatches(text, offset, other, otherOffset, length, (defaultsMask & 16) == 0 && ignoreCase);
    }

    static String repeat(CharSequence sequence, int count) {
        return StringsKt.repeat(sequence, count);
    }

    /**
     * oldChar and newChar come first, so ignoreCase is bit 4; a defaulted ignoreCase means
     * exact-case replacement.
     */
    static String replace(String text, char oldChar, char newChar, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.replace(text, oldChar, newChar, (defaultsMask & 4) == 0 && ignoreCase);
    }

    static String replace(String text, String oldValue, String newValue, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsKt.replace(text, oldValue, newValue, (defaultsMask & 4) == 0 && ignoreCase);
    }
}
