package app.face.capture;

import static testing.Screens.tap;
import static testing.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import com.telviren.idg.sdk.activity.VnptPortraitActivity;
import config.AppConfig;
import config.Language;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import launcher.DeviceStandIn;
import launcher.StillReaderShadow;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import res.IdRes;
import res.StringRes;

@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {
  @Before
  public void device() {
    DeviceStandIn.install();
    // The language is static and outlives each test, so it is set both before and after.
    AppConfig.languageCode = Language.VIETNAMESE.getCode();
  }

  @After
  public void language() {
    AppConfig.languageCode = Language.VIETNAMESE.getCode();
  }

  /** The advanced portrait flow, as a caller starts it; its face camera is open once the session is. */
  static VnptPortraitActivity start(Intent extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VnptPortraitActivity.class)
        .putExtra("VERSION_SDK", 1).putExtras(extras);
    return Robolectric.buildActivity(VnptPortraitActivity.class, intent).setup().get();
  }

  static VnptPortraitActivity startCamera() {
    VnptPortraitActivity activity = start(new Intent().putExtra("IS_SHOW_TUTORIAL", false));
    // Blank frames keep the camera fed until the capture session opens.
    DeviceStandIn.show("run/blank.png");
    until(activity, () -> activity.face3DCaptureFragment.captureSession != null);
    return activity;
  }

  static String message(VnptPortraitActivity activity) {
    return ((TextView) activity.findViewById(IdRes.message_text)).getText().toString();
  }

  @Test
  public void faceFramesGuideTheCaptureAndHandOnTheThreeSavedFiles() throws Exception {
    VnptPortraitActivity activity = startCamera();
    Face3DCaptureFragment face = activity.face3DCaptureFragment;
    List<Utils.ValidationResult> statuses = new ArrayList<>();
    // Records each status and still forwards it to the activity, so the on-screen message the wait
    // below depends on keeps changing.
    face.statusListener = new app.listeners.FaceCallback() {
      @Override public void onResult(Utils.ValidationResult result) {
        statuses.add(result);
        activity.onResult(result);
      }
      @Override public void onProgress(int value) {
        activity.onProgress(value);
      }
    };
    String[] handed = new String[3];
    face.eventListener = (near, far, scan3d) -> {
      handed[0] = near;
      handed[1] = far;
      handed[2] = scan3d;
    };
    DeviceStandIn.show("run/face.png");
    // Keeps pumping frames until the fit message shows.
    until(activity, () -> message(activity).equals(activity.getString(StringRes.status_fit)));
    // The native check tracks the face for its first frames, then finds it fit.
    assertEquals(Utils.ValidationResult.TRACKED, statuses.get(0));
    // All three paths arrive in one call, so waiting for the third is enough.
    until(activity, () -> handed[2] != null);

    assertEquals(2, activity.faceGuideFragment.currentMode);
    assertTrue(handed[0].endsWith("near_portrait_preview.jpg") && new java.io.File(handed[0]).length() > 0);
    assertTrue(handed[1].endsWith("far_portrait_preview.jpg") && new java.io.File(handed[1]).length() > 0);
    assertTrue(handed[2].endsWith("3DFace_portrait.3dobj"));
    // Each still taken is closed again, so the reader's few buffers never run out.
    assertEquals(0, ((StillReaderShadow) Shadow.extract(face.stillImageReader)).open());
    String[] head = decrypt(new String(Files.readAllBytes(Paths.get(handed[2])), StandardCharsets.UTF_8))
        .split("\n")[0].split(" ");
    // frames seen, fit frames, captures: a still was taken twice, after six fit frames each.
    assertEquals("2.0", head[4]);
    // Two stills after six fit frames each need at least 2 x 6 = 12 fit frames, and more can
    // arrive between stills.
    assertTrue(Float.parseFloat(head[3]) >= 12);
  }

  @Test
  public void blankFramesStayAtNoFaceUntilTheTimeLimitRestartsTheCapture() {
    VnptPortraitActivity activity = startCamera();
    Face3DCaptureFragment face = activity.face3DCaptureFragment;
    DeviceStandIn.show("run/blank.png");
    // Eight blank frames, idling after each so the status reaches the screen.
    for (int i = 0; i < 8; i++) {
      DeviceStandIn.pump(activity);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(activity.getString(StringRes.status_default), message(activity));
    assertEquals(0, face.captureMode);
    assertTrue(face.capturedPaths.isEmpty());

    // The native session's time limit has run out.
    Face3DWrapper.attach(activity, new Face3DConfig(0));
    // Waits for the activity to swap in a new capture fragment.
    until(activity, () -> activity.face3DCaptureFragment != face);
    // No capture: the activity starts over from the help video with a new capture screen.
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof HelpVideoFragment);
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("CameraFragment"));
    assertFalse(face.isAdded());
  }

  @Test
  public void helpVideoEndsTheHelpAndOffersTheSkipAreaOnlyWhenEnabled() {
    VnptPortraitActivity activity = start(new Intent());
    HelpVideoFragment help = activity.helpVideoFragment;
    // The skip area stays hidden unless IS_ENABLE_GOT_IT is set.
    assertEquals(View.GONE, help.helpLayout.getVisibility());
    assertTrue(shadowOf(help.videoView).getVideoURIString().endsWith("/raw/guide_video_help_oval"));
    // The shadow video never finishes by itself, so completion is fired by hand and the looper is
    // run to apply the fragment change.
    shadowOf(help.videoView).getOnCompletionListener().onCompletion(null);
    shadowOf(Looper.getMainLooper()).idle();
    // The activity, told that help is over, shows the face guide over the capture screen.
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("UIFragment") instanceof FaceGuideFragment);

    VnptPortraitActivity skipping = start(new Intent().putExtra("IS_ENABLE_GOT_IT", true));
    assertEquals(View.VISIBLE, skipping.helpVideoFragment.helpLayout.getVisibility());
  }

  @Test
  public void guideVideoPlaysTheEnglishVoiceThenTheEnglishVideo() {
    String voice = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/raw/voice_start_guide_en";
    // Gives the voice a 3000 ms duration so the shadow player can prepare and finish it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(voice)),
        new ShadowMediaPlayer.MediaInfo(3000, 0));
    VnptPortraitActivity activity = start(new Intent()
        .putExtra("MODE_HELP_OVAL", 1).putExtra("LANGUAGE_SDK", "en"));
    GuideVideoFragment guide = activity.guideVideoFragment;
    assertTrue(shadowOf(guide.videoView).getVideoURIString().endsWith("/raw/guide_video_face_oval_en"));
    assertTrue(guide.voicePlayer.isPlaying());
    // Skipping stays off until the video has completed.
    assertFalse(guide.skipButton.isEnabled());

    // 3100 ms passes the voice's 3000 ms end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    // The voice is over: the video plays with its controls.
    assertNull(guide.voicePlayer);
    assertEquals(View.GONE, guide.videoContainer.getVisibility());
    assertTrue(guide.videoView.isPlaying());
    shadowOf(guide.videoView).getOnCompletionListener().onCompletion(null);
    assertTrue(guide.skipButton.isEnabled());
  }

  @Test
  public void guideVideoMutesAndRestoresTheVolumeAndShowsWithoutItsVoice() {
    String voice = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/raw/voice_start_guide";
    // Loading the voice fails, and the screen still opens, with no voice player.
    ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(voice)),
        new IOException("no voice"));
    VnptPortraitActivity activity = start(new Intent().putExtra("MODE_HELP_OVAL", 1));
    assertNull(activity.guideVideoFragment.voicePlayer);

    AudioManager audio = activity.getSystemService(AudioManager.class);
    // Starting from 5 rather than the maximum shows that the second tap restores the saved level.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    tap(activity, IdRes.btnVolume);
    assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    tap(activity, IdRes.btnVolume);
    assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  /** Decrypts a 3D report with the server's private key (see NativeWrappersTest). */
  static String decrypt(String report) throws Exception {
    String[] parts = report.split("\n\n");
    String pem = new String(Files.readAllBytes(Paths.get("stubs/server/private_key.pem")), StandardCharsets.US_ASCII)
        .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT))));
    Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.decode(parts[1], Base64.DEFAULT)), "AES"));
    return new String(aes.doFinal(Base64.decode(parts[0], Base64.DEFAULT)), StandardCharsets.UTF_8);
  }
}
