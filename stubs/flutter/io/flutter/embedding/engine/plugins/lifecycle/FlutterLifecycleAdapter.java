// Stand-in for Flutter's FlutterLifecycleAdapter: the attached activity's lifecycle.
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public final class FlutterLifecycleAdapter {
  private FlutterLifecycleAdapter() {}

  public static Lifecycle getActivityLifecycle(ActivityPluginBinding binding) {
    return ((LifecycleOwner) binding.getActivity()).getLifecycle();
  }
}
