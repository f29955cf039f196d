package config;

/** Document kind; the code travels in the DOCUMENT_TYPE extra. */
public enum CardType {
    /**
     * Codes are sparse and start at -1, so ordinal() can't stand in for them.
     */
    IDENTITY_CARD(-1),
    PASSPORT(5),
    DRIVER_LICENSE(6),
    MILITARY_CARD(7),
    IDENTITY_CARD_CHIP(9);

    private final int code;

    CardType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
