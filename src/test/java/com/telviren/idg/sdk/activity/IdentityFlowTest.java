package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import app.camera.FrontCaptureFragment;
import app.camera.IdCardHelpFragment;
import config.CardType;
import java.time.Duration;
import launcher.DeviceStandIn;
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

  static void tap(Activity activity, int id) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
      assertTrue(dialog.findViewById(id).performClick());
    } else {
      assertTrue(activity.findViewById(id).performClick());
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void helpComesFirstAndBackAsksBeforeLeaving() {
    ActivityController<VnptIdentityActivity> controller =
        Robolectric.buildActivity(VnptIdentityActivity.class, pluginIntent(CardType.IDENTITY_CARD.getCode())).setup();
    VnptIdentityActivity activity = controller.get();
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof IdCardHelpFragment);
    tap(activity, IdRes.sdk_abi_help_btn_watch_video);
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof FrontCaptureFragment);

    activity.onBackPressed();
    Dialog exit = ShadowDialog.getLatestDialog();
    assertTrue(exit.isShowing());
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
