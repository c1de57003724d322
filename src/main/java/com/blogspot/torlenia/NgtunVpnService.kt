/*
 * Runs the VPN tunnel and lets the plugin reach Quadavel's status and test functions through a
 * local binder. Commands arrive in onStartCommand, where STOP tears the tunnel down and any other
 * intent runs connect. connect parses the stored url's query for DNS servers, a description and
 * app filters, builds the interface, and passes its detached file descriptor to Quadavel with this
 * service as Protector. onCreate has to run first because it creates the notification channel and
 * configureIntent that connect and each notification use.
 */
package com.blogspot.torlenia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.util.Patterns
import androidx.core.app.NotificationCompat
import quadavel.Quadavel
import quadavel.Protector
import java.net.URL

class NgtunVpnService : VpnService(), Protector {

    /**
     * Returned by onBind for every intent except the system's VpnService bind.
     */
    private val binder = LocalBinder()
    private lateinit var configureIntent: PendingIntent

    inner class LocalBinder : Binder() {
        fun getService(): NgtunVpnService =
            this@NgtunVpnService
    }

    /**
     * Handles commands from the activity
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, fails this test and reconnects with the stored
        // url.
        if (intent?.action.equals("com.blogspot.ngtun.STOP")) {
            stopVpn()
            return START_NOT_STICKY
        } else {
            connect()
            return START_STICKY
        }
    }

    /**
     * Connect to the VPN.
     */
    private fun connect() {
        val dnsServerArray = ArrayList<String>()
        val url = VpnSettings.getUrl(this)
        val urlParts = url.split("://", limit = 2)

        var httpsUrl = "https://" + urlParts[0]

        var allowedApps = VpnSettings.getAllowedApps(this)
        var disallowedApps = VpnSettings.getDisallowedApps(this)

        if (urlParts.size == 2) {
            httpsUrl = "https://" + urlParts[1]
        }

        val uri = URL(httpsUrl)
        val query = uri.query ?: ""

        var description = ""
        // Values are taken as-is without URL decoding; a parameter without '=' gets an empty
        // value, and "k=a=b" keeps only "a".
        for (parameter in query.split('&')) {
            val kv = parameter.split('=')
            val k = kv[0]
            val v = kv.getOrElse(1) { "" }

            if (k == "dns") {
                val dns = v.split(',')
                for (server in dns) {
                    if (Patterns.IP_ADDRESS.matcher(server).matches()) dnsServerArray.add(server)
                }
            }
            if (k == "desc") {
                description = v
            }
            if (k == "allowedApps") {
                allowedApps = v
            }
            if (k == "disallowedApps") {
                disallowedApps = v
            }
        }
        showForegroundNotification("$description is connecting!")


        val builder = Builder()


        // allowedApps wins over disallowedApps, so only one filtering mode is applied; package
        // names that are not installed are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (allowedApps.isNotEmpty()) {
                val appList = allowedApps.split(",")

                appList.forEach { packageName ->
                    try {
                        packageManager.getPackageInfo(packageName, 0)
                        builder.addAllowedApplication(packageName)
                    } catch (e: PackageManager.NameNotFoundException) {
                    }
                }
            } else if (disallowedApps.isNotEmpty()) {
                val appList = disallowedApps.split(",")

                appList.forEach { packageName ->
                    try {
                        packageManager.getPackageInfo(packageName, 0)
                        builder.addDisallowedApplication(packageName)
                    } catch (e: PackageManager.NameNotFoundException) {
                    }
                }
            }
        }


        builder
            .setMtu(1500)
            .addAddress("10.0.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addAddress("fd00::2", 64)
            .addRoute("::", 0)
            .setSession("")
            .setConfigureIntent(configureIntent)

        // The fallback server is used only when no dns value passed the IP check.
        if (dnsServerArray.isEmpty()) builder.addDnsServer("8.8.8.8")
        else
            for (dnsServerItem in dnsServerArray) {
                builder.addDnsServer(dnsServerItem)
            }

        // establish returns null when VPN consent is missing, and the service then stops instead
        // of continuing without an interface.
        val vpnInterface = builder.establish() ?: return stopVpn()
        // After detachFd the descriptor belongs to Quadavel, and vpnInterface no longer closes it.
        val fd = vpnInterface.detachFd()

        val result = Quadavel.startNextGenerationVPN(fd.toLong(), url, false, this)

        // A non-empty string from Quadavel counts as an error; the service stays in the foreground
        // and shows that string.
        if (result.isNotEmpty()) {
            Log.d(
                "",
                "connect " + url + fd + " error:" + result
            )
            return showForegroundNotification("$description failed: $result")
        }
        showForegroundNotification("$description is connected!")
    }


    private fun createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id used in showForegroundNotification.
            val channelId = "com.blogspot.ngtun.VPN_STATE_NOTIFICATION"
            val channelName = "VPN connection state"

            val chan = NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_HIGH
            )

            chan.importance = NotificationManager.IMPORTANCE_NONE
            chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val service = getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            service.createNotificationChannel(chan)
        }
    }


    /**
     * The plugin calls these public methods through LocalBinder, and each one forwards straight to
     * Quadavel.
     */
    fun checkProxy(proxy: String): String {
        return Quadavel.checkProxy(proxy)
    }

    fun speedtest(proxy: String, urlDownload: String, urlUpload: String): String {
        return Quadavel.speedtest(proxy, urlDownload, urlUpload)
    }


    fun uptime(): Long {
        return Quadavel.uptime()
    }

    fun running(): Boolean {
        return Quadavel.ngtunIsRunning()
    }

    fun download(): Long {
        return Quadavel.download()
    }

    fun upload(): Long {
        return Quadavel.upload()
    }


    /**
     * Disconnect from and stop the VPN.
     */
    private fun stopVpn() {


        Quadavel.stopNextGenerationVPN()

        // Passing true removes the notification; the service object itself keeps running.
        stopForeground(true)
    }

    override fun onRevoke() {
        // Runs when consent is withdrawn, so the tunnel stops before the base class handles the
        // revoke.
        stopVpn()
        super.onRevoke()
    }

    override fun onCreate() {

        createNotificationChannel()


        // Opens the app's launch activity; it serves as both the notification tap target and the
        // VPN configure intent.
        configureIntent = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    }

    override fun onBind(intent: Intent?): IBinder? {
        // Binds from the system carry SERVICE_INTERFACE and need VpnService's own binder.
        return if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder
    }

    override fun onDestroy() {}

    private fun showForegroundNotification(text: String) {

        val notification = NotificationCompat.Builder(this, "com.blogspot.ngtun.VPN_STATE_NOTIFICATION")

        notification.setOngoing(true)

        notification.setSmallIcon(R.drawable.ic_launcher_background)
        notification.setCategory("service")
        notification.setPriority(NotificationCompat.PRIORITY_HIGH)

        notification.setContentText(text)

        notification.setContentIntent(configureIntent)

        // Reusing id 1 makes each state message replace the previous one.
        startForeground(1, notification.build())
    }
}
