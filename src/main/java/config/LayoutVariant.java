package config;

/** Layout variant; the codes are compared with integer resources. */
public enum LayoutVariant {
    /**
     * Codes start at 1 to match the integer resources, so they differ from ordinal().
     */
    FIRST(1),
    SECOND(2);

    private final int code;

    LayoutVariant(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }
}
