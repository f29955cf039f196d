package config;

/** UI language; the code travels in the LANGUAGE_SDK extra. */
public enum Language {
    /**
     * Codes are lowercase two-letter language tags; VIETNAMESE is the default in AppConfig.
     */
    VIETNAMESE("vi"),
    ENGLISH("en");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
