/*
 * A task that closes the portrait activity's progress dialog and then calls its static
 * finishWithResult, passing the activity in.
 */
package idcard.rear;

import com.telviren.idg.sdk.activity.VnptPortraitActivity;

public class ResultRunnable implements Runnable {
    public final VnptPortraitActivity activity;

    public ResultRunnable(VnptPortraitActivity vnptPortraitActivity) {
        activity = vnptPortraitActivity;
    }

    @Override
    public void run() {
        activity.hideProcessing();
        VnptPortraitActivity.finishWithResult(activity);
    }
}
