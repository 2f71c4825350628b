/*
 * Runs as a no-argument function that first clears the loading state, then takes one of two paths
 * on result.success. The failure path nulls or empties the user fields and refreshes package info.
 * The success path copies the user fields, keeps only non-expired servers, and drops a selection
 * that is no longer listed. It then refreshes the server list, package info, status pill and empty
 * state in that order. All the state it uses lives on MainActivity, which it reads and writes
 * directly.
 */
package com.teldatra.android

import android.util.Log
import android.widget.Toast
import com.teldatra.android.api.LoginResult
import com.teldatra.android.vpn.VpnSessionStore

/**
 * Applies a login result to the activity: on failure clears the user state,
 * on success caches the non-expired server lists, updates the server list,
 * package info and status UI, and shows a toast when [showToast] is set.
 */
internal class FetchServersCallback(
    private val mainActivity: MainActivity,
    private val result: LoginResult,
    private val showToast: Boolean,
) : () -> Unit {

    override fun invoke() {
        mainActivity.setLoading(false)
        if (!result.success) {
            mainActivity.updateStatusPill(MainActivity.StatusTone.FAILED)
            // The login hint is updated only while the flipper shows the login screen.
            if (mainActivity.flipper.displayedChild == MainActivity.CHILD_LOGIN) {
                mainActivity.txtLoginHint.text =
                    result.message ?: mainActivity.getString(R.string.login_failed)
                // The login button saved these credentials before the check; unverified, they go.
                mainActivity.prefs.edit().remove("password").apply()
            }
            if (showToast) {
                Toast.makeText(
                    mainActivity,
                    result.message ?: mainActivity.getString(R.string.login_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
            // Cleared before updatePackageInfoUi below, so the package view redraws from the empty
            // state.
            mainActivity.userPackages = emptyList()
            mainActivity.currentExpiry = null
            mainActivity.currentPackageName = null
            mainActivity.currentUserId = null
            mainActivity.currentUsername = null
            mainActivity.updatePackageInfoUi()
            return
        }

        // The user fields are assigned before the servers are filtered, so isServerExpired and the
        // log line below see this login's values.
        mainActivity.currentUserId = result.userId
        mainActivity.currentUsername = result.username
        mainActivity.currentExpiry = result.expiryDate
        mainActivity.currentPackageName = result.packageName
        mainActivity.userPackages = result.packages

        Log.d(
            "MainActivity",
            "User logged in: id=${mainActivity.currentUserId} username=${mainActivity.currentUsername} packages=${mainActivity.userPackages.size} expiry=${mainActivity.currentExpiry}"
        )

        mainActivity.vlessServers = result.vlessServers.filter { !mainActivity.isServerExpired(it) }
        mainActivity.wireguardServers = result.wireguardServers.filter { !mainActivity.isServerExpired(it) }

        // Counts the servers removed by the two filters; for example, 5 VLESS and 3 WireGuard
        // received, with 4 and 3 kept, gives dropped = 1.
        val dropped =
            (result.vlessServers.size + result.wireguardServers.size) -
                (mainActivity.vlessServers.size + mainActivity.wireguardServers.size)
        if (dropped > 0) {
            Log.w("MainActivity", "Dropped $dropped server(s) of expired/cancelled plans")
        }

        val allKnown = mainActivity.vlessServers + mainActivity.wireguardServers
        val sel = mainActivity.currentSelectedServer
        if (sel != null) {
            // A server counts as the same only if both its name and config match, so a server
            // whose name is unchanged but whose config changed clears the selection.
            val stillValid = allKnown.any { it.name == sel.name && it.config == sel.config }
            if (!stillValid) {
                Log.d("MainActivity", "Clearing stale selected server: ${sel.name}")
                mainActivity.updateSelectedServer(null)
            }
        }

        // Runs after the stale check, so a selection that survives to this point has passed it.
        mainActivity.restoreSelectedServer()
        mainActivity.showServers()
        mainActivity.updatePackageInfoUi()

        // An active or connecting VPN takes priority when choosing the pill; the package check
        // decides between FAILED and LOADED only when neither applies.
        if (mainActivity.getCurrentActiveProtocol() != null || VpnSessionStore.isConnecting(mainActivity)) {
            mainActivity.restoreVpnUiFromSession()
        } else if (!mainActivity.hasAnyServicePackage()) {
            mainActivity.updateStatusPill(MainActivity.StatusTone.FAILED)
        } else {
            mainActivity.updateStatusPill(MainActivity.StatusTone.LOADED)
        }

        mainActivity.updateEmptyState()
        // Reapplies the current selection, which the steps above may have cleared or restored.
        mainActivity.updateSelectedServer(mainActivity.currentSelectedServer)

        if (showToast) {
            // With no service package, the toast warns about that instead of confirming the
            // update.
            if (!mainActivity.hasAnyServicePackage()) {
                Toast.makeText(
                    mainActivity,
                    mainActivity.getString(R.string.no_service_package),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    mainActivity,
                    mainActivity.getString(R.string.servers_updated),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
