package com.zentedex.app

import com.zentedex.app.share.ShareUsage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

/** The rules that the jobs rest on, on their own. */
class RulesTest {
    private val conf = ZenteDexModuleTest.CONF

    @Test
    fun tunnelPolicyAcceptsOnlyAFullDualStackTunnelThroughOnePeer() {
        TunnelConfigPolicy.validate(conf)
        TunnelConfigPolicy.validate(conf.replace("AllowedIPs", "Allowed IPs") + "# DNS = dns.example\n")
        mapOf(
            conf + "[Peer]\nPublicKey = x\n" to "exactly one peer",
            conf.replace(", fd00::2/128", "") to "dual-stack interface addresses",
            conf.replace(", ::/0", ", ::/1") to "dual-stack default routes",
            conf.replace("DNS = 10.8.0.1, fd00::1\n", "") to "tunnel DNS is required",
            conf.replace("10.8.0.1", "10.8.0.256") to "numeric tunnel DNS",
            conf.replace("DNS = 10.8.0.1, fd00::1", "DNS =") to "numeric tunnel DNS",
            conf.replace("[Peer]", "ExcludedApplications = com.example\n[Peer]") to "application exclusions",
        ).forEach { (unsafe, reason) ->
            val error = assertThrows(IllegalArgumentException::class.java) { TunnelConfigPolicy.validate(unsafe) }
            assertTrue(error.message, error.message!!.contains(reason))
        }
    }

    @Test
    fun onlyAPrivateKeyWithAValueCounts() {
        assertTrue(WireGuardConfigBoundary.containsPrivateKey(conf + "  privatekey= abc \n"))
        assertFalse(WireGuardConfigBoundary.containsPrivateKey(conf + "# PrivateKey = abc\nPrivateKey =\nPresharedKey = abc\n"))
    }

    @Test
    fun staleAttemptsAreIgnoredAndADisconnectWins() {
        val lifecycle = VpnConnectionLifecycle()
        val first = lifecycle.onConnectionRequested()
        val second = lifecycle.onConnectionRequested()
        assertFalse(lifecycle.onTunnelUp(first))
        assertFalse(lifecycle.onControllerTimedOut(first))
        assertEquals("connecting", lifecycle.current)
        val disconnect = lifecycle.onDisconnectRequested()
        assertFalse(lifecycle.onTunnelUp(second))
        assertNull(lifecycle.onTunnelDown())
        assertFalse(lifecycle.onDisconnected(second))
        assertTrue(lifecycle.onDisconnected(disconnect))
        assertEquals("disconnected", lifecycle.current)
    }

    @Test
    fun reconnectsBackOffOneTwoFourSecondsThenFail() {
        val lifecycle = VpnConnectionLifecycle()
        val attempt = lifecycle.onConnectionRequested()
        assertTrue(lifecycle.onTunnelUp(attempt))
        assertEquals(0L, lifecycle.onTunnelDown())
        assertEquals(listOf(1_000L, 2_000L, 4_000L, null), List(4) { lifecycle.onReconnectFailed(attempt) })
        assertEquals("error", lifecycle.current)
    }

    @Test
    fun usageRollsOverWithTheLocalMonthAndMeetsTheLimitAtItsByteCount() {
        val plusOne = TimeZone.getTimeZone("GMT+01:00")
        val lastHourOfJanuaryUtc = 31L * 24 * 3600 * 1000 - 1800_000
        assertEquals("1970-01", ShareUsage.monthKey(lastHourOfJanuaryUtc, TimeZone.getTimeZone("UTC")))
        assertEquals("1970-02", ShareUsage.monthKey(lastHourOfJanuaryUtc, plusOne))
        val january = ShareUsage.add(ShareUsage.Month("1970-01", 0), "1970-01", 500)
        assertEquals(ShareUsage.Month("1970-01", 500), ShareUsage.add(january, "1970-01", -20))
        assertEquals(ShareUsage.Month("1970-02", 7), ShareUsage.add(january, "1970-02", 7))
        assertFalse(ShareUsage.limitReached(5 * ShareUsage.BYTES_PER_MB - 1, 5))
        assertTrue(ShareUsage.limitReached(5 * ShareUsage.BYTES_PER_MB, 5))
        assertFalse(ShareUsage.limitReached(Long.MAX_VALUE, 0))
    }
}
