/*
 * Once the guide video is prepared, resets and schedules both progress bars through startProgress
 * and turns looping off, so the first playthrough reaches completion.
 */
package app.face.capture;

import android.media.MediaPlayer;

public class GuidePreparedListener implements MediaPlayer.OnPreparedListener {
   public final GuideVideoFragment fragment;

   public GuidePreparedListener(GuideVideoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer) {
      GuideVideoFragment.startProgress(fragment);
      mediaPlayer.setLooping(false);
   }
}
