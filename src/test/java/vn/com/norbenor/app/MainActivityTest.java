package vn.com.norbenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import io.flutter.plugin.common.DartSide;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * With null data the activity launches with no URI, as a plain start.
   */
  private MainActivity launch(String data) {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    if (data != null) {
      intent.setData(Uri.parse(data));
    }
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  @Test
  public void configChannelAnswersBuildConfigFields() {
    DartSide.Reply reply = DartSide.call("vn.com.norbenor/config", "loadEnvVariables", null);
    Map<?, ?> values = (Map<?, ?>) reply.value();
    assertEquals(BuildConfig.APPLICATION_ID, values.get("APPLICATION_ID"));
    assertEquals(BuildConfig.VERSION_CODE, values.get("VERSION_CODE"));
    assertEquals(BuildConfig.VERSION_NAME, values.get("VERSION_NAME"));
    assertEquals(BuildConfig.BUILD_TYPE, values.get("BUILD_TYPE"));
    assertEquals(BuildConfig.DEBUG, values.get("DEBUG"));

    assertEquals(DartSide.Reply.Kind.NOT_IMPLEMENTED,
        DartSide.call("vn.com.norbenor/config", "other", null).kind());
  }

  @Test
  public void openApplicationStartsOnlyABrowsableIntent() {
    MainActivity activity = launch(null);
    // The URI carries a component, a selector, URI grant flags and NEW_TASK. The started intent
    // must be browsable and keep only NEW_TASK of these.
    String uri = "intent://pay#Intent;scheme=vetc;component=vn.example/.Pay;launchFlags=0x"
        + Integer.toHexString(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK)
        + ";SEL;action=android.intent.action.VIEW;end";
    DartSide.Reply reply = DartSide.call("intent_scheme", "openApplication",
        Collections.singletonMap("data", uri));
    // The call answers "" once the intent is started.
    assertEquals("", reply.value());

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertNull(started.getComponent());
    assertNull(started.getSelector());
    assertEquals(0, started.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  @Test
  public void openApplicationWithBadDataStillAnswersAndStartsNothing() {
    MainActivity activity = launch(null);
    // Unparseable data and a missing data key both answer "" and start nothing.
    assertEquals("", DartSide.call("intent_scheme", "openApplication",
        Collections.singletonMap("data", "intent:#Intent;bad")).value());
    assertEquals("", DartSide.call("intent_scheme", "openApplication",
        Collections.emptyMap()).value());
    assertNull(shadowOf(activity).getNextStartedActivity());

    assertEquals(DartSide.Reply.Kind.NOT_IMPLEMENTED,
        DartSide.call("intent_scheme", "other", null).kind());
  }

  @Test
  public void initialLinkAnswersTheLaunchUriOrNullAndOtherMethodsNotImplemented() {
    // The launch URI is read from the activity's intent data.
    launch("vetc://open/home");
    assertEquals("vetc://open/home",
        DartSide.call("vetcapp.mbbank.vn/initialLink", "initialLink", null).value());
    assertEquals(DartSide.Reply.Kind.NOT_IMPLEMENTED,
        DartSide.call("vetcapp.mbbank.vn/initialLink", "other", null).kind());

    // With no data the call still succeeds, with a null value rather than an error.
    launch(null);
    DartSide.Reply reply = DartSide.call("vetcapp.mbbank.vn/initialLink", "initialLink", null);
    assertEquals(DartSide.Reply.Kind.SUCCESS, reply.kind());
    assertNull(reply.value());
  }
}
