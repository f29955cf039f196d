/*
 * Runs an identity check on Android: it asks for camera permission, shows card capture and help
 * screens, then a face capture, and returns all results to the caller as intent extras. Each
 * capture callback stores a bitmap copy or file hash and posts upload and server-check tasks to
 * `handler`. Each task fills a result string and sets one of four done flags. The task that finds
 * all four flags set calls `sendResultOnUi`, which packs the results and finishes the activity.
 * Screens are swapped in two containers using the tags "UIFragment" and "CameraFragment". Later
 * steps read the shared `timedOut` flag and skip their network calls once it is set.
 */
package com.telviren.idg.sdk.activity;

import app.listeners.EventListener;
import app.listeners.FaceCallback;
import app.listeners.MessageListener;

import app.listeners.ActionListener;
import app.listeners.ClickHandler;
import app.listeners.OcrResultListener;

import app.camera.BaseFragment;
import app.camera.CameraFragment;
import app.camera.CameraFragment2;
import app.camera.CameraFragment3;
import app.camera.CardScanFragment;
import app.camera.FrontCaptureFragment;
import app.camera.HelpFragment;
import app.camera.IdCardHelpFragment;
import app.camera.PortraitFragment;
import app.camera.ScanFragment;

import app.face.capture.Face3DCaptureFragment;
import app.face.capture.FaceCaptureFragment;
import app.face.capture.FaceGuideFragment;
import app.face.capture.GuideVideoFragment;
import app.face.capture.HelpVideoFragment;
import app.face.capture.LivenessGuideFragment;

import config.AppConfig;
import config.CameraType;
import config.CaptureMode;
import config.CardType;
import common.DialogUtils;
import config.Environment;
import config.FaceEventName;
import config.FaceMode;
import config.HelpVersion;
import config.Phase;
import config.FlowType;

import res.AnimRes;
import res.IdRes;
import res.LayoutIds;
import res.StringRes;

import utils.AppUtils;
import utils.FileUtils;

import idcard.api.IdApi;
import idcard.rear.HostActivity;
import idcard.rear.IdentityPermissionHandler;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Host activity that receives callbacks from every capture, help and scan fragment, so each
 * fragment reports back here and this class chooses the next screen.
 */
public class VnptIdentityActivity extends HostActivity implements FrontCaptureFragment.CaptureListener, CardScanFragment.OnCardImagesListener,
        PortraitFragment.Callback, ClickHandler, ActionListener, IdCardHelpFragment.HelpListener, FaceCallback, EventListener, MessageListener, ScanFragment.ScanResultCallback, HelpVideoFragment.HelpFinishListener, GuideVideoFragment.GuideExitListener, OcrResultListener {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Fetched in `initViews` and set to null in `onDestroy`; `showUiFragment` and
     * `showCameraAndUi` fetch it again when it is null.
     */
    public FragmentManager fragmentManager;
    /**
     * Copy of the chosen front card frame, owned by this activity; `sendResult` reports its file
     * paths and hash, then recycles it and sets the field to null.
     */
    public Bitmap frontBitmap;
    /**
     * Copy of the chosen rear card frame; `sendResult` recycles it only for two-sided card types,
     * so for other types it is not released there.
     */
    public Bitmap rearBitmap;

    /**
     * Four completion flags, one per server step; `isAllDone` needs all four set. The compare,
     * mask and liveness flags come from the face callbacks, and the info flag comes from
     * `runOcrInfo`. No code here resets them.
     */
    public boolean infoDone = false;
    public boolean compareDone = false;
    public boolean livenessDone = false;
    public boolean maskDone = false;

    /**
     * Only index 0 is checked in `initViews`, so a permission added to this array would be
     * requested by the retry but not checked at startup.
     */
    public String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};

    /**
     * Result strings start empty, so `sendResult` still adds their extras when a step was skipped
     * or failed; the extra then holds an empty string.
     */
    public String infoResult = "";
    public String compareResult = "";
    public String faceLivenessResult = "";
    /**
     * Server hashes returned by the uploads and later passed to card liveness or reported as
     * HASH_* extras.
     */
    public String frontHash = "";
    public String rearHash = "";
    public String maskedFaceResult = "";
    public String portraitHash = "";
    public String nearPortraitHash = "";
    public String farPortraitHash = "";
    public String scan3dHash = "";
    public String cardFrontResult = "";
    public String cardRearResult = "";
    /**
     * Set by any step whose call throws `InterruptedIOException`, which includes
     * `SocketTimeoutException`. Later steps check it and skip their network calls. `sendResult`
     * reports it as "timeout" and clears it.
     */
    public boolean timedOut = false;
    /**
     * Set when the next `showUiFragment` call must also add the camera fragment, because that
     * screen was shown without one.
     */
    public boolean cameraPending = false;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityLayout;
    }

    @Override
    public void initViews() {
        // When the camera permission is missing, the screens below are still built and committed
        // while the request or rationale dialog is pending.
        if (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only after an earlier denial; its handler decides
            // whether to request again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[0])) {
                DialogUtils.showConfirmDialog(this, getResources().getString(StringRes.PERMISSION_TITLE),
                        getResources().getString(StringRes.PERMISSION_MESSAGE), new IdentityPermissionHandler(this));
            } else {
                ActivityCompat.requestPermissions(this, requiredPermissions, 20190);
            }
        }

        // All fragments are created up front and kept in fields, so later screen changes reuse the
        // same instances instead of building new ones.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Animations set here apply only to this first transaction; later transactions in
        // `showUiFragment` and `showCameraAndUi` set none.
        fragmentTransaction.setCustomAnimations(AnimRes.ENTER_ANIM, AnimRes.EXIT_ANIM);

        //init ui fragment
        frontFragment = FrontCaptureFragment.newInstance();
        // Each fragment gets this activity as its listener right after creation, so its callbacks
        // reach the methods below.
        frontFragment.captureListener = this;

        cardScanFragment = CardScanFragment.newInstance();
        cardScanFragment.callback = this;

        // Which face fragments exist depends on flowType. Later code that reaches
        // portraitFragment, faceGuideFragment or the capture fragments only works for the matching
        // process type.
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            Bundle portraitArgs = new Bundle();
            portraitFragment = new PortraitFragment();
            portraitFragment.setArguments(portraitArgs);
            portraitFragment.callback = this;
            portraitFragment.clickHandler = this;
        } else {
            faceGuideFragment = FaceGuideFragment.newInstance();
            faceGuideFragment.controller = this;
        }

        // Created with arguments but not kept
        Bundle livenessGuideArgs = new Bundle();
        // Created with arguments but not kept.
        new LivenessGuideFragment().setArguments(livenessGuideArgs);

        Bundle scanArgs = new Bundle();
        scanFragment = new ScanFragment();
        scanFragment.setArguments(scanArgs);
        scanFragment.resultCallback = this;

        // Only one of the two help-video fragments is built. If `helpVersion` matches neither,
        // both stay unset, and `showFaceHelp` and `restartCapture` then show nothing.
        if (AppConfig.helpVersion == HelpVersion.HELP_V1.getCode()) {
            Bundle helpVideoArgs = new Bundle();
            helpVideoFragment = new HelpVideoFragment();
            helpVideoFragment.setArguments(helpVideoArgs);
            helpVideoFragment.finishListener = this;
        } else if (AppConfig.helpVersion == HelpVersion.HELP_V2.getCode()) {
            Bundle guideVideoArgs = new Bundle();
            guideVideoFragment = new GuideVideoFragment();
            guideVideoFragment.setArguments(guideVideoArgs);
            guideVideoFragment.exitListener = this;
        }

        //init camera fragment
        if (AppUtils.useCamera3()) {
            cameraFragment3 = CameraFragment3.newInstance();
            cameraFragment3.resultListener = this;
        } else {
            cameraFragment = new CameraFragment();
        }

        // The face-capture fragment depends on the flow: the standard flow uses `cameraFragment2`
        // (only when `useCamera3` is true), and the advanced flow uses the 3D or plain face
        // capture chosen by `useFace3d`.
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            if (AppUtils.useCamera3()) {
                Bundle camera2Args = new Bundle();
                cameraFragment2 = new CameraFragment2();
                cameraFragment2.setArguments(camera2Args);
            }
        } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
            if (AppUtils.useFace3d()) {
                face3DCaptureFragment = Face3DCaptureFragment.newInstance();
                face3DCaptureFragment.statusListener = this;
                face3DCaptureFragment.eventListener = this;
                face3DCaptureFragment.errorCallback = this;
            } else {
                faceCaptureFragment = FaceCaptureFragment.newInstance();
                faceCaptureFragment.captureCallback = this;
                faceCaptureFragment.resultListener = this;
            }
        }

        // Both help screens are built in every mode, because a timeout in `onCardResult` can reach
        // `idCardHelpFragment` even when the tutorial was skipped.
        Bundle helpArgs = new Bundle();
        helpFragment = new HelpFragment();
        helpFragment.setArguments(helpArgs);
        helpFragment.actionListener = this;
        Bundle idCardHelpArgs = new Bundle();
        idCardHelpFragment = new IdCardHelpFragment();
        idCardHelpFragment.setArguments(idCardHelpArgs);
        idCardHelpFragment.listener = this;

        // The first screen depends on the mode: showTutorial shows the card help, a chip ID card
        // with chip reading enabled shows the chip scan, and everything else shows the camera plus
        // the front capture.
        if (AppConfig.showTutorial) {
            // With the tutorial, no camera fragment is added here; `onHelpClosed` sets
            // `cameraPending`, so the camera is added with the next UI screen.
            fragmentTransaction.add(IdRes.uiContainer, idCardHelpFragment, "UIFragment");
        } else {
            // Example: a chip ID card with `qrScanEnabled` starts at `scanFragment` with no
            // camera. `onResultDismissed` later sets `cameraPending` so the camera appears
            // together with the front capture.
            if (AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode()
                    && AppConfig.qrScanEnabled) {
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

        // The state reset runs after the commit has been scheduled, so it happens before the
        // fragments report any capture.
        fragmentTransaction.commit();
        // Clears state kept by the API between sessions before any upload from this session.
        IdApi.resetState();
    }

    /**
     * Camera 1 switches by closing the camera, flipping the facing value between back and front,
     * and opening it again. Camera 2 delegates to its own switch method on API 21 and above.
     */
    @Override
    public void onSwitchCamera() {
        if (AppConfig.cameraType == CameraType.CAMERA1.getCode()) {
            // The camera is released before the facing value changes, so `startCamera` opens the
            // other camera instead of reusing the open one.
            cameraFragment.releaseCamera();
            //Change facing value
            cameraFragment.cameraFacing = cameraFragment.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            //Re-open camera

            cameraFragment.startCamera();
        } else if (AppConfig.cameraType == CameraType.CAMERA2.getCode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraFragment2.switchCamera();
        }
    }

    /**
     * Called when the ID card help screen closes. The chip-plus-QR path goes to the scan screen,
     * and every other path goes to the front capture with the camera added in the same
     * transaction.
     */
    @Override
    public void onHelpClosed() {
        BaseFragment frag;
        if (AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode()
                && AppConfig.qrScanEnabled) {
            frag = scanFragment;
        } else {
            // Set before `showUiFragment` runs so that its single transaction adds both the camera
            // and the front screen.
            cameraPending = true;
            frag = frontFragment;
        }
        showUiFragment(frag);
    }

    /**
     * Standard-flow face result. Stores the portrait, shows the processing screen, and posts the
     * upload and the three face checks as four separate tasks.
     */
    @Override
    public void onCaptured(final Bitmap portrait, Bitmap headAvatar, Bitmap digitizedAvatar) {
        // An empty portrait is ignored with no screen change, so the current capture screen stays
        // up.
        if (AppUtils.isBitmapEmpty(portrait)) {
            return;
        }
        // The copy outlives the caller's bitmap, which is recycled right away; the posted upload
        // task reads only the copy.
        final Bitmap portraitCopy = portrait.copy(Bitmap.Config.ARGB_8888, false);
        portrait.recycle();

        // `currentEvent` becomes Processing here and Done in `sendResult`, which reports it as
        // LAST_STEP.
        AppConfig.currentEvent = FaceEventName.Processing.getCode();
        showProcessing();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A timeout in an earlier step skips the upload, and `portraitHash` then stays
                    // empty, so `sendResult` leaves out HASH_PORTRAIT.
                    if (!timedOut) {
                        portraitHash = IdApi.uploadPortraitImage(getApplicationContext(), portraitCopy);
                    }
                } catch (InterruptedIOException exception) {
                    timedOut = true;
                    exception.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each check sets its own done flag in a finally block, so it counts as done even when it
        // throws. The task that finishes last finds `isAllDone` true and sends the result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                runCompareFace(VnptIdentityActivity.this);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                runMaskCheck(VnptIdentityActivity.this);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                runFaceLiveness(VnptIdentityActivity.this);
            }
        });
    }

    /**
     * `onAction`, `onExit` and `onFinished` all lead to the face capture screen from a help
     * screen.
     */
    @Override
    public void onAction() {
        showCaptureScreen();
    }

    @Override
    public void onExit() {
        showCaptureScreen();
    }

    /**
     * Advanced-flow face result, given as file paths for the near, far and 3D portraits. If all
     * three are empty, capture restarts; otherwise the paths are uploaded and the same three
     * checks are posted as in `onCaptured`.
     */
    @Override
    public void onEvent(final String nearPortrait,
                        final String farPortrait,
                        final String scan3dPortrait) {
        // Capture restarts only when all three paths are empty; one non-empty path is enough to go
        // on to the uploads.
        if (AppUtils.isEmpty(nearPortrait)
                && AppUtils.isEmpty(farPortrait)
                && AppUtils.isEmpty(scan3dPortrait)) {
            // No processing screen is shown on this path, and no done flags change.
            restartCapture();
        } else {
            // Processing is shown before the uploads are posted, so the user sees progress while
            // the tasks run.
            AppConfig.currentEvent = FaceEventName.Processing.getCode();
            showProcessing();

            // Here any `IOException` sets `timedOut`, not just `InterruptedIOException`, so a
            // failed upload also makes the later checks skip their calls.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!timedOut) {
                            String farHash;
                            // With disabled set, the hash fields become null rather than
                            // empty. sendResult then leaves out the matching HASH_* extras.
                            if (AppConfig.disabled) {
                                farHash = null;
                            } else {
                                farHash = IdApi.uploadFile(farPortrait, "far_portrait");
                                IdApi.farImage = farHash;
                            }
                            farPortraitHash = farHash;
                            // The far portrait is always uploaded. The near and 3D portraits are
                            // uploaded only in FACE_FULL mode, so in other modes their hashes stay
                            // empty.
                            if (AppConfig.faceMode == FaceMode.FACE_FULL.getValue()) {
                                String nearHash;
                                if (AppConfig.disabled) {
                                    nearHash = null;
                                } else {
                                    nearHash = IdApi.uploadFile(nearPortrait, "near_portrait");
                                    IdApi.nearImage = nearHash;
                                }
                                nearPortraitHash = nearHash;
                                String portrait3dHash = null;
                                if (!AppConfig.disabled) {
                                    portrait3dHash = IdApi.uploadFile(scan3dPortrait, "3d_portrait");
                                    IdApi.scan3dData = portrait3dHash;
                                }
                                scan3dHash = portrait3dHash;
                            }
                        }
                    } catch (IOException exception) {
                        timedOut = true;
                        exception.printStackTrace();
                    }
                }
            });

            // These are the same three check tasks as in `onCaptured`. The advanced flow reaches
            // them with `runFaceLiveness` choosing the far or 3D liveness call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runCompareFace(VnptIdentityActivity.this);
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runMaskCheck(VnptIdentityActivity.this);
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runFaceLiveness(VnptIdentityActivity.this);
                }
            });
        }
    }

    /**
     * Skipping the card tutorial opens the face help in the standard flow or the face guide in the
     * advanced flow. Any other flow type leaves the screen unchanged.
     */
    @Override
    public void onSkip() {
        BaseFragment frag;
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            frag = helpFragment;
        } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
            frag = faceGuideFragment;
        } else {
            return;
        }
        showUiFragment(frag);
    }

    @Override
    public void onFinished() {
        showCaptureScreen();
    }

    /**
     * Any message from the capture fragment restarts the face capture; the text itself is not
     * read.
     */
    @Override
    public void onMessage(String message) {
        restartCapture();
    }

    /**
     * Forwards face validation to the guide screen, which is created only outside the standard
     * flow or by `restartCapture`.
     */
    @Override
    public void onResult(Utils.ValidationResult validationResult) {
        // Called on `faceGuideFragment`, which `initViews` creates only when the flow is not
        // standard.
        faceGuideFragment.showFaceStatus(validationResult);
    }

    @Override
    public void onProgress(int progress) {
        // The progress value is passed on unchanged as the guide's mode.
        faceGuideFragment.setMode(progress);
    }

    /**
     * Rear card result. Stores one frame, stops the preview, and posts three tasks: rear upload,
     * rear card liveness and OCR. Then it opens face help or face capture.
     */
    @Override
    public void onImagesCaptured(final Bitmap firstFrame, Bitmap secondFrame) {

        // Returns with no effect if either frame is empty, even when the kept frame is not empty.
        if (AppUtils.isAnyBitmapEmpty(firstFrame, secondFrame)) {
            return;
        }

        // useFirstBitmap decides which of the two frames is kept. The kept copy stays alive until
        // sendResult recycles it.
        rearBitmap = AppConfig.useFirstBitmap ? firstFrame.copy(Bitmap.Config.ARGB_8888, false) : secondFrame.copy(Bitmap.Config.ARGB_8888, false);
        // The preview stops on API 21 and above because the card step is over; the face screens
        // use a different camera fragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraFragment3.stopPreview();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (!timedOut) {
                        rearHash = IdApi.uploadRearImage(getApplicationContext(), rearBitmap);
                    }
                } catch (InterruptedIOException exception) {
                    timedOut = true;
                    exception.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Card liveness uses `rearHash`, which the task posted just before sets, so a failed
        // upload passes an empty hash.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With `livenessEnabled` off, `cardRearResult` stays empty and its extra is still
                // sent.
                if (AppConfig.livenessEnabled) {
                    try {
                        if (!timedOut) {
                            cardRearResult = IdApi.checkCardLiveness(rearHash);
                        }
                    } catch (InterruptedIOException exception) {
                        timedOut = true;
                        exception.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // This is one of the two places that post `runOcrInfo`, which sets `infoDone`. The face
        // checks alone never finish the flow without it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                runOcrInfo(VnptIdentityActivity.this);
            }
        });

        // With showTutorial, the face help screen comes first; it opens the face capture when it
        // closes.
        if (AppConfig.showTutorial) {
            showFaceHelp();
        } else {
            showCaptureScreen();
        }
    }

    /**
     * Leaving the QR or chip result screen moves to the front capture; `cameraPending` makes the
     * camera fragment appear with it.
     */
    @Override
    public void onResultDismissed() {
        cameraPending = true;
        showUiFragment(frontFragment);
    }

    /**
     * Front card result. Two-sided cards then go to the rear scan. Passports and driver licences
     * skip the rear side, so OCR is posted here, and the flow moves on to face help or face
     * capture.
     */
    @Override
    public void onCardCaptured(Bitmap firstFrame, Bitmap secondFrame) {
        // Like the rear path, it returns with no screen change when either frame is empty.
        if (AppUtils.isAnyBitmapEmpty(firstFrame, secondFrame)) {
            return;
        }
        // Only the first frame is recycled after copying. When useFirstBitmap is false, the second
        // frame is the one that was copied.
        frontBitmap = AppConfig.useFirstBitmap ? firstFrame.copy(Bitmap.Config.ARGB_8888, false) : secondFrame.copy(Bitmap.Config.ARGB_8888, false);
        // The first frame is recycled here.
        firstFrame.recycle();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This upload runs even when `timedOut` is already set, unlike the other
                    // uploads in this class.
                    frontHash = IdApi.uploadFrontImage(getApplicationContext(), frontBitmap);
                } catch (InterruptedIOException exception) {
                    timedOut = true;
                    exception.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Reads `frontHash`, which the task posted just before sets, and stores the card's front
        // liveness result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.livenessEnabled) {
                    try {
                        if (!timedOut) {
                            cardFrontResult = IdApi.checkCardLiveness(frontHash);
                        }
                    } catch (InterruptedIOException exception) {
                        timedOut = true;
                        exception.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

       // ID, chip ID and military cards are two-sided, so the flow stays on card capture and opens
       // the rear scan screen.
       if (AppConfig.cardType == CardType.IDENTITY_CARD.getCode() || AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode() || AppConfig.cardType == CardType.MILITARY_CARD.getCode()) {
            showUiFragment(cardScanFragment);
        } else if (AppConfig.cardType == CardType.PASSPORT.getCode() || AppConfig.cardType == CardType.DRIVER_LICENSE.getCode()) {
           // The rear side is not needed for passports and driver licences, so the card preview
           // stops here, as `onImagesCaptured` does for the rear.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               cameraFragment3.stopPreview();
           }
            // For single-sided cards, this post is the only one that runs OCR. Without it,
            // `infoDone` would stay false and `isAllDone` could never be true.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runOcrInfo(VnptIdentityActivity.this);
                }
            });
            if (AppConfig.showTutorial) {
                showFaceHelp();
            } else {
                showCaptureScreen();
            }
        }
    }

    /**
     * Routes card validation feedback to the front or rear screen. On TIME_EXCEED, the camera is
     * rebuilt and the card help is shown instead.
     */
    @Override
    public void onCardResult(Utils.ValidationResult validationResult, boolean valid, int side) {
        // On timeout, the attached camera is removed and a new, unattached one replaces it in the
        // field. The help screen is shown; closing it calls `onHelpClosed`, whose `cameraPending`
        // attaches the new camera.
        if (validationResult== Utils.ValidationResult.TIME_EXCEED) {
            if(AppUtils.useCamera3()){
                fragmentManager.beginTransaction().remove(cameraFragment3).commit();
                cameraFragment3 = CameraFragment3.newInstance();
                cameraFragment3.resultListener = this;
            } else {
                fragmentManager.beginTransaction().remove(cameraFragment).commit();
                cameraFragment = new CameraFragment();
            }
            showUiFragment(idCardHelpFragment);
            return;
        }
        // Advance mode reports both sides with a validity flag. MediumFlip reports only side 0, as
        // a status, and ignores side 1. Any other capture mode drops the result.
        if (AppConfig.captureMode == CaptureMode.Advance.getCode()) {

            // side 0 reports on the front capture and side 1 on the rear scan. Other values are
            // ignored.
            if (side == 0) {
                frontFragment.handleCardCheck(validationResult, valid);
            } else if (side == 1) {
                cardScanFragment.onValidationResult(validationResult, valid);
            }

        } else if (AppConfig.captureMode == CaptureMode.MediumFlip.getCode()) {
            if (side == 0) {
                frontFragment.showCardStatus(validationResult);
            }
        }
    }

    /**
     * On the result screen, Back sends the collected results instead of asking to quit. On other
     * screens it shows an exit dialog.
     */
    @Override
    public void onBackPressed() {
        // `currentPhase` is static on `BaseFragment`, so the phase set by any fragment decides
        // what Back does here.
        if (BaseFragment.currentPhase == Phase.RESULT.getValue()) {
            sendResult();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The preview is paused while the exit dialog is open. onCancel turns it back
                // on, and onConfirm ends the capture.
                cameraFragment3.setCapturing(false);
            }
            // Cancel resumes capture on API 21 and above. Confirm calls `finishFlow`, which sends
            // no result from this class.
            DialogUtils.showExitDialog(this, new DialogUtils.DialogCallback() {
                @Override
                public void onCancel() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cameraFragment3.setCapturing(true);
                    }
                }

                @Override
                public void onConfirm() {
                    finishFlow();
                }
            });
        }
    }

    /**
     * `super.onDestroy` runs first, then the manager reference is dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        fragmentManager = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result goes to the parent class first; only request code 20190 is handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 20190 must match the request code passed to requestPermissions in initViews and in
        // the retry below.
        if (requestCode == 20190) {
            // Collects each denied permission with its status. With one requested permission, this
            // map holds at most one entry.
            HashMap<String, Integer> permissionDenied = new HashMap<String, Integer>();

            int deniedCount = 0;
            // Assumes `permissions` and `grantResults` have the same length and order, which
            // Android guarantees for this callback.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionDenied.put(permissions[i], grantResults[i]);
                    deniedCount++;
                }
            }

            // When every permission is granted, nothing happens here; the screens built in
            // `initViews` are already in place.
            if (deniedCount != 0) {
                for (Map.Entry<String, Integer> entry : permissionDenied.entrySet()) {
                    // If a rationale can be shown, the user can still be asked again, so Confirm
                    // repeats the request. Otherwise the user must enable the permission in system
                    // settings, so Confirm opens the app details page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                        DialogUtils.showConfirmDialog(this, getResources().getString(StringRes.PERMISSION_TITLE),
                                getResources().getString(StringRes.PERMISSION_MESSAGE),
                                new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        ActivityCompat.requestPermissions(VnptIdentityActivity.this, permissions, 20190);
                                    }
                                });

                    } else {
                        // No rationale after a denial means the system will not show the request
                        // dialog again, so only the settings page can grant the permission.
                        DialogUtils.showConfirmDialog(this, getResources().getString(StringRes.PERMISSION_TITLE),
                                getResources().getString(StringRes.PERMISSION_SETTINGS_MESSAGE),
                                new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {
                                        //Open app info page
                                        Intent intent = new Intent();
                                        // Opens this app's details page, identified by the
                                        // "package" URI of its own package name, and finishes the
                                        // activity. The flow does not resume on return.
                                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                    }
                    // Stops after the first denied entry, so a single dialog is shown even if
                    // several permissions were denied.
                    break;
                }
            }
        }
    }

    /**
     * Face liveness step. It is static and takes the activity, so posted tasks can call it, and it
     * writes the shared result fields. It marks its flag done whether it runs, skips or fails.
     */
    public static void runFaceLiveness(final VnptIdentityActivity controller) {
        try {
            // Skipped with `Environment.NONE` or after a timeout. The result then stays empty, but
            // `livenessDone` is still set, so the flow can still finish.
            if (!controller.timedOut && AppConfig.environment != Environment.NONE.getValue()) {
                if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
                    controller.faceLivenessResult = IdApi.checkFaceLiveness();
                } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
                    // In the advanced flow, far-only mode uses the 2D liveness check, and every
                    // other face mode uses the 3D check that reads the uploaded scan.
                    if (AppConfig.faceMode == FaceMode.FACE_FAR.getValue()) {
                        controller.faceLivenessResult = IdApi.checkFaceLiveness();
                    } else {
                        controller.faceLivenessResult = IdApi.checkFace3dLiveness();
                    }
                }
            }
        } catch (InterruptedIOException exception) {
            // Only a timeout sets `timedOut`; any other exception is printed, and the result stays
            // as it was.
            controller.timedOut = true;
            exception.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            controller.livenessDone = true;
        }
        // The check runs after the finally block, so the flag is already set. Example: if compare,
        // mask and info are done, this step sends the result.
        if (controller.isAllDone()) {
            controller.sendResultOnUi();
        }
    }

    /**
     * Masked-face step. The call is made only when `maskedFaceEnabled` is true and no timeout
     * happened. The flag is set in every case, so a disabled check never holds up the result.
     */
    public static void runMaskCheck(final VnptIdentityActivity controller) {
        try {
            if (!controller.timedOut && AppConfig.maskedFaceEnabled) {
                controller.maskedFaceResult = IdApi.checkFaceMask();
            }
        } catch (InterruptedIOException exception) {
            // Unlike the other steps, the timeout is recorded here without printing the stack
            // trace.
            controller.timedOut = true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            controller.maskDone = true;
        }
        if (controller.isAllDone()) {
            controller.sendResultOnUi();
        }
    }

    /**
     * Replaces the face capture fragment with a fresh one that has the same listeners, rebuilds
     * the guide, and goes back to the help video. Closing that video brings up the new capture.
     */
    public final void restartCapture() {
        // The first block removes the attached capture fragment. The second builds its
        // replacement, and the fields then point at the new, unattached instances.
        if (AppUtils.useFace3d()) {
            fragmentManager.beginTransaction().remove(face3DCaptureFragment).commit();
        } else {
            fragmentManager.beginTransaction().remove(faceCaptureFragment).commit();
        }
        if (AppUtils.useFace3d()) {
            fragmentManager.beginTransaction().remove(face3DCaptureFragment).commit();
            face3DCaptureFragment = Face3DCaptureFragment.newInstance();
            face3DCaptureFragment.statusListener = this;
            face3DCaptureFragment.eventListener = this;
            face3DCaptureFragment.errorCallback = this;
        } else {
            fragmentManager.beginTransaction().remove(faceCaptureFragment).commit();
            faceCaptureFragment = FaceCaptureFragment.newInstance();
            faceCaptureFragment.captureCallback = this;
            faceCaptureFragment.resultListener = this;
        }

        // A new guide is needed because `showCaptureScreen` adds `faceGuideFragment` as the UI,
        // and its status display starts over.
        faceGuideFragment = FaceGuideFragment.newInstance();
        faceGuideFragment.controller = this;

        // If `helpVersion` matches neither version, nothing is shown, and the screen keeps
        // whatever was on it.
        if (AppConfig.helpVersion == HelpVersion.HELP_V1.getCode()) {
            showUiFragment(helpVideoFragment);
        } else if (AppConfig.helpVersion == HelpVersion.HELP_V2.getCode()) {
            showUiFragment(guideVideoFragment);
        }
    }

    /**
     * Puts a camera fragment and a UI fragment on screen in one transaction, chosen by the flow
     * type. A flow type that is neither standard nor advanced shows nothing.
     */
    public final void showCaptureScreen() {
        // Standard flow pairs the selfie camera with `portraitFragment`, which `initViews` creates
        // only for this flow.
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            BaseFragment camFrag;
            // The standard flow uses cameraFragment2, which initViews creates when useCamera3
            // is true, and cameraFragment otherwise.
            if (AppUtils.useCamera3()) {
                camFrag = cameraFragment2;
            } else {
                camFrag = cameraFragment;
            }
            showCameraAndUi(camFrag,portraitFragment);
        } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
            BaseFragment frag;
            // The choice must match the one in `initViews` and `restartCapture`, since only the
            // chosen fragment is created.
            if (AppUtils.useFace3d()) {
                frag = face3DCaptureFragment;
            } else {
                frag = faceCaptureFragment;
            }
            showCameraAndUi(frag, faceGuideFragment);
        }
    }

    /**
     * Face help screen shown before capture: `helpFragment` in the standard flow, or the help
     * video picked by `helpVersion` in the advanced flow.
     */
    public final void showFaceHelp() {
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            showUiFragment(helpFragment);
        } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
            if (AppConfig.helpVersion == HelpVersion.HELP_V1.getCode()) {
                showUiFragment(helpVideoFragment);
            } else if (AppConfig.helpVersion == HelpVersion.HELP_V2.getCode()) {
                showUiFragment(guideVideoFragment);
            }
        }
    }

    /**
     * Face compare step. `generalCompare` picks the general compare call over the card-based one.
     * The result is stored on the activity, and `compareDone` is always set.
     */
    public static void runCompareFace(final VnptIdentityActivity controller) {
        try {
            if (!controller.timedOut) {
                if (!AppConfig.generalCompare) {
                    controller.compareResult = IdApi.compareFace();
                } else {
                    controller.compareResult = IdApi.compareFaceGeneral();
                }
            }
        } catch (InterruptedIOException exception) {
            // A timeout is recorded without a log entry; other failures are logged with the
            // exception text and leave `compareResult` as it was.
            controller.timedOut = true;
        } catch (Exception e) {
            Log.e("IDG_ExampleIdentity", "Cannot compare -> " + e);
        } finally {
            controller.compareDone = true;
        }
        if (controller.isAllDone()) {
            controller.sendResultOnUi();
        }
    }

    /**
     * OCR step for the card. It is posted only after the card images are captured, and it is the
     * only place that sets `infoDone`.
     */
    public static void runOcrInfo(final VnptIdentityActivity controller) {
        try {
            if (!controller.timedOut) {
                // Called after the rear task in the two-sided path and from the front path for
                // single-sided cards.
                controller.infoResult = IdApi.ocrIdBack();
            }

        } catch (InterruptedIOException exception) {
            controller.timedOut = true;
            exception.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Set in finally, so a failed OCR still lets the flow finish, with an empty
            // `infoResult`.
            controller.infoDone = true;
        }
        if (controller.isAllDone()) {
            controller.sendResultOnUi();
        }
    }

    /**
     * Shows `fragment` in the UI container. It replaces the current "UIFragment" when one exists
     * and adds it otherwise. A pending camera is added in the same transaction.
     */
    public final void showUiFragment(BaseFragment fragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The existing UI is found by tag, so every UI fragment must be added under "UIFragment",
        // or a second one would be stacked instead of replaced.
        Fragment oldUi = fragmentManager.findFragmentByTag("UIFragment");
        // The camera is added without checking for an existing "CameraFragment", so
        // `cameraPending` must be set only when no camera is attached.
        if (cameraPending) {
            if (AppUtils.useCamera3()) {
                transaction.add(IdRes.cameraContainer, cameraFragment3, "CameraFragment");
            } else {
                transaction.add(IdRes.cameraContainer, cameraFragment, "CameraFragment");
            }
            cameraPending = false;
        }

        // Using add when no UI exists avoids calling replace on an empty container; it also covers
        // the first screen after `initViews` showed only the camera.
        if (oldUi == null) {
            transaction.add(IdRes.uiContainer, fragment, "UIFragment");
        } else {
            transaction.replace(IdRes.uiContainer, fragment, "UIFragment");
        }
        // Commit runs the change asynchronously; the new fragment is not attached when this method
        // returns.
        transaction.commit();
    }

    /**
     * Same add-or-replace rule as `showUiFragment`, applied to both containers in one transaction,
     * so the camera and its overlay switch together.
     */
    public final void showCameraAndUi(BaseFragment camFrag, BaseFragment uiFrag) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Looking up the camera by tag replaces the card camera with the face camera instead of
        // stacking them.
        Fragment oldCamera = fragmentManager.findFragmentByTag("CameraFragment");
        Fragment oldUi = fragmentManager.findFragmentByTag("UIFragment");
        if (oldCamera == null) {
            transaction.add(IdRes.cameraContainer, camFrag, "CameraFragment");
        } else {
            transaction.replace(IdRes.cameraContainer, camFrag, "CameraFragment");
        }

        //Add ui
        if (oldUi == null) {
            transaction.add(IdRes.uiContainer, uiFrag, "UIFragment");
        } else {
            transaction.replace(IdRes.uiContainer, uiFrag, "UIFragment");
        }
        transaction.commit();
    }

    /**
     * True only when all four steps have finished, successfully or not. Each step calls this after
     * setting its own flag.
     */
    public final boolean isAllDone() {
        return infoDone && compareDone && livenessDone && maskDone;
    }

    /**
     * The steps may finish off the UI thread, so the processing screen is hidden and the result
     * sent on the UI thread.
     */
    public final void sendResultOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The processing overlay is hidden before the activity finishes, so it is not left
                // showing.
                hideProcessing();
                sendResult();
            }
        });
    }

    /**
     * Builds the result intent from every stored field, releases the card bitmaps, and finishes
     * with RESULT_OK. Back on the result screen also calls it directly, so it must work with steps
     * still unfinished.
     */
    @SuppressLint("NewApi")
    public final void sendResult() {
        Log.d("IDG_ExampleIdentity", "setDataResult");
        // Result strings are always added, so the caller gets an empty value for any step that was
        // skipped or failed.
        Intent data = new Intent();
        data.putExtra("INFO_RESULT", infoResult);
        data.putExtra("COMPARE_RESULT", compareResult);
        data.putExtra("LIVENESS_FACE_RESULT", faceLivenessResult);
        data.putExtra("MASKED_FACE_RESULT", maskedFaceResult);
        data.putExtra("LIVENESS_CARD_FRONT_RESULT", cardFrontResult);
        data.putExtra("LIVENESS_CARD_REAR_RESULT", cardRearResult);
        data.putExtra("CLIENT_SESSION_RESULT", AppConfig.clientSession);
        // No connection takes priority over a timeout. Example: with no network and `timedOut`
        // true, the extra is "no_connected" and `timedOut` stays true.
        if (!AppUtils.isNetworkConnected(this)) {
            data.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if(timedOut) {
            data.putExtra("NETWORK_PROBLEM", "timeout");
            // Cleared after reporting, so the same activity does not report the timeout twice.
            timedOut = false;
        }

        // Images go back as file paths from `FileUtils`, not as bitmaps. The in-memory copy is
        // only a check that a front image was captured before it is released.
        if (!AppUtils.isBitmapEmpty(frontBitmap)) {
            data.putExtra("FRONT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "front_preview"));
            data.putExtra("FRONT_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "front_full"));
            data.putExtra("HASH_FRONT", frontHash);
            frontBitmap.recycle();
            frontBitmap = null;
        }

        // Rear extras are sent only for two-sided card types; for passports and driver licences
        // the rear fields are not read.
        if (AppConfig.cardType == CardType.IDENTITY_CARD.getCode()
                || AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode()
                || AppConfig.cardType == CardType.MILITARY_CARD.getCode()) {
            if (!AppUtils.isBitmapEmpty(rearBitmap)) {
                data.putExtra("REAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "rear_preview"));
                data.putExtra("REAR_IMAGE_FULL", FileUtils.getImagePath(getApplicationContext(), "rear_full"));
                data.putExtra("HASH_REAR", rearHash);
                rearBitmap.recycle();
                rearBitmap = null;
            }
        }

        // The crop parameters are sent as "first,second", and only the first two values are
        // included.
        data.putExtra("CROP_PARAM", cropParams[0] + "," + cropParams[1]);
        // Preview paths are added even when no hash exists, so a path can point to an image that
        // was never uploaded.
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            if (!AppUtils.isEmpty(portraitHash)) {
                data.putExtra("HASH_PORTRAIT", portraitHash);
            }
            data.putExtra("PORTRAIT_IMAGE", FileUtils.getImagePath(getApplicationContext(), "portrait_preview"));
        } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
            if (!AppUtils.isEmpty(nearPortraitHash)) {
                data.putExtra("HASH_NEAR_PORTRAIT", nearPortraitHash);
            }
            data.putExtra("PORTRAIT_NEAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "near_portrait_preview"));
            if (!AppUtils.isEmpty(farPortraitHash)) {
                data.putExtra("HASH_FAR_PORTRAIT", farPortraitHash);
            }
            data.putExtra("PORTRAIT_FAR_IMAGE", FileUtils.getImagePath(getApplicationContext(), "far_portrait_preview"));
            if (!AppUtils.isEmpty(scan3dHash)) {
                data.putExtra("HASH_SCAN3D_PORTRAIT", scan3dHash);
            }
            // The 3D scan path uses the "3dobj" output type, unlike the other image paths.
            data.putExtra("PORTRAIT_SCAN3D", FileUtils.getOutputPath(getApplicationContext(),"3DFace_portrait", "3dobj"));
        }
        // The QR result comes from the shared config and is added only when non-empty.
        if(!AppUtils.isEmpty(AppConfig.qrCodeResult)) {
            data.putExtra("QR_CODE_RESULT", AppConfig.qrCodeResult);
        }
        // Video paths are added whenever recording is enabled; this code does not check that the
        // file exists.
        if (AppConfig.recordVideo) {
            data.putExtra("VIDEO_RECORDING_PATH", FileUtils.getVideoPath(this, "video_face.mp4"));
        }
        if (AppConfig.recordOcrVideo) {
            data.putExtra("VIDEO_RECORDING_OCR_PATH", FileUtils.getVideoPath(this, "video_ocr.mp4"));
        }
        // Marks the flow as Done before reporting LAST_STEP, so a result sent here always reports
        // Done.
        AppConfig.currentEvent = FaceEventName.Done.getCode();
        data.putExtra("LAST_STEP", AppConfig.currentEvent);
        // The activity finishes right after setting the result; `onDestroy` then drops the
        // fragment manager.
        this.setResult(RESULT_OK, data);
        this.finish();
    }



}
