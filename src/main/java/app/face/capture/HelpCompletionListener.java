/*
 * When the help video ends, notifies the help fragment's finishListener, if one is set, the same
 * way a click on the help layout does.
 */
package app.face.capture;

import android.media.MediaPlayer;

public class HelpCompletionListener implements MediaPlayer.OnCompletionListener {
   public final HelpVideoFragment helpFragment;

   public HelpCompletionListener(HelpVideoFragment helpFragment) {
      this.helpFragment = helpFragment;
   }

   @Override
   public void onCompletion(MediaPlayer mediaPlayer) {
      if (this.helpFragment.finishListener != null) {
         this.helpFragment.finishListener.onFinished();
      }

   }
}
