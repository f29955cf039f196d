package config;

/**
 * Settings shared by every screen of the identity flow. HostActivity.onCreate fills most of them
 * from the launch extras (named at each field); the others are set by the screens or IdApi, and a
 * few are never set and keep their default.
 */
public class AppConfig {
    /** Package name, set in HostActivity.onCreate; first part of the client session. */
    public static String appId = "";
    /** DOCUMENT_TYPE, a CardType code. Kept non-null: callers compare it with == and intValue(). */
    public static Integer cardType = CardType.IDENTITY_CARD.getCode();
    /** ACCESS_TOKEN, the Authorization header. */
    public static String authorization = "";
    /** TOKEN_ID, the Token-id header. */
    public static String tokenId = "";
    /** TOKEN_KEY, the Token-key header. */
    public static String tokenKey = "";
    /** VERSION_SDK, a FlowType code. */
    public static int flowType = FlowType.STANDARD.getCode();
    /** IS_SHOW_SWITCH_CAMERA. */
    public static boolean showRetryButton;
    /** IS_VERIFY_FACE_FLOW. */
    public static boolean verifyEnabled;
    /** CHALLENGE_CODE, appended to every API URL. */
    public static String challengeCode = "";
    /** VERIFY_ID. */
    public static String idCard = "";
    /** ID_TYPE. */
    public static String idType = "";
    /** IS_COMPARE_FLOW. */
    public static boolean compareEnabled;
    /** HASH_IMAGE_COMPARE. */
    public static String compareImageHash = "";
    /** CHECK_LIVENESS_FACE, an Environment code. */
    public static int environment = Environment.NONE.getValue();
    /** IS_ENABLE_SCAN_QR. */
    public static boolean qrScanEnabled;
    /** IS_USE_EXTERNAL_SERVER: use the ApiEndpoints URLs. */
    public static boolean useCustomEndpoints;
    /** IS_CHECK_MASKED_FACE. */
    public static boolean maskedFaceEnabled;
    /** IS_CHECK_LIVENESS_CARD. */
    public static boolean livenessEnabled;
    /** A CameraType code, chosen from the OS level. */
    public static int cameraType = CameraType.CAMERA1.getCode();
    /** IS_SHOW_TUTORIAL: show the help screen first. */
    public static boolean showTutorial = true;
    /** IS_ENABLE_GOT_IT. */
    public static boolean skipEnabled;
    /** IS_ENABLE_WATERMARK. */
    public static boolean isCancelled;
    /**
     * This may be null, because unlike the other strings here it has no default.
     */
    public static String appVersion;
    /** TYPE_VALIDATE_DOCUMENT, a CaptureMode code. */
    public static int captureMode = CaptureMode.None.getCode();
    /** LANGUAGE_SDK, a Language code. */
    public static String languageCode = Language.VIETNAMESE.getCode();
    /** LOGO; may be null. */
    public static String logo;
    /** IS_VALIDATE_POSTCODE. */
    public static boolean validatePostcode;
    /** IS_TURN_OFF_CALL_SERVICE. */
    public static boolean disabled;
    /** KEY_HEADER_REQUEST; may be null. */
    public static String extraHeaderName;
    /** VALUE_HEADER_REQUEST; may be null. */
    public static String extraHeaderValue;
    /** IS_COMPARE_FACES. */
    public static boolean generalCompare;
    /** THRES_LEVEL. */
    public static String thresLevel;
    /** IS_ENABLE_AUTHENTICATE. */
    public static boolean authenticateEnabled;
    /** IS_ENABLE_RECORDING_VIDEO: the face video. */
    public static boolean recordVideo;
    /** IS_ENABLE_RECORDING_OCR: the OCR video. */
    public static boolean recordOcrVideo;
    /** IS_ENABLE_TUTORIAL_CARD_ADVANCE. */
    public static boolean advancedCardTutorial;
    /** INPUT_CLIENT_SESSION, or the one IdApi builds. */
    public static String clientSession = "";
    /** MODE_HELP_OVAL, a HelpVersion code. */
    public static int helpVersion = HelpVersion.HELP_V1.getCode();
    /** STEP_ID. */
    public static int stepId;
    /** MODE_RESOLUTION_VIDEO. */
    public static int resolution;
    /** IS_HIDDEN_DIPLOMA_IBETA. */
    public static boolean betaBadgeHidden;
    /** MODE_VERSION_FACE_OVAL, a FaceMode code. */
    public static int faceMode = FaceMode.FACE_FULL.getValue();
    /** ANDROID_ID, set in HostActivity.onCreate; the mac-address header. */
    public static String macAddress = "";
    /** A FaceEventName code, handed back as LAST_STEP. */
    public static String currentEvent = FaceEventName.None.getCode();
    /** Set in HostActivity.onCreate when running on an emulator. */
    public static boolean simulator;
    /** A ScreenId code, the prefix of log lines. */
    public static String currentScreen = "";
    /**
     * The buffer is static, so it keeps growing across flows in one process until code clears it.
     * StringBuilder is unsynchronized, so appends from several threads need outside locking.
     */
    public static StringBuilder logBuffer = new StringBuilder();
    /** First Core result token. */
    public static String token = "";
    public static boolean useCoreProcessing;
    /** Written by ScanFragment, handed back as QR_CODE_RESULT. */
    public static String qrCodeResult = "";
    /**
     * No launch extra is named for the fields from here on; they start as false or empty until
     * code sets them.
     */
    public static boolean useFirstBitmap;
    public static boolean cropEnabled;
    public static boolean flipRequired;
    public static boolean releaseOnCapture;
    public static boolean chipFront;
    public static boolean tokenHeadersDisabled;
    public static String unit = "";
    public static String appSuffix = "";
    /**
     * Being static, this flag keeps its value from one flow to the next in the same process unless
     * code resets it.
     */
    public static boolean captureStarted;
    public static boolean hintClicked;
}
