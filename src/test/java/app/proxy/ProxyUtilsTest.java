package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ProxyUtilsTest {
  public interface Greeter {
    String greet(String name);
  }

  public static class LoudGreeter implements Greeter {
    @Override
    public String greet(String name) {
      if (name.isEmpty()) {
        throw new IllegalArgumentException("no name");
      }
      return "HELLO " + name;
    }
  }

  /** Loads this test's classes again, child first, so they are other classes of the same names. */
  private static ClassLoader otherLoader() throws Exception {
    // Relative to the working directory, where the test classes must already be built.
    URL classes = new File("target/test-classes").toURI().toURL();
    // A null parent makes this loader define the app classes itself instead of reusing the ones
    // already loaded.
    return new URLClassLoader(new URL[] {classes}, null) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // java.* classes still come from the system loader, since no other loader may define them.
        return name.startsWith("java.")
            ? ClassLoader.getSystemClassLoader().loadClass(name)
            : super.loadClass(name, resolve);
      }
    };
  }

  @Test
  public void proxyReachesATargetFromAnotherLoaderAndThrowsItsException() throws Exception {
    Class<?> foreign = otherLoader().loadClass(LoudGreeter.class.getName());
    // The target is not an instance of this loader's Greeter, so it cannot be cast and called
    // directly.
    assertNotSame(LoudGreeter.class, foreign);
    Object target = foreign.getDeclaredConstructor().newInstance();

    Greeter proxy = ProxyUtils.createProxy(Greeter.class, ProxyUtils.createHandler(target));
    assertEquals("HELLO ann", proxy.greet("ann"));
    try {
      proxy.greet("");
      fail("the target's exception was not thrown");
    } catch (IllegalArgumentException e) {
      assertEquals("no name", e.getMessage());
    }
  }

  @Test
  public void devFeaturesCountOnlyOnDebugBuilds() {
    // On a user build a ":dev" entry does not count, while a plain entry counts on any build.
    ShadowBuild.setType("user");
    assertFalse(ProxyUtils.containsFeature(Collections.singleton("x:dev"), "x"));
    assertTrue(ProxyUtils.containsFeature(Collections.singleton("x"), "x"));
    // An "eng" build counts as a debug build here.
    ShadowBuild.setType("eng");
    assertTrue(ProxyUtils.containsFeature(Collections.singleton("x:dev"), "x"));
  }
}
