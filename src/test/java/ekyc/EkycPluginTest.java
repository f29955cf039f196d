package ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import config.CardType;
import io.flutter.plugin.common.DartSide;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import vn.com.norbenor.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EkycPluginTest {
  static final String CHANNEL = "com.vetc.wallet.vetc_wallet/ekyc";

  /**
   * Builds the do_ekyc arguments. Only document_type varies, and a null is passed through as it is
   * so the required check can be tested.
   */
  static Map<String, Object> arguments(String documentType) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("access_token", "bearer-1");
    arguments.put("token_id", "id-1");
    arguments.put("token_key", "key-1");
    arguments.put("input_client_session", "session-1");
    arguments.put("document_type", documentType);
    return arguments;
  }

  @Test
  public void doEkycStartsTheIdentityFlowAndAnswersItsResult() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    DartSide.Reply reply = DartSide.call(CHANNEL, "do_ekyc", arguments("IDENTITY_CARD"));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    Intent intent = started.intent;
    assertEquals(VnptIdentityActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(CardType.IDENTITY_CARD.getCode(), intent.getIntExtra("DOCUMENT_TYPE", 0));
    assertEquals("bearer-1", intent.getStringExtra("ACCESS_TOKEN"));
    assertEquals("id-1", intent.getStringExtra("TOKEN_ID"));
    assertEquals("key-1", intent.getStringExtra("TOKEN_KEY"));
    assertEquals("session-1", intent.getStringExtra("INPUT_CLIENT_SESSION"));
    assertEquals("do_ekyc", intent.getStringExtra("CHALLENGE_CODE"));
    // The reply stays open until the started activity returns a result.
    assertFalse(reply.isAnswered());

    // A cancelled result answers the pending call with an error.
    shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, new Intent());
    assertEquals(DartSide.Reply.Kind.ERROR, reply.kind());
    // Each call is answered only once, so the OK result needs a second call.
    reply = DartSide.call(CHANNEL, "do_ekyc", arguments("IDENTITY_CARD"));
    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
        new Intent().putExtra("INFO_RESULT", "{\"ocr\":1}").putExtra("HASH_FRONT", "abc"));
    Map<?, ?> map = (Map<?, ?>) reply.value();
    assertEquals("{\"ocr\":1}", map.get("data_info"));
    assertEquals("abc", map.get("hash_front"));
    // A result extra that is never sent gives "" for data_register, but hash_rear is kept under
    // its key with a null value.
    assertEquals("", map.get("data_register"));
    assertTrue(map.containsKey("hash_rear"));
    assertNull(map.get("hash_rear"));
  }

  @Test
  public void documentTypeDecidesTheExtraAndIsRequired() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    DartSide.call(CHANNEL, "do_ekyc", arguments("PASSPORT"));
    assertEquals(CardType.PASSPORT.getCode(),
        shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("DOCUMENT_TYPE", 0));
    DartSide.call(CHANNEL, "do_ekyc", arguments("DRIVER_LICENSE"));
    // DRIVER_LICENSE starts the flow without any DOCUMENT_TYPE extra.
    assertFalse(shadowOf(activity).getNextStartedActivityForResult().intent.hasExtra("DOCUMENT_TYPE"));

    // A null document type answers with an error and starts no activity.
    DartSide.Reply reply = DartSide.call(CHANNEL, "do_ekyc", arguments(null));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertEquals(DartSide.Reply.Kind.ERROR, reply.kind());
    assertEquals(DartSide.Reply.Kind.NOT_IMPLEMENTED, DartSide.call(CHANNEL, "other", null).kind());
  }
}
