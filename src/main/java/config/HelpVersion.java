package config;

/** Oval help screen version; the code travels in the MODE_HELP_OVAL extra. */
public enum HelpVersion {
    /**
     * HELP_V1, with code 0, is the default of AppConfig.helpVersion.
     */
    HELP_V1(0),
    HELP_V2(1);

    private final int code;

    HelpVersion(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
