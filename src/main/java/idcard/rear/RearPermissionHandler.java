/*
 * Handles the permission dialog's answer: confirming requests the activity's permission list with
 * request code 20210, and cancelling closes the activity.
 */
package idcard.rear;

import androidx.core.app.ActivityCompat;

import com.telviren.idg.sdk.activity.VnptRearActivity;

import common.DialogUtils;

public class RearPermissionHandler implements DialogUtils.DialogCallback {
    public final VnptRearActivity activity;

    public RearPermissionHandler(VnptRearActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        ActivityCompat.requestPermissions(activity, activity.permissions, 20210);
    }

    @Override
    public void onCancel() {
        activity.finish();
    }
}
