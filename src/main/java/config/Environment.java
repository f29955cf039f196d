package config;

/** Face liveness mode; the code travels in the CHECK_LIVENESS_FACE extra. */
public enum Environment {
    /**
     * NONE, with code 0, is the default of AppConfig.environment.
     */
    NONE(0),
    iBETA(1);

    private final int code;

    Environment(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }
}
