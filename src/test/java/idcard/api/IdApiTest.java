package idcard.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import common.ApiEndpoints;
import config.AppConfig;
import config.CardType;
import config.Environment;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.VerificationServer;
import utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class IdApiTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private VerificationServer server;

  /**
   * AppConfig and IdApi keep static state, so every test resets them and gets its own server on a
   * free port.
   */
  @Before
  public void start() throws Exception {
    server = VerificationServer.start(0);
    IdApi.baseUrl = server.baseUrl();
    AppConfig.disabled = false;
    AppConfig.useCustomEndpoints = false;
    AppConfig.clientSession = "";
    AppConfig.cardType = CardType.IDENTITY_CARD.getCode();
    AppConfig.environment = Environment.NONE.getValue();
    AppConfig.challengeCode = "cc";
    ApiEndpoints.addFile = "";
    IdApi.resetState();
  }

  @After
  public void stop() {
    server.stop();
  }

  private static Bitmap card(int color) {
    Bitmap bitmap = Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  private String lastBody() {
    // Each recorded request is a pair: the path at [0] and the body at [1].
    return server.requests.get(server.requests.size() - 1)[1];
  }

  @Test
  public void uploadsAnswerTheSavedFilesHashAndOcrSendsBothWithTheType() throws Exception {
    String front = IdApi.uploadFrontImage(context, card(Color.BLUE));
    byte[] saved = Files.readAllBytes(Paths.get(FileUtils.getImagePath(context, "front")));
    // The answer is the 64-character hex SHA-256 of the saved file's bytes, not of the bitmap.
    assertEquals(64, front.length());
    assertTrue(server.isStored(front));
    assertEquals(java.util.HexFormat.of().formatHex(
        java.security.MessageDigest.getInstance("SHA-256").digest(saved)), front);
    String rear = IdApi.uploadRearImage(context, card(Color.RED));

    // The card type is read when the OCR call is made, so changing it after the uploads still
    // shows in the request.
    AppConfig.cardType = CardType.MILITARY_CARD.getCode();
    JSONObject answer = new JSONObject(IdApi.ocrIdBack());
    assertEquals("/ai/v1/ocr/id", answer.getString("path"));
    assertEquals(7, answer.getInt("type"));
    assertEquals("cc", answer.getString("challenge_code"));
    assertEquals(front, answer.getJSONObject("images").getJSONObject("img_front").getString("hash"));
    assertEquals(rear, answer.getJSONObject("images").getJSONObject("img_back").getString("hash"));
    assertTrue(answer.getJSONObject("images").getJSONObject("img_back").getBoolean("stored"));

    // A new front upload clears the rear hash, so the next OCR sends no img_back.
    IdApi.uploadFrontImage(context, card(Color.GREEN));
    assertEquals("", IdApi.rearImage);
    assertFalse(new JSONObject(IdApi.ocrIdBack()).getJSONObject("images").has("img_back"));
  }

  @Test
  public void anAnswerWithoutAHashGivesEmptyAndCustomEndpointsNeedAValue() throws Exception {
    // With custom endpoints on, an empty addFile still uploads and gives a 64-character hash. A
    // set URL is used as the target, and an answer without a hash gives "".
    AppConfig.useCustomEndpoints = true;
    ApiEndpoints.addFile = "";
    assertEquals(64, IdApi.uploadImage(context, card(Color.BLUE), "front").length());
    ApiEndpoints.addFile = server.baseUrl() + "/ai/v1/face/mask";
    assertEquals("", IdApi.uploadImage(context, card(Color.BLUE), "front"));
    assertEquals("/ai/v1/face/mask", server.requests.get(server.requests.size() - 1)[0]);
  }

  @Test
  public void withTheCallServiceOffNothingIsSent() throws Exception {
    // With the service disabled, every call returns null before any request is sent.
    AppConfig.disabled = true;
    assertNull(IdApi.uploadFrontImage(context, card(Color.BLUE)));
    assertNull(IdApi.ocrIdFront(CardType.PASSPORT.getCode()));
    assertNull(IdApi.compareFace());
    assertNull(IdApi.checkFaceLiveness());
    assertNull(IdApi.checkCardLiveness("x"));
    assertNull(IdApi.verifyFace());
    assertTrue(server.requests.isEmpty());
  }

  @Test
  public void compareFallsBackToTheFarImageAndLivenessFollowsTheEnvironment() throws Exception {
    // No face image is set, so the far image goes out as img_face.
    IdApi.frontImage = "front-hash";
    IdApi.farImage = "far-hash";
    IdApi.compareFace();
    JSONObject body = new JSONObject(lastBody());
    assertEquals("front-hash", body.getString("img_front"));
    assertEquals("far-hash", body.getString("img_face"));

    AppConfig.environment = Environment.iBETA.getValue();
    assertEquals("/ai/v1/face/liveness", new JSONObject(IdApi.checkFaceLiveness()).getString("path"));
    AppConfig.environment = Environment.NONE.getValue();
    assertEquals("/ai/v1/standard/face/liveness", new JSONObject(IdApi.checkFaceLiveness()).getString("path"));
  }

  @Test
  public void clientSessionIsBuiltOnceInItsFieldOrder() {
    AppConfig.appId = "vn.app";
    AppConfig.macAddress = "mac1";
    AppConfig.simulator = false;
    AppConfig.appSuffix = "end";
    // Fields are joined with "_": app id, model with punctuation and spaces removed, SDK level,
    // "Device" when not a simulator, then mac at 5 and suffix at 7.
    String session = IdApi.buildClientSession();
    String[] parts = session.split("_");
    assertEquals("vn.app", parts[0]);
    assertEquals(Build.MODEL.replaceAll("[\\[\\]^/,'*:!><~@#$%+=?|\"\\\\() ]+", ""), parts[1]);
    assertEquals(String.valueOf(Build.VERSION.SDK_INT), parts[2]);
    assertEquals("Device", parts[3]);
    assertEquals("mac1", parts[5]);
    assertEquals("end", parts[7]);
    assertEquals(session, AppConfig.clientSession);
    // The session is built once and cached in AppConfig, so the same string comes back after the
    // mac changes.
    AppConfig.macAddress = "mac2";
    assertSame(session, IdApi.buildClientSession());
  }
}
