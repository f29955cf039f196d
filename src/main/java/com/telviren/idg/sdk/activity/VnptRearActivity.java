/*
 * Runs the card-rear capture screen. It checks the camera permission, places a camera fragment and
 * a scan UI fragment, and receives the captured images through the OnCardImagesListener callback.
 * When images arrive it posts three tasks in order to the inherited handler: upload the image to
 * get a hash, optionally check liveness with that hash, then pack the outcome into a result Intent
 * on the UI thread and finish. The tasks share rearBitmap, rearHash, rearResult and
 * networkTimeout, so each relies on the tasks posted before it having already run. A timeout in
 * either network step sets networkTimeout, which skips later network calls and is reported and
 * cleared in the result.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import idcard.api.IdApi;

import idcard.rear.HostActivity;
import idcard.rear.RearPermissionHandler;

import app.camera.CameraFragment;
import app.camera.CameraFragment3;
import app.camera.CardScanFragment;

import config.AppConfig;
import common.DialogUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import res.IdRes;
import res.LayoutIds;
import res.StringRes;

import utils.AppUtils;
import utils.FileUtils;

public class VnptRearActivity extends HostActivity implements CardScanFragment.OnCardImagesListener {

  public final static int defaultFlag = 0;
  /**
   * Only the camera permission is listed; initViews checks element 0 alone.
   */
  public String[] permissions = new String[]{Manifest.permission.CAMERA};
  public FragmentTransaction transaction;
  public Bitmap rearBitmap;
  /**
   * Stays empty until an upload succeeds, and the liveness step sends it as it is, so a failed
   * upload passes an empty hash along.
   */
  public String rearHash = "";
  /**
   * Either network step sets this on InterruptedIOException; while it is true, uploads and
   * liveness checks are skipped until the result step clears it.
   */
  public boolean networkTimeout = false;
  public String rearResult = "";

  @Override
  public int getLayoutId() {
    return LayoutIds.rearActivity;
  }

  @Override
  public void initViews() {
    // The fragments below are added whatever the permission state, because this only starts a
    // dialog or the system prompt and the answer arrives later in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
        // Dialog to get camera permission
        DialogUtils.showConfirmDialog(this, getResources().getString(StringRes.permissionDialogTitle), getResources().getString(StringRes.cameraPermissionMessage), new RearPermissionHandler(this));
      } else {
        // Requesting camera permission
        ActivityCompat.requestPermissions(this, permissions, 20210);
      }
    }
    transaction = getSupportFragmentManager().beginTransaction();

    cardScanFragment = CardScanFragment.newInstance();
    // The scan fragment reports captured images back through this activity's onImagesCaptured.
    cardScanFragment.callback = this;

    // Both camera fragments are added under the same tag, so whichever one is used can be found as
    // CameraFragment.
    if (AppUtils.useCamera3()) {
      cameraFragment3 = CameraFragment3.newInstance();
      transaction.add(IdRes.cameraContainer, cameraFragment3, "CameraFragment");
    } else {
      cameraFragment = new CameraFragment();
      transaction.add(IdRes.cameraContainer, cameraFragment, "CameraFragment");
    }
    transaction.add(IdRes.uiContainer, cardScanFragment, "UIFragment");
    transaction.commit();

    IdApi.resetState();
  }

  @Override
  public void onImagesCaptured(Bitmap colorBitmap, Bitmap croppedBitmap) {
    // If either bitmap is empty, nothing is posted and the screen stays open for another capture.
    if (AppUtils.isAnyBitmapEmpty(colorBitmap, croppedBitmap)) {
      return;
    }
    // Do liveness check card rear
    rearBitmap =
            AppConfig.useFirstBitmap ? colorBitmap.copy(Bitmap.Config.ARGB_8888, false) : croppedBitmap.copy(Bitmap.Config.ARGB_8888, false);
    // The processing indicator is hidden only by the last posted task, after both network steps.
    showProcessing();
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          // After an earlier timeout the upload is skipped and rearHash keeps its previous value.
          if (!networkTimeout) {
            rearHash = IdApi.uploadRearImage(getApplicationContext(), rearBitmap);
          }
        } catch (InterruptedIOException e) {
          networkTimeout = true;
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    // Check liveness card rear
    handler.post(new Runnable() {
      @Override
      public void run() {
        // With liveness disabled, rearResult keeps its previous value, which is empty on a fresh
        // activity.
        if (AppConfig.livenessEnabled) {
          try {
            if (!networkTimeout) {
              rearResult = IdApi.checkCardLiveness(rearHash);
            }
          } catch (InterruptedIOException e) {
            networkTimeout = true;
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    });

    handler.post(new Runnable() {
      @Override
      public void run() {
        // The result is built on the UI thread because that step hides the indicator, sets the
        // activity result and finishes the activity.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideProcessing();

            Intent i = new Intent();
            // A missing connection takes priority over a timeout, and in that case networkTimeout
            // is not cleared.
            if (!AppUtils.isNetworkConnected(VnptRearActivity.this)) {
              i.putExtra("NETWORK_PROBLEM", "no_connected");
            } else if (networkTimeout) {
              i.putExtra("NETWORK_PROBLEM", "timeout");
              networkTimeout = false;
            }
            i.putExtra("LIVENESS_CARD_REAR_RESULT", rearResult);
            // REAR_IMAGE and HASH_REAR are added only when rearBitmap has content, and the hash
            // can still be empty if the upload failed.
            if (!AppUtils.isBitmapEmpty(rearBitmap)) {
              i.putExtra("REAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "rear_preview"));
              i.putExtra("HASH_REAR", rearHash);
            }
            // Result of sdk
            i.putExtra("CLIENT_SESSION_RESULT", AppConfig.clientSession);
            setResult(Activity.RESULT_OK, i);

            finish();
          }
        });
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Leaving needs confirmation: cancelling keeps the capture screen open, and confirming hands
    // over to finishFlow.
    DialogUtils.showExitDialog(this, new DialogUtils.DialogCallback() {
      @Override
      public void onCancel() {
      }

      @Override
      public void onConfirm() {
        finishFlow();
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // 20210 must match the request code used in initViews and when asking for the permission again.
    if (requestCode == 20210) {
      // Only denied permissions are collected, keyed by permission name.
      Map<String, Integer> perms = new HashMap<>();
      int deniedCount = 0;
      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
          perms.put(permissions[i], grantResults[i]);
          deniedCount++;
        }
      }
      if (deniedCount != 0) {
        // Only the first denied entry is handled before returning, so at most one dialog is shown
        // per result.
        for (Map.Entry<String, Integer> entry : perms.entrySet()) {
          String permName = entry.getKey();
          // Checking User first choices
          boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permName);
          // When a rationale may be shown, the user can be asked again; otherwise, for example
          // after "don't ask again", the only route is the app settings page.
          if (showRationale) {
            DialogUtils.showConfirmDialog(this, getResources().getString(StringRes.permissionDialogTitle), getResources().getString(StringRes.cameraPermissionMessage), new DialogUtils.DialogCallback() {
              @Override
              public void onCancel() {
                finish();
              }

              @Override
              public void onConfirm() {
                // Callback action when request permission again
                ActivityCompat.requestPermissions(VnptRearActivity.this, permissions, 20210);
              }
            });
          } else {
            DialogUtils.showConfirmDialog(this, getResources().getString(StringRes.permissionDialogTitle), getResources().getString(StringRes.cameraPermissionSettingsMessage), new DialogUtils.DialogCallback() {
              @Override
              public void onCancel() {
                finish();
              }

              @Override
              public void onConfirm() {
                // Opens this app's details page in system settings, then closes this screen.
                Intent show_app_detail = new Intent();
                show_app_detail.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                show_app_detail.setData(uri);
                startActivity(show_app_detail);
                finish();
              }
            });
          }
          return;
        }
      }
    }
  }
}
