/*
 * Shows the face-oval help video, records it as the current screen and event in AppConfig, and
 * starts playback as soon as the view is created. The help layout is shown only when
 * AppConfig.skipEnabled is set. Clicking it or reaching the end of the video calls
 * finishListener.onFinished through HelpClickListener and HelpCompletionListener. Playback is
 * suspended on pause, resumed on resume and stopped when the view is destroyed.
 */
package app.face.capture;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import app.camera.BaseFragment;
import config.AppConfig;
import config.FaceEventName;
import config.Language;
import config.ScreenId;
import res.IdRes;
import res.LayoutIds;
import utils.AppUtils;

public class HelpVideoFragment extends BaseFragment {
   public static final int DEFAULT_STATE;
   public VideoView videoView;
   public LinearLayout helpLayout;
   public HelpVideoFragment.HelpFinishListener finishListener;

   static {
      DEFAULT_STATE = 0;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(LayoutIds.fragmentHelpVideo, container, false);
      AppConfig.currentScreen = ScreenId.HELP_OVAL.getValue();
      AppConfig.currentEvent = FaceEventName.Help_Oval.getCode();
      videoView = (VideoView)rootView.findViewById(IdRes.videoView);
      helpLayout = (LinearLayout)rootView.findViewById(IdRes.layoutHelp);
      // Brought to the front so the help layout sits above the video.
      helpLayout.bringToFront();
      if (AppConfig.skipEnabled) {
         helpLayout.setVisibility(View.VISIBLE);
      } else {
         helpLayout.setVisibility(View.GONE);
      }

      helpLayout.setOnClickListener(new HelpClickListener(HelpVideoFragment.this));
      String videoResourceName;
      // Only the English code picks guide_video_help_oval_en; any other or empty code uses the
      // default clip.
      if (!AppUtils.isEmpty(AppConfig.languageCode) && AppConfig.languageCode.equals(Language.VIETNAMESE.getCode()) || AppUtils.isEmpty(AppConfig.languageCode)) {
         videoResourceName = "guide_video_help_oval";
      } else if (!AppUtils.isEmpty(AppConfig.languageCode) && AppConfig.languageCode.equals(Language.ENGLISH.getCode())) {
         videoResourceName = "guide_video_help_oval_en";
      } else {
         videoResourceName = "guide_video_help_oval";
      }

      try {
         String videoPath = "android.resource://" + this.getActivity().getPackageName() + "/raw/" + videoResourceName;
         videoView.setVideoURI(Uri.parse(videoPath));
         videoView.setDrawingCacheEnabled(true);
         videoView.requestFocus();
         videoView.setOnCompletionListener(new HelpCompletionListener(HelpVideoFragment.this));
         // Playback starts right away, with no voice clip before it.
         videoView.start();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return rootView;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      if (videoView != null) {
         videoView.stopPlayback();
      }

   }

   @Override
   public void onPause() {
      super.onPause();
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
    * Notified when the help video ends or the help layout is clicked.
    */
   public interface HelpFinishListener {
      void onFinished();
   }
}
