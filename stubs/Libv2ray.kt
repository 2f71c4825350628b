// Stand-in for libv2ray, the Xray core that XrayBackend loads by reflection. Plain: it checks the
// config it is given and keeps the loop's state, but moves no traffic.
package libv2ray

import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, message: String): Long
}

interface ProcessFinder {
    fun findProcessByConnection(network: String, srcIp: String, srcPort: Long, destIp: String, destPort: Long): Long
}

class Libv2ray {
    companion object {
        @JvmStatic
        fun InitCoreEnv(assetPath: String, key: String) {}

        @JvmStatic
        fun NewCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)
    }
}

class CoreController(private val handler: CoreCallbackHandler) {
    @Volatile
    private var running = false
    private var finder: ProcessFinder? = null

    /**
     * Throws, as the core does, on a config that is not a JSON object with inbounds and outbounds.
     * The descriptor comes as a long, the way gomobile binds a Go int.
     */
    fun StartLoop(config: String, tunFd: Long) {
        val json = JSONObject(config)
        require((json.optJSONArray("inbounds")?.length() ?: 0) > 0) { "config has no inbounds" }
        require((json.optJSONArray("outbounds")?.length() ?: 0) > 0) { "config has no outbounds" }
        running = true
        handler.startup()
        handler.onEmitStatus(0, "core started (tun fd $tunFd)")
    }

    fun StopLoop() {
        if (!running) return
        running = false
        handler.shutdown()
    }

    fun RegisterProcessFinder(finder: ProcessFinder) {
        this.finder = finder
    }

    fun GetIsRunning(): Boolean = running
}
