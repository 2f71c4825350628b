package com.teldatra.android.vless

import android.util.Log
import java.net.IDN
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

object VlessUriParser {

    private const val TAG = "VlessUriParser"

    /**
     * Returns null for blank input or when no candidate parses; the raw text is always tried
     * before its decoded form.
     */
    fun parse(raw: String): VlessProfile? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return null
        }

        val candidates = expandCandidates(trimmed)
        for (candidate in candidates) {
            parseVlessUri(candidate)?.let { return it }
            parseJsonNode(candidate)?.let { return it }
        }

        // Only the length is logged, so the configuration text never reaches the log.
        Log.w(TAG, "Unable to parse VLESS configuration (length=${trimmed.length})")
        return null
    }

    /**
     * Holds one or two entries, and a decoding identical to the input is not added twice.
     */
    private fun expandCandidates(raw: String): List<String> {
        val results = ArrayList<String>(3)
        results += raw
        val decoded = decodeMaybeBase64(raw)
        if (decoded != null && decoded != raw) {
            results += decoded
        }
        return results
    }

    private fun parseVlessUri(raw: String): VlessProfile? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val schemeSeparator = text.indexOf("://")
        // A scheme other than vless is rejected, as is text starting with "://"; text with no
        // scheme is read as the bare form.
        val content = when {
            schemeSeparator > 0 -> {
                val scheme = text.substring(0, schemeSeparator).lowercase(Locale.US)
                if (scheme != "vless") return null
                text.substring(schemeSeparator + 3)
            }
            text.contains("://") -> return null
            else -> text
        }

        // The fragment is only a display name and is dropped before the query is split.
        val withoutFragment = content.substringBefore('#')
        val queryIndex = withoutFragment.indexOf('?')
        val connectionPart = if (queryIndex >= 0) withoutFragment.substring(0, queryIndex) else withoutFragment
        val queryPart = if (queryIndex >= 0) withoutFragment.substring(queryIndex + 1) else null

        // The last '@' is used, so an '@' inside the user part stays in the uuid; an empty user
        // part gives atIndex 0 and is rejected.
        val atIndex = connectionPart.lastIndexOf('@')
        if (atIndex <= 0) return null

        val uuid = decode(connectionPart.substring(0, atIndex)).trim()
        if (uuid.isEmpty()) return null

        val serverSection = connectionPart.substring(atIndex + 1).trim()
        var path: String? = null
        // Text after the first '/' is kept as a path, but a "path" query parameter takes
        // precedence over it.
        val pathIndex = serverSection.indexOf('/')
        val hostPort = if (pathIndex >= 0) {
            path = serverSection.substring(pathIndex + 1).ifEmpty { null }
            serverSection.substring(0, pathIndex)
        } else {
            serverSection
        }

        val host: String
        val portText: String
        // A bracketed IPv6 literal is unwrapped, e.g. "[2001:db8::1]:8443" gives host
        // "2001:db8::1" and port "8443"; otherwise the last ':' splits host from port.
        if (hostPort.startsWith("[")) {
            val closing = hostPort.indexOf(']')
            if (closing < 0) return null
            host = hostPort.substring(1, closing)
            val rest = hostPort.substring(closing + 1)
            if (!rest.startsWith(":")) return null
            portText = rest.substring(1)
        } else {
            val colon = hostPort.lastIndexOf(':')
            if (colon < 0) return null
            host = hostPort.substring(0, colon)
            portText = hostPort.substring(colon + 1)
        }

        val normalizedHost = host.trim()
        if (normalizedHost.isEmpty()) return null

        // A missing, non-numeric or out-of-range port rejects the whole URI.
        val port = portText.trim().toIntOrNull() ?: return null
        if (port !in 1..65535) return null

        val params = parseQuery(queryPart)

        // Query keys are already lowercased, so camel-case names like "serviceName" match the
        // lowercase lookups, with aliases tried in order.
        val transport = params["type"]
        val encryption = params["encryption"]
        val security = params["security"]
        val sni = params["sni"]
            ?: params["servername"]
            ?: params["peer"]
        val flow = params["flow"]
        val realityPublicKey = params["pbk"] ?: params["publickey"]
        val realityShortId = params["sid"] ?: params["shortid"]
        val fingerprint = params["fp"] ?: params["fingerprint"]
        val spiderX = params["spx"] ?: params["spiderx"]
        val grpcServiceName = params["servicename"]
            ?: params["service_name"]
            ?: params["service"]
        val transportPath = params["path"] ?: path
        val hostHeader = params["host"]
        val alpn = params["alpn"]
        val mode = params["mode"]
        // Only "1" or "true", in any case, enable it; any other value or a missing key gives
        // false.
        val allowInsecure = params["allowinsecure"]?.equals("1", ignoreCase = true) == true ||
            params["allowinsecure"]?.equals("true", ignoreCase = true) == true

        return VlessProfile(
            uuid = uuid,
            host = normalizeHost(normalizedHost),
            port = port,
            type = transport,
            encryption = encryption,
            security = security,
            sni = sni,
            flow = flow,
            pbk = realityPublicKey,
            sid = realityShortId,
            fp = fingerprint,
            spx = spiderX,
            serviceName = grpcServiceName,
            path = transportPath,
            hostHeader = hostHeader,
            alpn = alpn,
            mode = mode,
            allowInsecure = allowInsecure
        )
    }

    /**
     * Accepts an outbound object with a "vnext" array, or a flat object carrying the same fields;
     * only the first server and first user are read.
     */
    private fun parseJsonNode(raw: String): VlessProfile? {
        val text = raw.trim()
        if (!text.startsWith("{")) return null
        // Any JSON error becomes null through getOrNull, and the early return inside the lambda
        // exits this method directly.
        return runCatching {
            val root = JSONObject(text)
            val vnext = root.optJSONArray("vnext")?.optJSONObject(0) ?: root
            val user = vnext.optJSONArray("users")?.optJSONObject(0)
            // optString yields "" for a missing key, so root "id" is only consulted when there is
            // no users entry; "uuid" is the last fallback.
            val uuid = (user?.optString("id") ?: root.optString("id"))
                .ifEmpty { root.optString("uuid") }
            val address = vnext.optString("address").ifEmpty { root.optString("address") }
            // The server port wins if positive, else the root port, else -1, which fails the range
            // check below.
            val port = when {
                vnext.optInt("port", -1) > 0 -> vnext.optInt("port", -1)
                root.optInt("port", -1) > 0 -> root.optInt("port", -1)
                else -> -1
            }
            if (uuid.isEmpty() || address.isEmpty() || port !in 1..65535) {
                return null
            }
            // Stream settings are always read from the root object, even when a vnext entry
            // supplies the address.
            val streamSettings = root.optJSONObject("streamSettings")
            // Missing "network" or "security" keys give an empty string here, not null, because
            // these are passed through without ifEmpty.
            val transport = streamSettings?.optString("network")
            val streamSecurity = streamSettings?.optString("security")
            val reality = streamSettings?.optJSONObject("realitySettings")
            val tls = streamSettings?.optJSONObject("tlsSettings")
            val grpcSettings = streamSettings?.optJSONObject("grpcSettings")
            val wsSettings = streamSettings?.optJSONObject("wsSettings")
            VlessProfile(
                uuid = uuid.trim(),
                host = normalizeHost(address.trim()),
                port = port,
                type = transport,
                encryption = user?.optString("encryption")?.ifEmpty { null }
                    ?: root.optString("encryption").ifEmpty { null },
                security = streamSecurity,
                sni = reality?.optString("serverName")?.ifEmpty { null }
                    ?: tls?.optString("serverName")?.ifEmpty { null },
                flow = user?.optString("flow")?.ifEmpty { null },
                pbk = reality?.optString("publicKey")?.ifEmpty { null },
                sid = reality?.optString("shortId")?.ifEmpty { null },
                fp = reality?.optString("fingerprint")?.ifEmpty { null }
                    ?: tls?.optString("fingerprint")?.ifEmpty { null },
                spx = reality?.optString("spiderX")?.ifEmpty { null },
                serviceName = grpcSettings?.optString("serviceName")?.ifEmpty { null },
                path = wsSettings?.optString("path")?.ifEmpty { null },
                hostHeader = null,
                alpn = (reality?.optJSONArray("alpn") ?: tls?.optJSONArray("alpn"))?.takeIf { it.length() > 0 }?.run {
                    (0 until length()).joinToString(",") { optString(it) }
                } ?: reality?.optString("alpn")?.ifEmpty { null }
                    ?: tls?.optString("alpn")?.ifEmpty { null },
                mode = grpcSettings?.optString("mode")?.ifEmpty { null },
                allowInsecure = tls?.optBoolean("allowInsecure", false) ?: false
            )
        }.getOrNull()
    }

    /**
     * Builds a map with lowercased, trimmed, percent-decoded keys; for a repeated key the first
     * value is kept, and a key with no '=' maps to "".
     */
    private fun parseQuery(query: String?): Map<String, String> {
        if (query.isNullOrBlank()) return emptyMap()
        val result = HashMap<String, String>()
        query.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val idx = pair.indexOf('=')
            if (idx < 0) {
                // Locale.US keeps lowercasing independent of the device language, e.g. "TYPE"
                // always becomes "type".
                val key = decode(pair).trim().lowercase(Locale.US)
                if (key.isNotEmpty()) {
                    result.putIfAbsent(key, "")
                }
            } else {
                val key = decode(pair.substring(0, idx)).trim().lowercase(Locale.US)
                if (key.isEmpty()) return@forEach
                val value = decode(pair.substring(idx + 1)).trim()
                result.putIfAbsent(key, value)
            }
        }
        return result
    }

    /**
     * Escapes are collected as raw bytes and the buffer is decoded as UTF-8 at the end, so
     * "%C3%A9" becomes "é".
     */
    private fun decode(value: String): String {
        // Text with no '%' is returned unchanged without allocating a buffer.
        if (value.indexOf('%') < 0) return value
        val buffer = java.io.ByteArrayOutputStream(value.length)
        var index = 0
        while (index < value.length) {
            val char = value[index]
            // Each %XX needs both hex digits present; a trailing "%4" is copied as is. Each escape
            // is one byte of UTF-8 text, and '+' is not turned into a space.
            if (char == '%' && index + 2 < value.length) {
                val hex = value.substring(index + 1, index + 3)
                val code = hex.toIntOrNull(16)
                if (code != null) {
                    buffer.write(code)
                    index += 3
                    continue
                }
            }
            // Ordinary characters are re-encoded by whole code point so surrogate pairs are
            // written as one UTF-8 sequence.
            val codePoint = value.codePointAt(index)
            buffer.write(String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8))
            index += Character.charCount(codePoint)
        }
        return buffer.toString(Charsets.UTF_8.name())
    }

    /**
     * Returns decoded text only when it looks like a URI, an '@' form or JSON; short input, text
     * already containing "://" or '@', and any character outside the Base64 alphabets give null.
     */
    private fun decodeMaybeBase64(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.length < 16) return null
        if (trimmed.contains("://") || trimmed.contains('@')) return null
        if (!trimmed.all { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' || it == '-' || it == '_' }) {
            return null
        }
        val decoders = listOf(Base64.getUrlDecoder(), Base64.getDecoder())
        for (decoder in decoders) {
            try {
                // URL-safe characters are mapped to standard ones and padding is restored, e.g. 18
                // characters pad to 20 with two '='.
                val padded = trimmed
                    .replace('-', '+')
                    .replace('_', '/')
                    .padEnd(((trimmed.length + 3) / 4) * 4, '=')
                // A decoder that throws on its input falls through to the next one in the list.
                val decoded = decoder.decode(padded)
                val text = String(decoded, Charsets.UTF_8)
                if (text.contains("://") || text.contains('@') || text.startsWith("{")) {
                    return text
                }
            } catch (_: Throwable) {
                // ignore and try another decoder
            }
        }
        return null
    }

    /**
     * Non-ASCII hosts are converted with IDN.toASCII, e.g. "bücher.example" becomes
     * "xn--bcher-kva.example"; if conversion fails the host is kept as given.
     */
    private fun normalizeHost(host: String): String {
        return try {
            if (host.any { it.code > 127 }) {
                IDN.toASCII(host)
            } else {
                host
            }
        } catch (_: Throwable) {
            host
        }
    }
}
