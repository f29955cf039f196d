// Stand-in for the Flutter engine's Dart executor: it is the engine's messenger. Starting an
// entrypoint only records it, since no Dart code runs here.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private DartEntrypoint entrypoint;

  public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    // A second call replaces the entrypoint here. Flutter ignores it once Dart is running.
    this.entrypoint = entrypoint;
  }

  public boolean isExecutingDart() {
    return entrypoint != null;
  }

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
    return handlers.get(channel);
  }

  public static class DartEntrypoint {
    public final String function;

    public DartEntrypoint(String function) {
      this.function = function;
    }

    public static DartEntrypoint createDefault() {
      return new DartEntrypoint("main");
    }
  }
}
