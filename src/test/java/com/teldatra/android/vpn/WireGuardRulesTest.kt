/*
 * Tests two private WireGuardService methods, called through reflection on a service that
 * Robolectric has created. `optimizeWireGuardConfig` rewrites a config text, and its output is
 * checked by parsing it with the WireGuard library's Config. `mapErrorMessage` turns raw backend
 * error text into a user message.
 */
package com.teldatra.android.vpn

import com.teldatra.android.R
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireGuardRulesTest {
    private val service = Robolectric.buildService(WireGuardService::class.java).create().get()

    /**
     * The method is looked up by name with one String parameter and made accessible because it is
     * private. The result is cast to String, which throws if the method returns anything else.
     */
    private fun call(name: String, arg: String) = WireGuardService::class.java
        .getDeclaredMethod(name, String::class.java).apply { isAccessible = true }
        .invoke(service, arg) as String

    private val key = "BQi4+VoplQCDRpVYbDj5xZfeDCjabyGUs6c387XmVFA="

    @Test
    fun everyPeerGetsKeepalive25AndTheInterfaceMtu1280() {
        // The config uses CRLF line endings and has three peers. One peer sets keepalive 60, and
        // the interface sets no MTU.
        val raw = "[Interface]\r\nPrivateKey = $key\r\nAddress = 10.8.0.2/32\r\n\r\n" +
            "[Peer]\r\nPublicKey = $key\r\nAllowedIPs = 10.0.0.0/8\r\nEndpoint = 127.0.0.1:51820\r\n\r\n" +
            "[Peer]\r\nPublicKey = $key\r\nPersistentKeepalive = 60\r\nAllowedIPs = 192.168.0.0/16\r\n\r\n" +
            "[Peer]\r\nPublicKey = $key\r\nAllowedIPs = 172.16.0.0/12\r\n"
        val config = Config.parse(BufferedReader(StringReader(call("optimizeWireGuardConfig", raw))))
        assertEquals(1280, config.getInterface().mtu.get())
        assertEquals(listOf(25, 25, 25), config.peers.map { it.persistentKeepalive.get() })

        // An existing MTU of 1420 is replaced by 1280 as well.
        val withMtu = call("optimizeWireGuardConfig", "[Interface]\nMTU = 1420\nPrivateKey = $key\n[Peer]\nPublicKey = $key\n")
        assertEquals(1280, Config.parse(BufferedReader(StringReader(withMtu))).getInterface().mtu.get())
    }

    @Test
    fun backendErrorsMapToTheirMessages() {
        val cases = mapOf(
            "Invalid private key and endpoint address" to R.string.wg_error_bad_key,
            "bad endpoint" to R.string.wg_error_endpoint,
            "DNS server unreachable" to R.string.wg_error_dns,
            "listen port in use" to R.string.wg_error_permission,
        )
        // The first text mentions both the key and the endpoint, yet it maps to the key message.
        for ((raw, res) in cases) assertEquals(raw, service.getString(res), call("mapErrorMessage", raw))
        // Text that matches no case becomes `status_connect_failed` followed by ": " and the raw
        // text.
        assertEquals("${service.getString(R.string.status_connect_failed)}: odd", call("mapErrorMessage", "odd"))
    }
}
