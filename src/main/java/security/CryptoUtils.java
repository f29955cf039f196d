package security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encryption of the 3D scan report: AES with a one-time key, and RSA for that key. */
public final class CryptoUtils {
    private CryptoUtils() {}

    /** AES (ECB, PKCS#5 padding) of the UTF-8 text with the given key, as Base64 text. */
    public static String encrypt(byte[] key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes, or init throws InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // DEFAULT breaks the text into lines of 76 characters and ends it with a newline.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    /** RSA (PKCS#1 v1.5 padding) of the bytes with the public key, as the bytes of Base64 text. */
    public static byte[] encryptWithPublicKey(PublicKey publicKey, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // NO_WRAP gives a single line. The input may be at most the key size less 11 bytes of
        // padding: a 2048-bit key takes at most 245 bytes.
        return Base64.encode(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
