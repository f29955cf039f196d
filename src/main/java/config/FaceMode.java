package config;

/** Oval face capture mode; the code travels in the MODE_VERSION_FACE_OVAL extra. */
public enum FaceMode {
    /**
     * FACE_FULL, with code 0, is the default of AppConfig.faceMode.
     */
    FACE_FULL(0),
    FACE_FAR(1);

    private final int code;

    FaceMode(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }
}
