package res;

import vn.com.norbenor.app.R;

/** The app's R.layout entries under the names the code uses. */
public final class BaseLayoutIds {
    public static final int cameraLayout = R.layout.camera_layout;
    public static final int centralDialogLayout = R.layout.central_dialog_layout;
    public static final int qrLayout = R.layout.qr_layout;
}
