// Stand-in for Flutter's FlutterFragmentActivity: takes the cached engine named in its intent or
// makes one, attaches the engine's plugins to itself, lets the subclass configure the engine and
// hands activity results to the plugins' listeners.
package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterFragmentActivity extends FragmentActivity {
  static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String engineId = getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
    if (engineId != null) {
      flutterEngine = FlutterEngineCache.getInstance().get(engineId);
      if (flutterEngine == null) {
        throw new IllegalStateException("No cached engine found for id " + engineId);
      }
    } else {
      flutterEngine = new FlutterEngine(this);
    }
    flutterEngine.getPlugins().attachToActivity(this);
    configureFlutterEngine(flutterEngine);
  }

  /**
   * This body is empty here. Flutter's version registers the generated plugins unless the host
   * handed in the engine.
   */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    flutterEngine.getPlugins().detachFromActivity();
    super.onDestroy();
  }

  public static CachedEngineIntentBuilder withCachedEngine(String cachedEngineId) {
    return new CachedEngineIntentBuilder(cachedEngineId);
  }

  public static class CachedEngineIntentBuilder {
    private final String cachedEngineId;

    CachedEngineIntentBuilder(String cachedEngineId) {
      this.cachedEngineId = cachedEngineId;
    }

    public Intent build(Context context) {
      return new Intent(context, FlutterFragmentActivity.class)
          .putExtra(EXTRA_CACHED_ENGINE_ID, cachedEngineId);
    }
  }
}
