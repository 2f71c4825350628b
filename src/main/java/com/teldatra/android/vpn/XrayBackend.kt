/*
 * Drives a native proxy core that is reached only through reflection, so the app still loads when
 * those classes are absent. The core is prepared once under initLock. That step sets the gomobile
 * context, copies assets, runs InitCoreEnv, builds a controller and caches its methods by
 * case-insensitive name and parameter shape. Those cached handles and the shared running flag are
 * then used by start, stop and isRunning. Each start registers a uid lookup callback with the
 * core, stops any running loop, then calls StartLoop with the config and, if the signature takes
 * one, the tun descriptor.
 */
package com.teldatra.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.system.OsConstants
import android.util.Log
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.Locale

object XrayBackend {
    private const val TAG = "XrayBackend"

    /**
     * Cached reflective handles, written only by ensureCoreLocked. A null controller means the
     * core has not been built, or building it failed.
     */
    private var controller: Any? = null
    private var startLoop: Method? = null
    private var stopLoop: Method? = null
    private var initCoreEnv: Method? = null
    private var newCoreController: Method? = null
    private var registerProcessFinder: Method? = null
    private var isRunningGetter: Method? = null

    /**
     * Volatile so that reads outside initLock, in isReady, start and isRunning, see the latest
     * write.
     */
    @Volatile
    private var running = false
    @Volatile
    private var coreReady = false
    /**
     * Read and written only inside ensureCoreLocked, which runs under initLock, so it needs no
     * volatile.
     */
    private var coreInited = false
    private val initLock = Any()

    /**
     * Catches any Throwable, so linkage errors from the native classes also give false.
     */
    fun hasLibrary(): Boolean {
        return try {
            Class.forName("libv2ray.CoreController")
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun warmUp(context: Context) {
        synchronized(initLock) {
            if (coreReady) return
            // Skips initialisation entirely when the core classes are missing, so ensureCoreLocked
            // does not run.
            if (!hasLibrary()) return
            coreReady = ensureCoreLocked(context.applicationContext)
        }
    }

    /**
     * Checks the cached handles as well as the flag. StopLoop is not needed here because
     * ensureCoreLocked already required it before setting coreReady.
     */
    fun isReady(): Boolean = coreReady && controller != null && startLoop != null

    fun start(
        vpnService: VpnService,
        configJson: String,
        tunFd: Int,
        serverHost: String,
        serverPort: Int,
    ): Boolean {
        if (configJson.isBlank()) {
            Log.e(TAG, "Empty Xray config")
            return false
        }

        // The lock guards only initialisation. StartLoop below is invoked outside it.
        synchronized(initLock) {
            if (!coreReady) {
                coreReady = ensureCoreLocked(vpnService.applicationContext)
            }
            if (!coreReady) {
                Log.e(TAG, "Core not ready")
                return false
            }
        }

        // Runs on every start, before StartLoop, so the callback captures the VpnService passed in
        // this call.
        registerProcessFinder(vpnService)

        return try {
            // A second start stops the current loop first, so only one StartLoop is active.
            if (running) {
                stop()
            }
            val loop = startLoop ?: return false
            // ensureCoreLocked accepts only one- or two-parameter StartLoop variants. When the
            // second parameter is long, Method.invoke widens the boxed Int tunFd.
            val paramCount = loop.parameterTypes.size
            when {
                paramCount == 1 -> loop.invoke(controller, configJson)
                else -> loop.invoke(controller, configJson, tunFd)
            }
            running = true
            Log.i(TAG, "Xray StartLoop OK (tunFd=$tunFd, server=$serverHost:$serverPort)")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Xray StartLoop failed", t)
            running = false
            false
        }
    }

    fun stop() {
        try {
            // If stopLoop is null, nothing is invoked, but finally still clears the flag.
            stopLoop?.invoke(controller)
        } catch (t: Throwable) {
            Log.w(TAG, "Xray StopLoop error", t)
        } finally {
            running = false
        }
    }

    fun isRunning(): Boolean {
        val getter = isRunningGetter
        val ctrl = controller
        if (getter != null && ctrl != null) {
            // The native getter overrides the cached flag only when it returns a Boolean. Any
            // exception leaves the flag unchanged.
            runCatching { running = getter.invoke(ctrl) as? Boolean ?: running }
        }
        return running
    }

    /**
     * Registers a ProcessFinder with the core so per-app routing can resolve
     * the owner uid of a connection.
     */
    private fun registerProcessFinder(vpnService: VpnService) {
        try {
            val iface = Class.forName("libv2ray.ProcessFinder")
            // The dynamic proxy dispatches by method name. Every other method, including toString
            // or hashCode, gets a zero-like default from proxyReturnDefault, or 0L when that gives
            // null.
            val proxy = Proxy.newProxyInstance(
                iface.classLoader,
                arrayOf(iface),
            ) { _, method, args ->
                when (method.name) {
                    "findProcessByConnection" -> {
                        val uid = findConnectionOwnerUid(vpnService, args)
                        // The core receives a Long. Any negative uid is normalised to -1.
                        if (uid >= 0) uid.toLong() else -1L
                    }
                    else -> proxyReturnDefault(method.returnType) ?: 0L
                }
            }
            val register = registerProcessFinder
            val ctrl = controller
            if (register != null && ctrl != null) {
                register.invoke(ctrl, proxy)
                Log.i(TAG, "ProcessFinder registered")
            } else {
                Log.w(TAG, "registerProcessFinder unavailable — per-app routing disabled")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "ProcessFinder registration failed", t)
        }
    }

    private fun findConnectionOwnerUid(vpnService: VpnService, args: Array<out Any?>?): Int {
        // ConnectivityManager.getConnectionOwnerUid exists only from API 29, so older devices
        // always report -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        return try {
            // Expects the args in the order network, source ip, source port, destination ip,
            // destination port. A missing or mistyped entry gives -1.
            val network = args?.getOrNull(0) as? String ?: return -1
            val srcIp = args?.getOrNull(1) as? String ?: return -1
            val srcPort = (args?.getOrNull(2) as? Number)?.toInt() ?: return -1
            val destIp = args?.getOrNull(3) as? String ?: return -1
            val destPort = (args?.getOrNull(4) as? Number)?.toInt() ?: return -1
            // An empty destination ip or a destination port of 0 gives -1. The source values are
            // not checked here.
            if (destIp.isEmpty() || destPort == 0) return -1
            // Matching is case-insensitive. For example, "TCP" becomes "tcp" and maps to
            // IPPROTO_TCP, while "tcp4" or "quic" returns -1.
            val protocol = when (network.lowercase(Locale.US)) {
                "tcp" -> OsConstants.IPPROTO_TCP
                "udp" -> OsConstants.IPPROTO_UDP
                else -> return -1
            }
            val cm = vpnService.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return -1
            cm.getConnectionOwnerUid(
                protocol,
                InetSocketAddress(srcIp, srcPort),
                InetSocketAddress(destIp, destPort),
            )
        } catch (t: Throwable) {
            // Any failure, including one from the system call, is logged at debug level and
            // reported as -1.
            Log.d(TAG, "getConnectionOwnerUid failed: ${t.message}")
            -1
        }
    }

    /**
     * Callers hold initLock. Returns true only when the controller, StartLoop and StopLoop all
     * resolved. Any throw is logged and returns false, leaving already-cached state in place.
     */
    private fun ensureCoreLocked(context: Context): Boolean {
        return try {
            val appContext = context.applicationContext
            // Runs before any Libv2ray class is touched, so the runtime has a context first.
            setGoSeqContext(appContext)
            val assetPath = XrayAssets.ensureCopied(appContext).absolutePath
            val libClass = Class.forName("libv2ray.Libv2ray")

            if (!coreInited) {
                // Takes the first public static InitCoreEnv with two parameters. It is invoked
                // with a null receiver, the asset path and an empty second argument.
                val initCandidates = libClass.methods.filter {
                    it.name.equals("InitCoreEnv", ignoreCase = true) && it.parameterTypes.size == 2
                }
                initCoreEnv = initCandidates.firstOrNull()
                initCoreEnv?.invoke(null, assetPath, "")
                // Set even when no InitCoreEnv candidate exists. If invoke throws, it stays false
                // and the next call retries.
                coreInited = true
                Log.i(TAG, "InitCoreEnv path=$assetPath")
            }

            // Runs only while controller is null. Once a controller exists, later calls reuse the
            // cached methods without re-resolving them.
            if (controller == null) {
                val cbIface = Class.forName("libv2ray.CoreCallbackHandler")
                val cbProxy = Proxy.newProxyInstance(
                    cbIface.classLoader,
                    arrayOf(cbIface),
                ) { _, method, args ->
                    when (method.name) {
                        "startup", "Startup", "shutdown", "Shutdown" -> 0L
                        "onEmitStatus", "OnEmitStatus" -> {
                            val msg = args?.getOrNull(1) as? String
                            if (!msg.isNullOrBlank()) Log.i(TAG, "core: $msg")
                            0L
                        }
                        else -> proxyReturnDefault(method.returnType) ?: 0L
                    }
                }

                val ctrlCandidates = libClass.methods.filter {
                    it.name.equals("NewCoreController", ignoreCase = true) && it.parameterTypes.size == 1
                }
                newCoreController = ctrlCandidates.firstOrNull()
                controller = newCoreController?.invoke(null, cbProxy)

                // Accepts StartLoop(String), StartLoop(String, int) or StartLoop(String, long),
                // whichever appears first in the reflected method list.
                startLoop = controller?.javaClass?.methods?.firstOrNull { m ->
                    val p = m.parameterTypes
                    m.name.equals("StartLoop", ignoreCase = true) &&
                        p.isNotEmpty() && p[0] == String::class.java &&
                        (p.size == 1 || (p.size == 2 && (p[1] == Int::class.javaPrimitiveType || p[1] == Long::class.javaPrimitiveType)))
                }
                stopLoop = controller?.javaClass?.methods?.firstOrNull {
                    it.name.equals("StopLoop", ignoreCase = true) && it.parameterTypes.isEmpty()
                }
                registerProcessFinder = controller?.javaClass?.methods?.firstOrNull {
                    it.name.equals("RegisterProcessFinder", ignoreCase = true) && it.parameterTypes.size == 1
                }
                isRunningGetter = controller?.javaClass?.methods?.firstOrNull {
                    it.name.equals("GetIsRunning", ignoreCase = true) && it.parameterTypes.isEmpty()
                }
            }

            // RegisterProcessFinder and GetIsRunning are optional. Without them, per-app routing
            // and the live running check fall back as shown above.
            val ok = controller != null && startLoop != null && stopLoop != null
            if (!ok) Log.e(TAG, "CoreController methods missing")
            ok
        } catch (t: Throwable) {
            Log.e(TAG, "ensureCore failed", t)
            false
        }
    }

    /** Hands the application context to the gomobile runtime when it is present. */
    private fun setGoSeqContext(context: Context) {
        try {
            val seq = Class.forName("go.Seq")
            val setContext = seq.getMethod("setContext", Context::class.java)
            setContext.invoke(null, context)
            Log.i(TAG, "go.Seq.setContext OK")
        } catch (t: Throwable) {
            Log.d(TAG, "go.Seq.setContext unavailable: ${t.message}")
        }
    }

    /**
     * Gives proxy methods a value of the right primitive or boxed type, or an empty String. Every
     * other type gets null, which both proxies replace with 0L.
     */
    private fun proxyReturnDefault(returnType: Class<*>): Any? = when (returnType) {
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> 0
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> 0L
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> 0f
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> 0.0
        Short::class.javaPrimitiveType, Short::class.javaObjectType -> 0.toShort()
        Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> 0.toByte()
        Char::class.javaPrimitiveType, Char::class.javaObjectType -> '\u0000'
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> false
        String::class.java -> ""
        else -> null
    }
}
