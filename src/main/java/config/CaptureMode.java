package config;

/** On-device card validation; the code travels in the TYPE_VALIDATE_DOCUMENT extra. */
public enum CaptureMode {
    /**
     * The codes equal the ordinals here, but callers should use getCode, not ordinal().
     */
    None(0),
    Basic(1),
    MediumFlip(2),
    Advance(3);

    private final int code;

    CaptureMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
