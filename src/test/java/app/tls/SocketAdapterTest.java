package app.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import okhttp3.Protocol;
import org.conscrypt.Conscrypt;
import org.junit.Test;

/**
 * Plain JUnit on the JVM, with real Conscrypt and JDK sockets and no Android sandbox.
 */
public class SocketAdapterTest {
  private static SSLSocket conscryptSocket() throws Exception {
    SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
    // Null arguments take the default key managers, trust managers and random source.
    context.init(null, null, null);
    // An unconnected socket is enough, since only its settings are read back.
    return (SSLSocket) context.getSocketFactory().createSocket();
  }

  private static SSLSocket jdkSocket() throws Exception {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, null, null);
    return (SSLSocket) context.getSocketFactory().createSocket();
  }

  private static Object field(Object target, String name) throws Exception {
    // Walks up the superclasses, since the field may be declared on a parent.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException ignored) {
      }
    }
    throw new NoSuchFieldException(name);
  }

  @Test
  public void conscryptAdapterConfiguresOnlyConscryptSockets() throws Exception {
    ConscryptSocketAdapter adapter = new ConscryptSocketAdapter();
    SSLSocket socket = conscryptSocket();
    adapter.configureTls(socket, "example.org", Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
    assertArrayEquals(new String[] {"h2", "http/1.1"}, Conscrypt.getApplicationProtocols(socket));
    // Reaches into Conscrypt's internal fields, so a change there breaks this line rather than the
    // adapter.
    assertEquals(true, field(field(field(socket, "engine"), "sslParameters"), "useSessionTickets"));

    SSLSocket other = jdkSocket();
    // A JDK socket is left alone: no protocols are set and none is reported as selected.
    adapter.configureTls(other, "example.org", Arrays.asList(Protocol.HTTP_2));
    assertEquals(0, other.getSSLParameters().getApplicationProtocols().length);
    assertNull(adapter.selectedProtocol(other));
  }

  @Test
  public void delegatingAdapterKeepsTheFirstMatchingDelegate() throws Exception {
    SSLSocket[] accepted = new SSLSocket[1];
    int[] created = new int[1];
    DelegatingSocketAdapter adapter = new DelegatingSocketAdapter(
        new DelegatingSocketAdapter.SocketAdapterFactory() {
          @Override
          public boolean matchesSocket(SSLSocket sslSocket) {
            return sslSocket == accepted[0];
          }

          @Override
          public SocketAdapter createAdapter(SSLSocket sslSocket) {
            created[0]++;
            return new ConscryptSocketAdapter();
          }
        });
    SSLSocket first = conscryptSocket();
    SSLSocket second = conscryptSocket();
    // An unmatched socket gives null without creating a delegate.
    assertNull(adapter.selectedProtocol(first));
    assertEquals(0, created[0]);

    accepted[0] = first;
    // The first matching socket creates the delegate.
    adapter.configureTls(first, null, Arrays.asList(Protocol.HTTP_1_1));
    assertArrayEquals(new String[] {"http/1.1"}, Conscrypt.getApplicationProtocols(first));
    accepted[0] = null;
    // The second socket no longer matches, yet the kept delegate still configures it and no second
    // delegate is created.
    adapter.configureTls(second, null, Arrays.asList(Protocol.HTTP_2));
    assertArrayEquals(new String[] {"h2"}, Conscrypt.getApplicationProtocols(second));
    assertEquals(1, created[0]);
    assertTrue(adapter.isSupported());
  }
}
