package config;

/** Portrait camera; the code travels in the CAMERA_POSITION_FOR_PORTRAIT extra. */
public enum CameraPosition {
    /**
     * This is the only constant; its code is 1, not its ordinal 0.
     */
    FRONT(1);

    private final int code;

    CameraPosition(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }
}
