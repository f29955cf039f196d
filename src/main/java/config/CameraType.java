package config;

/** Camera API in use. */
public enum CameraType {
    /**
     * Codes start at 1, so they differ from ordinal(); use getCode.
     */
    CAMERA1(1),
    CAMERA2(2);

    private final int code;

    CameraType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
