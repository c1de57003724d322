/*
 * Drives NgtunPlugin and one NgtunVpnService the way Flutter and Android would, so a test can work
 * them with plain calls. attach() registers the service's binder first, so the plug-in's
 * bindService connects to this very instance. Each call() sends one message, answers a VPN consent
 * activity if one was started, feeds queued service intents to onStartCommand, and pumps the main
 * looper until a reply comes. run() replays a text file of calls and prints each reply beside the
 * notification text and the recorded tunnel configuration.
 */
package com.blogspot.torlenia

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnServiceBuilder
import java.io.File

/**
 * Does the part of Flutter, the host that loads this plug-in, under Robolectric: Android binds NgtunVpnService, the
 * engine attaches NgtunPlugin, and the calls of a file are sent on channel "torlenia".
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val service: NgtunVpnService = Robolectric.buildService(NgtunVpnService::class.java).create().get()
    private val engine = FlutterPluginBinding(app, BinaryMessenger())
    private val activityBinding = ActivityPluginBinding(activity)
    private val plugin = NgtunPlugin()
    private var startId = 0

    /** The engine attaches the plug-in, then to the activity; idle: Android delivers the service's binding. */
    fun attach(idle: Boolean = true) {
        val intent = Intent(app, NgtunVpnService::class.java)
        // Registers this service's own binder for its component, so a bindService for
        // NgtunVpnService hands the plug-in the same instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, NgtunVpnService::class.java), service.onBind(intent))
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(activityBinding)
        // With idle false the posted connection stays undelivered, so a test can call before the
        // service is bound.
        if (idle) shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sends a call as the Dart side does, then does what Android and the user do; answers the reply. */
    fun call(method: String, arguments: Any? = null, consent: Int = Activity.RESULT_OK): Any? {
        // Sentinel: the wait loop ends once reply differs from it, so a handler that answers null
        // still counts as having replied.
        var reply: Any? = "no reply"
        engine.binaryMessenger.send("torlenia", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error: $errorMessage" }
            override fun notImplemented() { reply = "not implemented" }
        })
        // If the plug-in started the consent activity, the chosen result is fed back. RESULT_OK
        // first clears the prepare intent, so VpnService.prepare then reports consent as given.
        shadowOf(activity).nextStartedActivityForResult?.let {
            if (consent == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
            activityBinding.onActivityResult(it.requestCode, consent, null)
        }
        // Drains every service start the call queued. Intents without an action are skipped, and
        // startId rises by one per delivered intent.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.action != null) service.onStartCommand(intent, 0, ++startId)
        }
        // Polls at most 3000 times, 10 ms apart (about 30 s), running main-looper tasks each
        // round, since replies may be posted from other threads. After that the sentinel itself is
        // returned.
        for (i in 1..3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply != "no reply") break
            Thread.sleep(10)
        }
        return reply
    }

    fun detach() = plugin.onDetachedFromEngine(engine)

    /**
     * Text of the last foreground notification the service posted, or null if none was posted.
     */
    fun notification(): CharSequence? =
        shadowOf(service).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)

    @Test
    fun run() {
        attach()
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().filter { it.isNotBlank() }) {
            val json = line.substringAfter(' ', "")
            // A line with no space gives an empty json string and null arguments. Otherwise the
            // object's top-level keys become a HashMap, and nested values keep their JSON types.
            val arguments = if (json.isEmpty()) null else JSONObject(json).let { o -> HashMap(o.keys().asSequence().associateWith { o.get(it) }) }
            println("$line\n  -> ${call(line.substringBefore(' '), arguments)}\n  notification: ${notification()}; tunnel: ${ShadowVpnServiceBuilder.established}")
        }
        detach()
    }
}
