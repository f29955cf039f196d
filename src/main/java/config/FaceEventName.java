package config;

/** Step names; the current one is handed back as LAST_STEP. The code of each is its own name. */
public enum FaceEventName {
    None, Processing, Done, Capture_Front, Preview_Front, Capture_Back, Preview_Back,
    Help_Face_Basic, Help_Document, Capture_Face_Basic, Preview_Face_Basic, Scan_QR,
    Authen_Far_Face, Authen_Near_Face, Help_Oval;

    /**
     * The code is the constant's name, so renaming a constant changes the LAST_STEP values handed
     * back.
     */
    public String getCode() {
        return name();
    }
}
