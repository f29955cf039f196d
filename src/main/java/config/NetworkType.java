package config;

/** Network state names written into log lines. The code of each is its own name. */
public enum NetworkType {
    NO_CONNECTED, MOBILE, WIFI;

    /**
     * This returns the constant's name, so renaming a constant changes the log output.
     */
    public String getValue() {
        return name();
    }
}
