/*
 * Dialog callback for the front capture activity. Confirming asks Android for the activity's
 * permissions under request code 20190, so the answer comes back to that activity's
 * onRequestPermissionsResult; cancelling closes the activity.
 */
package idcard.rear;

import androidx.core.app.ActivityCompat;

import com.telviren.idg.sdk.activity.VnptFrontActivity;

import common.DialogUtils;

public class FrontPermissionHandler implements DialogUtils.DialogCallback {
    public final VnptFrontActivity activity;

    public FrontPermissionHandler(VnptFrontActivity vnptFrontActivity) {
        activity = vnptFrontActivity;
    }

    @Override
    public void onConfirm() {
        ActivityCompat.requestPermissions(activity, activity.permissions, 20190);
    }

    @Override
    public void onCancel() {
        activity.finish();
    }
}
