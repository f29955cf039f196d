// Stand-in for the Flutter engine: holds the Dart executor (the engine's messenger) and the
// plugin registry. No Dart code runs; DartSide plays the Dart side's part on its channels.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  /** Every engine made in this process, oldest first. */
  static final List<FlutterEngine> ENGINES = new ArrayList<>();

  private final DartExecutor dartExecutor = new DartExecutor();
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    // Unlike Flutter's constructor, this one registers no generated plugins.
    plugins = new PluginRegistry(context.getApplicationContext(), this);
    ENGINES.add(this);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  /** The engines made so far, newest first. */
  public static List<FlutterEngine> engines() {
    List<FlutterEngine> newestFirst = new ArrayList<>(ENGINES);
    java.util.Collections.reverse(newestFirst);
    return newestFirst;
  }
}
