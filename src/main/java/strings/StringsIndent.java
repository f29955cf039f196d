package strings;

import kotlin.text.StringsKt;

/** Indent helpers forwarded to kotlin.text.StringsKt (marginPrefix defaults to "|"). */
final class StringsIndent {
    private StringsIndent() {}

    static String trimIndent(String text) {
        return StringsKt.trimIndent(text);
    }

    /**
     * Bit 0 set means marginPrefix was left out, so "|" is used; marker is never read.
     */
    static String trimMargin(String text, String marginPrefix, int defaultsMask, Object marker) {
        return StringsKt.trimMargin(text, (defaultsMask & 1) != 0 ? "|" : marginPrefix);
    }
}
