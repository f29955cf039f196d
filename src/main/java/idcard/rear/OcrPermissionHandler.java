/*
 * Dialog callback for the OCR activity. Confirming requests its permissions with code 20190,
 * answered in that activity's onRequestPermissionsResult; cancelling finishes it.
 */
package idcard.rear;

import androidx.core.app.ActivityCompat;

import com.telviren.idg.sdk.activity.VnptOcrActivity;

import common.DialogUtils;

public class OcrPermissionHandler implements DialogUtils.DialogCallback {
    public final VnptOcrActivity activity;

    @Override
    public void onConfirm() {
        ActivityCompat.requestPermissions(activity, activity.permissions, 20190);
    }

    public OcrPermissionHandler(VnptOcrActivity vnptOcrActivity) {
        activity = vnptOcrActivity;
    }

    @Override
    public void onCancel() {
        activity.finish();
    }
}
