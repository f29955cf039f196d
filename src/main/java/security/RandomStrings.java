package security;

import java.security.SecureRandom;

/** Random alphanumeric ASCII strings. */
public final class RandomStrings {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomStrings() {}

    /**
     * A length of 0 gives an empty string, and a negative length throws in the StringBuilder
     * constructor.
     */
    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // There are 62 symbols, each worth about 5.95 bits, so 16 characters give about 95
            // bits.
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
