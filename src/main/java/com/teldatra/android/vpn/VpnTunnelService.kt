/*
 * Runs a VLESS connection as an Android VPN: onStartCommand turns CONNECT and DISCONNECT intents,
 * or a restart that carries none, into work queued on one executor thread, while notifications,
 * status broadcasts and stopping stay on the main thread. A connect parses the profile, builds the
 * core's JSON config, opens the TUN interface, starts the core and then the SOCKS tunnel on that
 * interface, and records the outcome in VpnSessionStore. Each outcome is broadcast with the
 * generation number that the CONNECT intent carried. The service stops itself only if no newer
 * start command arrived after the one being finished, so a DISCONNECT followed at once by a
 * CONNECT keeps it running.
 */
package com.teldatra.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.teldatra.android.MainActivity
import com.teldatra.android.R
import com.teldatra.android.vless.VlessProfile
import com.teldatra.android.vless.VlessUriParser
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * VLESS VpnService: Xray core (SOCKS inbound on loopback) + tun2socks on the TUN device.
 * MainActivity and VpnSessionStore.getReconnectIntent drive it with CONNECT / DISCONNECT.
 */
class VpnTunnelService : VpnService() {

    companion object {
        const val TAG               = "VpnTunnelService"
        const val ACTION_CONNECT    = "com.teldatra.android.action.CONNECT"
        const val ACTION_DISCONNECT = "com.teldatra.android.action.DISCONNECT"
        private const val NOTIF_ID   = 2002
        private const val CHANNEL_ID = "vless_vpn_channel"
        /**
         * One MTU value is given both to the TUN builder and to the SOCKS tunnel, so the two agree
         * on packet size.
         */
        private const val MTU        = 1500

        /**
         * These values go out as extra_status: connecting from onStartCommand, connected from
         * runConnect, failed from fail, and disconnected from stopVpn and onDestroy.
         */
        const val STATUS_CONNECTING   = "connecting"
        const val STATUS_CONNECTED    = "connected"
        const val STATUS_DISCONNECTED = "disconnected"
        const val STATUS_FAILED       = "failed"

        /** Xray JSON config: SOCKS inbound for tun2socks, the VLESS outbound with its stream settings. */
        internal fun buildXrayConfig(profile: VlessProfile): String {
            // Network and security decide which settings objects get written below. A network
            // other than ws, grpc, httpupgrade or xhttp adds none, and a security other than tls
            // or reality adds none, so only the two plain fields remain.
            val security = profile.effectiveSecurity()
            val network = profile.effectiveNetwork()
            val user = JSONObject()
                .put("id", profile.uuid)
                .put("encryption", profile.effectiveEncryption())
            // flow is written only when the profile yields one; with null the key is left out.
            profile.effectiveFlow()?.let { user.put("flow", it) }

            val stream = JSONObject().put("network", network).put("security", security)
            // Xray expects an absolute path; the URI form may give it without the leading slash.
            val path = profile.path?.let { if (it.startsWith("/")) it else "/$it" } ?: "/"
            // A blank or missing host header becomes an empty string. ws then sends no Host
            // header, while httpupgrade and xhttp still write the host key with an empty value.
            val hostHeader = profile.hostHeader?.trim().orEmpty()
            when (network) {
                "ws" -> stream.put("wsSettings", JSONObject().put("path", path).apply {
                    if (hostHeader.isNotEmpty()) put("headers", JSONObject().put("Host", hostHeader))
                })
                "grpc" -> stream.put("grpcSettings", JSONObject()
                    .put("serviceName", profile.serviceName.orEmpty())
                    .put("multiMode", profile.effectiveGrpcMultiMode()))
                "httpupgrade" -> stream.put("httpupgradeSettings", JSONObject().put("path", path).put("host", hostHeader))
                "xhttp" -> stream.put("xhttpSettings", JSONObject().put("path", path).put("host", hostHeader))
            }
            // tls adds alpn only when the profile gives a list. reality takes its public key from
            // pbk, which runConnect has already required to be non-blank.
            when (security) {
                "tls" -> stream.put("tlsSettings", JSONObject()
                    .put("serverName", profile.effectiveServerName())
                    .put("fingerprint", profile.effectiveFingerprint())
                    .put("allowInsecure", profile.allowInsecure)
                    .apply { profile.effectiveAlpnList()?.let { put("alpn", JSONArray(it)) } })
                "reality" -> stream.put("realitySettings", JSONObject()
                    .put("serverName", profile.effectiveServerName())
                    .put("fingerprint", profile.effectiveFingerprint())
                    .put("publicKey", profile.pbk.orEmpty())
                    .put("shortId", profile.effectiveShortId())
                    .put("spiderX", profile.spx.orEmpty()))
            }

            // The inbound listens only on loopback, at the port constant HevSocks5Tunnel defines,
            // with no authentication and with UDP enabled.
            val inbound = JSONObject()
                .put("tag", "socks")
                .put("listen", "127.0.0.1")
                .put("port", HevSocks5Tunnel.SOCKS_PORT)
                .put("protocol", "socks")
                .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            // One server entry with one user is written; the profile's host and port are the
            // address the core dials.
            val outbound = JSONObject()
                .put("tag", "proxy")
                .put("protocol", "vless")
                .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject()
                    .put("address", profile.host)
                    .put("port", profile.port)
                    .put("users", JSONArray().put(user)))))
                .put("streamSettings", stream)
            // No routing section is written. The proxy outbound is listed before the direct
            // freedom outbound, and the log level is set to warning.
            return JSONObject()
                .put("log", JSONObject().put("loglevel", "warning"))
                .put("inbounds", JSONArray().put(inbound))
                .put("outbounds", JSONArray().put(outbound).put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
                .toString()
        }
    }

    /**
     * Used to hop from the executor back to the main thread for broadcasts, notification updates
     * and stopping.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // Connects and teardowns run in order on one thread, so a DISCONNECT never overtakes a CONNECT.
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set only after establish succeeds, so a connect that fails before that point leaves teardown
     * nothing to close.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Generation of the latest CONNECT, starting at -1. DISCONNECT, revoke and destroy report with
     * whatever value it holds at that moment.
     */
    private var generation = -1
    /**
     * Start id of the most recent command. stopIfLatest compares against it so that finishing an
     * older command does not stop a service that a newer one still needs.
     */
    private var lastStartId = 0
    /**
     * Tracks startForeground, so ensureForeground only updates the text on repeat calls and
     * leaveForeground acts at most once.
     */
    private var isInForeground = false

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the first notification built with CHANNEL_ID is posted.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before dispatch, so work queued by earlier commands sees this id as the latest.
        lastStartId = startId
        // A sticky restart (null intent) or the system's always-on start resumes the stored session.
        val start = if (intent == null || intent.action == SERVICE_INTERFACE) {
            // This can be null when nothing is stored; the when below then falls through to
            // stopSelf.
            VpnSessionStore.getReconnectIntent(this)
        } else {
            intent
        }
        when (start?.action) {
            ACTION_CONNECT -> {
                // A missing extra yields -1. gen copies the value so that queued work reports this
                // CONNECT's generation even if a later CONNECT changes the field.
                generation = start.getIntExtra("extra_generation", -1)
                val gen = generation
                val protocol = start.getStringExtra("extra_protocol") ?: "VLESS"
                val config = start.getStringExtra("extra_config").orEmpty()
                val serverName = start.getStringExtra("extra_server_name").orEmpty()
                // The service is promoted to the foreground on the main thread before any work is
                // queued, on both the WireGuard path and the VLESS path.
                ensureForeground(getString(R.string.status_connecting))
                if (protocol == "WIREGUARD") {
                    // WireGuard is refused here. The failure still goes through the executor, so
                    // it is ordered after any earlier queued work.
                    executor.execute { fail(R.string.vpn_error_wireguard_in_service, gen, startId) }
                    return START_NOT_STICKY
                }
                // The session is stored as connecting before the work starts, so a sticky restart
                // has a session to resume.
                VpnSessionStore.saveConnecting(this, "VLESS", config, serverName)
                notifyStatus(STATUS_CONNECTING, gen, null)
                executor.execute { runConnect(config, serverName, gen, startId) }
                // Sticky, so the system may restart the service with a null intent, which the
                // branch above turns back into a connect.
                return START_STICKY
            }
            ACTION_DISCONNECT -> {
                // Cleared here, before any later CONNECT records its own session.
                VpnSessionStore.clear(this)
                // Reports with the generation of the last CONNECT this instance received.
                stopVpn(generation, startId)
            }
            else -> stopSelf(startId)
        }
        // DISCONNECT and unknown or missing actions are not sticky, so the system does not restart
        // the service for them.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked")
        VpnSessionStore.clear(this)
        // Revocation is handled like a DISCONNECT. No command carries a start id here, so the last
        // one is used.
        stopVpn(generation, lastStartId)
        super.onRevoke()
    }

    override fun onDestroy() {
        // Teardown is queued, not run here, so it follows any connect still on the executor.
        // shutdown lets queued tasks finish but accepts no new ones.
        executor.execute { teardown() }
        executor.shutdown()
        leaveForeground()
        notifyStatus(STATUS_DISCONNECTED, generation, null)
        super.onDestroy()
    }

    /** Runs on the executor. */
    private fun runConnect(configText: String, serverName: String, gen: Int, startId: Int) {
        // A new CONNECT replaces whatever connection is running.
        teardown()
        // An unparseable config ends in fail, which still runs teardown and reports the failure
        // with this generation.
        val profile = VlessUriParser.parse(configText)
            ?: return fail(R.string.vpn_error_invalid_config, gen, startId)
        if (profile.effectiveSecurity() == "reality" && profile.pbk.isNullOrBlank()) {
            return fail(R.string.vpn_error_missing_reality, gen, startId)
        }
        // The core library is checked before the TUN is opened, so a missing library leaves no
        // interface to close.
        if (!XrayBackend.hasLibrary()) return fail(R.string.vpn_error_core_missing, gen, startId)
        val xrayConfig = buildXrayConfig(profile)

        val tun = try {
            Builder()
                .setSession(serverName)
                .setMtu(MTU)
                .addAddress(HevSocks5Tunnel.TUN_IPV4_CLIENT, 30)
                .addRoute("0.0.0.0", 0)
                // The app's own traffic (the core's connection to the server) bypasses the tunnel.
                .addDisallowedApplication(packageName)
                .establish()
        } catch (t: Throwable) {
            Log.e(TAG, "TUN establish failed", t)
            null
        } ?: return fail(R.string.vpn_error_tun, gen, startId)
        // Stored before the starts below, so fail's teardown closes the interface if either of
        // them fails.
        vpnInterface = tun

        // The core starts first because the tunnel forwards into the core's SOCKS inbound.
        if (!XrayBackend.start(this, xrayConfig, tun.fd, profile.host, profile.port)) {
            return fail(R.string.vpn_error_core_start, gen, startId)
        }
        if (!HevSocks5Tunnel.start(this, tun, MTU)) {
            return fail(R.string.vpn_error_tun2socks, gen, startId)
        }
        // Connected is recorded only after both parts have started. The broadcast and the text
        // update go through the main thread.
        VpnSessionStore.saveConnected(this)
        mainHandler.post {
            notifyStatus(STATUS_CONNECTED, gen, null)
            updateNotificationText(getString(R.string.status_connected))
        }
    }

    /** Runs on the executor: stops what started, records the failure and reports it. */
    private fun fail(messageRes: Int, gen: Int, startId: Int) {
        val message = getString(messageRes)
        Log.e(TAG, "VLESS connect failed: $message")
        // Teardown runs before the failure is recorded, so the core and tunnel are down by the
        // time the store says failed.
        teardown()
        VpnSessionStore.saveFailed(this)
        mainHandler.post {
            notifyStatus(STATUS_FAILED, gen, message)
            stopIfLatest(startId)
        }
    }

    private fun stopVpn(gen: Int, startId: Int) {
        // Queued behind any connect still running, so a DISCONNECT waits for it and then tears
        // down what it built.
        executor.execute {
            teardown()
            mainHandler.post {
                notifyStatus(STATUS_DISCONNECTED, gen, null)
                stopIfLatest(startId)
            }
        }
    }

    /** A CONNECT that arrived meanwhile keeps the service and its notification. */
    private fun stopIfLatest(startId: Int) {
        // Example: a DISCONNECT with id 2 and a CONNECT with id 3 arrive together. When the
        // teardown for id 2 posts here, lastStartId is already 3, so the service and its
        // notification stay.
        if (startId != lastStartId) return
        leaveForeground()
        stopSelf()
    }

    /** Stops tun2socks and the core, then closes the TUN. */
    private fun teardown() {
        // Stops in reverse of the start order: tunnel, then core, then the interface.
        HevSocks5Tunnel.stop()
        XrayBackend.stop()
        try {
            // A failure to close is ignored, so the field is still cleared.
            vpnInterface?.close()
        } catch (_: Throwable) {}
        vpnInterface = null
    }

    // ── Foreground notification ──────────────────────────────────────

    private fun ensureForeground(text: String) {
        if (isInForeground) {
            updateNotificationText(text)
            return
        }
        // From API 34 a foreground service type must be passed to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The special-use type must also be declared for this service in the manifest, or the
            // call throws on API 34 and later.
            startForeground(NOTIF_ID, buildNotification(text), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, buildNotification(text))
        }
        isInForeground = true
    }

    private fun updateNotificationText(text: String) {
        // Does nothing when the service is not in the foreground, so a late connected update after
        // a stop does not repost the notification.
        if (!isInForeground) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    private fun leaveForeground() {
        if (!isInForeground) return
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {}
        isInForeground = false
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for pending
        // intents from API 31.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The Disconnect button starts this service with ACTION_DISCONNECT, which reaches the
        // DISCONNECT branch of onStartCommand.
        val disconnectIntent = PendingIntent.getService(
            this, 1,
            Intent(this, VpnTunnelService::class.java).apply { action = ACTION_DISCONNECT },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(openIntent)
            .addAction(R.drawable.ic_power, getString(R.string.disconnect), disconnectIntent)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun createNotificationChannel() {
        // Low importance and no badge keep the persistent notification quiet.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_vpn),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_vpn_desc)
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    private fun notifyStatus(status: String, gen: Int, message: String?) {
        sendBroadcast(
            Intent("com.teldatra.android.action.VPN_STATUS").apply {
                // The package restriction keeps the status broadcast inside this app.
                setPackage(packageName)
                putExtra("extra_status", status)
                putExtra("extra_protocol", "VLESS")
                putExtra("extra_generation", gen)
                // A message is added only for failures; other statuses carry none.
                if (message != null) putExtra("extra_message", message)
            }
        )
    }
}
