package com.teldatra.android.vpn

import android.content.Context
import java.io.File

object XrayAssets {
    private val GEO_FILES = listOf(
        "geoip.dat",
        "geosite.dat",
        "geoip-only-cn-private.dat",
    )

    /**
     * getExternalFilesDir returns null when external storage is unavailable; then a private
     * internal directory is used.
     */
    fun resolveDir(context: Context): File =
        context.getExternalFilesDir("assets")
            ?: context.getDir("assets", Context.MODE_PRIVATE)

    /**
     * Ensures geo database files exist in the Xray asset directory.
     * Bundled assets/ copies are optional; the directory is always returned.
     */
    fun ensureCopied(context: Context): File {
        val dir = resolveDir(context)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        for (name in GEO_FILES) {
            val out = File(dir, name)
            // Non-empty files are kept, so a bundled copy never overwrites them; a zero-length
            // file is copied again.
            if (out.exists() && out.length() > 0) continue
            // A geo file missing from the bundled assets is skipped without error.
            runCatching {
                context.assets.open(name).use { input ->
                    out.outputStream().use { input.copyTo(it) }
                }
            }
        }
        return dir
    }
}
