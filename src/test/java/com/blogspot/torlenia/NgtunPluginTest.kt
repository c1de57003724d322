/*
 * Tests NgtunPlugin end to end through ExampleHost: each test attaches, sends channel calls and
 * checks the replies, saved settings, foreground notification and the configuration recorded by
 * ShadowVpnServiceBuilder. A loopback ServerSocket plays the proxy server, so a connect leads to a
 * TCP connection the test can accept and exchange bytes through. Traffic counters are read by
 * polling, since the relay runs on its own thread.
 */
package com.blogspot.torlenia

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnServiceBuilder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NgtunPluginTest {
    private val host = ExampleHost()
    /**
     * Backlog 50 on loopback; the relay's connection waits here until a test accepts it.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * Binds an ephemeral port and closes it at once, so connecting to it is expected to be
     * refused.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    private fun connect(query: String, port: Int = server.localPort, consent: Int = Activity.RESULT_OK) =
        host.call("connect", hashMapOf("proxy" to "vless://id@127.0.0.1:$port$query"), consent)

    /**
     * Values the last established tunnel recorded under key, such as dns or route; null if nothing
     * was added under it.
     */
    private fun tunnel(key: String) = ShadowVpnServiceBuilder.established.config[key]

    /**
     * Retries up to 250 times, 20 ms apart (about 5 s), then asserts once more, so a failure shows
     * the last value.
     */
    private fun waitFor(expected: Any, method: String) {
        for (i in 1..250) if (host.call(method) != expected) Thread.sleep(20)
        assertEquals(expected, host.call(method))
    }

    @Test
    fun answersPlatformVersionAndNotImplemented() {
        host.attach()
        assertEquals("Android ${Build.VERSION.RELEASE}", host.call("getPlatformVersion"))
        // A method with no handler case reaches Result.notImplemented.
        assertEquals("not implemented", host.call("version"))
    }

    @Test
    fun callBeforeServiceIsBoundRepliesNull() {
        host.attach(idle = false)
        // Without idling, the service connection is not yet delivered, and running replies null
        // instead of a boolean.
        assertNull(host.call("running"))
    }

    @Test
    fun detachClearsHandlerAndUnbinds() {
        host.attach()
        host.detach()
        // After detach the channel has no handler, so the messenger itself replies not
        // implemented; exactly one service connection was unbound.
        assertEquals("not implemented", host.call("getPlatformVersion"))
        assertEquals(1, shadowOf(host.app).unboundServiceConnections.size)
    }

    @Test
    fun connectRefusedRepliesFalseAndStartsNothing() {
        host.attach()
        // Consent refused: connect replies false, saves no URL and posts no notification.
        assertEquals(false, connect("?desc=A", consent = Activity.RESULT_CANCELED))
        assertEquals("", VpnSettings.getUrl(host.app))
        assertNull(host.notification())
    }

    @Test
    fun connectEstablishesTunnelAndRelaysUntilDisconnect() {
        // Only com.example.browser is installed, so com.example.missing is expected to be left out
        // of the allowed apps.
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.browser" })
        host.attach()
        val query = "?dns=1.1.1.1,dns.example,9.9.9.9&desc=Home&allowedApps=com.example.browser,com.example.missing" +
            "&disallowedApps=com.example.browser"
        assertEquals(true, connect(query))
        assertTrue(VpnSettings.getUrl(host.app).endsWith(query))
        assertEquals("Home is connected!", host.notification())
        // Expected: IPv4 and IPv6 tunnel addresses, then default routes for both families.
        assertEquals(listOf("10.0.0.2/32", "fd00::2/64", "0.0.0.0/0", "::/0"), tunnel("address")!! + tunnel("route")!!)
        // dns.example is a name, not an address, and is dropped; the two IP addresses keep their
        // order.
        assertEquals(listOf("1.1.1.1", "9.9.9.9"), tunnel("dns"))
        assertEquals(listOf("com.example.browser"), tunnel("allowed"))
        // Disallowed apps are not added when allowed apps are, even for the same package.
        assertNull(tunnel("disallowed"))
        assertEquals(true, host.call("running"))

        // Blocks until the relay connects. The 300 bytes from the proxy side count as download,
        // and the 700 appended to the tunnel file count as upload.
        val peer = server.accept()
        peer.getOutputStream().write(ByteArray(300))
        ShadowVpnServiceBuilder.DEVICE.appendBytes(ByteArray(700))
        assertEquals(700, peer.getInputStream().readNBytes(700).size)
        waitFor(300L, "download")
        waitFor(700L, "upload")
        // Disconnect replies null and stops the relay; uptime drops to 0 and the service leaves
        // the foreground.
        assertNull(host.call("disconnect"))
        assertEquals(false, host.call("running"))
        assertEquals(0L, host.call("uptime"))
        assertTrue(shadowOf(host.service).isForegroundStopped)
    }

    @Test
    fun tunnelDefaultsAndCoreErrorIsShown() {
        host.attach()
        // The connection to closedPort fails after the tunnel is established, so the defaults and
        // the error text can both be checked.
        connect("?dns=dns.example&desc=Work&disallowedApps=${host.app.packageName}", closedPort)
        // With no DNS address given, only a name, the tunnel falls back to 8.8.8.8.
        assertEquals(listOf("8.8.8.8"), tunnel("dns"))
        assertEquals(listOf(host.app.packageName), tunnel("disallowed"))
        assertEquals("Work failed: java.net.ConnectException: Connection refused", host.notification())
        assertEquals(false, host.call("running"))
    }

    @Test
    fun restartReconnectsFromSettingsAndRevokeStops() {
        host.attach()
        connect("")
        host.call("disconnect")
        // A null intent is how Android restarts a sticky service; the service reconnects from the
        // URL saved by connect.
        assertEquals(Service.START_STICKY, host.service.onStartCommand(null, 0, 99))
        assertEquals(true, host.call("running"))
        // After revoke, with consent withdrawn (a non-null prepare intent), a restart replies
        // START_STICKY but does not reconnect.
        host.service.onRevoke()
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals(Service.START_STICKY, host.service.onStartCommand(null, 0, 100))
        assertEquals(false, host.call("running"))
    }

    @Test
    fun checkProxyAnswersDelay() {
        host.attach()
        // Replies the connect time in whole milliseconds, as a string of digits.
        assertTrue((host.call("checkProxy", hashMapOf("proxy" to "vless://id@127.0.0.1:${server.localPort}")) as String).matches(Regex("\\d+")))
    }

    @Test
    fun speedtestAnswersRatesOffTheMainThread() {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        var uploaded = 0
        var mainThreadFree = false
        http.createContext("/down") {
            // Runs on the server's thread. It checks that a task posted to the main looper runs
            // within 2 s, which happens only if the speed test leaves the main thread free for
            // call() to pump.
            mainThreadFree = CountDownLatch(1).let { Handler(Looper.getMainLooper()).post(it::countDown); it.await(2, TimeUnit.SECONDS) }
            it.sendResponseHeaders(200, 50000); it.responseBody.use { body -> body.write(ByteArray(50000)) } }
        // Counts the uploaded body; the speed test uploads as many bytes as it downloaded, 50000
        // here.
        http.createContext("/up") { uploaded = it.requestBody.readAllBytes().size; it.sendResponseHeaders(200, -1); it.close() }
        http.start()
        host.attach()
        val base = "http://127.0.0.1:${http.address.port}"
        val reply = host.call("speedtest", hashMapOf("proxy" to "", "urlDownload" to "$base/down", "urlUpload" to "$base/up")) as String
        http.stop(0)
        assertTrue(reply, reply.matches(Regex("download \\d+ B/s, upload \\d+ B/s")))
        assertEquals(50000, uploaded)
        assertTrue(mainThreadFree)
    }
}
