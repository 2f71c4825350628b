/*
 * Sends a username and password as a form-encoded HTTPS POST to a fixed login endpoint and turns
 * the JSON reply into a LoginResult. login drives the whole flow: it writes the body, reads the
 * normal or the error stream depending on the status code, then parses the fields. Packages are
 * parsed first and indexed by server name, so the two server lists can borrow a package name and
 * expiry for entries that lack their own. Write, read, non-2xx and parse failures come back as a
 * failed LoginResult with empty lists, but opening the connection or fetching the status code can
 * still throw IOException.
 */
package com.teldatra.android.api

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ApiService {
    private const val TAG = "ApiService"
    private const val LOGIN_URL = "https://accounts.example/app/api_login.php"

    @Throws(IOException::class)
    fun login(username: String, password: String): LoginResult {
        // Both values are URL-encoded so that an & or = inside a password cannot split the form
        // into extra fields; for example, a&b is sent as a%26b.
        val body = "username=${encode(username)}&password=${encode(password)}"
        val conn = URL(LOGIN_URL).openConnection() as HttpsURLConnection
        conn.requestMethod = "POST"
        // Each timeout is 15000 ms, so a stalled connect or read ends in an exception after 15
        // seconds for that phase instead of hanging.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        // doOutput must be true before outputStream is requested, or the POST body cannot be
        // written.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.setRequestProperty("Accept", "application/json")

        try {
            // use closes the stream, which completes the request body before responseCode is read.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            Log.w(TAG, "Write body failed", e)
            return LoginResult(false, e.message, null, null, emptyList(), emptyList(), null, null, emptyList())
        }

        // This is outside any try, so a failure here reaches the caller as the declared
        // IOException.
        val code = conn.responseCode
        val responseText = try {
            // For non-2xx codes the body is on errorStream, because inputStream throws for those
            // codes; if errorStream is null, the reader fails and the catch below returns a failed
            // result.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            BufferedReader(InputStreamReader(stream)).use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "Read response failed", e)
            return LoginResult(false, "HTTP $code: ${e.message}", null, null, emptyList(), emptyList(), null, null, emptyList())
        }

        if (code !in 200..299) {
            // At most the first 200 characters of the error body are logged.
            Log.w(TAG, "Non-2xx response: code=$code body=${responseText.take(200)}")
            return LoginResult(false, "HTTP $code", null, null, emptyList(), emptyList(), null, null, emptyList())
        }

        // Any exception from the parsing below becomes a failed result instead of propagating;
        // this includes a malformed JSON string inside packages or a server list.
        return try {
            val json = JSONObject(responseText)
            val success = json.optBoolean("success", false)
            // has plus isNull turns a missing or JSON-null field into Kotlin null, instead of the
            // text "null" from optString or 0 from optInt.
            val message = if (json.has("message") && !json.isNull("message")) json.optString("message") else null
            val userId = if (json.has("user_id") && !json.isNull("user_id")) json.optInt("user_id") else null
            val usernameResp = if (json.has("username") && !json.isNull("username")) json.optString("username") else null
            val packages = parsePackages(json.opt("packages"))
            // associateBy keeps the last package for a repeated server name, so earlier duplicates
            // are never found by exact lookup.
            val packageByServerName = packages.associateBy { it.serverName }
            val vlessServers = parseServersWithPackage(json.opt("vless_servers"), packageByServerName)
            val wireguardServers = parseServersWithPackage(json.opt("wireguard_servers"), packageByServerName)
            // The top-level field wins; otherwise the first parsed package supplies it, and with
            // no packages it stays null.
            val expiryDate = if (json.has("expiry_date") && !json.isNull("expiry_date")) json.optString("expiry_date") else packages.firstOrNull()?.expiryDate
            val packageName = if (json.has("package_name") && !json.isNull("package_name")) json.optString("package_name") else packages.firstOrNull()?.packageName
            Log.d(TAG, "login: success=$success userId=$userId vless=${vlessServers.size} wireguard=${wireguardServers.size} packages=${packages.size} firstExpiry=$expiryDate")
            LoginResult(success, message, userId, usernameResp, vlessServers, wireguardServers, expiryDate, packageName, packages)
        } catch (e: Exception) {
            Log.w(TAG, "Parse JSON failed", e)
            LoginResult(false, e.message, null, null, emptyList(), emptyList(), null, null, emptyList())
        }
    }

    /**
     * A string is trimmed before its first character is checked. A string not starting with [ or
     * {, a number or a boolean yields an empty list. Elements that are not objects, or that have a
     * blank package_name, are skipped. A missing server_name or expiry_date becomes an empty
     * string.
     */
    @Throws(JSONException::class)
    private fun parsePackages(value: Any?): List<PackageInfo> {
        // Accepts an array, a single object, or either one encoded as a JSON string
        val array = when (value) {
            null -> return emptyList()
            is JSONArray -> value
            is JSONObject -> JSONArray().put(value)
            is String -> {
                val s = value.trim()
                when {
                    s.startsWith("[") -> JSONArray(s)
                    s.startsWith("{") -> JSONArray().put(JSONObject(s))
                    else -> return emptyList()
                }
            }
            else -> return emptyList()
        }
        val out = ArrayList<PackageInfo>(array.length())
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val packageName = obj.optString("package_name", "").trim()
            val serverName = obj.optString("server_name", "").trim()
            val expiryDate = obj.optString("expiry_date", "").trim()
            // A blank server_name is kept here; the substring matching in parseServersWithPackage
            // ignores it.
            if (packageName.isNotEmpty()) {
                out.add(PackageInfo(packageName = packageName, serverName = serverName, expiryDate = expiryDate))
            }
        }
        return out
    }

    /**
     * Keeps only object entries that have both a non-blank name and a non-blank config, and
     * attaches the name and expiry of the matching package. Candidate packages are tried in their
     * parsed order.
     */
    @Throws(JSONException::class)
    private fun parseServersWithPackage(value: Any?, packageByServerName: Map<String, PackageInfo>): List<ServerItem> {
        // Accepts an array, a single object, or either one encoded as a JSON string
        val array = when (value) {
            null -> return emptyList()
            is JSONArray -> value
            is JSONObject -> JSONArray().put(value)
            is String -> {
                val s = value.trim()
                when {
                    s.startsWith("[") -> JSONArray(s)
                    s.startsWith("{") -> JSONArray().put(JSONObject(s))
                    else -> return emptyList()
                }
            }
            else -> return emptyList()
        }
        val out = ArrayList<ServerItem>(array.length())
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val name = obj.optString("name", "").trim()
            val config = obj.optString("config", "").trim()
            if (name.isEmpty() || config.isEmpty()) continue
            // Exact server-name match first, then a case-insensitive substring match either way
            val pkg = packageByServerName[name]
                ?: packageByServerName.entries.firstOrNull { entry ->
                    // A blank package server name would be a substring of every name.
                    entry.key.isNotEmpty() &&
                        (name.contains(entry.key, ignoreCase = true) || entry.key.contains(name, ignoreCase = true))
                }?.value
            // An expiry on the server itself wins, then the matched package's expiry, then an
            // empty string. For example, a server named "DE-1 Fast" with no key of its own and no
            // expiry matches a package whose server_name is "de-1", and takes that package's
            // expiry.
            val directExpiry = obj.optString("expiry_date", "").trim()
            val expiry = if (directExpiry.isNotEmpty()) directExpiry else pkg?.expiryDate ?: ""
            out.add(
                ServerItem(
                    name = name,
                    config = config,
                    packageName = pkg?.packageName,
                    expiryDate = expiry
                )
            )
        }
        return out
    }

    /**
     * Form encoding turns spaces into +, which fits the form-urlencoded content type.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun encode(v: String): String = URLEncoder.encode(v, "UTF-8")
}
