/*
 * Logs each click through the given ScanFragment, then runs the host's back handling, but only
 * while the fragment is attached to a HostActivity.
 */
package app.camera;

import android.view.View;

import idcard.rear.HostActivity;

public class CardClickListener implements View.OnClickListener {

    public CardClickListener(final ScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        this.fragment.logClick(v);
        if (this.fragment.getActivity() != null && this.fragment.getActivity() instanceof HostActivity) {
            ((HostActivity) this.fragment.getActivity()).onBackPressed();
        }
    }

    public final ScanFragment fragment;
}
