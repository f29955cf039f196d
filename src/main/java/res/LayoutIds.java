package res;

import vn.com.norbenor.app.R;

/** The app's R.layout entries under the names the code uses. */
public final class LayoutIds {
    /**
     * These are layout ids for LayoutInflater.inflate; they are generated per build.
     */
    public static final int abi_fragment_help_card = R.layout.abi_fragment_help_card;
    public static final int abi_guide_dl = R.layout.abi_guide_dl;
    public static final int abi_guide_id_chip = R.layout.abi_guide_id_chip;
    public static final int abi_guide_id_old = R.layout.abi_guide_id_old;
    public static final int abi_guide_passport_chip = R.layout.abi_guide_passport_chip;
    public static final int activityLayout = R.layout.activity_layout;
    public static final int activityPortrait = R.layout.activity_portrait;
    public static final int basicGuideDrawable = R.layout.basic_guide_drawable;
    public static final int basicGuideText = R.layout.basic_guide_text;
    public static final int cameraLayout = R.layout.camera_layout;
    public static final int card_view = R.layout.card_view;
    public static final int centralDialogLayout = R.layout.central_dialog_layout;
    /**
     * DialogUtils.showConfirmDialog looks up dialog_title, dialog_message, dialog_confirm and
     * dialog_cancel in this layout, so it must keep all four.
     */
    public static final int dialog_confirm = R.layout.dialog_confirm;
    /**
     * DialogUtils.showCardError needs dialog_message and dialog_button in this layout, and its
     * button is the only way to close the dialog.
     */
    public static final int dialog_error = R.layout.dialog_error;
    public static final int dialog_progress = R.layout.dialog_progress;
    public static final int faceCapture = R.layout.face_capture;
    public static final int fragment_face_guide = R.layout.fragment_face_guide;
    public static final int fragment_help = R.layout.fragment_help;
    public static final int fragment_portrait = R.layout.fragment_portrait;
    public static final int fragmentFace3dCapture = R.layout.fragment_face3d_capture;
    public static final int fragmentFrontCapture = R.layout.fragment_front_capture;
    public static final int fragmentGuideVideo = R.layout.fragment_guide_video;
    public static final int fragmentHelpVideo = R.layout.fragment_help_video;
    public static final int help_content = R.layout.help_content;
    public static final int livenessGuide = R.layout.liveness_guide;
    public static final int qrLayout = R.layout.qr_layout;
    public static final int rearActivity = R.layout.rear_activity;
}
