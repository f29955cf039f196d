/*
 * When the spoken introduction ends, hides the video container, starts the guide video, releases
 * the voice player, and shows the controls in place of the thin progress bar.
 */
package app.face.capture;

import android.media.MediaPlayer;
import android.view.View;

public class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {
   public final GuideVideoFragment fragment;

   public VoiceCompletionListener(GuideVideoFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onCompletion(MediaPlayer mediaPlayer) {
      this.fragment.videoContainer.setVisibility(View.GONE);
      this.fragment.videoView.start();
      this.fragment.releaseVoice();
      this.fragment.controlsLayout.setVisibility(View.VISIBLE);
      this.fragment.miniProgressBar.setVisibility(View.GONE);
   }
}
