package com.zentedex.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import java.security.KeyStore
import java.security.Security
import java.time.Duration

class ZenteDexModuleTest : HostTest() {
    private val vpn get() = host.module<ZenteDexModule>("ZenteDex")
    private val states get() = host.events("ZenteDexStatus").map { map(it)["state"] }

    private fun publicKey(): Any? {
        val read = host.call { vpn.getPublicKey(it) }
        assertNull(read.code)
        return read.value?.let { map(it)["publicKey"] }
    }

    private fun connect(conf: String = CONF) {
        host.call { vpn.generateKeypair(it) }
        ShadowVpnService.setPrepareResult(null)
        assertEquals("connecting", map(host.call { vpn.startTunnel(conf, it) }.value)["state"])
    }

    private fun awaitState(state: String) =
        assertTrue("state $state", host.await { ZenteDexState.current == state && states.lastOrNull() == state })

    @Test
    fun keypairKeepsThePrivateKeyAndReturnsThePublicOne() {
        assertNull(publicKey())
        val generated = map(host.call { vpn.generateKeypair(it) }.value)["publicKey"]
        assertEquals(generated, publicKey())
        val private = WgKeys.privateKeyBase64(app)!!
        assertNotEquals(generated, private)
        assertEquals(generated, KeyPair(Key.fromBase64(private)).publicKey.toBase64())
        assertNotEquals(generated, map(host.call { vpn.generateKeypair(it) }.value)["publicKey"])
    }

    @Test
    fun unreadableKeyPrefsAreWipedAndRebuilt() {
        host.call { vpn.generateKeypair(it) }
        // The master key is gone (a restored backup, a wiped keystore): the stored prefs can't be read.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("_androidx_security_master_key_")
        WgKeys::class.java.getDeclaredField("cachedPrefs").apply { isAccessible = true }.set(null, null)
        assertNull(publicKey())
        assertEquals(map(host.call { vpn.generateKeypair(it) }.value)["publicKey"], publicKey())
    }

    @Test
    fun startTunnelRejectsEmptyConfsPrivateKeysAndMissingDeviceKeys() {
        assertEquals("bad_conf", host.call { vpn.startTunnel("", it) }.code)
        assertEquals("no_key", host.call { vpn.startTunnel(CONF, it) }.code)
        host.call { vpn.generateKeypair(it) }
        assertEquals("private_key_forbidden", host.call { vpn.startTunnel(CONF + "PrivateKey = abc\n", it) }.code)
        assertNull(shadowOf(app).nextStartedService)
        // The key store can't be opened: the promise is rejected, nothing escapes the bridge call.
        Security.removeProvider("AndroidKeyStore")
        WgKeys::class.java.getDeclaredField("cachedPrefs").apply { isAccessible = true }.set(null, null)
        assertEquals("keystore_error", host.call { vpn.startTunnel(CONF, it) }.code)
    }

    @Test
    fun consentDeniedRejectsAndConsentGrantedConnects() {
        host.call { vpn.generateKeypair(it) }
        val denied = host.call { vpn.startTunnel(CONF, it) }
        assertFalse(denied.settled)
        host.answerConsent(false)
        assertEquals("permission_denied", denied.code)
        assertEquals("disconnected", ZenteDexState.current)

        val granted = host.call { vpn.startTunnel(CONF, it) }
        host.answerConsent(true)
        assertEquals("connecting", map(granted.value)["state"])
        awaitState("connected")
        assertEquals(listOf("connecting", "connected"), states)
        assertEquals("connected", map(host.call { vpn.getStatus(it) }.value)["state"])
    }

    @Test
    fun anUnsafeConfEndsInError() {
        connect(CONF.replace("AllowedIPs = 0.0.0.0/0, ::/0", "AllowedIPs = 10.0.0.0/8"))
        awaitState("error")
        assertEquals(listOf("connecting", "error"), states)
    }

    @Test
    fun stopTunnelBringsTheTunnelDown() {
        connect()
        awaitState("connected")
        host.call { vpn.stopTunnel(it) }
        awaitState("disconnected")
        assertTrue(host.await { host.service(ZenteDexService::class.java) == null })
    }

    @Test
    fun removeProfileDisconnectsAndDeletesTheKey() {
        connect()
        awaitState("connected")
        assertEquals(1.0, map(host.call { vpn.removeProfile(it) }.value)["removed"])
        awaitState("disconnected")
        assertNull(publicKey())
        assertFalse(WgKeys.hasKey(app))
    }

    @Test
    fun tunnelStatsAreZeroWhileDisconnectedAndSummedOverPeersWhileUp() {
        val zeros = mapOf("lastHandshakeMs" to 0.0, "rxBytes" to 0.0, "txBytes" to 0.0)
        assertEquals(zeros, map(host.call { vpn.getTunnelStats(it) }.value))
        connect()
        awaitState("connected")
        // The server's peer came through with the device's key added: the backend lists it.
        assertEquals(1, ZenteDexService.backend(app).getStatistics(ZenteDexService.tunnel).peers().size)
        val counting = object : Backend {
            override fun getStatistics(tunnel: Tunnel) = Statistics().apply {
                add(KeyPair().publicKey, 1200, 10, 5_000)
                add(KeyPair().publicKey, 800, 20, 9_000)
            }
            override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?) = state
        }
        ZenteDexService::class.java.getDeclaredField("backend").apply { isAccessible = true }.set(null, counting)
        assertEquals(mapOf("lastHandshakeMs" to 9_000.0, "rxBytes" to 2_000.0, "txBytes" to 30.0),
            map(host.call { vpn.getTunnelStats(it) }.value))
    }

    @Test
    fun aTunnelDropOrANetworkChangeReconnects() {
        connect()
        awaitState("connected")
        ZenteDexService.backend(app).setState(ZenteDexService.tunnel, Tunnel.State.DOWN, null)
        assertTrue(host.await { states.size == 4 })
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(77)) }
        assertTrue(host.await { states.size == 6 })
        assertEquals(listOf("connecting", "connected", "reasserting", "connected", "reasserting", "connected"), states)
    }

    @Test
    fun failingReconnectsBackOffThenEndInError() {
        connect()
        awaitState("connected")
        val delays = mutableListOf<Long>()
        val service = ZenteDexState.reconnectListener!!
        ZenteDexState.reconnectListener = { delays.add(it); service(it) }
        ShadowVpnService.setPrepareResult(Intent()) // consent withdrawn: the tunnel can't come back up
        ZenteDexService.backend(app).setState(ZenteDexService.tunnel, Tunnel.State.DOWN, null)
        for (attempt in 1..3) {
            assertTrue(host.await { delays.size == attempt + 1 })
            assertEquals("reasserting", ZenteDexState.current)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delays.last()))
        }
        awaitState("error")
        assertEquals(listOf(0L, 1_000L, 2_000L, 4_000L), delays)
    }

    @Test
    fun revokeAndDestroyEndTheConnection() {
        connect()
        awaitState("connected")
        host.service(ZenteDexService::class.java)!!.onRevoke()
        awaitState("disconnected")

        connect()
        awaitState("connected")
        host.close()
        assertEquals("disconnected", ZenteDexState.current)

        connect(CONF.replace("DNS = 10.8.0.1", "DNS = dns.example"))
        awaitState("error")
        host.close()
        assertEquals("error", ZenteDexState.current)
    }

    @Test
    fun aControllerThatDoesNotAnswerFailsItsAttemptAndItsLateResultIsIgnored() {
        val backend = ZenteDexService.backend(app)
        synchronized(backend) {
            connect()
            host.settle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            assertEquals("error", ZenteDexState.current)
        }
        Thread.sleep(200)
        host.settle()
        assertEquals(listOf("connecting", "error"), states)
    }

    @Test
    fun aDisconnectDuringConnectingWins() {
        val backend = ZenteDexService.backend(app)
        synchronized(backend) {
            connect()
            host.call { vpn.stopTunnel(it) }
        }
        awaitState("disconnected")
        assertEquals(listOf("connecting", "disconnected"), states)
    }

    companion object {
        const val CONF = """[Interface]
Address = 10.8.0.2/32, fd00::2/128
DNS = 10.8.0.1, fd00::1
[Peer]
PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
AllowedIPs = 0.0.0.0/0, ::/0
Endpoint = 127.0.0.1:51820
"""
    }
}
