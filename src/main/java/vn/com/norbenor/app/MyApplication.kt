/*
 * Starts a Flutter engine when the process starts, runs its default entrypoint and caches it. A
 * config channel is registered on that engine. It answers "loadEnvVariables" with a map from each
 * field declared in a BuildConfig class to that field's value. The class's package comes from the
 * string resource build_config_package, or else from the app's package name.
 */
package vn.com.norbenor.app

import android.app.Application
import android.content.res.Resources
import io.flutter.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Field

class MyApplication : Application() {
    private var channel: MethodChannel? = null

    override fun onCreate() {
        super.onCreate()

        //Create and pre-warm shared Flutter engine.
        val flutterEngine = FlutterEngine(this)
        flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        // MainActivity uses the same key, and a later put with it replaces this engine.
        FlutterEngineCache.getInstance().put("11", flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.getBinaryMessenger(), "vn.com.norbenor/config")
        channel!!.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            System.out.println(call.method)
            if (call.method == "loadEnvVariables") {
                result.success(loadBuildConfigValues())
            } else {
                result.notImplemented()
            }
        }
    }

    private fun loadBuildConfigValues(): Map<String, Any?> {
        val values: MutableMap<String, Any?> = HashMap()
        try {
            val context = applicationContext.applicationContext
            val resources = context.resources
            // getIdentifier returns 0 when no such resource exists. getString(0) then throws
            // NotFoundException, and the app's package name is used instead.
            val resourceId = resources.getIdentifier("build_config_package", "string", context.packageName)
            var configBase: String
            configBase = try {
                context.getString(resourceId)
            } catch (e: Resources.NotFoundException) {
                applicationContext.packageName
            }

            // For example, base "a.b" loads "a.b.BuildConfig". If the class is missing, the error
            // is logged and the map is returned empty.
            val configClass: Class<*> = Class.forName("$configBase.BuildConfig")
            val fields = configClass.declaredFields
            for (f in fields) values[f.name] = readFieldValue(f)
        } catch (e: ClassNotFoundException) {
            Log.d("FlutterConfig", "Could not access BuildConfig")
        }
        return values
    }

    private fun readFieldValue(f: Field): Any? {
        var value: Any? = null
        try {
            // Reads the field as a static field. If an argument or access error occurs, the value
            // stays null, so that field name maps to null.
            value = f[null]
        } catch (ignored: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }
        return value
    }
}
