/*
 * Runs a WireGuard tunnel inside a foreground VpnService, driven by CONNECT and DISCONNECT intents
 * sent through the companion helpers or the notification's Disconnect action. onStartCommand first
 * promotes the service to the foreground, then dispatches on the action. A connect records the
 * session, takes a wake lock and queues runConnect on a single-thread executor; runConnect
 * rewrites the config text, parses it, persists it for restart and asks a new GoBackend to bring
 * the tunnel up. Teardown copies the tunnel and backend into locals, nulls the fields and queues a
 * DOWN call on the same executor, so it runs after any pending connect. The isTearingDown and
 * disconnecting flags stop late callbacks and overlapping requests, and every status change goes
 * out through a package-scoped broadcast.
 */
package com.teldatra.android.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.teldatra.android.MainActivity
import com.teldatra.android.R
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import java.net.SocketException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The tunnel, config and backend fields are written by runConnect on the executor thread and are
 * read and cleared by teardown on the main thread.
 */
class WireGuardService : VpnService() {

    companion object {
        const val TAG                  = "WireGuardService"
        const val ACTION_CONNECT       = "com.teldatra.wg.CONNECT"
        const val ACTION_DISCONNECT    = "com.teldatra.wg.DISCONNECT"
        const val EXTRA_CONFIG         = "extra_config"
        const val EXTRA_SERVER_NAME    = "extra_server_name"
        /**
         * startForeground and nm.notify share this ID, so each text update replaces the same
         * notification instead of adding a new one.
         */
        private const val NOTIF_ID     = 2001
        private const val CHANNEL_ID   = "wireguard_vpn_channel"

        // Prefs keys for Always-On resume after process death
        private const val PREF_NAME         = "wg_service_prefs"
        /**
         * This prefs file also holds the literal keys "saved_config" and "saved_name", which
         * runConnect writes and the null-intent restart reads.
         */
        private const val PREF_CONNECTED_AT = "wg_connected_at"

        /**
         * These values are sent as "extra_status" in the VPN_STATUS broadcast.
         */
        const val STATUS_CONNECTING   = "connecting"
        const val STATUS_CONNECTED    = "connected"
        const val STATUS_DISCONNECTED = "disconnected"
        const val STATUS_FAILED       = "failed"

        /**
         * The DISCONNECT is sent first. Intents reach onStartCommand in order, so the following
         * CONNECT normally finds disconnecting set and is re-sent every 250 ms until the
         * teardown's main-thread block clears that flag.
         */
        fun startConnection(context: Context, serverName: String, config: String) {
            // Pre-stop any existing service to ensure fresh start
            stopConnection(context)
            val intent = Intent(context, WireGuardService::class.java).apply {
                action = ACTION_CONNECT
                putExtra(EXTRA_SERVER_NAME, serverName)
                putExtra(EXTRA_CONFIG, config)
            }
            try {
                // Any throwable from the platform is only logged, so a refused start leaves no
                // status broadcast behind.
                context.startForegroundService(intent)
            } catch (t: Throwable) {
                Log.e(TAG, "startForegroundService failed", t)
            }
        }

        /**
         * Uses startForegroundService even for a stop, because the call may itself start the
         * service; onStartCommand then satisfies the foreground requirement before it handles
         * DISCONNECT.
         */
        fun stopConnection(context: Context) {
            val intent = Intent(context, WireGuardService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            try {
                context.startForegroundService(intent)
            } catch (t: Throwable) {
                Log.w(TAG, "stopConnection foreground start failed", t)
                // Fall back to a plain service start
                try {
                    context.startService(intent)
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * A new GoBackend is created on each connect, and teardown sets this field back to null.
     */
    private var backend: GoBackend? = null
    private var activeTunnel: Tunnel? = null
    private var activeConfig: Config? = null
    /**
     * Non-null exactly while acquireWakeLock's lock is tracked; releaseWakeLock nulls it so the
     * next connect can acquire a new one.
     */
    private var wgWakeLock: PowerManager.WakeLock? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread means connect attempts and DOWN calls run strictly in the order they were
     * queued.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private var serverName = ""
    private var isInForeground = false
    /**
     * Set by handleDisconnect and cleared only in its posted main-thread block, after the DOWN
     * call has returned.
     */
    private var disconnecting = false       // re-entrance guard for disconnect
    /**
     * Atomic because the executor thread and the main thread both read it. Teardown and postFail
     * set it to true, and only a CONNECT resets it to false.
     */
    private val isTearingDown = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Delegating to VpnService keeps the system's VPN binding working.
     */
    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Always call startForeground first to satisfy FGS contract
        try {
            // Runs before any branch, including DISCONNECT and the null-intent restart, because
            // both companion helpers start the service with startForegroundService.
            ensureForeground(getString(R.string.status_connecting))
        } catch (t: Throwable) {
            Log.e(TAG, "Foreground notification failed", t)
            stopSelf()
            return START_NOT_STICKY
        }

        when (intent?.action) {
            ACTION_CONNECT -> {
                // Guard: defer CONNECT while disconnect is in progress
                if (disconnecting) {
                    // The retry copies both extras from the original intent, and an absent extra
                    // becomes an empty string. An empty config is then rejected by the check
                    // below.
                    mainHandler.postDelayed({
                        // Retry after disconnect completes
                        try {
                            val retry = Intent(this, WireGuardService::class.java).apply {
                                action = ACTION_CONNECT
                                putExtra(EXTRA_SERVER_NAME, intent.getStringExtra(EXTRA_SERVER_NAME) ?: "")
                                putExtra(EXTRA_CONFIG, intent.getStringExtra(EXTRA_CONFIG) ?: "")
                            }
                            startService(retry)
                        } catch (_: Throwable) {}
                    }, 250)
                    return START_STICKY
                }

                val configText = intent.getStringExtra(EXTRA_CONFIG) ?: ""
                serverName = intent.getStringExtra(EXTRA_SERVER_NAME) ?: ""
                if (configText.isEmpty()) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                // The session is stored as connecting before any tunnel work starts;
                // handleDisconnect clears it again.
                VpnSessionStore.saveConnecting(this, "WIREGUARD", configText, serverName)
                // Reset teardown flag for fresh connection
                isTearingDown.set(false)
                acquireWakeLock()
                notifyStatus(STATUS_CONNECTING, null)
                // Runs off the main thread because parsing the config and GoBackend.setState can
                // block.
                executor.execute { runConnect(configText) }
            }
            ACTION_DISCONNECT -> {
                if (!disconnecting) handleDisconnect()
            }
            // START_STICKY restarts deliver a null intent, so the last config saved by runConnect
            // is resumed. Disconnect and failure clear those prefs, so sessions ended that way are
            // not resumed.
            null -> {
                // Restart after process death arrives with a null intent.
                // Read the saved config from SharedPreferences.
                val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                val savedConfig = prefs.getString("saved_config", null)
                val savedName   = prefs.getString("saved_name", "") ?: ""
                if (!savedConfig.isNullOrEmpty() && !isTearingDown.get()) {
                    serverName = savedName
                    isTearingDown.set(false)
                    acquireWakeLock()
                    notifyStatus(STATUS_CONNECTING, null)
                    executor.execute { runConnect(savedConfig) }
                } else {
                    stopSelf()
                }
            }
        }
        // START_STICKY asks the system to restart the service after its process is killed, which
        // arrives as the null-intent branch above.
        return START_STICKY
    }

    /**
     * The service is not stopped here, so the tunnel outlives the app's task.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep VPN alive — just acknowledge the task removal
        Log.i(TAG, "Task removed — VPN continues running")
    }

    /**
     * Uses the same teardown as a user disconnect, so the saved config and session are cleared and
     * the VPN is not resumed after the permission is taken away.
     */
    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked")
        handleDisconnect()
        super.onRevoke()
    }

    /**
     * Unlike handleDisconnect, this path leaves the saved prefs in place, so a null-intent restart
     * can still resume the config.
     */
    override fun onDestroy() {
        // Set teardown flag first so any in-flight callbacks no-op
        isTearingDown.set(true)
        releaseWakeLock()
        // Capture local copies for async cleanup
        val capturedTunnel = activeTunnel
        val capturedBackend = backend
        activeTunnel = null
        activeConfig = null
        backend = null
        // Queued behind any pending runConnect, which sees isTearingDown and returns, so the DOWN
        // call comes last.
        executor.execute {
            if (capturedTunnel != null && capturedBackend != null) {
                try {
                    capturedBackend.setState(capturedTunnel, Tunnel.State.DOWN, null)
                } catch (_: Throwable) {}
            }
        }
        // The queued DOWN still runs; the worker thread then ends with this instance.
        executor.shutdown()
        if (isInForeground) {
            try { stopForeground(STOP_FOREGROUND_REMOVE); isInForeground = false } catch (_: Throwable) {}
        }
        notifyStatus(STATUS_DISCONNECTED, null)
        super.onDestroy()
    }

    // ── Foreground state management ──────────────────────────────────

    private fun ensureForeground(text: String) {
        if (isInForeground) {
            updateNotificationText(text)
            return
        }
        // Request codes 0 and 1 keep the open and disconnect PendingIntents distinct.
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val disconnectIntent = PendingIntent.getService(
            this, 1,
            Intent(this, WireGuardService::class.java).apply {
                action = ACTION_DISCONNECT
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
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

        // From Android 14 on, the foreground service type is passed explicitly to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notification)
        }
        isInForeground = true
    }

    /**
     * Rebuilds the whole notification with the same ID and channel. When the service is not in the
     * foreground it does nothing, so no stray notification appears after stopForeground.
     */
    private fun updateNotificationText(text: String) {
        if (!isInForeground) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val disconnectIntent = PendingIntent.getService(
            this, 1,
            Intent(this, WireGuardService::class.java).apply {
                action = ACTION_DISCONNECT
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        nm.notify(
            NOTIF_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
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
        )
    }

    private fun runConnect(configText: String) {
        // Guard against connecting after teardown started
        if (isTearingDown.get() || disconnecting) return

        WireGuardSupport.ensureSocketDirectory(applicationContext)
        try {
            // The rewritten text is what gets parsed, so the tunnel runs with MTU 1280 and a
            // 25-second keepalive whatever values the input had.
            val optimizedConfig = optimizeWireGuardConfig(configText)
            val config = Config.parse(BufferedReader(StringReader(optimizedConfig)))
            val tunnelName = serverName.ifEmpty { "wg-tunnel" }

            val tunnel = object : Tunnel {
                override fun getName(): String = tunnelName

                // Callbacks are posted to the main thread. A DOWN during teardown is ignored, so a
                // user disconnect reports its status only through handleDisconnect's own
                // broadcast.
                override fun onStateChange(newState: Tunnel.State) {
                    mainHandler.post {
                        when (newState) {
                            Tunnel.State.UP -> {
                                saveConnectedAt(System.currentTimeMillis())
                                notifyStatus(STATUS_CONNECTED, null)
                                updateNotificationText(getString(R.string.status_connected))
                            }
                            Tunnel.State.DOWN -> {
                                if (!isTearingDown.get()) {
                                    notifyStatus(STATUS_DISCONNECTED, null)
                                    updateNotificationText(getString(R.string.status_disconnected))
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }

            activeTunnel = tunnel
            activeConfig = config

            // Save config for Always-On resume after process death
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                .putString("saved_config", configText)
                .putString("saved_name", serverName)
                .apply()

            backend = GoBackend(this)
            // Failures from this call and from parsing fall through to the handlers below, and
            // each one ends in postFail.
            backend!!.setState(tunnel, Tunnel.State.UP, config)

        } catch (e: SocketException) {
            Log.e(TAG, "WireGuard socket error", e)
            postFail(getString(R.string.wg_error_socket))
        } catch (e: BadConfigException) {
            Log.e(TAG, "WireGuard bad config: ${e.message}", e)
            postFail(getString(R.string.wg_error_bad_config))
        } catch (e: UnsatisfiedLinkError) {
            // Native library not loaded
            Log.e(TAG, "WireGuard native library error", e)
            postFail(getString(R.string.wg_error_native_lib))
        } catch (e: Exception) {
            val msg = e.message ?: e.toString()
            Log.e(TAG, "WireGuard connection failed: $msg", e)
            postFail(mapErrorMessage(msg))
        }
    }

    /** Post failure status to main thread, with teardown guard */
    private fun postFail(message: String) {
        mainHandler.post {
            if (isTearingDown.get()) return@post
            notifyStatus(STATUS_FAILED, message)
            updateNotificationText(message)
            // Clear saved config on failure so Always-On doesn't retry indefinitely
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                .clear()
                .apply()
            isTearingDown.set(true)
            stopSelf()
        }
    }

    /** Map raw GoBackend exception to user-friendly localized message */
    private fun mapErrorMessage(raw: String): String {
        val lower = raw.lowercase()
        return when {
            lower.contains("private key") || lower.contains("public key") ->
                getString(R.string.wg_error_bad_key)
            lower.contains("endpoint") || lower.contains("address") ->
                getString(R.string.wg_error_endpoint)
            lower.contains("dns") ->
                getString(R.string.wg_error_dns)
            lower.contains("listen port") || lower.contains("fwmark") ->
                getString(R.string.wg_error_permission)
            else -> "${getString(R.string.status_connect_failed)}: $raw"
        }
    }

    /**
     * Runs on the main thread when called from onStartCommand or onRevoke, and it also guards
     * itself, so repeated requests from the notification and the app cause only one teardown.
     */
    private fun handleDisconnect() {
        // Re-entrance guard — notification and app may both request disconnect
        if (disconnecting) return
        disconnecting = true
        // Set teardown flag first — state callbacks must no-op
        isTearingDown.set(true)
        releaseWakeLock()

        // Clear saved config so Always-On won't restart, and the session record so a reopened
        // screen does not restore it
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit().clear().apply()
        // Clears the record written by VpnSessionStore.saveConnecting when the connect started.
        VpnSessionStore.clear(this)

        // Capture local copies for async teardown
        val capturedTunnel = activeTunnel
        val capturedBackend = backend
        activeTunnel = null
        activeConfig = null
        backend = null

        // The DOWN call runs after any queued runConnect, which returns early because of the
        // teardown flag. The main-thread block then reports the status, leaves the foreground and
        // stops the service.
        executor.execute {
            if (capturedTunnel != null && capturedBackend != null) {
                try {
                    capturedBackend.setState(capturedTunnel, Tunnel.State.DOWN, null)
                } catch (_: Throwable) {}
            }
            mainHandler.post {
                notifyStatus(STATUS_DISCONNECTED, null)

                if (isInForeground) {
                    try {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        isInForeground = false
                    } catch (_: Throwable) {}
                }
                stopSelf()
                // Cleared only after stopSelf, so CONNECTs deferred in the meantime are retried
                // against a finished teardown.
                disconnecting = false
            }
        }
    }

    /**
     * Created in onCreate so the channel exists before onStartCommand's first startForeground
     * posts to it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_wireguard),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_desc)
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * Does nothing while a lock is tracked. The lock is timed at 10 × 60 × 1000 = 600,000 ms, so
     * it lapses after ten minutes even if the tunnel is still up.
     */
    @Suppress("DEPRECATION")
    private fun acquireWakeLock() {
        // Only acquire if not already held
        if (wgWakeLock != null) return
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wgWakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "VPNClient:WireGuardWakeLock"
        ).apply { acquire(10 * 60 * 1000L) } // 10 min timeout
    }

    /**
     * The isHeld check covers a timed lock that has already expired, because releasing a lock that
     * is not held throws.
     */
    private fun releaseWakeLock() {
        try {
            if (wgWakeLock?.isHeld == true) wgWakeLock?.release()
        } catch (_: Throwable) {}
        wgWakeLock = null
    }

    /**
     * Called from the UP callback with the time in epoch milliseconds.
     */
    private fun saveConnectedAt(ts: Long) {
        getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
            .putLong(PREF_CONNECTED_AT, ts)
            .apply()
    }


    /**
     * setPackage limits delivery to receivers in this app's own package.
     */
    private fun notifyStatus(status: String, message: String?) {
        sendBroadcast(
            Intent("com.teldatra.android.action.VPN_STATUS").apply {
                setPackage(packageName)
                putExtra("extra_status", status)
                putExtra("extra_protocol", "WIREGUARD")
                if (message != null) putExtra("extra_message", message)
            }
        )
    }

    /**
     * Any line starting with MTU or PersistentKeepalive is replaced, then missing values are
     * inserted. For example, "[Interface]", "PrivateKey = k", "[Peer]", "PublicKey = p" becomes
     * "[Interface]", "MTU = 1280", "PrivateKey = k", "[Peer]", "PersistentKeepalive = 25",
     * "PublicKey = p".
     */
    private fun optimizeWireGuardConfig(configText: String): String {
        return try {
            val lines = configText.lines().toMutableList()
            var interfaceIdx = -1
            val peerIndices = mutableListOf<Int>()
            
            for (i in lines.indices) {
                val line = lines[i].trim()
                if (line.equals("[Interface]", true)) {
                    interfaceIdx = i
                } else if (line.equals("[Peer]", true)) {
                    peerIndices.add(i)
                }
                
                // Format existing values
                if (line.startsWith("MTU", true)) {
                    lines[i] = "MTU = 1280"
                }
                if (line.startsWith("PersistentKeepalive", true)) {
                    lines[i] = "PersistentKeepalive = 25"
                }
            }
            
            // Inject missing MTU if not present
            if (interfaceIdx != -1) {
                // Checks the whole file, so an MTU line anywhere, even under a Peer, counts as
                // present.
                val hasMtu = lines.any { it.trim().startsWith("MTU", true) }
                if (!hasMtu) {
                    lines.add(interfaceIdx + 1, "MTU = 1280")
                    // Peer headers below the interface moved down one line with it.
                    peerIndices.replaceAll { if (it > interfaceIdx) it + 1 else it }
                }
            }
            
            // Inject missing PersistentKeepalive if not present in Peers
            if (peerIndices.isNotEmpty()) {
                // Each insertion pushes later peer headers down one line. For example, headers
                // recorded at 3 and 6 are used as 3 and then 7 once the first peer has gained a
                // line.
                var injectedCount = 0
                for (pIdx in peerIndices) {
                    val adjustedIdx = pIdx + injectedCount
                    var hasKeepalive = false
                    for (k in (adjustedIdx + 1) until lines.size) {
                        val l = lines[k].trim()
                        // The scan stops at the next bracketed header, so only the current peer's
                        // lines are checked.
                        if (l.startsWith("[") && l.endsWith("]")) break // Next section started
                        if (l.startsWith("PersistentKeepalive", true)) {
                            hasKeepalive = true
                            break
                        }
                    }
                    if (!hasKeepalive) {
                        lines.add(adjustedIdx + 1, "PersistentKeepalive = 25")
                        injectedCount++
                    }
                }
            }
            
            lines.joinToString("\n")
        } catch (e: Exception) {
            Log.e(TAG, "Error optimizing config: ${e.message}")
            // On any exception the original, unmodified text is parsed instead.
            configText
        }
    }
}
