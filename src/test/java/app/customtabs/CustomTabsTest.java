package app.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks the callback stub and the service proxy against the parcel layout each side reads.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomTabsTest {
  /**
   * These descriptors must match the ones the stub and proxy write and enforce, or
   * enforceInterface throws.
   */
  private static final String CALLBACK = "android.support.customtabs.ICustomTabsCallback";
  private static final String SERVICE = "android.support.customtabs.ICustomTabsService";

  /** Records what reaches the callback implementation. */
  static class RecordingCallback extends CustomTabsCallback.Stub {
    final List<Object> calls = new ArrayList<>();

    @Override public void notifyMessageChannelReady(Bundle extras) { calls.add(extras); }
    @Override public Bundle callExtraWithResult(String method, Bundle args) {
      calls.add(method);
      Bundle result = new Bundle();
      result.putString("answer", method + "!");
      return result;
    }
    @Override public void sendExtraCallback(String name, Bundle args) { calls.add(name); calls.add(args); }
    @Override public void notifyNavigationEvent(int event, Bundle extras) { calls.add(event); calls.add(extras); }
    @Override public void sendPostMessage(String message, Bundle extras) { calls.add(message); }
    @Override public void notifyRelationshipResult(int relation, Uri origin, boolean result, Bundle extras) {
      calls.add(relation); calls.add(origin); calls.add(result);
    }
  }

  @Test
  public void callbackStubUnmarshalsEachCall() throws Exception {
    RecordingCallback callback = new RecordingCallback();
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken(CALLBACK);
    data.writeInt(5);
    // A 0 in place of the Bundle marks it null, and the stub hands on null.
    data.writeInt(0);
    // Writing leaves the position at the end, so it is rewound before the stub reads.
    data.setDataPosition(0);
    // Code 2 reaches notifyNavigationEvent, as the recorded event 5 and the null extras show.
    assertTrue(callback.transact(2, data, reply, 0));
    assertEquals(5, callback.calls.get(0));
    assertNull(callback.calls.get(1));

    Bundle args = new Bundle();
    args.putString("k", "v");
    data = Parcel.obtain();
    reply = Parcel.obtain();
    data.writeInterfaceToken(CALLBACK);
    data.writeString("ask");
    // A 1 before the Bundle marks it present.
    data.writeInt(1);
    args.writeToParcel(data, 0);
    data.setDataPosition(0);
    callback.transact(7, data, reply, 0);
    reply.setDataPosition(0);
    // The reply starts with the exception header, so it is read before the result; readException
    // throws if the stub wrote one.
    reply.readException();
    // Again, a 1 before the returned Bundle marks it non-null.
    assertEquals(1, reply.readInt());
    assertEquals("ask!", Bundle.CREATOR.createFromParcel(reply).getString("answer"));

    reply = Parcel.obtain();
    // The interface query needs no token and answers with the descriptor.
    callback.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0);
    reply.setDataPosition(0);
    assertEquals(CALLBACK, reply.readString());
    // In the same process the stub answers for itself, so asInterface would return it with no
    // proxy.
    assertSame(callback, callback.queryLocalInterface(CALLBACK));
  }

  @Test
  public void serviceProxyMarshalsArgumentsInOrder() throws Exception {
    List<Object> received = new ArrayList<>();
    // Stands in for the remote service and reads the arguments in the order the proxy must write
    // them.
    Binder remote = new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(SERVICE);
        received.add(code);
        if (code == 4) {
          received.add(data.readStrongBinder());
          // Nullable parcelables are each preceded by an int flag, 0 for null.
          received.add(data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
          received.add(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          received.add(data.createTypedArrayList(Bundle.CREATOR));
        } else if (code == 2) {
          received.add(data.readLong());
        }
        reply.writeNoException();
        // The proxy reads this 1 as the boolean result.
        reply.writeInt(1);
        return true;
      }
    };
    // A plain Binder has no local interface for this descriptor, so a proxy is created and every
    // call goes through onTransact.
    CustomTabsService service = CustomTabsService.Stub.asInterface(remote);
    RecordingCallback callback = new RecordingCallback();
    Uri url = Uri.parse("https://example.org/page");
    assertTrue(service.mayLaunchUrl(callback, url, null, Collections.singletonList(new Bundle())));
    assertEquals(4, received.get(0));
    // The callback's binder arrives as the same object, since nothing leaves the process.
    assertSame(callback, received.get(1));
    assertEquals(url, received.get(2));
    assertNull(received.get(3));
    assertEquals(1, ((List<?>) received.get(4)).size());

    assertTrue(service.warmup(42L));
    // mayLaunchUrl recorded five entries and warmup's code is index 5, so its long is at index 6.
    assertEquals(42L, received.get(6));
    assertSame(remote, service.asBinder());
  }
}
