/*
 * Connects Dart code to Android through two method channels. One channel launches an Android
 * intent built from a URI that Dart sends. The other returns the URI the activity was launched
 * with. configureFlutterEngine wires both channels on the activity's own engine. Under the
 * StartupFlag condition, onCreate also builds a second engine, runs its default Dart entrypoint,
 * caches it, wires the same handlers on it and starts an activity bound to it. initialLink is set
 * in onCreate and read by the link handlers of both engines.
 */
package vn.com.norbenor.app

import android.content.Intent
import android.os.Bundle
import startup.StartupFlag
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity() {

    private var intentSchemeChannelName = "intent_scheme"
    private val linkChannelName = "vetcapp.mbbank.vn/initialLink"
    private var engine: FlutterEngine? = null
    private var initialLink: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // Handles "openApplication": Dart passes an intent-scheme URI in "data", and the activity
        // launches it.
        MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), intentSchemeChannelName)
            .setMethodCallHandler { methodCall: MethodCall?, result: MethodChannel.Result ->
                if (methodCall!!.method.equals("openApplication")) {
                    val uri = methodCall.argument<String>("data")
                    openIntentUri(uri)
                    // openIntentUri catches every exception, so Dart receives an empty string
                    // whether or not anything was launched.
                    result.success("")
                } else {
                    result.notImplemented()
                }
            }
        // DartExecutor itself implements BinaryMessenger, so it can be passed directly as the
        // messenger.
        MethodChannel(flutterEngine.getDartExecutor(), linkChannelName)
            .setMethodCallHandler { methodCall: MethodCall?, result: MethodChannel.Result ->
                if (methodCall!!.method.equals("initialLink")) {
                    // Replies with the launching intent's URI, or null when it carried none.
                    result.success(initialLink)
                } else {
                    result.notImplemented()
                }
            }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handlers read this field when Dart calls them, not when they are registered, so they
        // return whatever value is assigned here.
        initialLink = this.intent.data?.toString()
        // Runs only when StartupFlag is unset, a saved-state bundle exists and that bundle lacks
        // STARTED set to true. A fresh launch passes a null bundle, so the block is skipped.
        if (!StartupFlag.isStarted() && savedInstanceState != null && !savedInstanceState.getBoolean("STARTED")) {
            // Setting the process-wide flag makes any later onCreate skip this block.
            StartupFlag.setStarted(true)
            savedInstanceState?.putBoolean("STARTED", true)
            engine = FlutterEngine(this)
            engine!!.getDartExecutor()
                .executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            // Caching the engine under "11" lets withCachedEngine("11") below reuse it. This put
            // replaces any engine already stored under that key, such as the one from
            // MyApplication.
            FlutterEngineCache.getInstance().put("11", engine)
            MethodChannel(
                engine!!.getDartExecutor().getBinaryMessenger(),
                intentSchemeChannelName
            )
                .setMethodCallHandler { methodCall: MethodCall?, result: MethodChannel.Result ->
                    if (methodCall!!.method.equals("openApplication")) {
                        val uri = methodCall.argument<String>("data")
                        openIntentUri(uri)
                        result.success("")
                    } else {
                        result.notImplemented()
                    }
                }
            MethodChannel(engine!!.getDartExecutor(), linkChannelName)
                .setMethodCallHandler { methodCall: MethodCall?, result: MethodChannel.Result ->
                    if (methodCall!!.method.equals("initialLink")) {
                        result.success(initialLink)
                    } else {
                        result.notImplemented()
                    }
                }
            // Opens a Flutter activity attached to the cached engine instead of one that creates
            // its own engine.
            startActivity(
                withCachedEngine("11").build(this),
            )
        }
    }

    private fun openIntentUri(uri: String?) {
        try {
            // URI_INTENT_SCHEME parses the "intent:" form, which can specify a component,
            // selector, extras and flags.
            val intent = Intent.parseUri(uri!!, Intent.URI_INTENT_SCHEME)
            // With BROWSABLE added and the component and selector cleared, only activities that
            // accept browser-style links can resolve the intent.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            // Clearing these four grant bits stops the launched app from receiving URI permissions
            // held by this one.
            intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
            startActivity(intent)
        } catch (ex: Exception) {
        }
    }
}
