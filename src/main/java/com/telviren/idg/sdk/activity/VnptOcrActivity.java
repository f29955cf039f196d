/*
 * Runs a card capture flow that can cover both sides of a card, a QR scan and a help screen, then
 * returns everything in one Intent result. initViews builds every fragment up front; showFragment
 * swaps whichever fragment is tagged UIFragment and, when needsCameraReset is set, first re-adds
 * the camera fragment. After the front capture, identity, chip identity and military cards move on
 * to the rear scan, while passports and driver licenses go straight to OCR and return. Network
 * steps are posted in order to the inherited handler and share hashes, results and the
 * networkTimeout flag through fields. Camera validation results arrive in onCardResult, which
 * routes them by capture mode and side, or restarts the flow on a timeout.
 */
package com.telviren.idg.sdk.activity;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import idcard.api.IdApi;

import idcard.rear.HostActivity;
import idcard.rear.OcrPermissionHandler;

import app.camera.BaseFragment;
import app.camera.CameraFragment;
import app.camera.CameraFragment3;
import app.camera.CardScanFragment;
import app.camera.FrontCaptureFragment;
import app.camera.IdCardHelpFragment;
import app.camera.ScanFragment;

import config.AppConfig;
import config.CaptureMode;
import config.CardType;
import common.DialogUtils;
import config.FaceEventName;
import config.Phase;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import app.listeners.OcrResultListener;

import org.json.JSONException;

import res.IdRes;
import res.LayoutIds;
import res.StringRes;

import utils.AppUtils;
import utils.FileUtils;

public class VnptOcrActivity extends HostActivity implements
        FrontCaptureFragment.CaptureListener,
        CardScanFragment.OnCardImagesListener,
        IdCardHelpFragment.HelpListener,
        ScanFragment.ScanResultCallback, OcrResultListener {
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;
    /**
     * Only the camera permission is requested, so at most one denial is ever handled.
     */
    public String[] permissions = new String[]{Manifest.permission.CAMERA};
    public static final int DEFAULT_FLAG = 0;
    /**
     * Filled by fetchInfoResult from ocrIdBack and sent as INFO_RESULT.
     */
    public String infoResult = "";
    /**
     * Written by the front upload step; it feeds the front liveness check and is sent as
     * HASH_FRONT.
     */
    public String frontHash = "";
    /**
     * Written by the rear upload step; it feeds the rear liveness check and is sent as HASH_REAR.
     */
    public String rearHash = "";
    public String livenessFrontResult = "";
    public String livenessRearResult = "";
    /**
     * Kept copies of the chosen captures; returnResult recycles each one and sets it to null after
     * reporting, so a second call adds no image extras.
     */
    public Bitmap frontImage;
    public Bitmap rearImage;

    /**
     * Set by any step that catches InterruptedIOException and read by later steps and by
     * returnResult. Both sides share it, so a front timeout also skips the rear network calls.
     */
    public boolean networkTimeout = false;
    /**
     * Tells showFragment to add the camera fragment again before the UI fragment; it is cleared as
     * soon as that add is queued.
     */
    public boolean needsCameraReset = false;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityLayout;
    }

    @Override
    public void onCardResult(Utils.ValidationResult result, boolean passed, int side) {
        // On TIME_EXCEED, the current camera fragment is removed and a fresh, unmounted one is
        // created, and the help screen is shown. needsCameraReset is not set here, so the new
        // camera is mounted only when onHelpClosed sets the flag and calls showFragment.
        if (result == Utils.ValidationResult.TIME_EXCEED) {
            if (AppUtils.useCamera3()) {
                fragmentManager.beginTransaction().remove(cameraFragment3).commit();
                cameraFragment3 = CameraFragment3.newInstance();
                // Only CameraFragment3 takes a listener, so only that path reports back through
                // onCardResult.
                cameraFragment3.resultListener = this;
            } else {
                fragmentManager.beginTransaction().remove(cameraFragment).commit();
                cameraFragment = new CameraFragment();
            }

            showFragment(idCardHelpFragment);
            return;
        }

        // Advance mode sends side 0 results to the front capture fragment and side 1 results to
        // the rear scan fragment; MediumFlip forwards only side 0 as a status, and any other mode
        // ignores the result.
        if (AppConfig.captureMode == CaptureMode.Advance.getCode()) {
            if (side == 0)
                frontFragment.handleCardCheck(result, passed);
            else if (side == 1)
                cardScanFragment.onValidationResult(result, passed);
        } else if (AppConfig.captureMode == CaptureMode.MediumFlip.getCode()) {
            if (side == 0) {
                frontFragment.showCardStatus(result);
            }
        }
    }

    @Override
    public void initViews() {
        // Request permissions if needed
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[DEFAULT_FLAG])
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permissions[DEFAULT_FLAG])) {
                //show dialog reason
                DialogUtils.showConfirmDialog(this,
                        getResources().getString(StringRes.permissionTitle),
                        getResources().getString(StringRes.permissionRationale),
                        new OcrPermissionHandler(this));
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, permissions, 20190);
            }
        }

        // Every fragment is built and wired to this activity here, including those shown later, so
        // showFragment and the callbacks can rely on the fields being set.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        frontFragment = FrontCaptureFragment.newInstance();
        frontFragment.captureListener = this;
        cardScanFragment = CardScanFragment.newInstance();
        cardScanFragment.callback = this;
        ScanFragment scan = new ScanFragment();
        scan.setArguments(new Bundle());
        scanFragment = scan;
        scan.resultCallback = this;
        IdCardHelpFragment help = new IdCardHelpFragment();
        help.setArguments(new Bundle());
        idCardHelpFragment = help;
        help.listener = this;

        // The camera is created here but added only by the branch below that needs it at once;
        // otherwise showFragment adds it later through needsCameraReset.
        if (AppUtils.useCamera3()) {
            cameraFragment3 = CameraFragment3.newInstance();
            cameraFragment3.resultListener = this;
        } else {
            cameraFragment = new CameraFragment();
        }

        // With the tutorial on, no camera is mounted at first; onHelpClosed decides what follows.
        if (AppConfig.showTutorial) {
            fragmentTransaction.add(IdRes.uiContainer, idCardHelpFragment, "UIFragment");
        } else {
            // For chip identity cards with qrScanEnabled, the flow starts with ScanFragment and
            // no camera is mounted.
            if (AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode() && AppConfig.qrScanEnabled) {
                fragmentTransaction.add(IdRes.uiContainer, scanFragment, "UIFragment");
            } else {
                if (AppUtils.useCamera3()) {
                    fragmentTransaction.add(IdRes.cameraContainer, cameraFragment3, "CameraFragment");
                } else {
                    fragmentTransaction.add(IdRes.cameraContainer, cameraFragment, "CameraFragment");
                }
                fragmentTransaction.add(IdRes.uiContainer, frontFragment, "UIFragment");
            }
        }
        // One commit applies all the adds; IdApi.resetState runs once per setup.
        fragmentTransaction.commit();
        IdApi.resetState();
    }

    /**
     * Shows target in the UI container under the tag UIFragment. It replaces whatever fragment
     * carries that tag, or adds target if none does, and reusing the same tag on every call lets
     * the next call find the current screen.
     */
    public final void showFragment(BaseFragment target) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment visibleFragment = fragmentManager.findFragmentByTag("UIFragment");

        // The camera add goes into the same transaction as the UI change, so both are applied by
        // one commit.
        if (needsCameraReset) {
            if (AppUtils.useCamera3()) {
                ft.add(IdRes.cameraContainer, cameraFragment3, "CameraFragment");
            } else {
                ft.add(IdRes.cameraContainer, cameraFragment, "CameraFragment");
            }
            needsCameraReset = false;
        }

        if (visibleFragment != null) {
            ft.replace(IdRes.uiContainer, target, "UIFragment");
        } else {
            ft.add(IdRes.uiContainer, target, "UIFragment");
        }
        ft.commit();
    }

    /**
     * Builds the result Intent and finishes. NETWORK_PROBLEM is "no_connected" when offline;
     * otherwise it is "timeout" if a step timed out, and the flag is then cleared. When offline,
     * the flag keeps its value.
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
        intent.putExtra("LIVENESS_CARD_REAR_RESULT", livenessRearResult);

        // Front extras are sent only when a front image was kept; the bitmap is then recycled and
        // cleared so its memory is released before finish.
        if (!AppUtils.isBitmapEmpty(frontImage)) {
            intent.putExtra("FRONT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "front_preview"));
            intent.putExtra("FRONT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "front_full"));
            intent.putExtra("HASH_FRONT", frontHash);
            frontImage.recycle();
            frontImage = null;
        }

        // Rear extras are considered only for identity, chip identity and military cards, and only
        // when a rear image was kept.
        if (AppConfig.cardType == CardType.IDENTITY_CARD.getCode() ||
                AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode() ||
                AppConfig.cardType == CardType.MILITARY_CARD.getCode()) {
            if (!AppUtils.isBitmapEmpty(rearImage)) {
                intent.putExtra("REAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "rear_preview"));
                intent.putExtra("REAR_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "rear_full"));
                intent.putExtra("HASH_REAR", rearHash);
                rearImage.recycle();
                rearImage = null;
            }
        }

        // Joins the first two inherited crop values with a comma; values 12 and 34 would give
        // "12,34".
        intent.putExtra("CROP_PARAM", HostActivity.cropParams[DEFAULT_FLAG] + "," + HostActivity.cropParams[1]);
        // The video path is added only when OCR video recording is configured, and it is built
        // from a fixed file name.
        if (AppConfig.recordOcrVideo) {
            intent.putExtra("VIDEO_RECORDING_OCR_PATH", FileUtils.getVideoPath(this, "video_ocr.mp4"));
        }

        intent.putExtra("CLIENT_SESSION_RESULT", AppConfig.clientSession);
        // The QR text is sent only when AppConfig holds a non-empty scan result.
        if (!AppUtils.isEmpty(AppConfig.qrCodeResult)) {
            intent.putExtra("QR_CODE_RESULT", AppConfig.qrCodeResult);
        }

        intent.putExtra("LAST_STEP", AppConfig.currentEvent = FaceEventName.Done.getCode());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onHelpClosed() {
        // Chip identity cards with QR scanning go to the scan fragment, which mounts no camera;
        // every other case returns to the front capture and has showFragment mount the camera
        // first.
        BaseFragment target;

        if (AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode() && AppConfig.qrScanEnabled) {
            target = scanFragment;
        } else {
            needsCameraReset = true;
            target = frontFragment;
        }

        showFragment(target);
    }

    @Override
    public void onBackPressed() {
        // In the result phase, back returns the collected result at once instead of asking whether
        // to exit.
        if (BaseFragment.currentPhase == Phase.RESULT.getValue()) {
            returnResult();
            return;
        }

        // Pauses the camera while the exit dialog is open, and resumes it on cancel.
        // setCapturing(false) turns the frame checks off; (true) turns them back on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraFragment3.setCapturing(false);
        }

        // Confirming calls finishFlow; cancelling turns the frame checks back on.
        DialogUtils.showExitDialog(this, new DialogUtils.DialogCallback() {
            @Override
            public void onConfirm() {
                finishFlow();
            }

            @Override
            public void onCancel() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cameraFragment3.setCapturing(true);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after destruction; showFragment fetches the manager again if it is called later.
        fragmentManager = null;
        fragmentTransaction = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 20190 matches the request code used in initViews and in the re-request below.
        if (requestCode == 20190) {
            HashMap<String, Integer> permissionUndeterminedSet = new HashMap<>();
            int count = DEFAULT_FLAG;
            // Records each denied permission by name and counts it.
            for (int i = DEFAULT_FLAG; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionUndeterminedSet.put(permissions[i], grantResults[i]);
                    count++;
                }
            }

            if (count != DEFAULT_FLAG) {
                // Only the first denied entry is handled, because both branches break after
                // showing one dialog.
                for (Map.Entry<String, Integer> entry : permissionUndeterminedSet.entrySet()) {
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(this,
                                    entry.getKey())) {
                        DialogUtils.showConfirmDialog(this,
                                getResources().getString(StringRes.permissionTitle),
                                getResources().getString(StringRes.permissionRationale),
                                new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // permissions is the method parameter, which shadows the
                                        // field, so the returned array is requested again under
                                        // 20190.
                                        ActivityCompat.requestPermissions(VnptOcrActivity.this, permissions,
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
                        // Without a rationale, the dialog opens this app's page in system settings
                        // instead and then finishes the activity.
                        DialogUtils.showConfirmDialog(this,
                                getResources().getString(StringRes.permissionTitle),
                                getResources().getString(StringRes.permissionSettings),
                                new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        Intent intent = new Intent();
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package",
                                                getPackageName(), null));
                                        startActivity(intent);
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
        // Ignores the capture if either bitmap is empty.
        if (AppUtils.isAnyBitmapEmpty(fullImage, previewImage)) return;
        // The chosen bitmap is copied because both originals are recycled on the next lines; the
        // copy stays usable for the upload.
        frontImage = AppConfig.useFirstBitmap ? fullImage.copy(Bitmap.Config.ARGB_8888, false) :
                previewImage.copy(Bitmap.Config.ARGB_8888, false);
        fullImage.recycle();
        previewImage.recycle();

        // Upload and front liveness are queued first; handler posts run in order, so liveness
        // reads the frontHash the upload wrote.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    frontHash = IdApi.uploadFrontImage(getApplicationContext(), frontImage);
                } catch (InterruptedIOException e) {
                    // InterruptedIOException, which covers socket timeouts, is caught before
                    // Exception and records the timeout for later steps.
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

        // Two-sided card types continue to the rear scan, whose capture arrives in
        // onImagesCaptured; passports and driver licenses are completed here.
        if (AppConfig.cardType == CardType.IDENTITY_CARD.getCode() ||
                AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode() ||
                AppConfig.cardType == CardType.MILITARY_CARD.getCode()) {
            showFragment(cardScanFragment);
        } else if (AppConfig.cardType == CardType.PASSPORT.getCode() ||
                AppConfig.cardType == CardType.DRIVER_LICENSE.getCode()) {
            // For one-sided types, fetchInfoResult runs next and the final queued step hides
            // progress and returns. A card type outside these five queues only the upload and
            // liveness steps and stays on the current screen.
            AppConfig.currentEvent = FaceEventName.Processing.getCode();
            showProcessing();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fetchInfoResult(VnptOcrActivity.this);
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProcessing();
                    returnResult();
                }
            });
        }
    }

    @Override
    public void onImagesCaptured(Bitmap fullImage, Bitmap previewImage) {
        // Ignores the capture if either bitmap is empty.
        if (AppUtils.isAnyBitmapEmpty(fullImage, previewImage)) return;
        // Copied before the originals are recycled, as on the front side.
        rearImage = AppConfig.useFirstBitmap ? fullImage.copy(Bitmap.Config.ARGB_8888, false) :
                previewImage.copy(Bitmap.Config.ARGB_8888, false);
        fullImage.recycle();
        previewImage.recycle();
        AppConfig.currentEvent = FaceEventName.Processing.getCode();
        showProcessing();

        // On API 21 and above, the preview is stopped while the rear image is processed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraFragment3.stopPreview();
        }

        // Rear steps are queued behind any front steps still pending: upload, liveness, info, then
        // return. Unlike the front upload, the rear upload is skipped when a timeout has already
        // been recorded.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!networkTimeout) {
                        rearHash = IdApi.uploadRearImage(getApplicationContext(), rearImage);
                    }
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
                    if (AppConfig.livenessEnabled) {
                        if (!networkTimeout) {
                            // Uses the rear hash written by the upload step queued just before.
                            livenessRearResult = IdApi.checkCardLiveness(rearHash);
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
                // The same OCR step that one-sided cards use.
                fetchInfoResult(VnptOcrActivity.this);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs last, so infoResult and both liveness results are final when returnResult
                // reads them.
                hideProcessing();
                returnResult();
            }
        });
    }

    @Override
    public void onResultDismissed() {
        // Returns to front capture after the result screen is dismissed and re-mounts the camera
        // through needsCameraReset.
        needsCameraReset = true;
        showFragment(frontFragment);
    }

    /**
     * Static helper that takes the activity and stores ocrIdBack's result in infoResult, unless a
     * timeout was already recorded. A new timeout sets the flag so returnResult reports it; other
     * failures only log and leave infoResult unchanged.
     */
    public static void fetchInfoResult(VnptOcrActivity vnptOcrActivity) {
        try {
            if (!vnptOcrActivity.networkTimeout) {
                vnptOcrActivity.infoResult = IdApi.ocrIdBack();
            }
        } catch (InterruptedIOException e) {
            vnptOcrActivity.networkTimeout = true;
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
