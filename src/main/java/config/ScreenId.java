package config;

/** Screen names, the prefix of log lines. The code of each is its own name. */
public enum ScreenId {
    FRONT_SCREEN, PREVIEW_FRONT_SCREEN, BACK_SCREEN, PREVIEW_BACK_SCREEN, HELP_BASIC, HELP_CARD,
    PORTRAIT_BASIC_SCREEN, PREVIEW_PORTRAIT_BASIC_SCREEN, QR_SCREEN, CHECK_OVAL_FAR,
    CHECK_OVAL_NEAR, DONE_OVAL, HELP_OVAL, LIFE_CIRCLE;

    /**
     * This returns the constant's name, so renaming a constant changes every log line's prefix.
     */
    public String getValue() {
        return name();
    }
}
