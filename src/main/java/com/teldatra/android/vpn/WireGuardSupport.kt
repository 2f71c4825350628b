/*
 * Prepares the WireGuard directory under the app cache.
 */
package com.teldatra.android.vpn

import android.content.Context
import android.util.Log
import java.io.File

object WireGuardSupport {
    private const val TAG = "WireGuardSupport"

    fun ensureSocketDirectory(context: Context) {
        val socketDir = File(context.cacheDir, "wireguard")
        // A failure only logs a warning; the caller is not told.
        if (!socketDir.exists() && !socketDir.mkdirs()) {
            Log.w(TAG, "Could not create WireGuard socket dir: ${socketDir.absolutePath}")
        }
    }
}
