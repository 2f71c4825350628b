/*
 * Unit tests of VlessUriParser and of VpnTunnelService.buildXrayConfig, with no screen involved.
 * `parse` accepts a vless URI, the Base64 of such a URI, or an Xray-style JSON outbound, and
 * returns null for input it rejects. The profile's `effective*` methods derive the values that go
 * into the config: they fill in defaults, correct or drop values that do not fit, and pick
 * fallbacks. The last test parses the JSON that buildXrayConfig produces and checks the inbound
 * and the outbound built from the profile.
 */
package com.teldatra.android.vless

import com.teldatra.android.vpn.VpnTunnelService
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VlessRulesTest {
    private val uuid = "0b6a3c5e-1d2f-4a5b-8c7d-9e0f1a2b3c4d"

    @Test
    fun uriFieldsLandInTheirProfileNames() {
        // The query keys and values are in mixed case ("Type", "SNI", "TRUE"), yet they land in
        // the lowercase fields. The path and ALPN are percent-decoded. The name after "#" contains
        // "?" and "@", and the asserted host and port show that neither disturbs parsing.
        val p = VlessUriParser.parse(
            "vless://$uuid@edge.example:8443?Type=ws&security=tls&SNI=cdn.example&host=front.example" +
                "&path=%2Fws&fp=firefox&alpn=h2,http%2F1.1&allowInsecure=TRUE&flow=xtls-rprx-vision#A?b@c"
        )!!
        assertEquals(uuid, p.uuid)
        assertEquals("edge.example", p.host)
        assertEquals(8443, p.port)
        assertEquals("ws", p.type)
        assertEquals("cdn.example", p.sni)
        assertEquals("front.example", p.hostHeader)
        assertEquals("/ws", p.path)
        assertEquals("firefox", p.fp)
        assertTrue(p.allowInsecure)

        // A bracketed IPv6 host comes back without its brackets, and spx "%2F" decodes to "/".
        val ipv6 = VlessUriParser.parse("vless://$uuid@[2001:db8::1]:443?security=reality&pbk=KEY&sid=ab12&spx=%2F&serviceName=grpc1")!!
        assertEquals("2001:db8::1", ipv6.host)
        assertEquals("KEY", ipv6.pbk)
        assertEquals("ab12", ipv6.sid)
        assertEquals("/", ipv6.spx)
        assertEquals("grpc1", ipv6.serviceName)
    }

    @Test
    fun base64AndJsonFormsParseAndBrokenOnesDoNot() {
        val uri = "vless://$uuid@10.0.0.2:443?security=none"
        // The whole URI is Base64-encoded, and the host still parses out of it.
        assertEquals("10.0.0.2", VlessUriParser.parse(Base64.getEncoder().encodeToString(uri.toByteArray()))!!.host)

        val json = """{"vnext":[{"address":"json.example","port":2053,"users":[{"id":"$uuid","flow":"xtls-rprx-vision"}]}],
            "streamSettings":{"network":"grpc","security":"reality","realitySettings":{"publicKey":"PK","shortId":"0f","serverName":"sni.example"},
            "grpcSettings":{"serviceName":"svc","mode":"multi"}}}"""
        // In the JSON form, vnext's address and port, realitySettings.publicKey and
        // grpcSettings.serviceName fill the same fields as the URI keys. With no Host header in
        // the JSON, hostHeader stays null.
        val p = VlessUriParser.parse(json)!!
        assertEquals("json.example", p.host)
        assertEquals(2053, p.port)
        assertEquals("PK", p.pbk)
        assertEquals("svc", p.serviceName)
        assertNull(p.hostHeader)

        // Each of these is rejected: a vmess scheme, a missing port, port 70000 (above 65535), an
        // empty user id, and an empty string. The input itself serves as the assertion message.
        listOf(
            "vmess://$uuid@host.example:443",
            "vless://$uuid@host.example",
            "vless://$uuid@host.example:70000",
            "vless://@host.example:443",
            "",
        ).forEach { assertNull(it, VlessUriParser.parse(it)) }
    }

    @Test
    fun effectiveValuesFillGapsAndDropWhatDoesNotApply() {
        // Even with security=none, the presence of pbk makes the effective security "reality". The
        // misspelt "gprc" becomes "grpc" and the short id "xyz" becomes "". ALPN "h2; http/1.1,"
        // is split on ";" and ",", trimmed, and the empty tail is dropped, leaving [h2, http/1.1].
        // The fingerprint defaults to chrome and the server name falls back to the host.
        val bare = VlessUriParser.parse("vless://$uuid@srv.example:443?security=none&pbk=KEY&sid=xyz&type=gprc&alpn=h2;%20http/1.1,")!!
        assertEquals("reality", bare.effectiveSecurity())
        assertEquals("grpc", bare.effectiveNetwork())
        assertEquals("", bare.effectiveShortId())
        assertEquals("chrome", bare.effectiveFingerprint())
        assertEquals("none", bare.effectiveEncryption())
        assertEquals("srv.example", bare.effectiveServerName())
        assertEquals(listOf("h2", "http/1.1"), bare.effectiveAlpnList())

        // Type h2 maps to "xhttp". With no security the flow is dropped, and with no sni the
        // server name comes from the host header.
        val plain = VlessUriParser.parse("vless://$uuid@srv.example:443?type=h2&host=front.example&flow=xtls-rprx-vision")!!
        assertEquals("none", plain.effectiveSecurity())
        assertEquals("xhttp", plain.effectiveNetwork())
        assertNull(plain.effectiveFlow())
        assertEquals("front.example", plain.effectiveServerName())

        // Upper-case "TLS" and "MULTI" are accepted. A flow other than xtls-rprx-vision is dropped
        // under tls.
        val tls = VlessUriParser.parse("vless://$uuid@srv.example:443?security=TLS&flow=other&mode=MULTI")!!
        assertEquals("tls", tls.effectiveSecurity())
        assertNull(tls.effectiveFlow())
        assertTrue(tls.effectiveGrpcMultiMode())
    }

    @Test
    fun xrayConfigCarriesTheSocksInboundAndTheProfilesOutbound() {
        val reality = JSONObject(VpnTunnelService.buildXrayConfig(VlessUriParser.parse(
            "vless://$uuid@srv.example:8443?security=reality&pbk=PK&sid=0f&sni=sni.example&flow=xtls-rprx-vision"
        )!!))
        val inbound = reality.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("socks", inbound.getString("protocol"))
        assertEquals("127.0.0.1", inbound.getString("listen"))
        assertEquals(10808, inbound.getInt("port"))
        assertTrue(inbound.getJSONObject("settings").getBoolean("udp"))
        val outbound = reality.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vless", outbound.getString("protocol"))
        val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("srv.example", server.getString("address"))
        assertEquals(8443, server.getInt("port"))
        val user = server.getJSONArray("users").getJSONObject(0)
        assertEquals(uuid, user.getString("id"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val stream = outbound.getJSONObject("streamSettings")
        // With no type in the URI, the network is tcp.
        assertEquals("tcp", stream.getString("network"))
        val realitySettings = stream.getJSONObject("realitySettings")
        assertEquals("PK", realitySettings.getString("publicKey"))
        assertEquals("0f", realitySettings.getString("shortId"))
        assertEquals("sni.example", realitySettings.getString("serverName"))
        // With no fp given, the default chrome is written into realitySettings.
        assertEquals("chrome", realitySettings.getString("fingerprint"))

        val ws = JSONObject(VpnTunnelService.buildXrayConfig(VlessUriParser.parse(
            "vless://$uuid@srv.example:443/ws?type=ws&security=tls&host=front.example&alpn=h2&allowInsecure=1"
        )!!)).getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        // The URI's path "/ws" goes to wsSettings.path. The host parameter becomes both the Host
        // header and the TLS serverName. allowInsecure=1 reads as true, and no realitySettings
        // appear under tls.
        assertEquals("/ws", ws.getJSONObject("wsSettings").getString("path"))
        assertEquals("front.example", ws.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        val tls = ws.getJSONObject("tlsSettings")
        assertEquals("front.example", tls.getString("serverName"))
        assertEquals("h2", tls.getJSONArray("alpn").getString(0))
        assertTrue(tls.getBoolean("allowInsecure"))
        assertFalse(ws.has("realitySettings"))
    }
}
