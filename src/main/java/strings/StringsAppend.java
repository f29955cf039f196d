package strings;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** appendElement forwarded to kotlin.text.StringsKt. */
final class StringsAppend {
    private StringsAppend() {}

    /**
     * With a null transform, Kotlin appends CharSequence and Char values as they are and
     * everything else through toString.
     */
    static void appendElement(Appendable appendable, Object element, Function1 transform) {
        StringsKt.appendElement(appendable, element, transform);
    }
}
