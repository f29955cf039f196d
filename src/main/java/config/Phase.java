package config;

/** Capture phase kept in BaseFragment.currentPhase. */
public enum Phase {
    /**
     * Codes equal the ordinals, from INIT 0 to RESULT 4; keep the two aligned if the constants are
     * reordered.
     */
    INIT(0),
    FRONT(1),
    REAR(2),
    PORTRAIT(3),
    RESULT(4);

    private final int code;

    Phase(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }
}
