/*
 * Dialog callback for the portrait activity. Confirming requests its cameraPermissions under code
 * 20190, so the result returns to that activity's onRequestPermissionsResult; cancelling finishes
 * the activity.
 */
package idcard.rear;

import androidx.core.app.ActivityCompat;

import com.telviren.idg.sdk.activity.VnptPortraitActivity;

import common.DialogUtils;

public class PortraitPermissionHandler implements DialogUtils.DialogCallback {
    public final VnptPortraitActivity activity;

    public PortraitPermissionHandler(VnptPortraitActivity vnptPortraitActivity) {
        activity = vnptPortraitActivity;
    }

    @Override
    public void onConfirm() {
        ActivityCompat.requestPermissions(activity, activity.cameraPermissions, 20190);
    }

    @Override
    public void onCancel() {
        activity.finish();
    }
}
