/*
 * When the help video finishes playing, closes the help screen through the fragment's
 * HelpListener, the same callback the video container click uses.
 */
package app.camera;

import android.media.MediaPlayer;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final IdCardHelpFragment fragment;

    public VideoCompletionListener(IdCardHelpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.fragment.listener != null) {
            this.fragment.listener.onHelpClosed();
        }

    }
}
