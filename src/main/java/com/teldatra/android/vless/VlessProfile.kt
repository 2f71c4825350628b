/*
 * Holds the raw fields of a VLESS profile, and its effective* methods turn each optional value
 * into the one to use by trimming it, filling defaults and mapping aliases. The only state is the
 * constructor fields. effectiveFlow calls effectiveSecurity, so the result of the security rule
 * decides whether a flow survives.
 */
package com.teldatra.android.vless

import java.util.Locale

/**
 * VLESS connection profile.
 */
data class VlessProfile(
    val uuid: String,
    val host: String,
    val port: Int,
    val type: String?,
    val encryption: String?,
    val security: String?,
    val sni: String?,
    val flow: String?,
    val pbk: String?,
    val sid: String?,
    val fp: String?,
    val spx: String?,
    val serviceName: String?,
    val path: String?,
    val hostHeader: String?,
    val alpn: String?,
    /** gRPC `mode`; `multi` enables multi mode. */
    val mode: String?,
    val allowInsecure: Boolean,
) {
    /**
     * A security value other than "none" wins, lowercased. Otherwise a non-empty pbk implies
     * "reality". For example, security null with pbk set gives "reality".
     */
    fun effectiveSecurity(): String {
        val s = security?.lowercase(Locale.US)?.trim().orEmpty()
        if (s.isNotEmpty() && s != "none") return s
        if (!pbk.isNullOrEmpty()) return "reality"
        return "none"
    }

    /** Reality / TLS fingerprint; empty → `chrome`. */
    fun effectiveFingerprint(): String {
        val t = fp?.trim().orEmpty()
        return if (t.isEmpty()) "chrome" else t
    }

    fun effectiveNetwork(): String {
        val t = type?.lowercase(Locale.US)?.trim().orEmpty()
        // Aliases map to one name per network, and unknown values pass through lowercased and
        // trimmed. For example, "WebSocket" becomes "ws" and "h2" becomes "xhttp".
        return when (t) {
            "", "tcp", "raw" -> "tcp"
            "kcp", "mkcp" -> "kcp"
            "ws", "websocket" -> "ws"
            "grpc", "gprc" -> "grpc"
            "httpupgrade" -> "httpupgrade"
            "xhttp", "splithttp", "http", "h2", "h3", "quic" -> "xhttp"
            else -> t
        }
    }

    fun effectiveEncryption(): String {
        val e = encryption?.trim()
        return if (e.isNullOrEmpty()) "none" else e
    }

    /** Vision flow, only with `tls` / `reality`; otherwise null. */
    fun effectiveFlow(): String? {
        // Only the two vision constants are kept. Any other flow, or security that is neither tls
        // nor reality, yields null.
        val f = flow?.trim().orEmpty()
        if (f.isEmpty()) return null
        if (effectiveSecurity() != "tls" && effectiveSecurity() != "reality") return null
        if (f == FLOW_XTLS_RPRX_VISION || f == FLOW_XTLS_RPRX_VISION_UDP443) return f
        return null
    }

    /** ALPN values split on `,` / `;`; null when there are none. */
    fun effectiveAlpnList(): List<String>? {
        if (alpn.isNullOrBlank()) return null
        // For example, "h2; http/1.1,," gives [h2, http/1.1], and a string of only separators
        // gives null.
        val parts = alpn.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
        return parts.ifEmpty { null }
    }

    /** True when `mode` is `multi`. */
    fun effectiveGrpcMultiMode(): Boolean = mode.equals("multi", ignoreCase = true)

    /**
     * The fallback order is sni, then hostHeader, then host, and values that are blank after
     * trimming are skipped.
     */
    fun effectiveServerName(): String {
        val s = sni?.trim().orEmpty()
        if (s.isNotEmpty()) return s
        val h = hostHeader?.trim().orEmpty()
        if (h.isNotEmpty()) return h
        return host
    }

    fun effectiveShortId(): String {
        val t = sid?.trim().orEmpty()
        if (t.isEmpty()) return ""
        // Any non-hex character empties the whole short id, so "12g4" gives "".
        if (!t.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) return ""
        return t
    }

    companion object {
        const val FLOW_XTLS_RPRX_VISION = "xtls-rprx-vision"
        const val FLOW_XTLS_RPRX_VISION_UDP443 = "xtls-rprx-vision-udp443"
    }
}
