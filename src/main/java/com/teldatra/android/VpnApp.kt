/*
 * At process start, applies the saved theme on the main thread before any activity is created. It
 * then warms up the Xray backend on one background thread, so startup is not blocked by that work.
 */
package com.teldatra.android

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.teldatra.android.ui.SettingsBottomSheet
import com.teldatra.android.vpn.XrayBackend
import java.util.concurrent.Executors

class VpnApp : Application() {
    private val initExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        applyTheme()
        initExecutor.execute {
            try {
                XrayBackend.warmUp(applicationContext)
            } catch (t: Throwable) {
                // A warm-up failure is logged and swallowed, so it never reaches the executor
                // thread or stops the app.
                Log.e(TAG, "Xray warm-up failed", t)
            }
        }
    }

    private fun applyTheme() {
        // Reads the theme choice stored under SettingsBottomSheet.PREF_THEME; with no saved value,
        // it falls back to THEME_SYSTEM.
        val prefs = getSharedPreferences("vpnclient_android", Context.MODE_PRIVATE)
        val mode = prefs.getInt(SettingsBottomSheet.PREF_THEME, SettingsBottomSheet.THEME_SYSTEM)
        // Light and dark are forced. THEME_SYSTEM and any other stored value follow the system.
        val nightMode = when (mode) {
            SettingsBottomSheet.THEME_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            SettingsBottomSheet.THEME_DARK -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    companion object {
        private const val TAG = "VpnApp"
    }
}
