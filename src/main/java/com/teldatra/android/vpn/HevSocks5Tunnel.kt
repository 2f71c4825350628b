package com.teldatra.android.vpn

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import com.belvetec.ang.service.TProxyService
import java.io.File

/**
 * Socket-level TUN engine backed by **libhev-socks5-tunnel**.
 *
 * tun2socks reads IP packets from the TUN FD and forwards them as SOCKS5
 * traffic to the local SOCKS inbound on [SOCKS_PORT] on loopback.
 */
object HevSocks5Tunnel {

    private const val TAG = "HevSocks5Tunnel"

    /** Local SOCKS inbound port that tun2socks forwards to. */
    const val SOCKS_PORT = 10808

    private const val LOOPBACK = "127.0.0.1"

    /** IPv4 address written into the tunnel section of the config. */
    const val TUN_IPV4_CLIENT = "172.19.0.1"

    /**
     * Read by isRunning from threads other than the one calling start or stop.
     */
    @Volatile
    private var running = false

    val isAvailable: Boolean
        get() = TProxyService.ensureLibrary()

    val isRunning: Boolean
        get() = running

    fun start(context: Context, vpnInterface: ParcelFileDescriptor, mtu: Int): Boolean {
        if (!isAvailable) {
            Log.e(TAG, "libhev-socks5-tunnel not available")
            return false
        }
        // Any tunnel already running is stopped first, so a second start replaces it instead of
        // running two.
        stop()

        try {
            val configFile = File(context.filesDir, "hev-socks5-tunnel.yaml")
            configFile.writeText(buildConfig(mtu))
            // Only the raw fd number is passed, so vpnInterface must stay open while the tunnel
            // runs.
            val ok = TProxyService.start(configFile.absolutePath, vpnInterface.fd)
            if (!ok) {
                running = false
                return false
            }
            running = true
            Log.i(TAG, "tun2socks started (mtu=$mtu, socks=$LOOPBACK:$SOCKS_PORT)")
            return true
        } catch (t: Throwable) {
            Log.e(TAG, "tun2socks start failed", t)
            running = false
            return false
        }
    }

    fun stop() {
        TProxyService.stop()
        running = false
    }

    private fun buildConfig(mtu: Int): String {
        return buildString {
            appendLine("tunnel:")
            appendLine("  mtu: $mtu")
            appendLine("  ipv4: $TUN_IPV4_CLIENT")
            appendLine("socks5:")
            appendLine("  port: $SOCKS_PORT")
            appendLine("  address: $LOOPBACK")
            appendLine("  udp: 'udp'")
            appendLine("misc:")
            // Timeouts in milliseconds: 300000 is 5 minutes for TCP, 60000 is 1 minute for UDP.
            appendLine("  tcp-read-write-timeout: 300000")
            appendLine("  udp-read-write-timeout: 60000")
            appendLine("  log-level: warn")
        }
    }
}
