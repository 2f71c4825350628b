package com.teldatra.android

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.teldatra.android.vpn.XrayBackend
import java.util.concurrent.Executors

class VpnApp : Application() {
    private val initExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        applyTheme()
        // Warm-up runs on a single background thread so onCreate does not wait for it. Errors are
        // logged, not rethrown, so app start continues.
        initExecutor.execute {
            try {
                XrayBackend.warmUp(applicationContext)
            } catch (t: Throwable) {
                Log.e(TAG, "Xray warm-up failed", t)
            }
        }
    }

    private fun applyTheme() {
        val prefs = getSharedPreferences("vpnclient_android", Context.MODE_PRIVATE)
        val mode = prefs.getInt("pref_theme", 0)
        // 1 forces light and 2 forces dark. 0 and any other stored value follow the system.
        val nightMode = when (mode) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    companion object {
        private const val TAG = "VpnApp"
    }
}
