/*
 * Used after the first playthrough: on each later preparation it turns looping on and restarts
 * both progress bars and the scheduled loops through startProgress.
 */
package app.face.capture;

import android.media.MediaPlayer;

public class LoopPreparedListener implements MediaPlayer.OnPreparedListener {
   public final GuideVideoFragment fragment;

   public LoopPreparedListener(GuideVideoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer) {
      mediaPlayer.setLooping(true);
      GuideVideoFragment.startProgress(fragment);
   }
}
