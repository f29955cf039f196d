package com.telviren.idg.sdk.activity;

import static testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import config.CardType;
import config.FaceEventName;
import idcard.rear.HostActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import launcher.DeviceStandIn;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import res.IdRes;
import res.StringRes;
import server.VerificationServer;

/** The front-side and rear-side flows, each started by its launch intent, with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CardSideFlowsTest {
  private VerificationServer server;
  /**
   * Every controller is kept so tearDown can take each activity through its lifecycle, even if its
   * test failed.
   */
  private final List<ActivityController<?>> started = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    server = VerificationServer.start(0);
    DeviceStandIn.install();
  }

  @After
  public void tearDown() {
    for (ActivityController<?> controller : started) {
      // Activities are wound down in lifecycle order and before the server stops.
      controller.pause().stop().destroy();
    }
    server.stop();
  }

  @Test
  public void frontFlowReturnsTheOcrOfItsUploadAndTheCardLiveness() throws Exception {
    VnptFrontActivity activity = start(VnptFrontActivity.class, CardType.PASSPORT.getCode(), true);
    DeviceStandIn.show("run/card_front.png");
    // The camera is handed frames until the fragment holds one; the flip then works from that
    // frame.
    runUntil(activity, () -> activity.cameraFragment3.frameBitmap != null, true);
    tap(activity, IdRes.flipIcon);
    // Frames are not pumped here, so the capture uses the frame already held.
    runUntil(activity, () -> activity.frontFragment.fullBitmap != null, false);
    tap(activity, IdRes.captureButton);
    Intent result = result(activity);

    String hash = result.getStringExtra("HASH_FRONT");
    assertTrue(server.isStored(hash));
    assertTrue(new File(result.getStringExtra("FRONT_IMAGE")).isFile());
    JSONObject ocr = new JSONObject(result.getStringExtra("INFO_RESULT"));
    assertEquals("/ai/v1/ocr/id/front", ocr.getString("path"));
    // A passport is sent to OCR as type 5.
    assertEquals(5, ocr.getInt("type"));
    assertEquals(hash, ocr.getJSONObject("images").getJSONObject("img_front").getString("hash"));
    JSONObject liveness = new JSONObject(result.getStringExtra("LIVENESS_CARD_FRONT_RESULT"));
    assertEquals("/ai/v1/card/liveness", liveness.getString("path"));
    assertEquals(hash, liveness.getJSONObject("images").getJSONObject("img").getString("hash"));
    // A completed flow reports Done as its last step, and it has no network-problem extra at all.
    assertEquals(FaceEventName.Done.getCode(), result.getStringExtra("LAST_STEP"));
    assertFalse(result.hasExtra("NETWORK_PROBLEM"));
  }

  @Test
  public void frontSendsItsCardTypeCodeAndChecksLivenessOnlyWhenAsked() throws Exception {
    Bitmap card = BitmapFactory.decodeFile("run/card_front.png");
    // Each pair maps a card type to the OCR "type" it must send; the identity card sends -1.
    int[][] typeAndCode = {
      {CardType.DRIVER_LICENSE.getCode(), 6}, {CardType.MILITARY_CARD.getCode(), 7},
      {CardType.IDENTITY_CARD_CHIP.getCode(), 9}, {CardType.IDENTITY_CARD.getCode(), -1}};
    for (int[] pair : typeAndCode) {
      VnptFrontActivity activity = start(VnptFrontActivity.class, pair[0], false);
      // Calling onCardCaptured directly skips the camera, and liveness is off for every type.
      activity.onCardCaptured(card, card);
      Intent result = result(activity);
      assertEquals(pair[1], new JSONObject(result.getStringExtra("INFO_RESULT")).getInt("type"));
      // With liveness off, the extra is an empty string rather than missing.
      assertEquals("", result.getStringExtra("LIVENESS_CARD_FRONT_RESULT"));
    }
    // Checked across every request in the loop: no card liveness call was made for any type.
    for (String[] request : server.requests) {
      assertFalse(request[0], request[0].contains("/card/liveness"));
    }
  }

  /**
   * On a 9:16 screen the preview fills the width, so the guide maps onto the frame the same way
   * whether the layout or the camera's aspect ratio comes first (see NOTES).
   */
  @Test
  @Config(qualifiers = "w320dp-h569dp")
  public void rearFlowReturnsItsUploadAndTheCardLiveness() throws Exception {
    // 320 x 16 / 9 is about 569, so the w320dp-h569dp qualifier gives a 9:16 screen.
    VnptRearActivity activity = start(VnptRearActivity.class, CardType.IDENTITY_CARD.getCode(), true);
    DeviceStandIn.show("run/card_back.png");
    runUntil(activity, () -> activity.cameraFragment3.frameBitmap != null, true);
    tap(activity, IdRes.upload);
    runUntil(activity, () -> activity.cardScanFragment.fullBitmap != null, false);
    // On the rear screen, upload takes the picture and ok_camera confirms it.
    tap(activity, IdRes.ok_camera);
    Intent result = result(activity);

    String hash = result.getStringExtra("HASH_REAR");
    assertTrue(server.isStored(hash));
    assertTrue(new File(result.getStringExtra("REAR_IMAGE")).isFile());
    JSONObject liveness = new JSONObject(result.getStringExtra("LIVENESS_CARD_REAR_RESULT"));
    assertEquals("/ai/v1/card/liveness", liveness.getString("path"));
    assertEquals(hash, liveness.getJSONObject("images").getJSONObject("img").getString("hash"));
    assertFalse(result.hasExtra("NETWORK_PROBLEM"));
  }

  /** Server down as a device without network sees it: no connection, and nothing answers. */
  @Test
  public void withoutNetworkEachFlowReportsNoConnection() throws Exception {
    // Stopping the server is not enough to get no_connected; the connectivity service must also
    // report the network as down.
    server.stop();
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.DISCONNECTED));
    Bitmap card = BitmapFactory.decodeFile("run/card_back.png");

    VnptFrontActivity front = start(VnptFrontActivity.class, CardType.PASSPORT.getCode(), true);
    front.onCardCaptured(card, card);
    Intent frontResult = result(front);
    // Front and rear both report no_connected, and leave their results as empty strings rather
    // than removing them.
    assertEquals("no_connected", frontResult.getStringExtra("NETWORK_PROBLEM"));
    assertEquals("", frontResult.getStringExtra("INFO_RESULT"));

    VnptRearActivity rear = start(VnptRearActivity.class, CardType.IDENTITY_CARD.getCode(), true);
    // The rear side enters through onImagesCaptured, the front through onCardCaptured; one bitmap
    // serves as both arguments.
    rear.onImagesCaptured(card, card);
    Intent rearResult = result(rear);
    assertEquals("no_connected", rearResult.getStringExtra("NETWORK_PROBLEM"));
    assertEquals("", rearResult.getStringExtra("HASH_REAR"));
  }

  @Test
  public void backAsksFirstAndExitReturnsTheLastStep() {
    // The last step reported on exit is the side's own capture step: Capture_Front here,
    // Capture_Back for the rear.
    backThenExit(start(VnptFrontActivity.class, CardType.IDENTITY_CARD.getCode(), false),
        FaceEventName.Capture_Front);
    backThenExit(start(VnptRearActivity.class, CardType.IDENTITY_CARD.getCode(), false),
        FaceEventName.Capture_Back);
  }

  /**
   * Back must not finish at once. Only the dialog's confirm finishes, with RESULT_OK rather than a
   * cancel, and carries the last step.
   */
  private static void backThenExit(HostActivity activity, FaceEventName step) {
    activity.onBackPressed();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(StringRes.exitDialogTitle), text(dialog, IdRes.dialog_title));
    assertFalse(activity.isFinishing());
    dialog.findViewById(IdRes.dialog_confirm).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(step.getCode(), shadowOf(activity).getResultIntent().getStringExtra("LAST_STEP"));
  }

  @Test
  public void deniedCameraLeadsToTheAppSettings() {
    // Permission is denied before the activity starts, so its setup asks for it.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    // Front and rear explain the denial with different strings.
    check(start(VnptFrontActivity.class, CardType.IDENTITY_CARD.getCode(), false), StringRes.permissionSettings);
    check(start(VnptRearActivity.class, CardType.IDENTITY_CARD.getCode(), false),
        StringRes.cameraPermissionSettingsMessage);
  }

  /**
   * Denying the request shows the settings dialog. Confirming it opens this package's app details
   * settings and finishes the activity.
   */
  private static void check(HostActivity activity, int settingsMessage) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(settingsMessage), text(dialog, IdRes.dialog_message));
    dialog.findViewById(IdRes.dialog_confirm).performClick();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
    assertTrue(activity.isFinishing());
  }

  /**
   * The tutorial is off so capture comes first, and CHANGE_BASE_URL points every call at the local
   * server.
   */
  private <T extends HostActivity> T start(Class<T> type, int documentType, boolean liveness) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
        .putExtra("DOCUMENT_TYPE", documentType)
        .putExtra("IS_SHOW_TUTORIAL", false)
        .putExtra("IS_CHECK_LIVENESS_CARD", liveness)
        .putExtra("TYPE_VALIDATE_DOCUMENT", 2)
        .putExtra("CHANGE_BASE_URL", server.baseUrl());
    // setup() takes the activity through create, start and resume before the test touches it.
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    started.add(controller);
    return controller.get();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /** Runs the camera (handing it frames when asked), the background work and the main looper. */
  private static void runUntil(HostActivity activity, BooleanSupplier done, boolean frames)
      throws InterruptedException {
    // A 30-second deadline: the loop sleeps 10 ms a pass, so at most about 3000 passes.
    long deadline = System.currentTimeMillis() + 30_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out");
      }
      // When frames are pumped and the pump reports true, the camera looper is left for that pass.
      // cameraThread can be null, so it is checked.
      if (!(frames && DeviceStandIn.pump(activity)) && activity.cameraFragment3.cameraThread != null) {
        shadowOf(activity.cameraFragment3.cameraThread.getLooper()).idle();
      }
      // Background work is idled before the main looper, so results it posts back are handled in
      // the same pass.
      shadowOf(activity.handler.getLooper()).idle();
      shadowOf(Looper.getMainLooper()).idle();
      // The short sleep gives the server's real threads time to answer.
      Thread.sleep(10);
    }
  }

  private static Intent result(HostActivity activity) throws InterruptedException {
    // The result is only read once the activity is finishing, and it must be RESULT_OK.
    runUntil(activity, activity::isFinishing, false);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    return shadowOf(activity).getResultIntent();
  }
}
