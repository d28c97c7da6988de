/*
 * Drives the RootShare native module through ReactHost the way JS would, and checks what it stores
 * in ShareConsent, what getState and the RootShareState events report, and how the gate's reasons
 * follow the signals set with host.device. Each test sets the device signals or settings first,
 * then calls the module through host.call, which settles the promise and runs queued main-thread
 * work and service commands before returning. The last test runs real traffic: once consent opens
 * the gate, RootShareService connects to a Coordinator and relays a loopback client to an
 * EchoTarget. That traffic counts toward the monthly limit.
 */
package com.zentedex.app.share

import com.zentedex.app.HostTest
import com.zentedex.host.Coordinator
import com.zentedex.host.EchoTarget
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.Socket

class RootShareModuleTest : HostTest() {
    private val share get() = host.module<RootShareModule>("RootShare")
    /**
     * Read again on every access, so last() gives the newest RootShareState event at that moment.
     */
    private val stateEvents get() = host.events("RootShareState").map { map(it) }

    private fun state() = map(host.call { share.getState(it) }.value)
    private fun conditions() = map(state()["conditions"])
    private fun reasons() = (conditions()["reasons"] as com.facebook.react.bridge.ReadableArray).toArrayList()

    @Test
    fun configureStoresTheCoordinatorAndToken() {
        assertEquals(mapOf("ok" to true), map(host.call { share.configure("wss://coordinator.test/peer", "t0k3n", it) }.value))
        assertEquals("wss://coordinator.test/peer", ShareConsent.coordinatorUrl(app))
        assertEquals("t0k3n", ShareConsent.peerToken(app))
    }

    @Test
    fun getStateReportsTheDeviceSignalsAndTheGate() {
        host.device(wifi = true, charging = false, batteryPct = 15, screenOn = true)
        val state = state()
        assertEquals(listOf("sharing", "enabled", "connected", "consent", "peerId", "reason", "conditions", "conditionsMet").sorted(), state.keys.sorted())
        // With no consent ever given, the version reads as an empty string.
        assertEquals(mapOf("granted" to false, "version" to ""), map(state["consent"]))
        val conditions = conditions()
        assertEquals(true, conditions["onWifi"])
        assertEquals(false, conditions["charging"])
        // The battery comes back as 15.0, a double, as numbers in a React Native map are.
        assertEquals(15.0, conditions["batteryPct"])
        assertEquals(false, conditions["idle"])
        assertNull(conditions["monthlyLimitMb"])
        // Consent is missing too, yet no-consent is not among the conditions' reasons; only
        // gateReasons adds it. Charging off, 15% under the default floor and screen on give these
        // three, in this order.
        assertEquals(listOf("not-charging", "battery-below-floor", "not-idle"), reasons())
        assertEquals(false, state["conditionsMet"])
    }

    @Test
    fun setConsentIsStoredAndReported() {
        host.call { share.setConsent(true, "v2", it) }
        assertTrue(ShareConsent.isConsentGranted(app))
        assertEquals(mapOf("granted" to true, "version" to "v2"), map(stateEvents.last()["consent"]))
        host.call { share.setConsent(false, "v2", it) }
        // Revoking reports an empty version even though v2 was passed.
        assertEquals(mapOf("granted" to false, "version" to ""), map(stateEvents.last()["consent"]))
    }

    @Test
    fun setConditionsStoresACoercedPatchAndRejectsBadJsonWithoutChanges() {
        host.device(wifi = false, charging = true, batteryPct = 50, screenOn = false)
        host.call { share.setConditions("""{"wifiOnly":false,"batteryFloorPct":150,"monthlyLimitMb":-5}""", it) }
        // The patch is coerced: 150 is clamped to 100 and -5 to 0, while keys not sent keep their
        // values.
        assertEquals(ShareConsent.Conditions(false, true, 100, true, 0), ShareConsent.conditions(app))
        // With wifiOnly off, the missing wifi no longer counts, and charging with the screen off
        // passes. Only 50% under the new 100% floor is left.
        assertEquals(listOf("battery-below-floor"), map(stateEvents.last()["conditions"])["reasons"].let { (it as com.facebook.react.bridge.ReadableArray).toArrayList() })
        val events = host.events.size
        assertEquals("EBADPATCH", host.call { share.setConditions("""{"wifiOnly":""", it) }.code)
        // Well-formed JSON with one wrongly typed value is refused whole: its wifiOnly:true is not
        // applied either, as the next check shows.
        assertEquals("EBADPATCH", host.call { share.setConditions("""{"wifiOnly":true,"idleOnly":"often"}""", it) }.code)
        assertEquals(ShareConsent.Conditions(false, true, 100, true, 0), ShareConsent.conditions(app))
        assertEquals(events, host.events.size)
    }

    @Test
    fun theGateNeedsConsentFirstAndEveryCondition() {
        host.device(wifi = false, charging = false, batteryPct = 5, screenOn = true)
        host.call { share.setConditions("""{"monthlyLimitMb":1}""", it) }
        // 1024 × 1024 bytes is the whole 1 MB limit just set, which is enough to add
        // monthly-limit.
        ShareConsent.addUsage(app, 1024L * 1024L)
        // Every failing check is listed at once, with consent first.
        assertEquals(listOf("no-consent", "not-on-wifi", "not-charging", "battery-below-floor", "not-idle", "monthly-limit"), ShareConsent.gateReasons(app))
        host.call { share.setConsent(true, "v1", it) }
        // With every condition off and null for the limit, no reasons remain, despite no wifi, 5%
        // battery, the screen on and 1 MB used.
        host.call { share.setConditions("""{"wifiOnly":false,"whileCharging":false,"batteryFloorPct":0,"idleOnly":false,"monthlyLimitMb":null}""", it) }
        assertEquals(emptyList<String>(), ShareConsent.gateReasons(app))
        assertTrue(ShareConsent.gateOk(app))
    }

    @Test
    fun sharingFollowsTheGateRelaysTrafficAndStopsAtTheMonthlyLimit() {
        EchoTarget().use { target ->
            Coordinator("peer-token", InetAddress.getLoopbackAddress().hostAddress, target.port).use { coordinator ->
                host.call { share.configure(coordinator.url, "peer-token", it) }
                // Wifi, charging, 80% and the screen off meet every condition, so only consent
                // holds sharing back.
                host.device(wifi = true, charging = true, batteryPct = 80, screenOn = false)
                host.call { share.setEnabled(true, it) }
                assertEquals(false, state()["sharing"])
                assertEquals("no-consent", state()["reason"])

                host.call { share.setConsent(true, "v1", it) }
                // The service connects on its own thread after consent opens the gate, so this
                // polls until the coordinator's welcome sets a peer id.
                assertTrue(host.await { RootShareBus.peerId != null })
                assertEquals(true, state()["connected"])
                Socket(InetAddress.getLoopbackAddress(), coordinator.entryPort).use { client ->
                    val sent = ByteArray(4096) { it.toByte() }
                    client.getOutputStream().write(sent)
                    val echoed = ByteArray(sent.size)
                    var read = 0
                    // A read may return fewer bytes than asked, so this loops until all 4096
                    // echoed bytes are in.
                    while (read < echoed.size) read += client.getInputStream().read(echoed, read, echoed.size - read)
                    assertArrayEquals(sent, echoed)
                }
                // Stats arrive asynchronously. 4096 bytes each way add up to the 8192 bytes
                // counted for the month.
                assertTrue(host.await { map(host.events("RootShareStats").last())["bytesUp"] == 4096.0 })
                assertEquals(4096.0, map(host.events("RootShareStats").last())["bytesDown"])
                assertEquals(8192.0, conditions()["monthBytes"])

                // Turning the screen on breaks the idle condition, so sharing stops, the link
                // drops and the reason is not-idle.
                host.device(wifi = true, charging = true, batteryPct = 80, screenOn = true)
                assertEquals(mapOf("sharing" to false, "connected" to false, "reason" to "not-idle"), state().filterKeys { it in setOf("sharing", "connected", "reason") })
                host.device(wifi = true, charging = true, batteryPct = 80, screenOn = false)
                // Turning the screen off again lets the service reconnect without another module
                // call.
                assertTrue(host.await { RootShareBus.connected })

                // The month already holds 8192 bytes. The 1 MiB written next pushes usage past the
                // 1 MB limit set here.
                host.call { share.setConditions("""{"monthlyLimitMb":1}""", it) }
                Socket(InetAddress.getLoopbackAddress(), coordinator.entryPort).use { client ->
                    client.getOutputStream().write(ByteArray(1024 * 1024))
                    // This is checked while the socket is still open, because reaching the limit
                    // stops sharing by itself.
                    assertTrue(host.await { RootShareBus.reason == "monthly-limit" })
                }
                assertFalse(RootShareBus.sharing)
                assertEquals("monthly-limit", stateEvents.last()["reason"])

                host.call { share.setEnabled(false, it) }
                // Disabling ends the service. host.service gives null once the service has stopped
                // itself and been destroyed.
                assertTrue(host.await { host.service(RootShareService::class.java) == null })
                assertEquals(false, state()["enabled"])
            }
        }
    }
}
