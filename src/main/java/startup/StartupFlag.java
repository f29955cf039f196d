package startup;

/** Whether MainActivity has already set up its own engine in this process. */
public final class StartupFlag {
  /**
   * The flag is static, so it resets only when the process restarts.
   */
  private static boolean started;

  private StartupFlag() {}

  public static boolean isStarted() {
    return started;
  }

  public static void setStarted(boolean value) {
    started = value;
  }
}
