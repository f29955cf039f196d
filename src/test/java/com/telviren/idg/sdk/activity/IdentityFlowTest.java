package com.telviren.idg.sdk.activity;

import static testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import app.camera.FrontCaptureFragment;
import app.camera.IdCardHelpFragment;
import config.CardType;
import java.io.File;
import java.util.Map;
import launcher.DeviceStandIn;
import launcher.Launcher;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class IdentityFlowTest {
  @Before
  public void device() {
    DeviceStandIn.install();
  }

  /** The extras EkycPlugin sends for an identity card. */
  static Intent pluginIntent(int cardType) {
    // The tutorial is shown, so the help screen comes before the front capture. The advanced card
    // tutorial is enabled only for the identity card.
    return new Intent(RuntimeEnvironment.getApplication(), VnptIdentityActivity.class)
        .putExtra("DOCUMENT_TYPE", cardType)
        .putExtra("VERSION_SDK", 1)
        .putExtra("TYPE_VALIDATE_DOCUMENT", 3)
        .putExtra("IS_SHOW_TUTORIAL", true)
        .putExtra("IS_ENABLE_TUTORIAL_CARD_ADVANCE", cardType == CardType.IDENTITY_CARD.getCode())
        .putExtra("IS_ENABLE_GOT_IT", true)
        .putExtra("CHECK_LIVENESS_FACE", 1)
        .putExtra("IS_CHECK_LIVENESS_CARD", true)
        .putExtra("IS_CHECK_MASKED_FACE", true)
        .putExtra("LANGUAGE_SDK", "vi")
        .putExtra("CHALLENGE_CODE", "do_ekyc");
  }

  /** Runs the identity flow from do_ekyc for a document type with the launcher; answers the reply map. */
  static Map<?, ?> runFlow(Launcher app, String documentType, boolean stopServerBeforeFace) throws Exception {
    // The call that starts the flow. The tokens are fixed test values, and input_client_session is
    // empty.
    app.step("call com.vetc.wallet.vetc_wallet/ekyc do_ekyc {\"access_token\":\"bearer-1\",\"token_id\":\"id-1\","
        + "\"token_key\":\"key-1\",\"document_type\":\"" + documentType + "\",\"input_client_session\":\"\"}");
    // The help screen's watch-video button leads to the front capture. There the card is shown,
    // flipped, captured and confirmed, with waits between steps.
    for (String step : new String[] {"wait", "tap sdk_abi_help_btn_watch_video", "wait", "camera run/card_front.png",
        "wait", "tap flipIcon", "wait", "tap captureButton", "wait"}) {
      app.step(step);
    }
    // Only the identity card has a back; a passport goes straight from the front to the face.
    if (documentType.equals("IDENTITY_CARD")) {
      for (String step : new String[] {"camera run/card_back.png", "wait", "tap upload", "wait", "tap ok_camera", "wait"}) {
        app.step(step);
      }
    }
    // The server is stopped after the card uploads, so only the face steps meet a dead server.
    if (stopServerBeforeFace) {
      app.server.stop();
    }
    app.step("tap layoutHelp");
    app.step("camera run/face.png");
    // The loop waits up to 15 steps for the first reply, then reads it whether or not it came.
    for (int i = 0; i < 15 && !app.replies.get(0).isAnswered(); i++) {
      app.step("wait");
    }
    return (Map<?, ?>) app.replies.get(0).value();
  }

  @Test
  public void doEkycRunsFrontBackAndFaceToTheAnsweredMap() throws Exception {
    Launcher app = new Launcher();
    app.boot(null);
    Map<?, ?> map = runFlow(app, "IDENTITY_CARD", false);
    String front = (String) map.get("hash_front");
    String rear = (String) map.get("hash_rear");
    JSONObject ocr = new JSONObject((String) map.get("data_info"));
    assertEquals(front, ocr.getJSONObject("images").getJSONObject("img_front").getString("hash"));
    assertEquals(rear, ocr.getJSONObject("images").getJSONObject("img_back").getString("hash"));
    for (String key : new String[] {"hash_front", "hash_rear", "hash_far_portrait", "hash_near_portrait", "hash_3D_scan_portrait"}) {
      assertTrue(key, app.server.isStored((String) map.get(key)));
    }
    assertEquals("/ai/v1/face/compare", new JSONObject((String) map.get("data_compare")).getString("path"));
    JSONObject liveness = new JSONObject((String) map.get("data_liveness"));
    assertEquals("/ai/v1/face/liveness-3d", liveness.getString("path"));
    // The 3D scan must reach the server in a form it could decrypt.
    assertTrue(liveness.getJSONObject("scan3d").getBoolean("decrypted"));
    for (String key : new String[] {"image_front", "image_rear", "image_portraitFar", "image_3DScan_portrait"}) {
      assertTrue(key, new File((String) map.get(key)).isFile());
    }
    // There is no @After here, so each test stops its own server.
    app.server.stop();
  }

  @Test
  public void aPassportSkipsTheBackAndAStoppedServerIsANetworkProblem() throws Exception {
    Launcher app = new Launcher();
    app.boot(null);
    Map<?, ?> map = runFlow(app, "PASSPORT", true);
    assertTrue(app.server.isStored((String) map.get("hash_front")));
    // A passport leaves the rear keys out of the map entirely, rather than setting them to empty
    // strings.
    assertEquals(null, map.get("hash_rear"));
    assertEquals(null, map.get("image_rear"));
    // Here only the server is down and the network still looks connected, so the problem is
    // reported as timeout, not no_connected.
    assertEquals("timeout", map.get("strNetworkProblem"));
  }

  @Test
  public void helpComesFirstAndBackAsksBeforeLeaving() {
    ActivityController<VnptIdentityActivity> controller =
        Robolectric.buildActivity(VnptIdentityActivity.class, pluginIntent(CardType.IDENTITY_CARD.getCode())).setup();
    VnptIdentityActivity activity = controller.get();
    // The screen being shown is always the fragment tagged UIFragment.
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof IdCardHelpFragment);
    tap(activity, IdRes.sdk_abi_help_btn_watch_video);
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof FrontCaptureFragment);

    activity.onBackPressed();
    Dialog exit = ShadowDialog.getLatestDialog();
    assertTrue(exit.isShowing());
    // The exit dialog pauses capturing, and cancelling it resumes capturing.
    assertFalse(activity.cameraFragment3.capturing);
    tap(activity, IdRes.dialog_cancel);
    assertFalse(exit.isShowing());
    assertTrue(activity.cameraFragment3.capturing);
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    tap(activity, IdRes.dialog_confirm);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aDeniedCameraShowsThePermissionDialog() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
    VnptIdentityActivity activity =
        Robolectric.buildActivity(VnptIdentityActivity.class, pluginIntent(CardType.PASSPORT.getCode())).setup().get();
    // The system asks first; refusing it brings up the app's own explanation.
    assertEquals(20190, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(20190, new String[] {android.Manifest.permission.CAMERA},
        new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    android.widget.TextView title = dialog.findViewById(IdRes.dialog_title);
    assertEquals(activity.getString(StringRes.PERMISSION_TITLE), title.getText().toString());
  }
}
