package idcard.rear;

import com.telviren.idg.sdk.activity.VnptPortraitActivity;

/**
 * Hides the progress dialog before handing control to the activity's follow-up step.
 */
public class PortraitRetryTask implements Runnable {
    public final VnptPortraitActivity activity;

    public PortraitRetryTask(VnptPortraitActivity vnptPortraitActivity) {
        activity = vnptPortraitActivity;
    }

    @Override
    public void run() {
        activity.hideProcessing();
        VnptPortraitActivity.finishWithResult(activity);
    }
}
