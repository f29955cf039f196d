package com.telviren.idg.sdk.activity;

import static testing.Screens.tap;
import static testing.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import app.camera.HelpFragment;
import app.camera.PortraitFragment;
import config.AppConfig;
import idcard.api.IdApi;
import launcher.DeviceStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import res.IdRes;
import server.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class PortraitFlowTest {
  private VerificationServer server;

  @Before
  public void start() throws Exception {
    server = VerificationServer.start(0);
    DeviceStandIn.install();
    // The face image is set before every launch, so the camera has frames from the start.
    DeviceStandIn.show("run/face.png");
  }

  @After
  public void stop() {
    server.stop();
  }

  VnptPortraitActivity launch(Intent extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VnptPortraitActivity.class)
        .putExtra("IS_SHOW_TUTORIAL", false).putExtra("CHANGE_BASE_URL", server.baseUrl()).putExtras(extras);
    return Robolectric.buildActivity(VnptPortraitActivity.class, intent).setup().get();
  }

  /** The standard flow: take the portrait, confirm it; the result once the activity finishes. */
  Bundle standard(Intent extras) {
    VnptPortraitActivity activity = launch(extras);
    // The capture button takes the portrait, and capture_container confirms it.
    tap(activity, IdRes.capture_button);
    tap(activity, IdRes.capture_container);
    return result(activity);
  }

  /** The advanced flow with the stand-in camera's frames; the result once the activity finishes. */
  static Bundle result(VnptPortraitActivity activity) {
    until(activity, activity::isFinishing);
    return shadowOf(activity).getResultIntent().getExtras();
  }

  boolean called(String path) {
    return server.requests.stream().anyMatch(r -> r[0].equals(path));
  }

  String body(String path) {
    // Fails with NoSuchElementException if the path was never requested.
    return server.requests.stream().filter(r -> r[0].equals(path)).findFirst().get()[1];
  }

  @Test
  public void standardFlowReturnsThePortraitHashAndTheCompareAnswer() throws Exception {
    // The card is uploaded directly, before the activity starts, so the config must be enabled and
    // the base URL set first.
    AppConfig.disabled = false;
    IdApi.baseUrl = server.baseUrl();
    String card = IdApi.uploadFile("run/card_front.png", "card");
    Bundle result = standard(new Intent().putExtra("IS_COMPARE_FLOW", true).putExtra("HASH_IMAGE_COMPARE", card));

    assertTrue(server.isStored(result.getString("HASH_PORTRAIT")));
    String compare = result.getString("COMPARE_RESULT");
    assertTrue(compare, compare.contains("\"statusCode\":200") && compare.contains(card)
        && compare.contains(result.getString("HASH_PORTRAIT")));
    // The compare flow never calls the verify endpoint.
    assertFalse(called("/face-service/face/verify"));
  }

  @Test
  public void advancedFullFaceUploadsFarNearAnd3dAndReturnsThe3dLiveness() {
    // Without MODE_VERSION_FACE_OVAL, the advanced flow takes far, near and 3D portraits.
    Bundle result = result(launch(new Intent().putExtra("VERSION_SDK", 1).putExtra("CHECK_LIVENESS_FACE", 1)));

    for (String key : new String[] {"HASH_FAR_PORTRAIT", "HASH_NEAR_PORTRAIT", "HASH_SCAN3D_PORTRAIT"}) {
      assertTrue(key, server.isStored(result.getString(key)));
    }
    String liveness = result.getString("LIVENESS_FACE_RESULT");
    assertTrue(liveness, liveness.contains("/ai/v1/face/liveness-3d") && liveness.contains("\"decrypted\":true"));
  }

  @Test
  public void advancedFarFaceUploadsTheFarPortraitAndReturnsThe2dLiveness() {
    // Adding MODE_VERSION_FACE_OVAL 1 reduces it to the far portrait and the 2D liveness check.
    Bundle result = result(launch(new Intent().putExtra("VERSION_SDK", 1).putExtra("CHECK_LIVENESS_FACE", 1)
        .putExtra("MODE_VERSION_FACE_OVAL", 1)));

    assertTrue(server.isStored(result.getString("HASH_FAR_PORTRAIT")));
    assertNull(result.getString("HASH_NEAR_PORTRAIT"));
    assertNull(result.getString("HASH_SCAN3D_PORTRAIT"));
    assertTrue(result.getString("LIVENESS_FACE_RESULT").contains("\"path\":\"/ai/v1/face/liveness\""));
  }

  @Test
  public void verifyFlowSendsTheIdAndItsType() {
    Bundle result = standard(new Intent().putExtra("IS_VERIFY_FACE_FLOW", true)
        .putExtra("VERIFY_ID", "079201000001").putExtra("ID_TYPE", "CCCD"));

    // The body is that of the first request sent to verify.
    String verify = body("/face-service/face/verify");
    assertTrue(verify, verify.contains("\"id_card\":\"079201000001\"") && verify.contains("\"id_type\":\"CCCD\""));
    assertTrue(result.getString("VERIFY_FACE_RESULT").contains("\"statusCode\":200"));
  }

  @Test
  public void withTheCallServiceOffNothingIsUploaded() {
    Bundle result = standard(new Intent().putExtra("IS_TURN_OFF_CALL_SERVICE", true)
        .putExtra("IS_COMPARE_FLOW", true).putExtra("CHECK_LIVENESS_FACE", 1));

    // With the call service off, not even the portrait upload reaches the server, and no hash
    // comes back.
    assertTrue(server.requests.isEmpty());
    for (String key : result.keySet()) {
      assertFalse(key, key.startsWith("HASH_"));
    }
  }

  @Test
  public void skipOnThePortraitScreenShowsTheHelp() {
    VnptPortraitActivity activity = launch(new Intent());
    tap(activity, IdRes.skip_text);
    // The main looper is idled so the fragment transaction commits before the tag is looked up.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof HelpFragment);
    assertEquals(activity.helpFragment, activity.getSupportFragmentManager().findFragmentByTag("UIFragment"));
  }

  @Test
  public void aPictureThatComesAfterThePortraitViewIsGoneIsDropped() {
    VnptPortraitActivity activity = launch(new Intent());
    PortraitFragment portrait = activity.portraitFragment;
    // The fragment is detached before the bitmap arrives, so the late picture must neither finish
    // the activity nor fail.
    activity.getSupportFragmentManager().beginTransaction().detach(portrait).commitNow();
    portrait.onBitmapReady(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());
  }
}
