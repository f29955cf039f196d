/*
 * Gathers the string helpers under one static class. Prefix, suffix, equality, blank, region,
 * repeat and replace calls go to StringsMatching; substring, index, contains, trim, padding, split
 * and prefix or suffix removal go to StringsSearch. Indentation goes to StringsIndent, number
 * parsing to StringsConvert, appending to StringsAppend and take to StringsBase. Every method is
 * one call that passes its arguments on unchanged and returns any result, so null, empty and
 * out-of-range input behave exactly as in the target.
 */
package strings;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function1;

// Static forwarders to the string helper classes.
public final class StringExtensions extends StringsBase {
    /**
     * In the overloads that take the defaultsMask and marker pair, both values travel with the
     * arguments unchanged; this class never inspects either.
     */
    public static boolean startsWith(String text, String prefix, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsMatching.startsWith(text, prefix, ignoreCase, defaultsMask, marker);
    }

    /**
     * The char and String overloads of substringBefore and substringAfter differ only in the
     * delimiter type; missingValue is passed on as given.
     */
    public static String substringBefore(String text, char delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsSearch.substringBefore(text, delimiter, missingValue, defaultsMask, marker);
    }

    public static String substringBefore(String text, String delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsSearch.substringBefore(text, delimiter, missingValue, defaultsMask, marker);
    }

    /**
     * Overloads are chosen at compile time by argument type: a char argument selects this form,
     * and any CharSequence selects the one below.
     */
    public static boolean contains(CharSequence sequence, char ch, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsSearch.contains(sequence, ch, ignoreCase, defaultsMask, marker);
    }

    public static CharSequence trim(CharSequence sequence) {
        return StringsSearch.trim(sequence);
    }

    public static boolean contains(CharSequence sequence, CharSequence other, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsSearch.contains(sequence, other, ignoreCase, defaultsMask, marker);
    }

    /**
     * Calling StringsBase.take by class name reaches the superclass's static method instead of
     * recursing into this one.
     */
    public static String take(String text, int count) {
        return StringsBase.take(text, count);
    }

    /**
     * The char and String overloads of indexOf and lastIndexOf differ only in what is searched
     * for; startIndex and ignoreCase pass straight through.
     */
    public static int indexOf(CharSequence sequence, char ch, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsSearch.indexOf(sequence, ch, startIndex, ignoreCase, defaultsMask, marker);
    }

    public static int indexOf(CharSequence sequence, String text, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsSearch.indexOf(sequence, text, startIndex, ignoreCase, defaultsMask, marker);
    }

    public static int lastIndexOf(CharSequence sequence, char ch, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsSearch.lastIndexOf(sequence, ch, startIndex, ignoreCase, defaultsMask, marker);
    }

    public static int lastIndexOf(CharSequence sequence, String text, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsSearch.lastIndexOf(sequence, text, startIndex, ignoreCase, defaultsMask, marker);
    }

    /**
     * Declares IOException because appending to an Appendable can throw it; callers must catch or
     * rethrow it.
     */
    public static void appendElement(Appendable appendable, Object element, Function1 transform) throws IOException {
        StringsAppend.appendElement(appendable, element, transform);
    }

    public static String padStart(String text, int length, char padChar, int defaultsMask, Object marker) {
        return StringsSearch.padStart(text, length, padChar, defaultsMask, marker);
    }

    public static String trimIndent(String text) {
        return StringsIndent.trimIndent(text);
    }

    public static String trimMargin(String text, String marginPrefix, int defaultsMask, Object marker) {
        return StringsIndent.trimMargin(text, marginPrefix, defaultsMask, marker);
    }

    public static String removePrefix(String text, CharSequence prefix) {
        return StringsSearch.removePrefix(text, prefix);
    }

    /**
     * Returns a boxed Integer, and toLongOrNull a boxed Long, so callers that unbox must allow for
     * null.
     */
    public static Integer toIntOrNull(String text) {
        return StringsConvert.toIntOrNull(text);
    }

    public static String removeSuffix(String text, CharSequence suffix) {
        return StringsSearch.removeSuffix(text, suffix);
    }

    public static Long toLongOrNull(String text) {
        return StringsConvert.toLongOrNull(text);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsMatching.endsWith(text, suffix, ignoreCase, defaultsMask, marker);
    }

    /**
     * Returns a raw List, so callers cast each element; the char[] and String[] overloads differ
     * only in the delimiter type.
     */
    public static List split(CharSequence sequence, char[] delimiters, boolean ignoreCase, int limit, int defaultsMask, Object marker) {
        return StringsSearch.split(sequence, delimiters, ignoreCase, limit, defaultsMask, marker);
    }

    public static boolean equals(String text, String other, boolean ignoreCase) {
        return StringsMatching.equals(text, other, ignoreCase);
    }

    public static List split(CharSequence sequence, String[] delimiters, boolean ignoreCase, int limit, int defaultsMask, Object marker) {
        return StringsSearch.split(sequence, delimiters, ignoreCase, limit, defaultsMask, marker);
    }

    public static boolean isBlank(CharSequence sequence) {
        return StringsMatching.isBlank(sequence);
    }

    /**
     * Passes all eight arguments, offsets and length included, without checking them against the
     * string lengths.
     */
    public static boolean regionMatches(String text, int offset, String other, int otherOffset, int length, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsMatching.regionMatches(text, offset, other, otherOffset, length, ignoreCase, defaultsMask, marker);
    }

    public static String repeat(CharSequence sequence, int count) {
        return StringsMatching.repeat(sequence, count);
    }

    public static String replace(String text, char oldChar, char newChar, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsMatching.replace(text, oldChar, newChar, ignoreCase, defaultsMask, marker);
    }

    /**
     * The char and String replace overloads differ only in the type of the old and new values.
     */
    public static String replace(String text, String oldValue, String newValue, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsMatching.replace(text, oldValue, newValue, ignoreCase, defaultsMask, marker);
    }

    public static String substringAfter(String text, char delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsSearch.substringAfter(text, delimiter, missingValue, defaultsMask, marker);
    }

    /**
     * Four startsWith overloads exist, one for each combination of an optional startIndex and the
     * optional defaultsMask and marker pair.
     */
    public static boolean startsWith(String text, String prefix, int startIndex, boolean ignoreCase) {
        return StringsMatching.startsWith(text, prefix, startIndex, ignoreCase);
    }

    public static String substringAfter(String text, String delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsSearch.substringAfter(text, delimiter, missingValue, defaultsMask, marker);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsMatching.startsWith(text, prefix, ignoreCase);
    }

    public static boolean startsWith(String text, String prefix, int startIndex, boolean ignoreCase, int defaultsMask, Object marker) {
        return StringsMatching.startsWith(text, prefix, startIndex, ignoreCase, defaultsMask, marker);
    }

    public static String substringAfterLast(String text, char delimiter, String missingValue, int defaultsMask, Object marker) {
        return StringsSearch.substringAfterLast(text, delimiter, missingValue, defaultsMask, marker);
    }
}
