/*
 * Exposes the native library version and turns the integer codes returned by native checks into
 * named results. Codes outside the table all fall back to INVALID.
 */
package ai.icenter.face3d.native_lib;

import java.util.HashMap;
import java.util.Map;

public class Utils {
    public static native String getVersion();

    /**
     * Codes run from -1 to 33 with no gaps or repeats. The CARD_ constants hold 20 to 33.
     */
    public enum ValidationResult {
        INVALID(-1),
        NO_FACE(0),
        FIT(1),
        TOO_FAR(2),
        TOO_NEAR(3),
        TIME_EXCEED(4),
        NOT_STRAIGHT(5),
        AWAY_FROM_LEFT(6),
        AWAY_FROM_TOP(7),
        AWAY_FROM_RIGHT(8),
        AWAY_FROM_BOTTOM(9),
        AWAY_FROM_CENTER(10),
        UNBALANCED(11),
        STRAIGHT(12),
        LEFT_20_30(13),
        LEFT_OVER_30(14),
        RIGHT_20_30(15),
        RIGHT_OVER_30(16),
        NOT_TRACKED(17),
        TRACKED(18),
        MANY_FACES(19),
        CARD_VALID(20),
        NO_CARD(21),
        CARD_BRIGHT(22),
        CARD_LEFT(23),
        CARD_TOP(24),
        CARD_RIGHT(25),
        CARD_BOTTOM(26),
        CARD_BLUR(27),
        CARD_NEAR(28),
        CARD_FAR(29),
        CARD_TILT(30),
        CARD_FLIPPING(31),
        CARD_FLIPPING_TIMEOUT(32),
        CARD_FLIPPING_DONE(33);

        private final int code;
        /**
         * The static block fills this once from every constant. Because every code is distinct, no
         * entry overwrites another.
         */
        private static final Map<Integer, ValidationResult> BY_CODE = new HashMap<>();

        static {
            for (ValidationResult result : values()) {
                BY_CODE.put(result.code, result);
            }
        }

        ValidationResult(int code) {
            this.code = code;
        }

        /**
         * Unknown codes give INVALID rather than null. For example, fromCode(99) returns INVALID,
         * and so does fromCode(-1).
         */
        public static ValidationResult fromCode(int code) {
            ValidationResult result = BY_CODE.get(code);
            return result != null ? result : INVALID;
        }
    }
}
