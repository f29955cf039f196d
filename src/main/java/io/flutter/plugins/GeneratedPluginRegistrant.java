package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** The app's generated plugin registrant: adds the app's plugins to an engine. */
public final class GeneratedPluginRegistrant {
  private GeneratedPluginRegistrant() {}

  public static void registerWith(FlutterEngine flutterEngine) {
    // Each call creates a new EkycPlugin for the given engine.
    flutterEngine.getPlugins().add(new ekyc.EkycPlugin());
  }
}
