/*
 * Runs a face-capture screen and returns its results to the calling activity. initViews uses
 * AppConfig to choose a help or guide fragment, a UI fragment and a camera or capture fragment,
 * and places them in two containers tagged "CameraFragment" and "UIFragment". Later swaps look up
 * those tags to decide between replace and add. When a capture fragment reports images through
 * onCaptured or onEvent, runnables posted to handler upload the images and then, if enabled, run
 * the mask, liveness, compare and verify checks, storing each answer in a public string field.
 * finishWithResult then packs those fields into the result intent. All the network steps share the
 * networkTimeout flag, and touch, sensor, lifecycle and connectivity events append lines to
 * AppConfig.logBuffer, which onPause writes to a private file.
 */
package com.telviren.idg.sdk.activity;

import app.listeners.ActionListener;
import app.listeners.ClickHandler;

import ai.icenter.face3d.native_lib.Utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import idcard.api.IdApi;

import idcard.rear.HostActivity;
import idcard.rear.PortraitPermissionHandler;
import idcard.rear.ResultRunnable;

import app.camera.BaseFragment;
import app.camera.CameraFragment;
import app.camera.CameraFragment2;
import app.camera.HelpFragment;
import app.camera.PortraitFragment;

import config.ActionType;
import config.AppConfig;
import config.CameraType;
import common.DialogUtils;
import config.Environment;
import config.FaceEventName;
import config.FaceMode;
import config.FlowType;
import config.HelpVersion;
import config.NetworkType;
import config.ScreenId;

import app.face.capture.Face3DCaptureFragment;
import app.face.capture.FaceCaptureFragment;
import app.face.capture.FaceGuideFragment;
import app.face.capture.GuideVideoFragment;
import app.face.capture.HelpVideoFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.listeners.EventListener;
import app.listeners.FaceCallback;
import app.listeners.MessageListener;

import org.json.JSONException;

import res.IdRes;
import res.LayoutIds;
import res.StringRes;

import utils.AppUtils;
import utils.FileUtils;

/**
 * Portrait capture screen: hosts the camera and UI fragments, uploads the captured
 * portraits and returns the results to the caller.
 */
public class VnptPortraitActivity extends HostActivity implements PortraitFragment.Callback, ClickHandler, ActionListener, FaceCallback, EventListener, MessageListener, HelpVideoFragment.HelpFinishListener, GuideVideoFragment.GuideExitListener {
    /**
     * Assigned in initViews and set to null in onDestroy. showUiFragment and
     * showCameraAndUiFragments fetch it again when it is null.
     */
    public FragmentManager fragmentManager;
    public FrameLayout rootLayout;
    /**
     * Holds a single permission. initViews checks index 0, and request code 20190 ties the request
     * to onRequestPermissionsResult.
     */
    public String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * The result fields start as empty strings, so a step that is disabled, skipped or failed
     * still sends "" in the result intent. The hash fields are checked with isEmpty before they
     * are added.
     */
    public String verifyFaceResult = "";
    public String compareResult = "";
    public String livenessFaceResult = "";
    /**
     * Shared by every upload and check step. Once it is true, every later load method skips its
     * network call. finishWithResult reports it as "timeout" and clears it.
     */
    public boolean networkTimeout = false;
    public String hashPortrait = "";
    public String hashNearPortrait = "";
    public String hashFarPortrait = "";
    public String hashScan3dPortrait = "";
    public String maskedFaceResult = "";

    public static final int NO_RESULT_CODE = 0;

    /**
     * Decoded from the saved preview file in onCaptured. finishWithResult adds its path only while
     * it is non-empty, then recycles it and sets it to null.
     */
    public Bitmap portraitBitmap;
    //Create Sensor Manager variable
    public SensorManager sensorManager;
    // Accelerometer Sensor
    public Sensor accelerometerSensor;
    // Gyroscope Sensor
    public Sensor gyroscopeSensor;

    /**
     * Like the sensors above, these come from getDefaultSensor in initViews and are null when the
     * device lacks the sensor. That is why onResume checks each one before registering.
     */
    public Sensor proximitySensor;

    public Sensor lightSensor;

    public Sensor rotationVectorSensor;

    @Override
    public int getLayoutId() {
        return LayoutIds.activityPortrait;
    }

    // Get ON_TOUCH event
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Logs every touch on the root layout as "<screen>_<millis>_<type>_[x, y]". Returning true
        // consumes the event.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The int cast truncates the coordinates. For example, a touch at (120.7, 45.2) is
            // logged as "[120, 45]".
            int downX = (int) motionEvent.getX();
            int downY = (int) motionEvent.getY();

            int[] location = new int[]{downX, downY};
            String locationInfo = Arrays.toString(location);
            String print = AppConfig.currentScreen + "_" + System.currentTimeMillis() + "_" + ActionType.ON_TOUCH.getValue() + "_" + locationInfo + "\n";
            AppConfig.logBuffer.append(print);
            return true;
        }
    };

    /**
     * Lifecycle entries use the screen id instead of currentScreen, in the form
     * "<id>_<millis>_<type>".
     */
    public final void logLifeCycle(String type){
        String print = ScreenId.LIFE_CIRCLE.getValue() + "_" + System.currentTimeMillis() + "_" + type + "\n";
        AppConfig.logBuffer.append(print);
    }

    @Override
    public void onPause() {
        // The pause entry is added before the buffer is written below, so the saved file includes
        // it.
        super.onPause();
        //logging---------------------------------
        logLifeCycle(ActionType.ON_PAUSE.getValue());

        // unregister the sensor when the activity is not visible
        if (sensorManager != null){
            // The sensor listener and the connectivity receiver registered in onResume are
            // released here so that registrations stay balanced across pause and resume.
            sensorManager.unregisterListener(sensorListener);
        }
        //unregister network changed
        unregisterReceiver(connectivityReceiver);

        //Write log to file log_collect_value.txt
        String log = AppConfig.logBuffer.toString();

        // FileOutputStream without append truncates the file, so after each pause the file holds a
        // full snapshot of the buffer. The buffer itself is not cleared here, so each snapshot
        // contains everything appended so far.
        String fileName = "log_collect_value";
        ContextWrapper cw = new ContextWrapper(this);
        try {
            // getDir creates the app-private directory if it is missing and returns it.
            File directory = cw.getDir("LogFile", Context.MODE_PRIVATE);
            File file=new File(directory,fileName + ".txt");
            FileOutputStream fos = new FileOutputStream(file);

            OutputStreamWriter out=new OutputStreamWriter(fos);
            out.write("");
            out.write(log);
            out.close();
        } catch(Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Registers each available sensor and the network receiver. onPause undoes both.
        super.onResume();
        //logging---------------------------------
        logLifeCycle(ActionType.ON_RESUME.getValue());
        // register the sensor
        if (accelerometerSensor != null){
            // When a sensor field is non-null, sensorManager was assigned in the same try block in
            // initViews, so this dereference has a manager to use.
            sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (gyroscopeSensor != null){
            sensorManager.registerListener(sensorListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (proximitySensor != null){
            sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (lightSensor != null){
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (rotationVectorSensor != null){
            sensorManager.registerListener(sensorListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        //Register network receiver.
        IntentFilter filter = new IntentFilter();
        // The receiver gets both actions but appends a log line only for CONNECTIVITY_ACTION.
        // Wi-Fi state broadcasts are received without being logged.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void initViews() {
        // check camera permission
        if (ContextCompat.checkSelfPermission(this, cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermissions[0])) {
                DialogUtils.showConfirmDialog(this,
                        getResources().getString(StringRes.permissionDialogTitle),
                        getResources().getString(StringRes.cameraPermissionMessage),
                        new PortraitPermissionHandler(this));
            } else {
                ActivityCompat.requestPermissions(this, cameraPermissions, 20190);
            }
        }

        rootLayout = findViewById(IdRes.uiContainer);
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Help screen choice: STANDARD uses HelpFragment. ADVANCED uses the video help for HELP_V1
        // or the guide video for HELP_V2. Any other combination builds no help fragment.
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            HelpFragment help = new HelpFragment();
            help.setArguments(new Bundle());
            helpFragment = help;
            help.actionListener = this;
        } else if(AppConfig.flowType == FlowType.ADVANCED.getCode()){
            if (AppConfig.helpVersion == HelpVersion.HELP_V1.getCode()) {
                HelpVideoFragment helpVideo = new HelpVideoFragment();
                helpVideo.setArguments(new Bundle());
                helpVideoFragment = helpVideo;
                helpVideo.finishListener = this;
            } else if (AppConfig.helpVersion == HelpVersion.HELP_V2.getCode()) {
                GuideVideoFragment guideVideo = new GuideVideoFragment();
                guideVideo.setArguments(new Bundle());
                guideVideoFragment = guideVideo;
                guideVideo.exitListener = this;
            }
        }

        // This is a plain else, so every flow type other than STANDARD gets the FaceGuideFragment.
        // restoreFragments and the face callbacks depend on that field.
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            PortraitFragment portrait = new PortraitFragment();
            portrait.setArguments(new Bundle());
            portraitFragment = portrait;
            portrait.callback = this;
            portrait.clickHandler = this;
        } else {
            faceGuideFragment = FaceGuideFragment.newInstance();
            faceGuideFragment.controller = this;
        }

        // Which camera fragment is built here must match the one added to the transaction below.
        // Both use the same useCamera3 check.
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            if (AppUtils.useCamera3()) {
                CameraFragment2 camera2 = new CameraFragment2();
                camera2.setArguments(new Bundle());
                cameraFragment2 = camera2;
            } else {
                cameraFragment = new CameraFragment();
            }
        } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
            // In the advanced flow the capture fragment is either the 3D one or the plain one, as
            // chosen by useFace3d. Its listener fields point back at this activity so that its
            // callbacks reach the methods below.
            if (AppUtils.useFace3d()) {
                Face3DCaptureFragment face3d = Face3DCaptureFragment.newInstance();
                face3DCaptureFragment = face3d;
                face3d.statusListener = this;
                face3d.eventListener = this;
                face3d.errorCallback = this;
            } else {
                FaceCaptureFragment faceCapture = FaceCaptureFragment.newInstance();
                faceCaptureFragment = faceCapture;
                faceCapture.resultListener = this;
                faceCapture.captureCallback = this;
            }
        }
        // Adding fragments to transaction
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            if (AppUtils.useCamera3()) {
                transaction.add(IdRes.cameraContainer, cameraFragment2, "CameraFragment");
            } else {
                transaction.add(IdRes.cameraContainer, cameraFragment, "CameraFragment");
            }
        } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
            // With showTutorial in the advanced flow, no capture fragment is added yet. The help screen
            // comes first.
            if (!AppConfig.showTutorial) {
                if (AppUtils.useFace3d()) {
                    transaction.add(IdRes.cameraContainer, face3DCaptureFragment, "CameraFragment");
                } else {
                    transaction.add(IdRes.cameraContainer, faceCaptureFragment, "CameraFragment");
                }
            }
        }

        // If showTutorial true, show UI first
        if (AppConfig.showTutorial) {
            // In the advanced flow with a tutorial, the camera container stays empty at this
            // point. restoreFragments adds the capture fragment once the help screen calls
            // onFinished or onExit.
            if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
                transaction.add(IdRes.uiContainer, helpFragment, "UIFragment");
            } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
                if (AppConfig.helpVersion == HelpVersion.HELP_V1.getCode()) {
                    transaction.add(IdRes.uiContainer, helpVideoFragment, "UIFragment");
                } else if (AppConfig.helpVersion == HelpVersion.HELP_V2.getCode()) {
                    transaction.add(IdRes.uiContainer, guideVideoFragment, "UIFragment");
                }
            }
        } else {
            if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
                transaction.add(IdRes.uiContainer, portraitFragment, "UIFragment");
            } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
                transaction.add(IdRes.uiContainer, faceGuideFragment, "UIFragment");
            }
        }

        // A single commit places the camera and UI fragments together.
        transaction.commit();

        // getDefaultSensor returns null for any sensor type the device lacks, and onResume and the
        // listener handle that case.
        try {
            // Setup sensor
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            accelerometerSensor =  sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }catch (Exception e){
            e.printStackTrace();
        }

        // reset state whenever start activity (start flow)
        IdApi.resetState();

        //Add on touch event
        rootLayout.setOnTouchListener(touchListener);
    }

    @Override
    public void onSwitchCamera() {
        // The CAMERA1 branch uses cameraFragment and the CAMERA2 branch uses cameraFragment2. So
        // AppConfig.cameraType must match the fragment initViews built through useCamera3, because
        // the other field is never assigned.
        if (AppConfig.cameraType == CameraType.CAMERA1.getCode()) {
            cameraFragment.releaseCamera();
            // The camera is released before the facing changes and started again afterward. Back
            // becomes front, and any other value becomes back.
            cameraFragment.cameraFacing = cameraFragment.cameraFacing == CameraInfo.CAMERA_FACING_BACK ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
            cameraFragment.startCamera();
        } else if (AppConfig.cameraType == CameraType.CAMERA2.getCode()) {
            // The Camera2 path runs only on API 21 (LOLLIPOP) and above. On older devices the call
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraFragment2.switchCamera();
            }
        }
    }

    /**
     * Puts the given fragment in the UI container. It replaces an existing "UIFragment" or adds
     * one when none is present, for example after removals.
     */
    public final void showUiFragment(BaseFragment fragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment currentUiFragment = fragmentManager.findFragmentByTag("UIFragment");
        if (currentUiFragment != null) {
            transaction.replace(IdRes.uiContainer, fragment, "UIFragment");
        } else {
            transaction.add(IdRes.uiContainer, fragment, "UIFragment");
        }
        transaction.commit();
    }

    /**
     * Both containers change in one transaction, so the capture fragment and its guide UI appear
     * together. Each container is replaced if its tag already exists and added otherwise.
     */
    public final void showCameraAndUiFragments(BaseFragment cameraFragment, BaseFragment uiFragment) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment currentCameraFragment = fragmentManager.findFragmentByTag("CameraFragment");
        Fragment currentUiFragment = fragmentManager.findFragmentByTag("UIFragment");
        if (currentCameraFragment != null) {
            transaction.replace(IdRes.cameraContainer, cameraFragment, "CameraFragment");
        } else {
            transaction.add(IdRes.cameraContainer, cameraFragment, "CameraFragment");
        }
        if (currentUiFragment != null) {
            transaction.replace(IdRes.uiContainer, uiFragment, "UIFragment");
        } else {
            transaction.add(IdRes.uiContainer, uiFragment, "UIFragment");
        }
        transaction.commit();
    }

    @Override
    public void onCaptured(Bitmap portraitBitmap, Bitmap nearPortraitBitmap, final Bitmap farPortraitBitmap) {
        // Check image valid or not
        if (AppUtils.isBitmapEmpty(portraitBitmap)) {
            return;
        }
        // The upload works on a copy, because the original is recycled on the next line and can no
        // longer be read.
        final Bitmap copy = portraitBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Recycle first bitmap : preview
        portraitBitmap.recycle();

        // Workflow will be: upload image -> check masked -> liveness detection -> compare -> verify
        // In case using't enable anyone of step above, just skip to the next step

        AppConfig.currentEvent = FaceEventName.Processing.getCode();

        // Call show processing
        showProcessing();

        // The three runnables are queued on the same handler, so they run one after another in
        // posting order. If the upload times out, networkTimeout is set and the later steps skip
        // their calls.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the upload fails, hashPortrait keeps its earlier value, which is "" at
                    // first, and finishWithResult leaves HASH_PORTRAIT out.
                    hashPortrait = IdApi.uploadPortraitImage(getApplicationContext(), copy);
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
                if (AppConfig.maskedFaceEnabled) {
                    loadMaskedFaceResult(VnptPortraitActivity.this);
                }
            }
        });

        // Order inside this step: liveness runs only when environment is not NONE, then compare,
        // then verify. The verify path finishes through loadVerifyFaceResult, which always posts a
        // ResultRunnable to the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.environment != Environment.NONE.getValue()) {
                    loadLivenessResult(VnptPortraitActivity.this);
                }

                if (AppConfig.compareEnabled) {
                    loadCompareResult(VnptPortraitActivity.this);
                }

                if (AppConfig.verifyEnabled) {
                    loadVerifyFaceResult(VnptPortraitActivity.this);
                } else {
                    // When verify is disabled nothing else finishes the screen, so the progress dialog
                    // is hidden and the result is returned here on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProcessing();

                            finishWithResult(VnptPortraitActivity.this);
                        }
                    });
                }
            }
        });

        // Loads the saved preview image from disk on the calling thread. finishWithResult relies
        // on this field to decide whether to add PORTRAIT_IMAGE.
        this.portraitBitmap = BitmapFactory.decodeFile(FileUtils.getImagePath(getApplicationContext(), "portrait_preview"));
    }

    /**
     * Each load method follows the same pattern: it skips the call when networkTimeout is already
     * set and sets the flag on InterruptedIOException. Any other IOException or JSONException
     * leaves both the flag and the result field unchanged.
     */
    public static void loadMaskedFaceResult(VnptPortraitActivity activity) {
        try {
            if (!activity.networkTimeout) {
                activity.maskedFaceResult = IdApi.checkFaceMask();
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void loadLivenessResult(VnptPortraitActivity activity){
        try {
            if (!activity.networkTimeout) {
                // STANDARD flow or FACE_FAR mode uses the 2D liveness check, and everything else
                // uses the 3D check. For example, the ADVANCED flow with FACE_FULL calls
                // checkFace3dLiveness.
                activity.livenessFaceResult = AppConfig.flowType == FlowType.STANDARD.getCode() || AppConfig.faceMode == FaceMode.FACE_FAR.getValue()
                        ? IdApi.checkFaceLiveness() : IdApi.checkFace3dLiveness();
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            // an exception occurred when processing data from server (parsing)
            e.printStackTrace();
        }
    }

    /**
     * Builds the result intent from the fields filled by the steps above and finishes with
     * RESULT_OK. COMPARE_RESULT is added only when compare is enabled, while the liveness, mask,
     * session and verify entries are always added, possibly as "".
     */
    public static void finishWithResult(VnptPortraitActivity activity) {
        Intent intent = new Intent();
        if (AppConfig.compareEnabled) {
            intent.putExtra("COMPARE_RESULT", activity.compareResult);
        }
        intent.putExtra("LIVENESS_FACE_RESULT", activity.livenessFaceResult);
        intent.putExtra("MASKED_FACE_RESULT", activity.maskedFaceResult);
        intent.putExtra("CLIENT_SESSION_RESULT", AppConfig.clientSession);
        intent.putExtra("VERIFY_FACE_RESULT", activity.verifyFaceResult);
        if (!AppUtils.isEmpty(activity.hashNearPortrait)) {
            intent.putExtra("HASH_NEAR_PORTRAIT", activity.hashNearPortrait);
        }
        // Get near portrait image
        String nearImagePath = FileUtils.getImagePath(activity.getApplicationContext(), "near_portrait_preview");
        // The near, far and 3D paths are always added, whether or not the matching hash was
        // obtained.
        intent.putExtra("PORTRAIT_NEAR_IMAGE", nearImagePath);
        if (!AppUtils.isEmpty(activity.hashFarPortrait)) {
            intent.putExtra("HASH_FAR_PORTRAIT", activity.hashFarPortrait);
        }
        // Get far portrait image
        String farImagePath = FileUtils.getImagePath(activity.getApplicationContext(), "far_portrait_preview");
        intent.putExtra("PORTRAIT_FAR_IMAGE", farImagePath);
        if (!AppUtils.isEmpty(activity.hashScan3dPortrait)) {
            intent.putExtra("HASH_SCAN3D_PORTRAIT", activity.hashScan3dPortrait);
        }
        // 3D scan data
        String scan3dPath = FileUtils.getOutputPath(activity.getApplicationContext(), "3DFace_portrait", "3dobj");
        intent.putExtra("PORTRAIT_SCAN3D", scan3dPath);
        // A missing connection takes priority over a timeout. networkTimeout is reset only in the
        // timeout branch, so it stays set when the device is offline.
        if (!AppUtils.isNetworkConnected(activity)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (activity.networkTimeout) {
            intent.putExtra("NETWORK_PROBLEM", "timeout");
            activity.networkTimeout = false;
        }

        // PORTRAIT_IMAGE is added only while the decoded preview exists. Recycling it and setting
        // it to null means a second call would leave the key out.
        if (!AppUtils.isBitmapEmpty(activity.portraitBitmap)) {
            // Get portrait image
            String portraitImagePath = FileUtils.getImagePath(activity.getApplicationContext(), "portrait_preview");
            intent.putExtra("PORTRAIT_IMAGE", portraitImagePath);
            // Recycle bitmap
            activity.portraitBitmap.recycle();
            activity.portraitBitmap = null;
        }
        if (!AppUtils.isEmpty(activity.hashPortrait)) {
            intent.putExtra("HASH_PORTRAIT", activity.hashPortrait);
        }
        // The video path is added only when recording is enabled.
        if (AppConfig.recordVideo) {
            String videoPath = FileUtils.getVideoPath(activity, "video_face.mp4");
            intent.putExtra("VIDEO_RECORDING_PATH", videoPath);
        }
        // LAST_STEP always reports the Done event, because currentEvent is set just before the
        // value is read.
        AppConfig.currentEvent = FaceEventName.Done.getCode();
        intent.putExtra("LAST_STEP", AppConfig.currentEvent);
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }

    /**
     * generalCompare picks between the two compare calls. A skipped or failed call leaves
     * compareResult unchanged.
     */
    public static void loadCompareResult(final VnptPortraitActivity activity){
        // When generalCompare is false, compareFace is used. When it is true,
        // compareFaceGuest-free general variant compareFaceGeneral is used instead.
        try {
            if (!activity.networkTimeout) {
                activity.compareResult = !AppConfig.generalCompare ? IdApi.compareFace() : IdApi.compareFaceGeneral();
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void loadVerifyFaceResult(VnptPortraitActivity activity){
        try {
            if (!activity.networkTimeout) {
                activity.verifyFaceResult = IdApi.verifyFace();
            }
        } catch (InterruptedIOException e) {
            activity.networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Because this is in finally, the ResultRunnable is posted after a success, a failure,
            // or a call skipped because of a timeout alike. This is the only exit of the verify
            // path.
            activity.runOnUiThread(new ResultRunnable(activity));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResult(Utils.ValidationResult result) {
        // faceGuideFragment is created only outside the STANDARD flow, so this callback expects
        // the advanced setup. restartCapture may have replaced the instance.
        faceGuideFragment.showFaceStatus(result);
    }

    @Override
    public void onAction() {
        // Finishing or leaving help returns to the capture screen through restoreFragments. onExit
        // and onFinished do the same.
        restoreFragments();
    }

    @Override
    public void onExit() {
        restoreFragments();
    }

    /**
     * STANDARD swaps only the UI container to the portrait fragment and leaves the camera running.
     * ADVANCED puts the current capture fragment and guide in both containers, adding the camera
     * when none was shown, as happens after a tutorial or a restart.
     */
    public final void restoreFragments() {
        if (AppConfig.flowType == FlowType.STANDARD.getCode()) {
            showUiFragment(portraitFragment);
        } else if (AppConfig.flowType == FlowType.ADVANCED.getCode()) {
            BaseFragment cameraFragment = AppUtils.useFace3d() ? face3DCaptureFragment : faceCaptureFragment;
            showCameraAndUiFragments(cameraFragment, faceGuideFragment);
        }
    }

    @Override
    public void onEvent(String nearPortrait, String farPortrait, String scanData) {
        // Capture is restarted only when all three outputs are empty. If any one is present, for
        // example only farPortrait, processing continues.
        if (AppUtils.isEmpty(nearPortrait) && AppUtils.isEmpty(farPortrait) && AppUtils.isEmpty(scanData)) {
            restartCapture();
        } else {
            AppConfig.currentEvent = FaceEventName.Processing.getCode();
            showProcessing();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Files are only uploaded when not in offline mode
                        String farHash = null;
                        // When AppConfig.disabled is set, no file is uploaded, the hash fields
                        // become null and the IdApi image fields are left untouched. The far
                        // portrait is always handled, while the near image and 3D data are handled
                        // only in FACE_FULL mode.
                        if (!AppConfig.disabled) {
                            farHash = IdApi.uploadFile(farPortrait, "far_portrait");
                            IdApi.farImage = farHash;
                        }
                        hashFarPortrait = farHash;
                        if (AppConfig.faceMode == FaceMode.FACE_FULL.getValue()) {
                            String nearHash = null;
                            if (!AppConfig.disabled) {
                                nearHash = IdApi.uploadFile(nearPortrait, "near_portrait");
                                IdApi.nearImage = nearHash;
                            }
                            hashNearPortrait = nearHash;
                            String scanHash = null;
                            if (!AppConfig.disabled) {
                                scanHash = IdApi.uploadFile(scanData, "3d_portrait");
                                IdApi.scan3dData = scanHash;
                            }
                            hashScan3dPortrait = scanHash;
                        }
                    } catch (IOException e) {
                        // Unlike the load methods, any IOException here sets networkTimeout. That
                        // makes every later step skip, and the result reports "timeout" if the
                        // device is still connected.
                        networkTimeout = true;
                        e.printStackTrace();
                    }
                }
            });

            // The mask, liveness, compare and verify steps run in the same queued order as in
            // onCaptured.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.maskedFaceEnabled) {
                        loadMaskedFaceResult(VnptPortraitActivity.this);
                    }
                }
            });

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.environment != Environment.NONE.getValue()) {
                        loadLivenessResult(VnptPortraitActivity.this);
                    }

                    if (AppConfig.compareEnabled) {
                        loadCompareResult(VnptPortraitActivity.this);
                    }

                    if (AppConfig.verifyEnabled) {
                        loadVerifyFaceResult(VnptPortraitActivity.this);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProcessing();

                                finishWithResult(VnptPortraitActivity.this);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onFinished() {
        restoreFragments();
    }

    @Override
    public void onProgress(int value) {
        // Progress values go straight to the guide fragment as its mode.
        faceGuideFragment.setMode(value);
    }

    @Override
    public void onMessage(String message) {
        // The message text is not used. Any message restarts capture.
        restartCapture();
    }

    /**
     * Removes the current capture fragment and builds new capture and guide instances wired to
     * this activity, then shows the help screen. The new capture fragment is added only later,
     * when restoreFragments runs after help ends.
     */
    public final void restartCapture() {
        // Update UI Mode
        AppConfig.captureStarted = true;
        // The removal commits are separate transactions. Each one is queued, so it does not take
        // effect immediately.
        BaseFragment cameraFragment = AppUtils.useFace3d() ? face3DCaptureFragment : faceCaptureFragment;
        fragmentManager.beginTransaction()
                .remove(cameraFragment)
                .commit();
        if (AppUtils.useFace3d()) {
            fragmentManager.beginTransaction()
                    .remove(face3DCaptureFragment)
                    .commit();
            Face3DCaptureFragment face3d = Face3DCaptureFragment.newInstance();
            face3DCaptureFragment = face3d;
            face3d.statusListener = this;
            face3d.eventListener = this;
            face3d.errorCallback = this;
        } else {
            fragmentManager.beginTransaction()
                    .remove(faceCaptureFragment)
                    .commit();
            FaceCaptureFragment faceCapture = FaceCaptureFragment.newInstance();
            faceCaptureFragment = faceCapture;
            faceCapture.resultListener = this;
            faceCapture.captureCallback = this;
        }

        // A fresh guide instance is created so that restoreFragments shows a new guide rather than
        // the old one.
        faceGuideFragment = FaceGuideFragment.newInstance();
        faceGuideFragment.controller = this;

        // For a helpVersion other than V1 or V2, the UI container is left as it is.
        if (AppConfig.helpVersion == HelpVersion.HELP_V1.getCode()) {
            showUiFragment(helpVideoFragment);
        } else if (AppConfig.helpVersion == HelpVersion.HELP_V2.getCode()) {
            showUiFragment(guideVideoFragment);
        }
    }

    @Override
    public void onSkip() {
        // Skipping shows the help screen for the current flow and help version. Other combinations
        // change nothing.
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

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation. Cancel does nothing, so the screen stays as it is.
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
    public void onDestroy() {
        super.onDestroy();
        fragmentManager = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Collects the denied permissions from this request. When nothing is denied, nothing
        // happens and setup continues.
        if (requestCode == 20190) {
            int count = 0;
            HashMap<String, Integer> deniedPermissions = new HashMap<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.put(permissions[i], grantResults[i]);
                    count++;
                }
            }

            // HashMap iteration order is unspecified, so when several permissions are denied, the
            // one that decides the dialog is arbitrary. With the single camera permission, there
            // is just one entry.
            if (count != 0) {
                // Only the first denied permission decides which dialog is shown
                for (Map.Entry<String, Integer> entry : deniedPermissions.entrySet()) {
                    // If a rationale can be shown, confirming asks again with the same permissions
                    // and code, and canceling closes the screen. Otherwise the user is sent to
                    // this app's settings page and the screen closes either way.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                        DialogUtils.showConfirmDialog(this,
                                getResources().getString(StringRes.permissionDialogTitle),
                                getResources().getString(StringRes.cameraPermissionMessage),
                                new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        ActivityCompat.requestPermissions(VnptPortraitActivity.this, permissions, 20190);
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                    } else {
                        DialogUtils.showConfirmDialog(this,
                                getResources().getString(StringRes.permissionDialogTitle),
                                getResources().getString(StringRes.cameraPermissionSettingsMessage),
                                new DialogUtils.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A "package" URI with this app's name opens the details
                                        // page for this app specifically.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                    }
                    // Stops after the first denied entry, so at most one dialog is shown.
                    break;
                }
            }
        }
    }

    // get sensor data
    public SensorEventListener sensorListener = new SensorEventListener() {
        // Each sensor event is appended to the log as "<screen>_<millis>_<type>_<values>". Several
        // separate if checks handle the types, and at most one matches a given event.
        @Override
        public void onSensorChanged(SensorEvent event) {
            // If the sensor type is accelerometer, update the accelerometer data
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                // All accelerometer values are copied, so the logged array has the same length as
                // event.values.
                float[] accelerometerValues = Arrays.copyOf(event.values, event.values.length);
                String accelerometerInfo = Arrays.toString(accelerometerValues);
                String print = AppConfig.currentScreen + "_" + System.currentTimeMillis() + "_" + ActionType.ACCELEROMETER.getValue() + "_" + accelerometerInfo + "\n";
                AppConfig.logBuffer.append(print);
            }

            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
                // Only the first three gyroscope values are kept, which are the x, y and z rates.
                float[] gyroscopeValues = new float[3];
                gyroscopeValues[0] = event.values[0];
                gyroscopeValues[1] = event.values[1];
                gyroscopeValues[2] = event.values[2];

                String gyroInfo = Arrays.toString(gyroscopeValues);
                String print = AppConfig.currentScreen + "_" + System.currentTimeMillis() + "_" + ActionType.GYROSCOPE.getValue() + "_" + gyroInfo + "\n";
                AppConfig.logBuffer.append(print);
            }

            if(event.sensor.getType() == Sensor.TYPE_LIGHT) {
                float lightValues = event.values[0];
                String lightInfo = String.valueOf(lightValues);
                String print = AppConfig.currentScreen + "_" + System.currentTimeMillis() + "_" + ActionType.LIGHT.getValue() + "_" + lightInfo + "\n";
                AppConfig.logBuffer.append(print);
            }

            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float distance = event.values[0];

                // Android reports proximity distance in centimeters. Only readings under 5 add an
                // entry, and that entry has no value. For example, a reading of 0 is logged, while
                // 5 is not.
                if (distance < 5) {
                    String print = AppConfig.currentScreen + "_" + System.currentTimeMillis() + "_" + ActionType.PROXIMITY.getValue() + "\n";
                    AppConfig.logBuffer.append(print);
                }
            }

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // The rotation vector is turned into a 4x4 rotation matrix and remapped so that
                // the X axis stays and the Z axis takes the place of Y. getOrientation then gives
                // azimuth, pitch and roll in radians.
                float[] rotationMatrix = new float[16];
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                float[] remappedR = new float[16];
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedR);
                float[] orientation = new float[3];
                SensorManager.getOrientation(remappedR, orientation);
                String rotationInfo = Arrays.toString(orientation);
                String print = AppConfig.currentScreen + "_" + System.currentTimeMillis() + "_" + ActionType.ROTATION_VECTOR.getValue() + "_" + rotationInfo + "\n";
                AppConfig.logBuffer.append(print);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    //get network changing
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status codes: a null active network or a type other than Wi-Fi or mobile stays 0.
            // For example, an ethernet connection is logged as not connected.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // 0: not connected, 1: wifi, 2: mobile
            int status = 0;
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    status = 1;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    status = 2;
                }
            }
            // Only connectivity broadcasts produce a log line. Wi-Fi state broadcasts compute the
            // status but log nothing.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                String networkConnected = "";
                if (status == 0) {
                    networkConnected = NetworkType.NO_CONNECTED.getValue();
                } else if (status == 2) {
                    networkConnected = NetworkType.MOBILE.getValue();
                } else if (status == 1) {
                    networkConnected = NetworkType.WIFI.getValue();
                }

                String log = AppConfig.currentScreen + "_" + System.currentTimeMillis() + "_" + ActionType.INTERNET.getValue() + "_" + networkConnected + "\n";
                AppConfig.logBuffer.append(log);
            }
        }
    };
}
