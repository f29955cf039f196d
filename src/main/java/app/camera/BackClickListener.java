/*
 * Handles a back tap on the scan screen: it logs the click through the fragment, then asks the
 * host activity to go back.
 */
package app.camera;

import android.view.View;

import idcard.rear.HostActivity;

public class BackClickListener implements View.OnClickListener {
    public final ScanFragment fragment;

    public BackClickListener(ScanFragment scanFragment) {
        this.fragment = scanFragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.logClick(view);
        // If the fragment is detached or hosted by another activity, the tap is only logged.
        if (this.fragment.getActivity() != null && this.fragment.getActivity() instanceof HostActivity) {
            ((HostActivity) this.fragment.getActivity()).onBackPressed();
        }
    }

}
