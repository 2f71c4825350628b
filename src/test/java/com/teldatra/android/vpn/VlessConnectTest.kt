/*
 * Robolectric tests of the VLESS connect path, from MainActivity's power button to
 * VpnTunnelService. Robolectric records started services instead of running them, so each click's
 * intent is taken with `TestHost.nextStartedService` and handed to the service by the test. The
 * test then polls with `TestHost.idleUntil` until the status text, VpnSessionStore, XrayBackend
 * and HevSocks5Tunnel reach the expected state. The cases cover connect and disconnect, a reopened
 * screen, a sticky restart, revoked consent, and three failure messages.
 */
package com.teldatra.android.vpn

import android.content.Intent
import android.widget.TextView
import android.view.View
import com.teldatra.android.MainActivity
import com.teldatra.android.R
import com.teldatra.android.TestHost
import com.teldatra.android.api.ServerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VlessConnectTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The reality URI carries pbk, sid, sni, fp and flow, so it passes the parser's checks. The
     * server address is 127.0.0.1.
     */
    private val reality = "vless://0b6a3c5e-1d2f-4a5b-8c7d-9e0f1a2b3c4d@127.0.0.1:8443" +
        "?type=tcp&security=reality&pbk=SbVKOEMjK0sIlbwg4akyBg5mL5KZwwB-ed4eEE7YnRc&sid=6ba85179e30d4fc2" +
        "&sni=www.example.com&fp=chrome&flow=xtls-rprx-vision#Test"

    @Before
    fun consentGiven() {
        TestHost.pauseFrames()
        // A null prepare result means VpnService.prepare reports consent as already given, so no
        // consent activity is needed.
        ShadowVpnService.setPrepareResult(null)
    }

    private fun openWithServer(config: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.signIn(activity, vless = listOf(ServerItem("VLESS 1", config, "Gold", "2099-12-31")))
        return activity
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.txtStatus).text.toString()

    @Test
    fun powerButtonConnectsThenDisconnects() {
        val activity = openWithServer(reality)

        activity.findViewById<View>(R.id.btnPower).performClick()
        // The service is built from the intent that the first click started.
        val service = TestHost.startService(VpnTunnelService::class.java, TestHost.nextStartedService())
        TestHost.idleUntil("connected") { activity.status() == activity.getString(R.string.status_short_connected) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.txtConnectionDuration).visibility)
        assertTrue(VpnSessionStore.isConnected(app))
        assertTrue(XrayBackend.isRunning())
        assertTrue(HevSocks5Tunnel.isRunning)

        activity.findViewById<View>(R.id.btnPower).performClick()
        // The second click's intent is delivered, with startId 2, to the same running service so
        // that it stops the tunnel it started.
        service.get().onStartCommand(TestHost.nextStartedService(), 0, 2)
        TestHost.idleUntil("core stopped") { !XrayBackend.isRunning() && !HevSocks5Tunnel.isRunning }
        assertEquals(activity.getString(R.string.status_short_disconnected), activity.status())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txtConnectionDuration).visibility)
        assertFalse(VpnSessionStore.isSessionActive(app))
    }

    @Test
    fun comingBackRestoresTheSessionAndAStickyRestartResumesIt() {
        val activity = openWithServer(reality)
        activity.findViewById<View>(R.id.btnPower).performClick()
        val first = TestHost.startService(VpnTunnelService::class.java, TestHost.nextStartedService())
        TestHost.idleUntil("connected") { VpnSessionStore.isConnected(app) && XrayBackend.isRunning() }

        // A fresh activity, with no clicks, must show the running session from stored state.
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(reopened.getString(R.string.status_short_connected), reopened.status())
        assertEquals(View.VISIBLE, reopened.findViewById<View>(R.id.txtConnectionDuration).visibility)

        // The process dies; the system restarts the sticky service with no intent.
        first.destroy()
        TestHost.idleUntil("core stopped") { !XrayBackend.isRunning() }
        // A null intent is how the system restarts a sticky service, so the service has to resume
        // from stored state.
        Robolectric.buildService(VpnTunnelService::class.java).create().get().onStartCommand(null, 0, 1)
        TestHost.idleUntil("resumed") { VpnSessionStore.isConnected(app) && XrayBackend.isRunning() }
    }

    @Test
    fun revokedConsentStopsTheTunnel() {
        val activity = openWithServer(reality)
        activity.findViewById<View>(R.id.btnPower).performClick()
        val service = TestHost.startService(VpnTunnelService::class.java, TestHost.nextStartedService())
        TestHost.idleUntil("connected") { XrayBackend.isRunning() }

        // `onRevoke` is the callback the system makes when VPN permission is withdrawn.
        service.get().onRevoke()
        TestHost.idleUntil("disconnected") { activity.status() == activity.getString(R.string.status_short_disconnected) }
        assertFalse(XrayBackend.isRunning())
        assertFalse(VpnSessionStore.isSessionActive(app))
    }

    @Test
    fun eachFailureReportsItsMessage() {
        // The two failures are unparseable text, which gives the invalid-config message, and
        // reality without pbk, which gives the missing-reality message.
        val cases = mapOf(
            "not a vless config" to R.string.vpn_error_invalid_config,
            "vless://0b6a3c5e-1d2f-4a5b-8c7d-9e0f1a2b3c4d@127.0.0.1:8443?security=reality" to R.string.vpn_error_missing_reality,
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((config, message) in cases) {
            // The same activity is reused, and each sign-in replaces the VLESS server list before
            // the next click.
            TestHost.signIn(activity, vless = listOf(ServerItem("VLESS 1", config)))
            activity.findViewById<View>(R.id.btnPower).performClick()
            TestHost.startService(VpnTunnelService::class.java, TestHost.nextStartedService())
            TestHost.idleUntil("failed") { activity.status() == activity.getString(R.string.status_short_failed) }
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
            assertFalse(VpnSessionStore.isSessionActive(app))
        }
        // A WireGuard session handed to the VLESS service.
        TestHost.startService(VpnTunnelService::class.java, Intent(app, VpnTunnelService::class.java)
            .setAction("com.teldatra.android.action.CONNECT").putExtra("extra_protocol", "WIREGUARD"))
        TestHost.idleUntil("failed") {
            ShadowToast.getTextOfLatestToast() == app.getString(R.string.vpn_error_wireguard_in_service)
        }
    }
}
