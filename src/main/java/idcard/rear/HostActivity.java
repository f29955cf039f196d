/*
 * Abstract base for the capture screens. onCreate copies the launching intent's extras into the
 * static AppConfig, ApiEndpoints and IdApi fields, applies the chosen language and resets shared
 * static state. It then lets the subclass build its views through getLayoutId and initViews, and
 * starts a background HandlerThread whose handler is exposed for posting work. showProcessing and
 * hideProcessing share one non-cancellable progress dialog that is created on first use and
 * touched only on the UI thread. onDestroy stops the thread and drops the fragment and dialog
 * references, and finishFlow ends the activity with the last recorded event.
 */
package idcard.rear;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.telviren.idg.sdk.activity.VnptFrontActivity;
import com.telviren.idg.sdk.activity.VnptRearActivity;
import com.telviren.innovation.ai.cv.Common;
import com.telviren.innovation.ai.cv.Core;

import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;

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
import common.ApiEndpoints;
import utils.AppUtils;
import utils.FileUtils;
import config.AppConfig;
import config.CameraPosition;
import config.CameraType;
import config.CaptureMode;
import config.CardType;
import config.Environment;
import config.FaceEventName;
import config.FaceMode;
import config.HelpVersion;
import config.Phase;
import config.FlowType;

import loader.NativeLoader;

import res.ColorResources;
import res.IdRes;
import res.LayoutIds;

import idcard.api.IdApi;

import java.io.File;
import java.util.Locale;

public abstract class HostActivity extends AppCompatActivity {
    /**
     * Started in onCreate after initViews and stopped in onDestroy; handler runs posted work on
     * its looper and is null before the start and after a clean shutdown.
     */
    public HandlerThread backgroundThread;
    public Handler handler;
    public AlertDialog progressDialog;
    /**
     * Fragment references held for subclasses; nothing here assigns them, and onDestroy sets every
     * one to null.
     */
    public CameraFragment cameraFragment;
    public CameraFragment2 cameraFragment2;
    public CameraFragment3 cameraFragment3;
    public FaceCaptureFragment faceCaptureFragment;
    public Face3DCaptureFragment face3DCaptureFragment;
    public FrontCaptureFragment frontFragment;
    public CardScanFragment cardScanFragment;
    public PortraitFragment portraitFragment;
    public FaceGuideFragment faceGuideFragment;
    public IdCardHelpFragment idCardHelpFragment;
    public HelpFragment helpFragment;
    public ScanFragment scanFragment;
    public HelpVideoFragment helpVideoFragment;
    public GuideVideoFragment guideVideoFragment;
    /**
     * These are static, so every instance shares them. onCreate replaces cropBounds with a fresh
     * zeroed array.
     */
    public static int[] cropBounds = new int[4];
    /**
     * Also static and shared, but unlike cropBounds it is not reset in onCreate, so values from an
     * earlier screen carry over.
     */
    public static double[] cropParams = new double[2];

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NativeLoader.load();
        // Inflating the subclass's layout here, before initViews further down, means initViews can
        // already find its views.
        setContentView(getLayoutId());
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set from the package name whether or not an intent is present.
        AppConfig.appId = getApplicationContext().getPackageName();
        Intent intent = getIntent();
        // Every AppConfig field below is static. When there is no intent, or when an extra is
        // absent and the code only assigns on non-null, the value left by an earlier activity
        // stays.
        if (intent != null) {
            // Defaults to the identity card code when DOCUMENT_TYPE is absent.
            AppConfig.cardType = intent.getIntExtra("DOCUMENT_TYPE", CardType.IDENTITY_CARD.getCode());
            String string = intent.getStringExtra("ACCESS_TOKEN");
            if (string != null) AppConfig.authorization = string;
            string = intent.getStringExtra("TOKEN_ID");
            if (string != null) AppConfig.tokenId = string;
            string = intent.getStringExtra("TOKEN_KEY");
            if (string != null) AppConfig.tokenKey = string;
            intent.getIntExtra("CAMERA_POSITION_FOR_PORTRAIT", CameraPosition.FRONT.getValue());
            AppConfig.flowType = intent.getIntExtra("VERSION_SDK", FlowType.STANDARD.getCode());
            AppConfig.showRetryButton = intent.getBooleanExtra("IS_SHOW_SWITCH_CAMERA", false);
            AppConfig.verifyEnabled = intent.getBooleanExtra("IS_VERIFY_FACE_FLOW", false);
            string = intent.getStringExtra("CHALLENGE_CODE");
            if (string != null) AppConfig.challengeCode = string;
            // VERIFY_ID and ID_TYPE are read only in the verify flow; an empty ID_TYPE is ignored,
            // as is a missing one.
            if (AppConfig.verifyEnabled) {
                string = intent.getStringExtra("VERIFY_ID");
                if (string != null) AppConfig.idCard = string;
                string = intent.getStringExtra("ID_TYPE");
                if (string != null && !string.isEmpty()) AppConfig.idType = string;
            }
            AppConfig.compareEnabled = intent.getBooleanExtra("IS_COMPARE_FLOW", false);
            string = intent.getStringExtra("HASH_IMAGE_COMPARE");
            // Unlike the token extras, a missing or empty hash resets the value to an empty string
            // instead of keeping the old one.
            if (!AppUtils.isEmpty(string)) AppConfig.compareImageHash = string;
            else AppConfig.compareImageHash = "";
            AppConfig.environment = intent.getIntExtra("CHECK_LIVENESS_FACE", Environment.NONE.getValue());
            AppConfig.qrScanEnabled = intent.getBooleanExtra("IS_ENABLE_SCAN_QR", false);
            AppConfig.useCustomEndpoints = intent.getBooleanExtra("IS_USE_EXTERNAL_SERVER", false);
            // Endpoint URLs are replaced only when custom endpoints are enabled, and then each
            // missing URL becomes an empty string so no old value survives; otherwise ApiEndpoints
            // is left as it was.
            if (AppConfig.useCustomEndpoints) {
                string = intent.getStringExtra("URL_UPLOAD_IMAGE");
                if (string == null) string = "";
                ApiEndpoints.addFile = string;
                string = intent.getStringExtra("URL_OCR");
                if (string == null) string = "";
                ApiEndpoints.ocrId = string;
                string = intent.getStringExtra("URL_COMPARE");
                if (string == null) string = "";
                ApiEndpoints.compare = string;
                string = intent.getStringExtra("URL_LIVENESS_FACE");
                if (string == null) string = "";
                ApiEndpoints.faceLiveness = string;
                intent.getStringExtra("URL_ADD_FACE");
                String maskedFaceUrl = intent.getStringExtra("URL_CHECK_MASKED_FACE");
                if (maskedFaceUrl == null) maskedFaceUrl = "";
                ApiEndpoints.faceMask = maskedFaceUrl;
                string = intent.getStringExtra("URL_LIVENESS_CARD");
                if (string == null) string = "";
                ApiEndpoints.cardLiveness = string;
                intent.getStringExtra("URL_MAPPING_ADDRESS");
                string = intent.getStringExtra("URL_OCR_FRONT");
                if (string == null) string = "";
                ApiEndpoints.ocrFront = string;
                string = intent.getStringExtra("URL_VERIFY_FACE");
                if (string == null) string = "";
                ApiEndpoints.verify = string;
            }
            AppConfig.maskedFaceEnabled = intent.getBooleanExtra("IS_CHECK_MASKED_FACE", false);
            AppConfig.livenessEnabled = intent.getBooleanExtra("IS_CHECK_LIVENESS_CARD", false);
            // Taken from the device check rather than the intent: CAMERA2's code when useCamera3
            // is true, else CAMERA1's.
            AppConfig.cameraType = (AppUtils.useCamera3() ? CameraType.CAMERA2 : CameraType.CAMERA1).getCode();
            // The tutorial defaults to shown, while the other boolean extras here default to
            // false.
            AppConfig.showTutorial = intent.getBooleanExtra("IS_SHOW_TUTORIAL", true);
            AppConfig.skipEnabled = intent.getBooleanExtra("IS_ENABLE_GOT_IT", false);
            AppConfig.isCancelled = intent.getBooleanExtra("IS_ENABLE_WATERMARK", false);
            AppConfig.captureMode = intent.getIntExtra("TYPE_VALIDATE_DOCUMENT", CaptureMode.None.getCode());
            if (!AppConfig.isCancelled)
                AppConfig.appVersion = "YOUR_SECRET_KEY";
            string = intent.getStringExtra("LANGUAGE_SDK");
            if (!AppUtils.isEmpty(string)) AppConfig.languageCode = string;
            // Assigned without a check, so a missing LOGO sets logo to null; the header name and
            // value below behave the same way.
            AppConfig.logo = intent.getStringExtra("LOGO");
            AppConfig.validatePostcode = intent.getBooleanExtra("IS_VALIDATE_POSTCODE", false);
            String baseUrl = intent.getStringExtra("CHANGE_BASE_URL");
            // The API base URL changes only when a non-empty value is given.
            if (!AppUtils.isEmpty(baseUrl)) IdApi.baseUrl = baseUrl;
            AppConfig.disabled = intent.getBooleanExtra("IS_TURN_OFF_CALL_SERVICE", false);
            AppConfig.extraHeaderName = intent.getStringExtra("KEY_HEADER_REQUEST");
            AppConfig.extraHeaderValue = intent.getStringExtra("VALUE_HEADER_REQUEST");
            // Read here but stored only after the front and rear check below, as an empty string
            // when missing.
            String clientSession = intent.getStringExtra("INPUT_CLIENT_SESSION");
            AppConfig.generalCompare = intent.getBooleanExtra("IS_COMPARE_FACES", false);
            String qualityMode = intent.getStringExtra("THRES_LEVEL");
            if (!AppUtils.isEmpty(qualityMode)) AppConfig.thresLevel = qualityMode;
            AppConfig.authenticateEnabled = intent.getBooleanExtra("IS_ENABLE_AUTHENTICATE", false);
            AppConfig.recordVideo = intent.getBooleanExtra("IS_ENABLE_RECORDING_VIDEO", false);
            AppConfig.recordOcrVideo = intent.getBooleanExtra("IS_ENABLE_RECORDING_OCR", false);
            AppConfig.advancedCardTutorial = intent.getBooleanExtra("IS_ENABLE_TUTORIAL_CARD_ADVANCE", false);
            // Front and rear card screens never record OCR video, whatever the extra said. This
            // must follow the read of IS_ENABLE_RECORDING_OCR, or that read would undo it.
            if (this instanceof VnptFrontActivity || this instanceof VnptRearActivity) {
                AppConfig.recordOcrVideo = false;
            }
            if (clientSession != null) AppConfig.clientSession = clientSession;
            else AppConfig.clientSession = "";
            AppConfig.helpVersion = intent.getIntExtra("MODE_HELP_OVAL", HelpVersion.HELP_V1.getCode());
            AppConfig.stepId = intent.getIntExtra("STEP_ID", 0);
            AppConfig.resolution = intent.getIntExtra("MODE_RESOLUTION_VIDEO", 0);
            AppConfig.betaBadgeHidden = intent.getBooleanExtra("IS_HIDDEN_DIPLOMA_IBETA", false);
            AppConfig.faceMode = intent.getIntExtra("MODE_VERSION_FACE_OVAL", FaceMode.FACE_FULL.getValue());
        }
        // Uses AppConfig.languageCode, which keeps its prior value when LANGUAGE_SDK is blank or
        // missing.
        Locale locale = new Locale(AppConfig.languageCode);
        // A blank Configuration with only the locale set is applied to the base context's
        // resources; setLocale exists from API 17, and older versions assign the locale field.
        Configuration configuration = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) configuration.setLocale(locale);
        else configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        // Overwrites AppConfig.macAddress on every create, whatever was set earlier.
        AppConfig.macAddress = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // setNavigationBarColor exists only from Lollipop, so older devices keep the default bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setNavigationBarColor(getResources().getColor(ColorResources.nav_bar_color));
        cropBounds = new int[4];
        // The static phase and event markers are reset so each new screen starts from INIT and no
        // event, which finishFlow later reports.
        BaseFragment.currentPhase = Phase.INIT.getValue();
        // Only the ADVANCED flow type initialises Core. Otherwise only the library version is
        // queried, and the result is discarded.
        if (AppConfig.flowType == FlowType.ADVANCED.getCode()) Core.init(this);
        else Common.getLibraryVersion();
        AppConfig.currentEvent = FaceEventName.None.getCode();
        // initViews runs before the background thread exists, so handler is still null while it
        // runs.
        initViews();
        // A dedicated thread with its own looper, so work posted to handler stays off the UI
        // thread.
        this.backgroundThread = new HandlerThread("OkHttpBackground");
        this.backgroundThread.start();
        this.handler = new Handler(this.backgroundThread.getLooper());
        // If emulator detection throws, the error is only printed and simulator keeps its
        // previous value.
        try {
            boolean emulator = AppUtils.isEmulator();
            AppConfig.simulator = emulator;
            Log.d("IDG_BaseActivity", "Running on emulator --> " + emulator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When either recording option is on, the video folder under the app's external files
        // directory is deleted at start; any failure, including getExternalFilesDir returning
        // null, is only logged.
        if (AppConfig.recordVideo || AppConfig.recordOcrVideo) {
            try {
                File file = new File(getExternalFilesDir(null).getAbsolutePath(), FileUtils.getVideoFolderName());
                if (file.isDirectory()) FileUtils.deleteRecursively(file);
            } catch (Exception e) {
                Log.d("ImageSavingUtils", e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HandlerThread handlerThread = this.backgroundThread;
        if (handlerThread != null) {
            // quitSafely, from API 18, lets messages already due run before the looper stops; quit
            // on older versions drops every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) handlerThread.quitSafely();
            else handlerThread.quit();
            try {
                // Waits for the thread to end; if the wait is interrupted, the trace is printed
                // and both fields stay set.
                this.backgroundThread.join();
                this.backgroundThread = null;
                this.handler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.cameraFragment = null;
        this.cameraFragment2 = null;
        this.cameraFragment3 = null;
        this.faceCaptureFragment = null;
        this.face3DCaptureFragment = null;
        this.frontFragment = null;
        this.cardScanFragment = null;
        this.portraitFragment = null;
        this.faceGuideFragment = null;
        this.idCardHelpFragment = null;
        this.helpFragment = null;
        this.scanFragment = null;
        this.helpVideoFragment = null;
        this.guideVideoFragment = null;
        // Dismissed directly here rather than through runOnUiThread, then the reference is
        // dropped.
        if (this.progressDialog != null) this.progressDialog.dismiss();
        this.progressDialog = null;
    }

    public void showProcessing() {
        // While disabled is set, no dialog is shown.
        if (AppConfig.disabled) {
            return;
        }
        // The builder and view are made on the calling thread; only dialog creation and show are
        // posted to the UI thread.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(LayoutIds.dialog_progress, null);
        LottieAnimationView lottieAnimationView = (LottieAnimationView) view.findViewById(IdRes.animation_view);
        // Tints the whole animation with the progress colour.
        lottieAnimationView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback() {
            @Override
            public Object getValue(LottieFrameInfo frameInfo) {
                // A new filter is built on every value request, looking up the progress colour
                // each time.
                return new PorterDuffColorFilter(ContextCompat.getColor(HostActivity.this, ColorResources.progress_dialog), PorterDuff.Mode.SRC_ATOP);
            }
        });
        builder.setView(view);
        builder.setCancelable(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HostActivity hostActivity = HostActivity.this;
                // The dialog is built once and reused, so on later calls the freshly inflated view
                // and builder are discarded.
                if (hostActivity.progressDialog == null) {
                    hostActivity.progressDialog = builder.create();
                    // A transparent window background leaves only the animation visible.
                    HostActivity.this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                HostActivity.this.progressDialog.show();
            }
        });
    }

    public abstract int getLayoutId();

    public void hideProcessing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only dismisses. The dialog is kept for the next showProcessing, and nothing
                // happens if none was ever created, as when disabled is set.
                AlertDialog dialog = HostActivity.this.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    public abstract void initViews();

    public void finishFlow() {
        Intent intent = new Intent();
        // Always reports RESULT_OK with the last recorded event under LAST_STEP, then closes the
        // activity.
        intent.putExtra("LAST_STEP", AppConfig.currentEvent);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
