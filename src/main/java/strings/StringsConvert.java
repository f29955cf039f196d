package strings;

import kotlin.text.StringsKt;

/** Number conversions forwarded to kotlin.text.StringsKt. */
final class StringsConvert {
    private StringsConvert() {}

    /**
     * Gives null instead of throwing, also for values outside the Int range.
     */
    static Integer toIntOrNull(String text) {
        return StringsKt.toIntOrNull(text);
    }

    static Long toLongOrNull(String text) {
        return StringsKt.toLongOrNull(text);
    }
}
