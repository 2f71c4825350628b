/*
 * Feeds LoginResult values straight into FetchServersCallback, with no server involved, and checks
 * what MainActivity keeps: which servers survive the expiry filter, how the selection follows a
 * changed config, and what a failed result clears. Each test gets a fresh activity from the
 * @Before method.
 */
package com.teldatra.android

import android.view.View
import android.widget.TextView
import com.teldatra.android.api.LoginResult
import com.teldatra.android.api.PackageInfo
import com.teldatra.android.api.ServerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FetchServersCallbackTest {
    private lateinit var activity: MainActivity

    @Before
    fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Builds a successful result with the given VLESS servers and packages and no WireGuard
     * servers.
     */
    private fun answer(vless: List<ServerItem>, packages: List<PackageInfo> = emptyList()) =
        LoginResult(true, null, 7, "u", vless, emptyList(), null, null, packages)

    @Test
    fun serversPastTheirExpiryAreDroppedWhateverTheDateForm() {
        // Four expired entries use different date forms. The entry with an unreadable expiry and
        // the entry with none both count as not expired.
        val servers = listOf(
            ServerItem("past-seconds", "c1", expiryDate = "2020-01-01 10:00:00"),
            ServerItem("past-iso", "c2", expiryDate = "2020-01-01T10:00:00"),
            ServerItem("past-minutes", "c3", expiryDate = "2020-01-01 10:00"),
            ServerItem("past-day", "c4", expiryDate = "2020-01-01"),
            ServerItem("future", "c5", expiryDate = "2099-01-01"),
            ServerItem("unreadable", "c6", expiryDate = "soon"),
            ServerItem("none", "c7"),
        )
        FetchServersCallback(activity, answer(servers), false).invoke()
        // The surviving servers keep their input order.
        assertEquals(listOf("future", "unreadable", "none"), activity.vlessServers.map { it.name })
    }

    @Test
    fun aSelectionWhoseConfigChangedIsReplaced() {
        // The first result selects A. The second brings A back under the same name with a new
        // config, and the selection takes the new config instead of keeping the old one.
        FetchServersCallback(activity, answer(listOf(ServerItem("A", "old"), ServerItem("B", "b"))), false).invoke()
        assertEquals("old", activity.currentSelectedServer?.config)

        FetchServersCallback(activity, answer(listOf(ServerItem("A", "new"), ServerItem("B", "b"))), false).invoke()
        assertEquals("new", activity.currentSelectedServer?.config)
    }

    @Test
    fun aFailureClearsTheAccountAndShowsTheMessage() {
        FetchServersCallback(activity, answer(listOf(ServerItem("A", "a")), listOf(PackageInfo("Gold", "A", "2099-01-01"))), false).invoke()
        // The test moves to the login screen itself before delivering the failure.
        activity.flipper.displayedChild = 0

        val failure = LoginResult(false, "Tài khoản bị khóa", null, null, emptyList(), emptyList(), null, null, emptyList())
        FetchServersCallback(activity, failure, false).invoke()
        assertEquals("Tài khoản bị khóa", activity.findViewById<TextView>(R.id.txtLoginHint).text.toString())
        // A failure also forgets the user id and hides the package card.
        assertNull(activity.currentUserId)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardPackageInfo).visibility)
    }
}
