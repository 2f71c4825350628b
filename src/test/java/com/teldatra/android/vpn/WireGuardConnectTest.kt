package com.teldatra.android.vpn

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.teldatra.android.MainActivity
import com.teldatra.android.R
import com.teldatra.android.TestHost
import com.teldatra.android.api.ServerItem
import com.teldatra.android.host.AccountServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class WireGuardConnectTest {
    /**
     * This is a getter, so every read goes to the current application's preferences.
     */
    private val wgPrefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("wg_service_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        TestHost.pauseFrames()
        // The server must be up before `logIn`. It starts only once per JVM.
        AccountServer.start()
        ShadowVpnService.setPrepareResult(null)
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.txtStatus).text.toString()

    private fun wireGuardSelected(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // These credentials must match an account in the accounts file.
        TestHost.logIn(activity, "minh", "minh-pass-2026")
        activity.findViewById<View>(R.id.rdoWireguard).performClick()
        return activity
    }

    private fun MainActivity.awaitStatus(res: Int) = TestHost.idleUntil(getString(res)) {
        // Services are delivered inside the loop, so a service start caused by an earlier one is
        // also run before the next check.
        TestHost.deliverStartedServices()
        status() == getString(res)
    }

    @Test
    fun powerButtonConnectsThenDisconnects() {
        val activity = wireGuardSelected()

        activity.findViewById<View>(R.id.btnPower).performClick()
        activity.awaitStatus(R.string.status_short_connected)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.txtConnectionDuration).visibility)
        // The saved config carries the endpoint of the account's WireGuard server.
        assertTrue(wgPrefs.getString("saved_config", "")!!.contains("Endpoint = 127.0.0.1:51820"))

        activity.findViewById<View>(R.id.btnPower).performClick()
        TestHost.idleUntil("saved config gone") {
            TestHost.deliverStartedServices()
            wgPrefs.getString("saved_config", null) == null
        }
        assertEquals(activity.getString(R.string.status_short_disconnected), activity.status())
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A fresh screen after a disconnect shows no connected protocol.
        assertNull(reopened.connectedProtocol)
        assertEquals(View.GONE, reopened.findViewById<View>(R.id.txtConnectionDuration).visibility)
    }

    @Test
    fun comingBackShowsTheTunnelAndAStickyRestartResumesIt() {
        val activity = wireGuardSelected()
        // This clicks child 1 of the WireGuard list, the row that the reopened screen later names
        // "Osaka WG".
        TestHost.openServerSheet(activity).findViewById<LinearLayout>(R.id.wireguardContainer).getChildAt(1).performClick()
        activity.findViewById<View>(R.id.btnPower).performClick()
        activity.awaitStatus(R.string.status_short_connected)

        // A reopened screen, once its start-up refresh has answered, shows the tunnel and its server.
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The refresh button is enabled again once the start-up refresh has answered.
        TestHost.idleUntil("refresh answer") { reopened.findViewById<View>(R.id.btnRefresh).isEnabled }
        assertEquals(reopened.getString(R.string.status_short_connected), reopened.status())
        assertEquals("Osaka WG", reopened.findViewById<TextView>(R.id.txtSelectedServer).text.toString())
        assertEquals(View.VISIBLE, reopened.findViewById<View>(R.id.txtConnectionDuration).visibility)

        // The process dies with the tunnel up; the system restarts the sticky service with no intent.
        val restarted = Robolectric.buildService(WireGuardService::class.java).create().get()
        restarted.onStartCommand(null, 0, 1)
        reopened.awaitStatus(R.string.status_short_connected)
        // After the restart, the saved config is still present.
        assertTrue(wgPrefs.getString("saved_config", null) != null)
    }

    @Test
    fun aBadKeyFailsWithItsMessage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.signIn(activity, wireguard = listOf(ServerItem("Broken WG",
            "[Interface]\nPrivateKey = not-a-key\nAddress = 10.8.0.2/32\n\n[Peer]\nPublicKey = BQi4+VoplQCDRpVYbDj5xZfeDCjabyGUs6c387XmVFA=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n")))
        activity.findViewById<View>(R.id.rdoWireguard).performClick()

        activity.findViewById<View>(R.id.btnPower).performClick()
        activity.awaitStatus(R.string.status_short_failed)
        assertEquals(activity.getString(R.string.wg_error_bad_config), ShadowToast.getTextOfLatestToast())
        assertNull(wgPrefs.getString("saved_config", null))
    }
}
