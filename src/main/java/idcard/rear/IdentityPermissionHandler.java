/*
 * Dialog callback for the identity activity. Confirming requests its requiredPermissions under
 * code 20190, which Android passes back to that activity's onRequestPermissionsResult; cancelling
 * finishes the activity instead.
 */
package idcard.rear;

import androidx.core.app.ActivityCompat;

import com.telviren.idg.sdk.activity.VnptIdentityActivity;

import common.DialogUtils;

public class IdentityPermissionHandler implements DialogUtils.DialogCallback {
    public final VnptIdentityActivity activity;

    public IdentityPermissionHandler(VnptIdentityActivity vnptIdentityActivity) {
        activity = vnptIdentityActivity;
    }

    @Override
    public void onConfirm() {
        ActivityCompat.requestPermissions(activity, activity.requiredPermissions, 20190);
    }

    @Override
    public void onCancel() {
        activity.finish();
    }
}
