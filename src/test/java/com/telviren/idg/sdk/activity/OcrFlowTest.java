package com.telviren.idg.sdk.activity;

import static testing.Screens.until;
import static testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.camera.CardScanFragment;
import app.camera.FrontCaptureFragment;
import app.camera.ScanFragment;
import config.AppConfig;
import config.CaptureMode;
import config.CardType;
import launcher.DeviceStandIn;
import launcher.QrFrames;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import res.IdRes;
import res.StringRes;
import server.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class OcrFlowTest {
  /**
   * The expected QR result: seven pipe-separated fields, matching what run/qr_chip.png must decode
   * to.
   */
  static final String CODE = "001099012345|123456789|Nguyen Van An|01011990|Nam|12 Tran Hung Dao, Ha Noi|15062021";

  private VerificationServer server;

  @Before
  public void device() throws Exception {
    DeviceStandIn.install();
    server = VerificationServer.start(0);
    // qrCodeResult is static, so it is cleared here to stop one test's scan from showing up in the
    // next.
    AppConfig.qrCodeResult = "";
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private VnptOcrActivity start(int cardType, boolean scanQr) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VnptOcrActivity.class)
        .putExtra("DOCUMENT_TYPE", cardType)
        .putExtra("IS_ENABLE_SCAN_QR", scanQr)
        .putExtra("IS_SHOW_TUTORIAL", false)
        .putExtra("IS_CHECK_LIVENESS_CARD", true)
        .putExtra("TYPE_VALIDATE_DOCUMENT", CaptureMode.MediumFlip.getCode())
        .putExtra("CHANGE_BASE_URL", server.baseUrl());
    return Robolectric.buildActivity(VnptOcrActivity.class, intent).setup().get();
  }

  static Fragment screen(VnptOcrActivity activity) {
    return activity.getSupportFragmentManager().findFragmentByTag("UIFragment");
  }

  /** The front: the card in the guide, the flip, the capture and its confirmation. */
  static void front(VnptOcrActivity activity) {
    // The wait is for the front screen to be current and resumed before frames are shown.
    until(activity, () -> screen(activity) instanceof FrontCaptureFragment && screen(activity).isResumed());
    DeviceStandIn.show("run/card_front.png");
    until(activity, () -> activity.cameraFragment3.frameBitmap != null);
    tap(activity, IdRes.flipIcon);
    until(activity, () -> activity.frontFragment.fullBitmap != null);
    tap(activity, IdRes.captureButton);
  }

  /** The back, held in the back screen's guide: capture and "use this picture". */
  static void back(VnptOcrActivity activity) {
    until(activity, () -> screen(activity) instanceof CardScanFragment && screen(activity).isResumed());
    // The back screen gets a centred card and one pumped frame before upload is tapped.
    DeviceStandIn.show("run/card_back_centre.png");
    DeviceStandIn.pump(activity);
    tap(activity, IdRes.upload);
    until(activity, () -> activity.cardScanFragment.fullBitmap != null);
    tap(activity, IdRes.ok_camera);
  }

  static Intent result(VnptOcrActivity activity) {
    until(activity, activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    return shadowOf(activity).getResultIntent();
  }

  @Test
  public void identityCardGoesFrontThenBackAndReturnsTheOcrOfBoth() throws Exception {
    VnptOcrActivity activity = start(CardType.IDENTITY_CARD.getCode(), false);
    front(activity);
    back(activity);
    Intent result = result(activity);

    JSONObject images = new JSONObject(result.getStringExtra("INFO_RESULT")).getJSONObject("images");
    assertEquals(result.getStringExtra("HASH_FRONT"), images.getJSONObject("img_front").getString("hash"));
    assertEquals(result.getStringExtra("HASH_REAR"), images.getJSONObject("img_back").getString("hash"));
    assertTrue(server.isStored(result.getStringExtra("HASH_FRONT")));
    assertTrue(server.isStored(result.getStringExtra("HASH_REAR")));
    assertTrue(result.getStringExtra("LIVENESS_CARD_REAR_RESULT").contains(result.getStringExtra("HASH_REAR")));
    assertEquals("Done", result.getStringExtra("LAST_STEP"));
    // With QR scanning off, the QR extra is absent rather than empty.
    assertFalse(result.hasExtra("QR_CODE_RESULT"));
  }

  @Test
  public void passportReturnsAfterTheFrontAlone() throws Exception {
    VnptOcrActivity activity = start(CardType.PASSPORT.getCode(), false);
    front(activity);
    Intent result = result(activity);

    JSONObject images = new JSONObject(result.getStringExtra("INFO_RESULT")).getJSONObject("images");
    assertEquals(result.getStringExtra("HASH_FRONT"), images.getJSONObject("img_front").getString("hash"));
    assertTrue(result.getStringExtra("LIVENESS_CARD_FRONT_RESULT").contains(result.getStringExtra("HASH_FRONT")));
    assertNull(result.getStringExtra("HASH_REAR"));
    // A passport never attaches the back screen.
    assertNull(activity.cardScanFragment.getActivity());
  }

  static String dialogTitle(ScanFragment scan) {
    return ((TextView) scan.resultDialog.findViewById(IdRes.centralMessageText)).getText().toString();
  }

  @Test
  public void chipCardScansTheQrCodeFirstAndReturnsIt() throws Exception {
    VnptOcrActivity activity = start(CardType.IDENTITY_CARD_CHIP.getCode(), true);
    ScanFragment scan = activity.scanFragment;
    until(activity, () -> screen(activity) == scan && scan.isResumed());

    // Six fields: the code of another card. The failure dialog shows and scanning goes on.
    DeviceStandIn.show(QrFrames.code("001099012345|123456789|Nguyen Van An|01011990|Nam|15062021"));
    until(activity, () -> scan.resultDialog != null && scan.resultDialog.isShowing());
    assertEquals(activity.getString(StringRes.qrFailureTitle), dialogTitle(scan));
    assertEquals("", AppConfig.qrCodeResult);
    tap(activity, IdRes.centralDismissBtn);
    // Dismissing the failure dialog leaves the scanner current, so the next code can be read.
    assertTrue(screen(activity) == scan);

    DeviceStandIn.show("run/qr_chip.png");
    until(activity, () -> scan.resultDialog.isShowing());
    assertEquals(activity.getString(StringRes.qrSuccessTitle), dialogTitle(scan));
    tap(activity, IdRes.centralDismissBtn);

    front(activity);
    back(activity);
    // The scanned code is held through the front and back captures and returned with the result.
    assertEquals(CODE, result(activity).getStringExtra("QR_CODE_RESULT"));
  }

  @Test
  public void backOnTheQrScreenAsksBeforeLeaving() {
    VnptOcrActivity activity = start(CardType.IDENTITY_CARD_CHIP.getCode(), true);
    until(activity, () -> activity.scanFragment.isResumed());

    activity.onBackPressed();
    Dialog exit = ShadowDialog.getLatestDialog();
    assertTrue(exit.isShowing());
    tap(activity, IdRes.dialog_cancel);
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    tap(activity, IdRes.dialog_confirm);
    assertTrue(activity.isFinishing());
    // Leaving from the QR screen reports Scan_QR as the last step.
    assertEquals("Scan_QR", shadowOf(activity).getResultIntent().getStringExtra("LAST_STEP"));
  }
}
