/*
 * Loads the native tunnel library once, on demand, and wraps the start and stop calls so that
 * native failures become a false result or a log line instead of an exception. start loads the
 * library first, then passes the config path and the TUN descriptor to native code. stop calls
 * native code only after a load has succeeded. libraryLoaded is the shared state: it is written
 * under the class lock and read without the lock in stop, which is why it is volatile.
 */
package com.belvetec.ang.service

import android.util.Log

/**
 * Thin JNI wrapper around the hev-socks5-tunnel native library.
 */
class TProxyService private constructor() {
    companion object {
        private const val TAG = "TProxyService"

        @Volatile
        private var libraryLoaded = false

        @Synchronized
        fun ensureLibrary(): Boolean {
            // Fast path: once the library has loaded, later calls return at once without calling
            // loadLibrary again.
            if (libraryLoaded) {
                return true
            }
            return try {
                System.loadLibrary("hev-socks5-tunnel")
                // Set only after loadLibrary returns, so a failed load leaves the flag false and
                // the next call tries again.
                libraryLoaded = true
                true
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "loadLibrary(hev-socks5-tunnel) failed", e)
                false
            } catch (t: Throwable) {
                Log.e(TAG, "loadLibrary unexpected error", t)
                false
            }
        }

        /**
         * Starts the native tunnel on [tunFd] using the config file at [configPath].
         * @return false if the library could not be loaded or the native call threw.
         */
        fun start(configPath: String, tunFd: Int): Boolean {
            if (!ensureLibrary()) {
                return false
            }
            return try {
                TProxyStartService(configPath, tunFd)
                true
            } catch (t: Throwable) {
                Log.e(TAG, "TProxyStartService failed", t)
                false
            }
        }

        fun stop() {
            // With no successful load, stop never reaches the native method, so it stays a silent
            // no-op.
            if (!libraryLoaded) {
                return
            }
            try {
                TProxyStopService()
            } catch (t: Throwable) {
                Log.w(TAG, "TProxyStopService failed", t)
            }
        }

        @JvmStatic
        private external fun TProxyStartService(configPath: String, fd: Int)

        @JvmStatic
        private external fun TProxyStopService()

        @JvmStatic
        private external fun TProxyGetStats(): LongArray?
    }
}
