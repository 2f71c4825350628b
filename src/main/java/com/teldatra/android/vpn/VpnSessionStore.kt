/*
 * Tracks one VPN session in a private preferences file. saveConnecting stores the protocol, config
 * and server name with status "connecting"; saveConnected then moves the status to "connected" and
 * stamps the time, while saveFailed marks the session inactive and clear wipes every key,
 * including the generation. The readers check the active flag and the status string together, so a
 * session counts as connected or connecting only while both agree. All writes use apply, so later
 * reads in the same process see them at once, while the disk write happens in the background.
 */
package com.teldatra.android.vpn

import android.content.Context
import android.content.Intent

/**
 * Persists active VPN session metadata in shared preferences.
 */
object VpnSessionStore {
    private const val PREFS = "vpn_session"
    private const val KEY_ACTIVE = "active"
    private const val KEY_PROTOCOL = "protocol"
    private const val KEY_CONFIG = "config"
    private const val KEY_SERVER_NAME = "server_name"
    private const val KEY_STATUS = "status"
    private const val KEY_GENERATION = "generation"
    private const val KEY_CONNECTED_AT = "connected_at"

    fun saveConnecting(
        context: Context,
        protocol: String,
        config: String,
        serverName: String,
    ) {
        // The old connect time is removed so that a new attempt never inherits the previous
        // session's timestamp; it stays 0 until saveConnected or ensureConnectedAt sets it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_PROTOCOL, protocol)
            .putString(KEY_CONFIG, config)
            .putString(KEY_SERVER_NAME, serverName)
            .putString(KEY_STATUS, "connecting")
            .remove(KEY_CONNECTED_AT)
            .apply()
    }

    fun saveConnected(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_STATUS, "connected")
            .putLong(KEY_CONNECTED_AT, System.currentTimeMillis())
            .apply()
    }

    fun saveFailed(context: Context) {
        // Protocol and config are kept, but with the active flag false getReconnectIntent returns
        // null and both isConnected and isConnecting report false.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACTIVE, false)
            .putString(KEY_STATUS, "failed")
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun isSessionActive(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVE, false)

    /**
     * Returns -1 until saveGeneration has run, and again after clear.
     */
    fun getGeneration(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_GENERATION, -1)

    fun saveGeneration(context: Context, generation: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_GENERATION, generation)
            .apply()
    }

    fun isConnected(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_ACTIVE, false) &&
            prefs.getString(KEY_STATUS, "") == "connected"
    }

    fun isConnecting(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_ACTIVE, false) &&
            prefs.getString(KEY_STATUS, "") == "connecting"
    }

    fun getProtocol(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PROTOCOL, null)

    fun getConnectedAt(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_CONNECTED_AT, 0L)

    /**
     * Returns the stored connect time, filling it in lazily: if none is stored (0) but the session
     * is connected, it stores the current time, so later calls return the same value. If the
     * session is not connected, it returns 0 and writes nothing.
     */
    fun ensureConnectedAt(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var at = prefs.getLong(KEY_CONNECTED_AT, 0L)
        if (at <= 0L && isConnected(context)) {
            at = System.currentTimeMillis()
            prefs.edit().putLong(KEY_CONNECTED_AT, at).apply()
        }
        return at
    }

    /** Build an intent that reconnects the stored session, or null if there is none. */
    fun getReconnectIntent(context: Context): Intent? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_ACTIVE, false)) return null
        val config = prefs.getString(KEY_CONFIG, null) ?: return null
        // A session saved without a protocol reconnects as "VLESS".
        val protocol = prefs.getString(KEY_PROTOCOL, "VLESS") ?: return null
        return Intent(context, VpnTunnelService::class.java).apply {
            action = "com.teldatra.android.action.CONNECT"
            putExtra("extra_protocol", protocol)
            putExtra("extra_config", config)
            // A missing server name is sent as an empty string, not null.
            putExtra("extra_server_name", prefs.getString(KEY_SERVER_NAME, ""))
        }
    }
}
