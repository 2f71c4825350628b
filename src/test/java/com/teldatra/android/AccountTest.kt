/*
 * Robolectric tests that drive MainActivity through the login flow against the local
 * AccountServer, which setUp starts before each test. Each test logs in through the real screen,
 * then checks the server screen, refresh, logout, protocol switching or server-card taps.
 * Robolectric only queues the service starts the app requests, so the tests pull them with
 * TestHost.nextStartedService, start VpnTunnelService themselves and wait on the main looper with
 * TestHost.idleUntil.
 */
package com.teldatra.android

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.android.material.card.MaterialCardView
import com.teldatra.android.host.AccountServer
import com.teldatra.android.vpn.VpnTunnelService
import com.teldatra.android.vpn.XrayBackend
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
class AccountTest {
    /**
     * Read fresh on each access from the same preferences file the app writes, so assertions see
     * the app's latest saves.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("vpnclient_android", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Frames are paused so the connected screen's repeating animation cannot keep idleUntil
        // from returning.
        TestHost.pauseFrames()
        AccountServer.start()
    }

    private fun loggedIn(): MainActivity {
        // Builds a fresh MainActivity and logs in through the UI with an account the local server
        // accepts.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.logIn(activity, "minh", "minh-pass-2026")
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Flipper child 0 is the login screen and child 1 the server screen, as the assertions below
     * use them.
     */
    private fun MainActivity.screen() = findViewById<ViewFlipper>(R.id.flipper).displayedChild

    @Test
    fun logInShowsTheServerScreenWithoutExpiredServers() {
        val activity = loggedIn()

        assertEquals(1, activity.screen())
        // The account has three packages. The assertions below check the first server, which is
        // selected.
        assertEquals("3", activity.text(R.id.badgePackageCount))
        assertEquals(activity.getString(R.string.packages_count, 3), activity.text(R.id.txtPackageCount))
        assertEquals(activity.getString(R.string.expiry_date, "31/01/2020"), activity.text(R.id.txtExpiry))
        assertEquals("Singapore", activity.text(R.id.txtSelectedServer))
        assertEquals("Gold", activity.text(R.id.txtSelectedServerPackage))
        assertEquals(activity.getString(R.string.status_short_loaded), activity.text(R.id.txtStatus))
        assertEquals(activity.getString(R.string.servers_updated), ShadowToast.getTextOfLatestToast())
        // Servers past their expiry are filtered out, so only these two remain, in the server's
        // order.
        assertEquals(listOf("Singapore", "Singapore 2"), activity.vlessServers.map { it.name })
    }

    @Test
    fun logInWithAnEmptyFieldOrAWrongPasswordStaysOnTheLoginScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Empty fields are caught before any request is made: only a toast appears, and the screen
        // does not change.
        activity.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(activity.getString(R.string.toast_enter_credentials), ShadowToast.getTextOfLatestToast())

        TestHost.logIn(activity, "minh", "wrong")
        assertEquals(0, activity.screen())
        // The hint shows the server's failure text unchanged.
        assertEquals("Sai tên đăng nhập hoặc mật khẩu", activity.text(R.id.txtLoginHint))
    }

    @Test
    fun refreshReloadsWithTheSavedCredentials() {
        val activity = loggedIn()
        // Cleared so the wait below ends only on the toast this refresh produces.
        ShadowToast.reset()

        activity.findViewById<View>(R.id.btnRefresh).performClick()
        TestHost.idleUntil("refreshed") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.servers_updated), ShadowToast.getTextOfLatestToast())
        // The refreshed result also carries the WireGuard list, which has two entries for this
        // account.
        assertEquals(2, activity.wireguardServers.size)
    }

    @Test
    fun logOutForgetsThePasswordAndShowsTheLoginScreen() {
        val activity = loggedIn()

        activity.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals(0, activity.screen())
        // Logout removes the stored password, so a restart has no saved credentials to reuse.
        assertNull(prefs.getString("password", null))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardPackageInfo).visibility)
    }

    @Test
    fun choosingAProtocolSavesItDropsTheConnectionAndSelectsItsServer() {
        // A null prepare result means VPN permission is already granted, so tapping power sends
        // the start intent at once.
        ShadowVpnService.setPrepareResult(null)
        val activity = loggedIn()
        activity.findViewById<View>(R.id.btnPower).performClick()
        // The queued CONNECT intent is delivered by hand to a new service instance.
        TestHost.startService(VpnTunnelService::class.java, TestHost.nextStartedService())
        TestHost.idleUntil("connected") { XrayBackend.isRunning() }

        // Switching to WireGuard saves the choice, asks the service to disconnect and selects that
        // protocol's first server.
        activity.findViewById<View>(R.id.rdoWireguard).performClick()
        assertEquals("WIREGUARD", prefs.getString("protocol", null))
        assertEquals("com.teldatra.android.action.DISCONNECT", TestHost.nextStartedService().action)
        assertEquals(activity.getString(R.string.status_short_disconnected), activity.text(R.id.txtStatus))
        assertEquals("Tokyo WG", activity.text(R.id.txtSelectedServer))

        activity.findViewById<View>(R.id.rdoVless).performClick()
        assertEquals("Singapore", activity.text(R.id.txtSelectedServer))
    }

    @Test
    fun theServerCardListsTheProtocolsServersAndATapReconnects() {
        ShadowVpnService.setPrepareResult(null)
        val activity = loggedIn()
        activity.findViewById<View>(R.id.btnPower).performClick()
        // Started with start id 1. The later intents go to this same instance with ids 2 and 3.
        val service = TestHost.startService(VpnTunnelService::class.java, TestHost.nextStartedService())
        TestHost.idleUntil("connected") {
            activity.text(R.id.txtStatus) == activity.getString(R.string.status_short_connected)
        }

        val cards = TestHost.openServerSheet(activity).findViewById<LinearLayout>(R.id.vlessContainer)
        assertEquals(2, cards.childCount)
        val first = cards.getChildAt(0) as MaterialCardView
        // The checked card marks the current selection.
        assertTrue(first.isChecked)
        assertEquals("Singapore", first.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("Gold", first.findViewById<TextView>(R.id.txtPackageBadge).text.toString())
        assertEquals(activity.getString(R.string.expiry_date, "31/12/2099"), first.findViewById<TextView>(R.id.txtExpiry).text.toString())

        // Tapping another server queues a DISCONNECT and then a CONNECT for that server.
        cards.getChildAt(1).performClick()
        assertEquals("Singapore 2", activity.text(R.id.txtSelectedServer))
        val disconnect = TestHost.nextStartedService()
        assertEquals("com.teldatra.android.action.DISCONNECT", disconnect.action)
        val reconnect = TestHost.nextStartedService()
        assertEquals("Singapore 2", reconnect.getStringExtra("extra_server_name"))
        // Both commands are delivered before the main looper runs. When the DISCONNECT's stop
        // check runs, lastStartId is already 3, so the service keeps running for the reconnect.
        service.get().onStartCommand(disconnect, 0, 2)
        service.get().onStartCommand(reconnect, 0, 3)
        TestHost.idleUntil("reconnected") {
            activity.text(R.id.txtStatus) == activity.getString(R.string.status_short_connected)
        }
    }
}
