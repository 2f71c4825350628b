// Stand-in for the account server behind ApiService's login URL: HTTPS on 127.0.0.1:443 answering
// POST /app/api_login.php. It checks the form's username and password against stubs/accounts.json
// and answers that account's packages and servers as the file holds them. The build makes its key
// (target/account-server.p12); the test JVM's hosts file and trust store point the app at it.
package com.teldatra.android.host

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import org.json.JSONObject

object AccountServer {
    private const val PORT = 443
    private const val PATH = "/app/api_login.php"
    private val PASSWORD = "changeit".toCharArray()
    private var server: SSLServerSocket? = null

    /** Starts the server once per JVM; later calls do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        File("target/account-server.p12").inputStream().use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD)
        // "TLS" is the sandbox's provider (Conscrypt), the same one the app's connection uses.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val socket = tls.serverSocketFactory
            .createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
        server = socket
        Thread {
            while (true) {
                val client = socket.accept()
                Thread { client.use { serve(it) } }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true; name = "account-server" }.start()
    }

    private fun serve(client: Socket) {
        val input = client.getInputStream()
        val requestLine = readLine(input).split(" ")
        var length = 0
        while (true) {
            val header = readLine(input)
            if (header.isEmpty()) break
            if (header.startsWith("Content-Length:", ignoreCase = true)) {
                length = header.substringAfter(':').trim().toInt()
            }
        }
        val body = String(input.readNBytes(length), Charsets.UTF_8)
        val (status, answer) = when {
            requestLine.getOrNull(1) != PATH -> "404 Not Found" to JSONObject().put("success", false).put("message", "Not found")
            requestLine[0] != "POST" -> "405 Method Not Allowed" to JSONObject().put("success", false).put("message", "POST only")
            else -> "200 OK" to login(parseForm(body))
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        val out = client.getOutputStream()
        out.write(("HTTP/1.1 $status\r\nContent-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }

    private fun login(form: Map<String, String>): JSONObject {
        val username = form["username"].orEmpty()
        val password = form["password"].orEmpty()
        val accounts = JSONObject(File("stubs/accounts.json").readText()).getJSONArray("accounts")
        val account = (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .firstOrNull { it.getString("username") == username }
        if (account == null || account.getString("password") != password) {
            return JSONObject().put("success", false).put("message", "Sai tên đăng nhập hoặc mật khẩu")
        }
        val answer = JSONObject()
            .put("success", true)
            .put("message", "OK")
            .put("user_id", account.getInt("user_id"))
            .put("username", username)
        for (key in listOf("packages", "vless_servers", "wireguard_servers", "expiry_date", "package_name")) {
            if (account.has(key)) answer.put(key, account.get(key))
        }
        return answer
    }

    private fun parseForm(body: String): Map<String, String> =
        body.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun readLine(input: InputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1 || b == '\n'.code) break
            if (b != '\r'.code) line.write(b)
        }
        return line.toString(Charsets.US_ASCII)
    }
}
