/*
 * When the guide video first finishes, enables the skip button, restarts playback, and installs
 * LoopPreparedListener so a later preparation turns looping on and restarts progress tracking.
 */
package app.face.capture;

import android.media.MediaPlayer;

public class GuideCompletionListener implements MediaPlayer.OnCompletionListener {
   public final GuideVideoFragment fragment;

   public GuideCompletionListener(GuideVideoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onCompletion(MediaPlayer mediaPlayer) {
      this.fragment.enableSkip();
      this.fragment.videoView.start();
      this.fragment.videoView.setOnPreparedListener(new LoopPreparedListener(this.fragment));
   }
}
