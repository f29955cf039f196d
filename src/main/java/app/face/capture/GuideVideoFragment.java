/*
 * Plays an instructional face-oval video with a spoken introduction, play, pause and volume
 * controls, two progress bars and a skip button. onCreateView picks the video and voice clips by
 * AppConfig.languageCode, attaches the listener classes to the VideoView and starts the voice.
 * When the voice ends, VoiceCompletionListener starts the video and shows the controls.
 * Preparation calls startProgress, which schedules the progressUpdater and hideControlsTask loops
 * on the shared handler, and the first completion enables skip and switches to looping. Skip
 * notifies exitListener, onPause and onDestroyView release the voice player, and onDestroyView
 * also cancels both loops.
 */
package app.face.capture;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.camera.BaseFragment;
import config.AppConfig;
import config.Language;
import res.BoolRes;
import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.IntegerRes;
import res.LayoutIds;
import res.StringRes;
import utils.AppUtils;

public class GuideVideoFragment extends BaseFragment {
   public static final int DEFAULT_STATE;
   public VideoView videoView;
   public LinearLayout skipButton;
   public FrameLayout videoContainer;
   public TextView hintText;
   public LinearLayout controlsLayout;
   public ImageView pauseButton;
   public ImageView playButton;
   public ImageView volumeButton;
   public LinearLayout frameContainer;
   public SeekBar progressBar;
   public SeekBar miniProgressBar;
   /**
    * Plays the spoken introduction; it is null when creation failed or after releaseVoice, and
    * every caller except VoiceCompletionListener checks for null first.
    */
   public MediaPlayer voicePlayer;
   public AudioManager audioManager;
   public Handler handler = new Handler();
   /**
    * Starts at 1, so the first volume press is odd and mutes; the second press (count 2) restores,
    * and presses alternate from there.
    */
   public int volumeToggleCount = 1;
   /**
    * Music stream volume saved at the last mute, and restored on the next unmute.
    */
   public int savedVolume = 0;
   public ImageView leftIcon;
   public ImageView rightIcon;
   /**
    * Set by the hosting code; the skip handler calls onExit only when it is non-null.
    */
   public GuideVideoFragment.GuideExitListener exitListener;
   public View.OnClickListener controlsClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         int viewId = view.getId();
         // Pause and play swap which of the two buttons is visible, so only the action that
         // applies is shown.
         if (viewId == IdRes.btnPause) {
            GuideVideoFragment.this.pauseButton.setVisibility(View.GONE);
            GuideVideoFragment.this.playButton.setVisibility(View.VISIBLE);
            if (GuideVideoFragment.this.videoView != null && GuideVideoFragment.this.videoView.isPlaying()) {
               GuideVideoFragment.this.videoView.pause();
            }
         } else if (viewId == IdRes.btnVolume) {
            // The audio service is looked up again on each volume press and kept in audioManager.
            GuideVideoFragment.this.audioManager = (AudioManager)GuideVideoFragment.this.getActivity().getSystemService(Context.AUDIO_SERVICE);
            // An even toggle count restores the music volume, an odd one saves and mutes it.
            if (GuideVideoFragment.this.volumeToggleCount % 2 == 0) {
               // Restores the volume saved when muting; if it was already 0, falls back to 12 so
               // that unmuting is audible.
               if (GuideVideoFragment.this.savedVolume == 0) {
                  GuideVideoFragment.this.savedVolume = 12;
               }

               GuideVideoFragment.this.volumeButton.setImageResource(DrawableRes.icVolumeOn);
               GuideVideoFragment.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, GuideVideoFragment.this.savedVolume, 0);
            } else {
               // Saves the current level before muting so the next press can restore it: level 9
               // is saved, the stream goes to 0, and the next press sets 9 again.
               GuideVideoFragment.this.savedVolume = GuideVideoFragment.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
               GuideVideoFragment.this.volumeButton.setImageResource(DrawableRes.icVolumeOff);
               GuideVideoFragment.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }

            GuideVideoFragment.this.volumeToggleCount = GuideVideoFragment.this.volumeToggleCount + 1;
         } else if (viewId == IdRes.btnPlay) {
            GuideVideoFragment.this.videoView.start();
            GuideVideoFragment.this.pauseButton.setVisibility(View.VISIBLE);
            GuideVideoFragment.this.playButton.setVisibility(View.GONE);
         }

      }
   };
   // Hides the playback controls and shows the thin progress bar every few seconds.
   public Runnable hideControlsTask = new Runnable() {
      @Override
      public void run() {
         GuideVideoFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               GuideVideoFragment.this.controlsLayout.setVisibility(View.GONE);
               GuideVideoFragment.this.miniProgressBar.setVisibility(View.VISIBLE);
            }
         });
         // Reposts itself, so the controls are hidden again 4000 ms after each run until
         // onDestroyView removes the callback; a touch in between shows them only until the next
         // run.
         GuideVideoFragment.this.handler.postDelayed(this, 4000L);
      }
   };
   public Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Position and the bars' maximum are both video time in milliseconds, so a position of
         // 5000 in a 20000 ms clip fills a quarter of each bar.
         long newProgress = (long)GuideVideoFragment.this.videoView.getCurrentPosition();
         GuideVideoFragment.this.progressBar.setProgress((int)newProgress);
         GuideVideoFragment.this.miniProgressBar.setProgress((int)newProgress);
         // Reposts every 100 ms until onDestroyView removes the callback.
         GuideVideoFragment.this.handler.postDelayed(this, 100L);
      }
   };
   public View.OnClickListener skipClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         // Taps that isDoubleClick flags are ignored.
         if (!GuideVideoFragment.this.isDoubleClick()) {
            int viewId = view.getId();
            if (viewId == IdRes.btnSkip) {
               if (GuideVideoFragment.this.exitListener != null) {
                  // The exit listener is told first, then the voice is released and the video
                  // stopped.
                  GuideVideoFragment.this.exitListener.onExit();
               }

               if (GuideVideoFragment.this.voicePlayer != null) {
                  GuideVideoFragment.this.releaseVoice();
               }

               if (GuideVideoFragment.this.videoView != null) {
                  GuideVideoFragment.this.videoView.stopPlayback();
               }
            }

         }
      }
   };

   static {
      DEFAULT_STATE = 0;
   }

   /**
    * Resets both bars to 0 with the clip duration as maximum before posting the loops: progress
    * updates begin after 100 ms and the first hiding of the controls after 4000 ms. Each prepared
    * listener calls it, so a later preparation posts both loops again.
    */
   public static void startProgress(GuideVideoFragment videoFragment) {
      videoFragment.progressBar.setProgress(0);
      videoFragment.progressBar.setMax(videoFragment.videoView.getDuration());
      videoFragment.miniProgressBar.setProgress(0);
      videoFragment.miniProgressBar.setMax(videoFragment.videoView.getDuration());
      videoFragment.handler.postDelayed(videoFragment.progressUpdater, 100L);
      videoFragment.handler.postDelayed(videoFragment.hideControlsTask, 4000L);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(LayoutIds.fragmentGuideVideo, container, false);
      videoView = (VideoView) rootView.findViewById(IdRes.videoView);
      skipButton = (LinearLayout) rootView.findViewById(IdRes.btnSkip);
      // Skip stays disabled until enableSkip runs, either below when AppConfig.skipEnabled is set
      // or when the video first completes.
      skipButton.setEnabled(false);
      videoContainer = (FrameLayout) rootView.findViewById(IdRes.layoutVideoContainer);
      hintText = (TextView) rootView.findViewById(IdRes.tvHint);
      controlsLayout = (LinearLayout) rootView.findViewById(IdRes.layoutControls);
      // Controls start hidden; a touch on the video or the end of the voice clip shows them.
      controlsLayout.setVisibility(View.GONE);
      pauseButton = (ImageView) rootView.findViewById(IdRes.btnPause);
      volumeButton = (ImageView) rootView.findViewById(IdRes.btnVolume);
      playButton = (ImageView) rootView.findViewById(IdRes.btnPlay);
      progressBar = (SeekBar) rootView.findViewById(IdRes.seekBarProgress);
      miniProgressBar = (SeekBar) rootView.findViewById(IdRes.seekBarMiniProgress);
      // The same tint is passed as both multiply and add color for both bars; the thumb is tinted
      // only on API 16 and up, and the mini bar has its thumb removed.
      LightingColorFilter progressFilter = new LightingColorFilter(this.getResources().getColor(ColorRes.progressTint), this.getResources().getColor(ColorRes.progressTint));
      progressBar.getProgressDrawable().setColorFilter(progressFilter);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         progressBar.getThumb().setColorFilter(progressFilter);
      }

      miniProgressBar.getProgressDrawable().setColorFilter(progressFilter);
      miniProgressBar.setThumb(null);
      skipButton.setOnClickListener(this.skipClickListener);
      pauseButton.setOnClickListener(this.controlsClickListener);
      volumeButton.setOnClickListener(this.controlsClickListener);
      playButton.setOnClickListener(this.controlsClickListener);
      frameContainer = (LinearLayout) rootView.findViewById(IdRes.layoutFrame);
      leftIcon = (ImageView) rootView.findViewById(IdRes.ivLeft);
      rightIcon = (ImageView) rootView.findViewById(IdRes.ivRight);
      if (AppConfig.skipEnabled) {
         this.enableSkip();
      }

      // Keeps the skip button drawn above its siblings within its parent.
      skipButton.bringToFront();
      if (this.getResources().getBoolean(BoolRes.showFrame)) {
         frameContainer.setVisibility(View.VISIBLE);
         // Frame size comes from the frameWidth and frameHeight integer resources passed through
         // AppUtils.dp.
         frameContainer.getLayoutParams().width = AppUtils.dp(this.requireContext().getResources().getInteger(IntegerRes.frameWidth));
         frameContainer.getLayoutParams().height = AppUtils.dp(this.requireContext().getResources().getInteger(IntegerRes.frameHeight));
         if (!AppUtils.isEmpty(AppConfig.logo)) {
            AppUtils.loadImage(frameContainer, this.getActivity(), AppConfig.logo);
         }
      } else {
         // INVISIBLE rather than GONE keeps the frame's space in the layout.
         frameContainer.setVisibility(View.INVISIBLE);
      }

      if (this.requireContext().getResources().getBoolean(BoolRes.showSideIcons)) {
         leftIcon.setVisibility(View.VISIBLE);
         rightIcon.setVisibility(View.VISIBLE);
      } else {
         leftIcon.setVisibility(View.INVISIBLE);
         rightIcon.setVisibility(View.INVISIBLE);
      }

      String videoResourceName;
      // Only the English language code selects the _en clip; an empty, Vietnamese or any other
      // code uses the default. For example, the English code gives guide_video_face_oval_en.
      if (!AppUtils.isEmpty(AppConfig.languageCode) && AppConfig.languageCode.equals(Language.VIETNAMESE.getCode()) || AppUtils.isEmpty(AppConfig.languageCode)) {
         videoResourceName = "guide_video_face_oval";
      } else if (!AppUtils.isEmpty(AppConfig.languageCode) && AppConfig.languageCode.equals(Language.ENGLISH.getCode())) {
         videoResourceName = "guide_video_face_oval_en";
      } else {
         videoResourceName = "guide_video_face_oval";
      }

      try {
         // Builds an android.resource URI to the raw resource in this app's package.
         String videoPath = "android.resource://" + this.getActivity().getPackageName() + "/raw/" + videoResourceName;
         videoView.setVideoURI(Uri.parse(videoPath));
         videoView.setDrawingCacheEnabled(true);
         videoView.requestFocus();
         // The video is not started here; VoiceCompletionListener starts it after the voice clip,
         // or the play button does.
         videoView.setOnPreparedListener(new GuidePreparedListener(GuideVideoFragment.this));
         videoView.setOnCompletionListener(new GuideCompletionListener(GuideVideoFragment.this));
         videoView.setOnTouchListener(new ControlsTouchListener(GuideVideoFragment.this));
      } catch (Exception e) {
         e.printStackTrace();
      }

      String voiceResourceName;
      // The voice clip is chosen by the same rule as the video.
      if (!AppUtils.isEmpty(AppConfig.languageCode) && AppConfig.languageCode.equals(Language.VIETNAMESE.getCode()) || AppUtils.isEmpty(AppConfig.languageCode)) {
         voiceResourceName = "voice_start_guide";
      } else if (!AppUtils.isEmpty(AppConfig.languageCode) && AppConfig.languageCode.equals(Language.ENGLISH.getCode())) {
         voiceResourceName = "voice_start_guide_en";
      } else {
         voiceResourceName = "voice_start_guide";
      }

      try {
         String voicePath = "android.resource://" + this.getActivity().getPackageName() + "/raw/" + voiceResourceName;
         // MediaPlayer.create returns null on failure, and then no voice plays.
         voicePlayer = MediaPlayer.create(this.getActivity(), Uri.parse(voicePath));
         voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
         voicePlayer.start();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Completion is wired only when the player was created; without it, no voice completion
      // starts the video.
      if (voicePlayer != null) {
         voicePlayer.setOnCompletionListener(new VoiceCompletionListener(GuideVideoFragment.this));
      }
      return rootView;
   }

   /**
    * Requires a non-null voicePlayer; it stops, resets and releases the player, then clears the
    * field so later null checks skip it.
    */
   public final void releaseVoice() {
      voicePlayer.stop();
      voicePlayer.reset();
      voicePlayer.release();
      voicePlayer = null;
   }

   /**
    * Called from onCreateView when skipping is configured and from GuideCompletionListener after
    * the first playthrough; it sets the skip hint text and, on API 16 and up, the enabled
    * background.
    */
   public final void enableSkip() {
      skipButton.setEnabled(true);
      hintText.setText(this.getResources().getString(StringRes.guideSkipHint));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         skipButton.setBackground(this.getResources().getDrawable(DrawableRes.bgButtonEnabled));
      }

   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Releasing the voice and clearing videoView here makes onResume and the skip handler pass
      // over these players afterwards.
      if (voicePlayer != null) {
         this.releaseVoice();
      }

      if (videoView != null) {
         videoView.stopPlayback();
         videoView = null;
      }

      // Removing both callbacks ends the self-reposting loops, which would otherwise keep reading
      // videoView and the views after this point.
      if (handler != null) {
         handler.removeCallbacks(progressUpdater);
         handler.removeCallbacks(hideControlsTask);
      }

   }

   @Override
   public void onPause() {
      super.onPause();
      // The voice is released rather than paused, so onResume resumes only the video and the voice
      // does not play again.
      if (voicePlayer != null) {
         this.releaseVoice();
      }

      if (videoView != null) {
         videoView.suspend();
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      if (videoView != null) {
         videoView.resume();
      }

   }

   /**
    * Receives onExit from the skip handler.
    */
   public interface GuideExitListener {
      void onExit();
   }
}
