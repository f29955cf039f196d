/*
 * Bridges a Dart method channel to an identity-verification activity. A "do_ekyc" call sets the
 * app locale to Vietnamese, copies tokens and a document type from the call arguments into an
 * Intent with fixed capture options, stores the call's Result in pendingResult and starts the
 * activity with request code 1. When that activity finishes, the result listener registered on the
 * activity binding reads its string extras into a map and answers the stored Result. An activity
 * must be attached before "do_ekyc" runs, because both the locale change and the launch go through
 * the stored activity.
 */
package ekyc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import com.google.gson.Gson;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import config.CameraPosition;
import config.CardType;
import config.Environment;
import config.CaptureMode;
import config.FlowType;
import config.Language;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EkycPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware{

  private Activity activity;
  private Lifecycle lifecycle;
  private MethodChannel channel;
  /**
   * Holds the Result of the latest "do_ekyc" launch until the activity answers; a second launch
   * before then replaces it, so only the newer call is answered from the activity result.
   */
  MethodChannel.Result pendingResult = null;
  /**
   * Registered in onAttachedToActivity and again on reattach; it reacts only to request code 1,
   * the code onMethodCall passes to startActivityForResult.
   */
  private final PluginRegistry.ActivityResultListener activityResultListener = new PluginRegistry.ActivityResultListener() {
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, final Intent intent) {
      if (requestCode == 1) {
        // Any code other than RESULT_OK is logged and answered to Dart as an error.
        if (resultCode == Activity.RESULT_OK) {
          try {
            // A missing extra makes getStringExtra return null, and that null is then stored under
            // its key in the map below.
            String dataInfo = intent.getStringExtra("INFO_RESULT");
            String strNetworkProblem = intent.getStringExtra("NETWORK_PROBLEM");
            String dataCompare = intent.getStringExtra("COMPARE_RESULT");
            String dataLiveness = intent.getStringExtra("LIVENESS_FACE_RESULT");
            String imageFront = intent.getStringExtra("FRONT_IMAGE");
            String imageRear = intent.getStringExtra("REAR_IMAGE");
            String imagePortrait = intent.getStringExtra("PORTRAIT_IMAGE");
            String imagePortraitFar = intent.getStringExtra("PORTRAIT_FAR_IMAGE");
            String imageNearPortrait = intent.getStringExtra("PORTRAIT_NEAR_IMAGE");
            String image3DScanPortrait = intent.getStringExtra("PORTRAIT_SCAN3D");
            String livenessCardFront = intent.getStringExtra("LIVENESS_CARD_FRONT_RESULT");
            String livenessCardRear = intent.getStringExtra("LIVENESS_CARD_REAR_RESULT");
            String hashFront = intent.getStringExtra("HASH_FRONT");
            String hashRear = intent.getStringExtra("HASH_REAR");
            String hashPortrait = intent.getStringExtra("HASH_PORTRAIT");
            String hashNearPortrait = intent.getStringExtra("HASH_NEAR_PORTRAIT");
            String hashFarPortrait = intent.getStringExtra("HASH_FAR_PORTRAIT");
            String hash3DScanPortrait = intent.getStringExtra("HASH_SCAN3D_PORTRAIT");

            // LinkedHashMap keeps the keys in the order they are put here; "data_register" is
            // always the empty string.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("data_info", dataInfo);
            map.put("strNetworkProblem", strNetworkProblem);
            map.put("data_compare", dataCompare);
            map.put("data_liveness", dataLiveness);
            map.put("data_register", "");
            map.put("image_front", imageFront);
            map.put("image_rear", imageRear);
            map.put("image_portrait", imagePortrait);
            map.put("image_portraitFar", imagePortraitFar);
            map.put("image_near_portrait", imageNearPortrait);
            map.put("image_3DScan_portrait", image3DScanPortrait);
            map.put("liveness_card_front", livenessCardFront);
            map.put("liveness_card_rear", livenessCardRear);
            map.put("hash_front", hashFront);
            map.put("hash_rear", hashRear);
            map.put("hash_portrait", hashPortrait);
            map.put("hash_near_portrait", hashNearPortrait);
            map.put("hash_far_portrait", hashFarPortrait);
            map.put("hash_3D_scan_portrait", hash3DScanPortrait);

            Gson gson = new Gson();
            new JSONObject(gson.toJson(map));

            // The map itself, not JSON text, is sent back; the standard method codec carries it to
            // Dart as a map of strings and nulls.
            pendingResult.success(map);
          } catch (Exception ex) {
          }
        } else {
          Log.e("EKYCModule", "error: ");
          if (pendingResult != null) {
            pendingResult.error("EKYC_ERROR", "error: " + resultCode, null);
          }
        }
      } else {
        Log.e("EKYCModule", "error: ");
      }
      // Returning false tells the registry this listener did not consume the result, so other
      // registered listeners still receive it.
      return false;
    }
  };

  @SuppressLint("ObsoleteSdkInt")
  private void setLocale(String lang) {
    Locale myLocale = new Locale(lang);
    Configuration config = new Configuration();
    // API 17 and later use setLocale; older versions assign the public locale field directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      config.setLocale(myLocale);
    } else {
      config.locale = myLocale;
    }
    getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
  }

  /**
   * A null activity is ignored so it never clears a stored one; only the detach callbacks reset
   * the field.
   */
  private void setActivity(Activity activity) {
    if (activity == null) {
      return;
    }
    this.activity = activity;
  }

  final Activity getActivity() {
    return this.activity;
  }


  public EkycPlugin() {
  }

  public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
    activityPluginBinding.addActivityResultListener(this.activityResultListener);
    setActivity(activityPluginBinding.getActivity());
    this.lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(activityPluginBinding);
    // Sets the handler again because onDetachedFromActivity clears it, so calls work after a full
    // detach and reattach.
    this.channel.setMethodCallHandler(this);
  }

  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one used on the Dart side. The channel is created here,
    // before any activity callback, because those callbacks dereference it.
    this.channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "com.vetc.wallet.vetc_wallet/ekyc");
    this.channel.setMethodCallHandler(this);
  }

  public void onDetachedFromActivity() {
    this.lifecycle = null;
    this.channel.setMethodCallHandler(null);
    this.activity = null;
  }

  /**
   * Unlike a full detach, the channel handler stays set, so a call arriving during a configuration
   * change reaches onMethodCall with a null activity; setLocale then throws and the catch answers
   * with an error.
   */
  public void onDetachedFromActivityForConfigChanges() {
    this.lifecycle = null;
    this.activity = null;
  }

  /**
   * Only "do_ekyc" is handled; it answers through the activity result, or directly with an error
   * when the launch fails, and every other method gets notImplemented.
   */
  public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    String method = methodCall.method;

    switch (method) {
      case "do_ekyc":
        try {
          // Runs before the arguments are read, so the locale change stays in effect even when the
          // launch later fails.
          setLocale("vi");
          // argument returns null for a missing key, and a null value is simply stored as a null
          // extra.
          String accessToken = methodCall.argument("access_token");
          String tokenKey = methodCall.argument("token_key");
          String tokenId = methodCall.argument("token_id");
          String document_type = methodCall.argument("document_type");
          String input_client_session = methodCall.argument("input_client_session");

          Intent info = new Intent(this.activity, VnptIdentityActivity.class);
          info.putExtra("ACCESS_TOKEN", accessToken);
          info.putExtra("TOKEN_ID", tokenId);
          info.putExtra("TOKEN_KEY", tokenKey);
          info.putExtra("INPUT_CLIENT_SESSION", input_client_session);
          // A null document_type throws here; the catch below answers it as an error. Values other
          // than the two listed leave DOCUMENT_TYPE unset.
          if (document_type.equals("IDENTITY_CARD")) {
            info.putExtra("DOCUMENT_TYPE", CardType.IDENTITY_CARD.getCode());
          }
          if (document_type.equals("PASSPORT")) {
            info.putExtra("DOCUMENT_TYPE", CardType.PASSPORT.getCode());
          }
          info.putExtra("VERSION_SDK", FlowType.ADVANCED.getCode());
          info.putExtra("TYPE_VALIDATE_DOCUMENT", CaptureMode.Advance.getCode());
          info.putExtra("IS_SHOW_TUTORIAL", true);
          // True only for "IDENTITY_CARD"; for example "PASSPORT" launches with the card tutorial
          // turned off.
          info.putExtra("IS_ENABLE_TUTORIAL_CARD_ADVANCE", "IDENTITY_CARD".equals(document_type));
          info.putExtra("CAMERA_POSITION_FOR_PORTRAIT", CameraPosition.FRONT.getValue());
          info.putExtra("IS_SHOW_SWITCH_CAMERA", false);
          info.putExtra("IS_CHECK_MASKED_FACE", true);
          info.putExtra("CHECK_LIVENESS_FACE", Environment.iBETA.getValue());
          info.putExtra("IS_CHECK_LIVENESS_CARD", true);
          info.putExtra("IS_VALIDATE_POSTCODE", true);
          info.putExtra("IS_ENABLE_GOT_IT", true);
          info.putExtra("IS_ENABLE_SCAN_QR", false);
          info.putExtra("LANGUAGE_SDK", Language.VIETNAMESE.getCode());
          // Stored only after every extra is built, so a failure while building leaves the earlier
          // pendingResult unchanged and answers this call through the catch.
          pendingResult = result;
          info.putExtra("CHALLENGE_CODE", "do_ekyc");
          // Request code 1 must stay equal to the value checked in activityResultListener; with
          // any other code the result is only logged.
          this.activity.startActivityForResult(info, 1);
        } catch (Exception e) {
          result.error("EKYC_ERROR", e.getMessage(), null);
        }
        break;

      default:
        // Any other method name, such as "foo", is answered with notImplemented.
        result.notImplemented();
    }
  }

  public void onDetachedFromEngine(FlutterPluginBinding binding) {
  }

  /**
   * Registers the listener on the new binding and restores the activity; the channel handler was
   * not cleared in onDetachedFromActivityForConfigChanges, so it is not set again here.
   */
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    binding.addActivityResultListener(this.activityResultListener);
    setActivity(binding.getActivity());
    this.lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding);
  }
}
