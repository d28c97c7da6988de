package com.zentedex.app

import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Dns
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import javax.net.ssl.SSLPeerUnverifiedException

class RootOkHttpClientFactoryTest : HostTest() {
    @Test
    fun reactNativesClientPinsTheTunnelServiceAndNoOtherHost() {
        val authority = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder().signedBy(authority)
            .addSubjectAlternativeName("tunnel-service.example")
            .addSubjectAlternativeName("api.tunnel-service.example")
            .addSubjectAlternativeName("other.example")
            .build()
        MockWebServer().use { server ->
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, authority.certificate).build().sslSocketFactory(), false)
            repeat(3) { server.enqueue(MockResponse().setBody("ok")) }
            server.start(InetAddress.getLoopbackAddress(), 0)
            // Trusts the local authority and finds every name on loopback; the pins are the app's.
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(authority.certificate).build()
            val client = OkHttpClientProvider.getOkHttpClient().newBuilder()
                .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
                .dns(object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress()) })
                .build()
            fun get(name: String) =
                client.newCall(Request.Builder().url("https://$name:${server.port}/").build()).execute().use { it.body!!.string() }

            assertEquals("ok", get("other.example"))
            for (pinned in listOf("tunnel-service.example", "api.tunnel-service.example")) {
                val refused = assertThrows(SSLPeerUnverifiedException::class.java) { get(pinned) }
                assertTrue(refused.message!!.startsWith("Certificate pinning failure"))
            }
        }
    }
}
