package strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringExtensionsTest {
  @Test
  public void defaultsMaskBitReplacesThePassedArgument() {
    // A set mask bit replaces the passed argument with its default. Bit 2 makes ignoreCase false,
    // makes the missing-delimiter value the receiver, and makes startIndex 0.
    assertTrue(StringExtensions.startsWith("Hello", "he", true, 0, null));
    assertFalse(StringExtensions.startsWith("Hello", "he", true, 2, null));

    assertEquals("none", StringExtensions.substringBefore("a-b", "+", "none", 0, null));
    assertEquals("a-b", StringExtensions.substringBefore("a-b", "+", "none", 2, null));
    assertEquals("a", StringExtensions.substringBefore("a-b", '-', "none", 0, null));
  }

  @Test
  public void indexOfHonoursStartIndexUnlessDefaulted() {
    assertEquals(3, StringExtensions.indexOf("abcabc", "a", 1, false, 0, null));
    assertEquals(0, StringExtensions.indexOf("abcabc", "a", 1, false, 2, null));
    assertEquals(-1, StringExtensions.indexOf("abcabc", 'A', 0, false, 0, null));
  }
}
