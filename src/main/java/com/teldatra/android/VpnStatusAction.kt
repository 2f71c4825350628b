/*
 * Turns a VPN status intent into activity state and UI updates. The protocol is WIREGUARD only
 * when the extra is exactly that string; any other or missing value means VLESS. A missing status
 * does nothing, and an unrecognized one matches no branch. connectedProtocol gates each update:
 * connecting and connected are ignored while another protocol is connected, disconnected acts only
 * when something was connected, and failed always resets.
 */
package com.teldatra.android

import android.content.Intent
import android.widget.Toast
import com.teldatra.android.vpn.VpnSessionStore

internal class VpnStatusAction(
    private val intent: Intent,
    private val mainActivity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        val protocol = if (intent.getStringExtra("extra_protocol") == "WIREGUARD") {
            MainActivity.Protocol.WIREGUARD
        } else {
            MainActivity.Protocol.VLESS
        }
        val status = intent.getStringExtra("extra_status")
        if (status == null) return
        when (status) {
            "connecting" -> {
                // For example, with VLESS connected, a WIREGUARD connecting status is ignored.
                if (mainActivity.connectedProtocol != null && mainActivity.connectedProtocol != protocol) return
                mainActivity.isConnectingVpn = true
                // The duration timer stops while connecting; it restarts only on connected.
                mainActivity.stopConnectionDurationTimer()
                mainActivity.updateStatusPill(MainActivity.StatusTone.CONNECTING)
            }
            "connected" -> {
                if (mainActivity.connectedProtocol != null && mainActivity.connectedProtocol != protocol) return
                mainActivity.isConnectingVpn = false
                mainActivity.connectedProtocol = protocol
                mainActivity.updateStatusPill(MainActivity.StatusTone.CONNECTED)
                mainActivity.setConnectedUi(true)
                // WireGuard starts timing from the current clock, while VLESS takes its start time
                // from VpnSessionStore.
                val connectedAtMs = if (protocol == MainActivity.Protocol.WIREGUARD) {
                    System.currentTimeMillis()
                } else {
                    VpnSessionStore.ensureConnectedAt(mainActivity)
                }
                mainActivity.startConnectionDurationTimer(connectedAtMs)
                Toast.makeText(
                    mainActivity,
                    mainActivity.getString(R.string.vpn_background_hint),
                    Toast.LENGTH_LONG
                ).show()
            }
            "disconnected" -> {
                mainActivity.isConnectingVpn = false
                // With nothing connected, a disconnect only clears the connecting flag and leaves
                // the pill and UI as they are.
                if (mainActivity.connectedProtocol != null) {
                    mainActivity.updateStatusPill(MainActivity.StatusTone.DISCONNECTED)
                    mainActivity.setConnectedUi(false)
                    mainActivity.stopConnectionDurationTimer()
                    mainActivity.connectedKey = null
                    mainActivity.connectedProtocol = null
                    mainActivity.updateEmptyState()
                }
            }
            "failed" -> {
                // Unlike connected, failed does not check the protocol, and unlike disconnected,
                // it does not refresh the empty state but shows a toast with the given message or
                // a default one.
                mainActivity.isConnectingVpn = false
                val msg = intent.getStringExtra("extra_message")
                mainActivity.updateStatusPill(MainActivity.StatusTone.FAILED)
                mainActivity.setConnectedUi(false)
                mainActivity.stopConnectionDurationTimer()
                mainActivity.connectedKey = null
                mainActivity.connectedProtocol = null
                Toast.makeText(
                    mainActivity,
                    msg ?: mainActivity.getString(R.string.status_connect_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
