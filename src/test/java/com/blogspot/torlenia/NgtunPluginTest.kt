package com.blogspot.torlenia

import android.app.Activity
import android.os.Build
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NgtunPluginTest {
    private val host = ExampleHost()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val closedPort = ServerSocket(0).use { it.localPort }

    private fun connect(query: String, port: Int = server.localPort, consent: Int = Activity.RESULT_OK) =
        host.call("connect", hashMapOf("proxy" to "vless://id@127.0.0.1:$port?$query"), consent)

    @Test
    fun answersPlatformVersionAndNotImplemented() {
        host.attach()
        assertEquals("Android ${Build.VERSION.RELEASE}", host.call("getPlatformVersion"))
        assertEquals("not implemented", host.call("version"))
    }

    @Test
    fun callBeforeServiceIsBoundRepliesNull() {
        host.attach(idle = false)
        assertNull(host.call("running"))
    }

    @Test
    fun connectRefusedRepliesFalseAndStartsNothing() {
        host.attach()
        assertEquals(false, connect("desc=A", consent = Activity.RESULT_CANCELED))
        assertEquals("", VpnSettings.getUrl(host.app))
        assertNull(host.notification())
    }
}
