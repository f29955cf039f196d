/*
 * Click listener that closes the help screen through the fragment's HelpListener when one is set,
 * then logs the click through logClick.
 */
package app.camera;

import android.view.View;

public class HelpCloseClickListener implements View.OnClickListener {
    public final IdCardHelpFragment fragment;

    public HelpCloseClickListener(IdCardHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (this.fragment.listener != null) {
            this.fragment.listener.onHelpClosed();
        }

        fragment.logClick(v);
    }
}
