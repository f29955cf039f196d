/*
 * Runs a one-side card capture: it mounts a camera fragment and either a help screen or the front
 * capture fragment, takes the captured front image, and returns an Intent result to the caller.
 * After a capture, four steps are posted in order to the inherited handler: upload the image,
 * check its liveness, run front OCR, then hide the progress view and return. The steps share state
 * through fields: frontHash feeds the liveness check, and networkTimeout, set by any step that
 * times out, makes later steps skip their network calls and makes returnResult report a timeout.
 * Camera permission is requested in initViews, and its outcome is handled in
 * onRequestPermissionsResult.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import idcard.api.IdApi;

import idcard.rear.HostActivity;
import idcard.rear.FrontPermissionHandler;

import app.camera.CameraFragment;
import app.camera.CameraFragment3;
import app.camera.FrontCaptureFragment;
import app.camera.IdCardHelpFragment;

import config.AppConfig;
import config.CardType;
import common.DialogUtils;
import config.FaceEventName;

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

public class VnptFrontActivity extends HostActivity implements FrontCaptureFragment.CaptureListener, IdCardHelpFragment.HelpListener {

    /**
     * Kept so onHelpClosed can reuse it; onHelpClosed fetches it again if initViews has not set it
     * yet.
     */
    public FragmentManager fragmentManager;
    /**
     * Holds the most recent transaction opened; each one is committed right after it is built.
     */
    public FragmentTransaction fragmentTransaction;
    /**
     * Only the camera permission is requested, so the denial map in onRequestPermissionsResult
     * holds at most one entry.
     */
    public String[] permissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Used both as index 0 into arrays and as the zero start value of counters.
     */
    public static final int DEFAULT_FLAG = 0;
    /**
     * Sent as INFO_RESULT; it keeps its value unless ocrIdFront returns or the card type check
     * stores the invalid card message.
     */
    public String infoResult = "";
    /**
     * Written by the upload step; the liveness step passes it to checkCardLiveness, and
     * returnResult sends it as HASH_FRONT.
     */
    public String frontHash = "";
    public String livenessFrontResult = "";
    /**
     * Immutable ARGB_8888 copy of the chosen capture; returnResult adds the image extras only when
     * this is not empty.
     */
    public Bitmap frontImage;
    /**
     * Set by any posted step that catches InterruptedIOException; while it is true, later steps
     * skip their network calls. returnResult clears it after reporting a timeout.
     */
    public boolean networkTimeout = false;
    /**
     * Card code passed to ocrIdFront; it stays -1 until onCardCaptured maps AppConfig.cardType.
     */
    public int cardCode = -1;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityLayout;
    }

    @Override
    public void onHelpClosed() {
        // frontFragment is never created here. It is only usable if initViews has already run.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        // Each call to fragmentManager.beginTransaction() opens a new transaction. A committed transaction cannot
        // be reused, so one is opened per change.
        fragmentTransaction = fragmentManager.beginTransaction();
        // Swaps the help screen in the UI container for the front capture fragment; the camera
        // fragment in its own container stays in place.
        fragmentTransaction.replace(IdRes.uiContainer, frontFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void initViews() {
        // Request permissions if needed
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[DEFAULT_FLAG])
                != PackageManager.PERMISSION_GRANTED) {

            // A rationale dialog is shown when the system asks for one, and its answer goes to a
            // FrontPermissionHandler bound to this activity.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissions[DEFAULT_FLAG])) {
                //show dialog reason
                DialogUtils.showConfirmDialog(this,
                        getResources().getString(StringRes.permissionTitle),
                        getResources().getString(StringRes.permissionRationale),
                        new FrontPermissionHandler(this));
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, permissions, 20190);
            }
        }

        // Fragment setup runs whether or not the permission is granted yet; the request above only
        // starts an asynchronous prompt and returns.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // frontFragment is created even when the tutorial is shown first, so onHelpClosed can
        // mount it later.
        frontFragment = FrontCaptureFragment.newInstance();
        frontFragment.captureListener = this;

        // Exactly one camera implementation is mounted, always under the tag CameraFragment.
        if (AppUtils.useCamera3()) {
            cameraFragment3 = CameraFragment3.newInstance();
            fragmentTransaction.add(IdRes.cameraContainer, cameraFragment3, "CameraFragment");
        } else {
            cameraFragment = new CameraFragment();
            fragmentTransaction.add(IdRes.cameraContainer, cameraFragment, "CameraFragment");
        }

        // When showTutorial is set, the card help is mounted as the UI. The front fragment is shown
        // later from onHelpClosed.
        idCardHelpFragment = new IdCardHelpFragment();
        idCardHelpFragment.setArguments(new Bundle());
        idCardHelpFragment.listener = this;
        if (AppConfig.showTutorial) {
            fragmentTransaction.add(IdRes.uiContainer, idCardHelpFragment, "UIFragment");
        } else {
            fragmentTransaction.add(IdRes.uiContainer, frontFragment, "UIFragment");
        }
        // One commit applies the camera add and the UI add together; IdApi.resetState runs once
        // per setup, before any capture can reach the IdApi calls.
        fragmentTransaction.commit();
        IdApi.resetState();
    }

    /**
     * Builds the result Intent from the fields and finishes. NETWORK_PROBLEM is "no_connected"
     * whenever there is no connection, which takes precedence over a timeout. Otherwise it is
     * "timeout" only if a step timed out, and the flag is then cleared; when offline, the flag
     * keeps its value.
     */
    public final void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("INFO_RESULT", infoResult);

        if (!AppUtils.isNetworkConnected(this)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else {
            if (networkTimeout) {
                intent.putExtra("NETWORK_PROBLEM", "timeout");
                networkTimeout = false;
            }
        }
        intent.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessFrontResult);

        // Image paths and the hash are sent only when a front image was kept; the paths are looked
        // up through FileUtils by the fixed names front_preview and front_full.
        if (!AppUtils.isBitmapEmpty(frontImage)) {
            intent.putExtra("FRONT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "front_preview"));
            intent.putExtra("FRONT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "front_full"));
            intent.putExtra("HASH_FRONT", frontHash);
        }

        // Joins the first two inherited crop values with a comma; values 12 and 34 would give
        // "12,34".
        intent.putExtra("CROP_PARAM", HostActivity.cropParams[DEFAULT_FLAG] + "," + HostActivity.cropParams[1]);
        // Assigns Done to AppConfig.currentEvent and sends the same code in the Intent.
        intent.putExtra("LAST_STEP", AppConfig.currentEvent = FaceEventName.Done.getCode());
        intent.putExtra("CLIENT_SESSION_RESULT", AppConfig.clientSession);
        // RESULT_OK is set on every path, including timeouts and card type mismatches, so callers
        // tell these apart by NETWORK_PROBLEM and INFO_RESULT.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: confirming the exit dialog calls finishFlow, and cancelling
        // keeps the current screen.
        DialogUtils.showExitDialog(this, new DialogUtils.DialogCallback() {
            @Override
            public void onConfirm() {
                finishFlow();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 20190 is the request code used in initViews and in the re-request below; results for
        // other codes are handled only by the superclass call.
        if (requestCode == 20190) {
            HashMap<String, Integer> permissionUndeterminedSet = new HashMap<>();
            int count = DEFAULT_FLAG;
            // Collects each denied permission by name and counts it; granted entries are ignored.
            for (int i = DEFAULT_FLAG; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionUndeterminedSet.put(permissions[i], grantResults[i]);
                    count++;
                }
            }

            if (count != DEFAULT_FLAG) {
                // Only the first denied entry is handled, because both branches break after
                // showing one dialog. HashMap iteration order is unspecified, but with only CAMERA
                // requested there is a single entry.
                for (Map.Entry<String, Integer> entry : permissionUndeterminedSet.entrySet()) {
                    // A rationale is offered when the user denied without choosing not to be asked
                    // again; in that case the dialog can request again.
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(this,
                                    entry.getKey())) {
                        DialogUtils.showConfirmDialog(this,
                                getResources().getString(StringRes.permissionTitle),
                                getResources().getString(StringRes.permissionRationale),
                                new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // permissions here is the method parameter, which shadows
                                        // the field, so the array the system returned is requested
                                        // again under 20190.
                                        ActivityCompat
                                                .requestPermissions(VnptFrontActivity.this,
                                                        permissions,
                                                        20190);
                                    }

                                    @Override
                                    public void onCancel() {
                                        // Declining finishes without setResult, so the caller
                                        // receives the default cancelled result.
                                        finish();
                                    }
                                });
                        break;
                    } else {
                        // When no rationale is offered, the dialog instead sends the user to this
                        // app's page in system settings, built from the package name.
                        DialogUtils.showConfirmDialog(this,
                                getResources().getString(StringRes.permissionTitle),
                                getResources().getString(StringRes.permissionSettings),
                                new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                android.provider.Settings
                                                        .ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package",
                                                getPackageName(), null));
                                        startActivity(intent);
                                        // The activity finishes right after opening settings, so
                                        // the flow has to be started again once the permission is
                                        // granted.
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCardCaptured(Bitmap fullImage, Bitmap previewImage) {
        // Both bitmaps must be non-empty; otherwise the capture is ignored and no step is queued.
        if (AppUtils.isAnyBitmapEmpty(fullImage, previewImage)) return;
        // AppConfig.useFirstBitmap picks the full image, otherwise the preview; copy(ARGB_8888,
        // false) makes a new immutable bitmap.
        frontImage = AppConfig.useFirstBitmap ? fullImage.copy(Bitmap.Config.ARGB_8888, false) :
                previewImage.copy(Bitmap.Config.ARGB_8888, false);
        showProcessing();
        // The event becomes Processing before the steps are queued; returnResult later sets it to
        // Done.
        AppConfig.currentEvent = FaceEventName.Processing.getCode();

        // Posts to one handler run in posting order, so each step sees the fields written by the
        // step before; the upload writes frontHash, and liveness reads it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    frontHash = IdApi.uploadFrontImage(getApplicationContext(), frontImage);
                } catch (InterruptedIOException e) {
                    networkTimeout = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs only when liveness is enabled and no earlier step has timed out;
                    // otherwise livenessFrontResult keeps its value.
                    if (AppConfig.livenessEnabled) {
                        if (!networkTimeout) {
                            livenessFrontResult = IdApi.checkCardLiveness(frontHash);
                        }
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
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Map the configured card type to the OCR card code
                    if (AppConfig.cardType == CardType.IDENTITY_CARD.getCode()) cardCode = -1;
                    if (AppConfig.cardType == CardType.PASSPORT.getCode()) cardCode = 5;
                    else if (AppConfig.cardType == CardType.MILITARY_CARD.getCode()) cardCode = 7;
                    else if (AppConfig.cardType == CardType.DRIVER_LICENSE.getCode()) cardCode = 6;
                    else if (AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode())
                        cardCode = 9;

                    // Each branch compares cardCode with the code for its type. On a mismatch,
                    // INFO_RESULT becomes the invalid card type message and the result is returned
                    // at once. Example: cardType PASSPORT sets cardCode 5, the PASSPORT branch
                    // sees 5, and control falls through to OCR.
                    if (AppConfig.cardType == CardType.IDENTITY_CARD.getCode()) {
                        if (cardCode != -1) {
                            infoResult = getResources().getString(StringRes.invalidCardType);
                            returnResult();
                            return;
                        }
                    } else if (AppConfig.cardType == CardType.PASSPORT.getCode()) {
                        if (cardCode != 5) {
                            infoResult = getResources().getString(StringRes.invalidCardType);
                            returnResult();
                            return;
                        }
                    } else if (AppConfig.cardType == CardType.MILITARY_CARD.getCode()) {
                        if (cardCode != 7) {
                            infoResult = getResources().getString(StringRes.invalidCardType);
                            returnResult();
                            return;
                        }
                    } else if (AppConfig.cardType == CardType.DRIVER_LICENSE.getCode()) {
                        if (cardCode != 6) {
                            infoResult = getResources().getString(StringRes.invalidCardType);
                            returnResult();
                            return;
                        }
                    } else if (AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode()) {
                        if (cardCode != 9) {
                            infoResult = getResources().getString(StringRes.invalidCardType);
                            returnResult();
                            return;
                        }
                    }

                    // OCR is skipped after a timeout, so infoResult keeps its value and
                    // returnResult reports the network problem.
                    if (!networkTimeout) {
                        infoResult = IdApi.ocrIdFront(cardCode);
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
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The last step moves to the UI thread to hide the progress view and return, after
                // the three network steps have run.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProcessing();
                        returnResult();
                    }
                });
            }
        });
    }
}
