package ai.icenter.face3d.native_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import com.telviren.innovation.ai.cv.Core;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the card and face wrappers through their unattached and attached states. Both are
 * released after each test, so the next one starts unattached.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeWrappersTest {
  /** A grey frame with a dark rectangle of the given size centred at (cx, cy), as fractions. */
  static Bitmap frame(float width, float height, float cx, float cy) {
    // The frame is always 200 x 300, so fractions scale by 200 across and 300 down. For example,
    // frame(0.8f, 0.4f, 0.5f, 0.5f) fills x 20..180 and y 90..210.
    Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(200, 200, 200));
    Paint paint = new Paint();
    paint.setColor(Color.rgb(30, 40, 90));
    new Canvas(bitmap).drawRect((cx - width / 2) * 200, (cy - height / 2) * 300,
        (cx + width / 2) * 200, (cy + height / 2) * 300, paint);
    return bitmap;
  }

  static Bitmap blank() {
    Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(128, 128, 128));
    return bitmap;
  }

  @After
  public void release() {
    // Each test attaches at a different point, so only what was attached is released.
    if (CardWrapper.isInitialized()) CardWrapper.release();
    if (Face3DWrapper.isInitialized()) Face3DWrapper.release();
  }

  @Test
  public void cardCheckIsInvalidBeforeInitThenTheLibrarysCode() {
    CardConfig config = new CardConfig(true, 0);
    // Before attach, the check answers INVALID whatever the frame holds.
    assertEquals(Utils.ValidationResult.INVALID, CardWrapper.checkCard(frame(0.8f, 0.4f, 0.5f, 0.5f), config));
    CardWrapper.attach(RuntimeEnvironment.getApplication());
    assertTrue(CardWrapper.isInitialized());
    assertEquals(Utils.ValidationResult.CARD_VALID, CardWrapper.checkCard(frame(0.8f, 0.4f, 0.5f, 0.5f), config));
    assertEquals(Utils.ValidationResult.NO_CARD, CardWrapper.checkCard(blank(), config));
    // The card spans x 2..102 of 200, flush with the left edge.
    assertEquals(Utils.ValidationResult.CARD_LEFT, CardWrapper.checkCard(frame(0.5f, 0.3f, 0.26f, 0.5f), config));
    assertFalse(CardWrapper.validateCard(blank(), config));
  }

  @Test
  public void validateCardAnswersTrueWhileNotInitialised() {
    // Unlike checkCard, validateCard lets a frame pass while the library is not attached.
    assertTrue(CardWrapper.validateCard(blank(), new CardConfig()));
  }

  @Test
  public void faceFrameIsNoFaceBeforeInitAndTheReportDecrypts() throws Exception {
    assertEquals(Utils.ValidationResult.NO_FACE, Face3DWrapper.processFrame(frame(0.4f, 0.4f, 0.5f, 0.5f)));
    Face3DWrapper.attach(RuntimeEnvironment.getApplication(), new Face3DConfig(30, 2));
    assertEquals(Utils.ValidationResult.NO_FACE, Face3DWrapper.processFrame(blank()));
    // The same face frame is only TRACKED on this call and FIT on the next, so these two lines
    // must stay in this order.
    assertEquals(Utils.ValidationResult.TRACKED, Face3DWrapper.processFrame(frame(0.4f, 0.4f, 0.5f, 0.5f)));
    assertEquals(Utils.ValidationResult.FIT, Face3DWrapper.processFrame(frame(0.4f, 0.4f, 0.5f, 0.5f)));
    Face3DWrapper.onCapture();

    String report = Face3DWrapper.buildEncryptedReport(new StringBuilder("start_1_CLICK_ok"));
    // The report is two Base64 blocks split by a blank line: the AES-encrypted body, then the AES
    // key encrypted with RSA.
    String[] parts = report.split("\n\n");
    assertEquals(2, parts.length);
    String pem = new String(Files.readAllBytes(Paths.get("stubs/server/private_key.pem")), StandardCharsets.US_ASCII)
        .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT))));
    byte[] aesKey = rsa.doFinal(Base64.decode(parts[1], Base64.DEFAULT));
    // A 16-byte key means AES-128.
    assertEquals(16, aesKey.length);
    Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
    String[] lines = new String(aes.doFinal(Base64.decode(parts[0], Base64.DEFAULT)), StandardCharsets.UTF_8).split("\n");
    String[] head = lines[0].split(" ");
    // The version takes the first two space-separated fields, so the counts start at index 2.
    // Counts print as floats, and only the three frames sent after attach are counted, not the one
    // sent before.
    assertEquals(Utils.getVersion(), head[0] + " " + head[1]);
    // frames seen, fit frames, captures, then the means over the fit frames
    assertEquals("3.0", head[2]);
    assertEquals("2.0", head[3]);
    assertEquals("1.0", head[4]);
    // The log follows the counts after a LOG_RECORD marker line, exactly as passed in.
    assertEquals("LOG_RECORD", lines[1]);
    assertEquals("start_1_CLICK_ok", lines[2]);
  }

  @Test
  public void unknownCodesAreInvalidAndCoreGivesNothingForEmptyValues() {
    // Codes with no matching result, such as 34 and -2, fall back to INVALID rather than throwing.
    assertEquals(Utils.ValidationResult.INVALID, Utils.ValidationResult.fromCode(34));
    assertEquals(Utils.ValidationResult.INVALID, Utils.ValidationResult.fromCode(-2));
    assertEquals(Utils.ValidationResult.CARD_FLIPPING_DONE, Utils.ValidationResult.fromCode(33));
    // The native library has to be loaded before Core is called.
    loader.NativeLoader.load();
    // An empty array gives null, not an empty result.
    assertNull(Core.detect(new int[0]));
    Core.Result result = Core.detect(new int[] {1, 1, Color.rgb(255, 0, 0)});
    // The first two values come back unchanged, and the pure red pixel comes back as the grey
    // Color.rgb(76, 76, 76).
    assertArrayEquals(new int[] {1, 1, Color.rgb(76, 76, 76)}, result.getPoints());
    assertEquals(8, result.getLabel().length());
  }
}
