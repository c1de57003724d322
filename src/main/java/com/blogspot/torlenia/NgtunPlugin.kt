/*
 * Bridges the Flutter method channel "torlenia" to NgtunVpnService. Attaching to the engine
 * registers this object as the call handler and binds to the service. The bound instance arrives
 * later through serviceConnection, so status and test calls answer null until then. "connect" asks
 * for VPN consent through the current activity, stores the proxy url with VpnSettings and starts
 * the service with a START action, while "disconnect" sends a STOP action. onAttachedToActivity
 * must have run before either call, because both read the activity's context.
 */
package com.blogspot.torlenia

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/** NgtunPlugin */
class NgtunPlugin : FlutterPlugin, MethodCallHandler, ActivityAware
{
    private lateinit var channel: MethodChannel
    private lateinit var activityBinding: ActivityPluginBinding
    // Set once the bind delivers a binder and cleared when the service's process goes away; null
    // means no binder is available yet.
    private var vpnService: NgtunVpnService? = null


    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast holds because NgtunVpnService.onBind returns its LocalBinder for any intent
            // without the VpnService interface action, and the intent built in onAttachedToEngine
            // has no action.
            vpnService = (service as NgtunVpnService.LocalBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            vpnService = null
        }
    }


    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "torlenia")
        channel.setMethodCallHandler(this)

        // bind to vpn service
        val context = flutterPluginBinding.applicationContext
        val serviceIntent = Intent(context, NgtunVpnService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running, so queries work before any
        // tunnel exists; binding does not call onStartCommand and so does not connect.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)

        // unbind vpn service
        binding.applicationContext.unbindService(
            serviceConnection
        )
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "speedtest" -> {

                // Arguments must arrive as a map with string values; a missing key or a non-map
                // argument makes these casts throw.
                val argument = call.arguments as HashMap<*, *>
                val proxy = argument["proxy"] as String
                val urlDownload = argument["urlDownload"] as String
                val urlUpload = argument["urlUpload"] as String


                // A local copy is needed because Kotlin cannot smart-cast a mutable field; every
                // branch below answers null rather than an error while the service is unbound.
                val vpnServiceResult = vpnService
                if (vpnServiceResult != null) {
                    // The speed test blocks until Quadavel returns, so it runs on its own thread;
                    // the reply is posted back to the main looper because Flutter results must be
                    // sent on the platform thread.
                    Thread {
                        val speed = vpnServiceResult.speedtest(proxy, urlDownload, urlUpload)
                        Handler(Looper.getMainLooper()).post { result.success(speed) }
                    }.start()
                } else {
                    result.success(null)
                }
            }
            "running" -> {
                val vpnServiceResult = vpnService
                if (vpnServiceResult != null) {
                    result.success(vpnServiceResult.running())
                } else {
                    result.success(null)
                }

            }
            "download" -> {
                val vpnServiceResult = vpnService
                if (vpnServiceResult != null) {
                    result.success(vpnServiceResult.download())
                } else {
                    result.success(null)
                }

            }
            "upload" -> {
                val vpnServiceResult = vpnService
                if (vpnServiceResult != null) {
                    result.success(vpnServiceResult.upload())
                } else {
                    result.success(null)
                }

            }
            "uptime" -> {
                val vpnServiceResult = vpnService
                if (vpnServiceResult != null) {
                    result.success(vpnServiceResult.uptime())
                } else {
                    result.success(null)
                }

            }
            "checkProxy" -> {
                val argument = call.arguments as HashMap<*, *>
                val proxy = argument["proxy"] as String

                val vpnServiceResult = vpnService
                if (vpnServiceResult != null) {
                    result.success(vpnServiceResult.checkProxy(proxy))
                } else {
                    result.success(null)
                }
            }
            "connect" -> {

                val argument = call.arguments as HashMap<*, *>
                val proxy = argument["proxy"] as String

                // prepare returns an intent only when this app does not yet hold VPN consent; null
                // means the service can be started at once.
                val intent = VpnService.prepare(activityBinding.activity.applicationContext)
                // Declared lateinit before assignment so the listener object can refer to itself
                // and unregister.
                lateinit var listener: PluginRegistry.ActivityResultListener
                if (intent != null) {

                    listener = object : PluginRegistry.ActivityResultListener {
                        override fun onActivityResult(
                            requestCode: Int,
                            resultCode: Int,
                            data: Intent?
                        ): Boolean {
                            // Request code 0 matches the startActivityForResult call below; a
                            // cancelled dialog or any other code reports false.
                            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                                startVpn(proxy)
                                result.success(true)
                            } else result.success(false)

                            // The listener removes itself after the first activity result it sees,
                            // so each connect call answers exactly once.
                            activityBinding.removeActivityResultListener(listener)
                            return true
                        }
                    }
                    activityBinding.addActivityResultListener(listener)
                    activityBinding.activity.startActivityForResult(
                        intent, 0
                    )
                } else {
                    startVpn(proxy)
                    result.success(true)
                }

            }
            "disconnect" -> {
                stopVpn()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Starts the VPN service; the service reads its settings itself.
     */
    private fun startVpn(url: String) {
        val context = activityBinding.activity.applicationContext
        // The service reads this url back in connect, so it has to be stored before the START
        // intent is delivered.
        VpnSettings.setUrl(context, url)
        // onStartCommand treats every action other than STOP as a connect request.
        context.startService(
            Intent(context, NgtunVpnService::class.java)
                .setAction("com.blogspot.ngtun.START")
        )
    }

    private fun stopVpn() {
        val context = activityBinding.activity.applicationContext
        context.startService(
            Intent(
                context,
                NgtunVpnService::class.java
            )
                .setAction("com.blogspot.ngtun.STOP")
        )
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // connect, startVpn and stopVpn all read this binding; the detach callbacks leave the
        // previous binding in place.
        activityBinding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    override fun onDetachedFromActivity() {
    }
}
