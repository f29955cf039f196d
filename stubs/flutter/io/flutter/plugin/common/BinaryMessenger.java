// Stand-in for Flutter's messenger: the method-call handler of each channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  MethodChannel.MethodCallHandler getMethodCallHandler(String channel);
}
