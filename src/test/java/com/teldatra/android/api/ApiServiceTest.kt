/*
 * Calls ApiService.login against the local AccountServer, started before each test, and checks how
 * the answers are parsed. The tests cover packages attached to servers by name, top-level values
 * filled in from the first package, single objects and JSON strings accepted in place of arrays,
 * and failures that carry the server's message.
 */
package com.teldatra.android.api

import com.teldatra.android.host.AccountServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    @Before
    fun serverRuns() = AccountServer.start()

    @Test
    fun arraysGiveEachServerItsPackageByName() {
        val result = ApiService.login("minh", "minh-pass-2026")
        assertTrue(result.success)
        assertEquals(101, result.userId)
        assertEquals(listOf("Gold", "Silver", "Trial"), result.packages.map { it.packageName })
        // No top-level values: the first package supplies them.
        assertEquals("2099-12-31", result.expiryDate)
        assertEquals("Gold", result.packageName)
        // Each WireGuard server picks up its package's name and expiry, and its config text keeps
        // its line breaks.
        val tokyo = result.wireguardServers.first { it.name == "Tokyo WG" }
        assertEquals("Silver", tokyo.packageName)
        assertEquals("2098-06-30", tokyo.expiryDate)
        assertTrue(tokyo.config.startsWith("[Interface]\nPrivateKey"))
        val osaka = result.wireguardServers.first { it.name == "Osaka WG" }
        // A server that no package names gets null for the package and an empty expiry rather than
        // null.
        assertNull(osaka.packageName)
        assertEquals("", osaka.expiryDate)
    }

    @Test
    fun singleObjectsAndJsonStringsParseAndIncompleteEntriesDrop() {
        // This account's answer uses single objects and JSON-encoded strings. Entries with missing
        // fields are dropped, leaving one server of each kind.
        val result = ApiService.login("lan", "lan-pass-2026")
        assertTrue(result.success)
        assertEquals(listOf("Premium"), result.packages.map { it.packageName })
        // The top-level expiry is kept with its time part, while the VLESS server's expiry below
        // carries only the date.
        assertEquals("2099-01-15 12:00:00", result.expiryDate)
        val vless = result.vlessServers.single()
        assertEquals("SG Premium 1", vless.name)
        // "sg premium" matches inside "SG Premium 1", whatever the case.
        assertEquals("Premium", vless.packageName)
        assertEquals("2099-01-15", vless.expiryDate)
        // A server's own expiry wins over its package's.
        assertEquals("2099-03-01", result.wireguardServers.single().expiryDate)
    }

    @Test
    fun aWrongPasswordOrUnknownUserFailsWithTheServersMessage() {
        // A wrong password for a known user and an unknown user give the same failure, with empty
        // server and package lists.
        for ((user, password) in listOf("lan" to "minh-pass-2026", "nobody" to "x")) {
            val result = ApiService.login(user, password)
            assertFalse(result.success)
            assertEquals("Sai tên đăng nhập hoặc mật khẩu", result.message)
            assertTrue(result.vlessServers.isEmpty() && result.packages.isEmpty())
        }
    }
}
