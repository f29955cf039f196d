package ai.icenter.face3d.native_lib;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** The verification server's RSA public key, shipped with the app as public_key.pem. */
public class Face3DEncryption {
    public static PublicKey getPublicKey() throws Exception {
        // The resource is looked up next to this class's package. If it is missing, the stream is
        // null and the read throws.
        try (InputStream in = Face3DEncryption.class.getResourceAsStream("public_key.pem")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // Removes the BEGIN/END armour lines and all whitespace, leaving only the Base64 body
            // of the X.509 key.
            String pem = new String(out.toByteArray(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
        }
    }
}
