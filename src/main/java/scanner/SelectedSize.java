package scanner;

/** The outcome of a preview size selection, as PreviewSizeListener hands it on. */
public final class SelectedSize {
}
