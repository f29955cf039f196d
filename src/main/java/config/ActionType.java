package config;

/** Action names written into log lines. The code of each is its own name. */
public enum ActionType {
    ON_CLICK, ON_TOUCH, ON_PAUSE, ON_RESUME, ACCELEROMETER, GYROSCOPE, LIGHT, PROXIMITY,
    ROTATION_VECTOR, INTERNET;

    /**
     * The code is the constant's name, so renaming a constant changes the log lines.
     */
    public String getValue() {
        return name();
    }
}
