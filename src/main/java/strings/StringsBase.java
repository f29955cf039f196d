package strings;

import kotlin.text.StringsKt;

/** Base of StringExtensions: take, forwarded to kotlin.text.StringsKt. */
public class StringsBase {
    /**
     * Returns the first count characters, or all of text when shorter; a negative count throws.
     */
    public static String take(String text, int count) {
        return StringsKt.take(text, count);
    }
}
