package config;

/** Face flow; the code travels in the VERSION_SDK extra. */
public enum FlowType {
    /**
     * STANDARD, with code 0, is the default of AppConfig.flowType.
     */
    STANDARD(0),
    ADVANCED(1);

    private final int code;

    FlowType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
