// Stand-in for the engine's plugin registry: attaches each added plugin to the engine and, while
// an activity is attached, to that activity (ActivityAware), and hands activity results on.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private ActivityPluginBinding activityBinding;

  public PluginRegistry(Context applicationContext, FlutterEngine engine) {
    pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, engine);
  }

  public void add(FlutterPlugin plugin) {
    // A plugin whose class is already present is added again here. Flutter ignores it instead.
    plugins.add(plugin);
    plugin.onAttachedToEngine(pluginBinding);
    if (activityBinding != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public boolean has(Class<? extends FlutterPlugin> pluginClass) {
    for (FlutterPlugin plugin : plugins) {
      if (pluginClass.isInstance(plugin)) {
        return true;
      }
    }
    return false;
  }

  public void attachToActivity(Activity activity) {
    detachFromActivity();
    activityBinding = new ActivityPluginBinding(activity);
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }
  }

  public void detachFromActivity() {
    if (activityBinding == null) {
      return;
    }
    activityBinding = null;
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
  }
}
