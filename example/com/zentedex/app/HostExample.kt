package com.zentedex.app

import com.zentedex.app.share.RootShareBus
import com.zentedex.app.share.RootShareModule
import com.zentedex.host.Coordinator
import com.zentedex.host.EchoTarget
import com.zentedex.host.ReactHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.Socket

/**
 * The start: React Native's part, played by the host stand-in, on the app's own MainApplication,
 * manifest, services and resources. It calls the modules as JS would and prints each promise's
 * result and every event that reaches JS.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val host = ReactHost(app)
        val vpn = host.module<ZenteDexModule>("ZenteDex")
        val tv = host.module<TvFocusModule>("RootTvFocus")
        val share = host.module<RootShareModule>("RootShare")
        fun show(call: String, result: ReactHost.RecordedPromise) = println("$call -> $result")

        show("ZenteDex.generateKeypair()", host.call { vpn.generateKeypair(it) })
        show("ZenteDex.getPublicKey()", host.call { vpn.getPublicKey(it) })
        show("ZenteDex.startTunnel(conf)", host.call { vpn.startTunnel(CONF, it) }.also { host.answerConsent(true) })
        host.await { ZenteDexState.current == "connected" }
        show("ZenteDex.getStatus()", host.call { vpn.getStatus(it) })
        show("ZenteDex.getTunnelStats()", host.call { vpn.getTunnelStats(it) })
        show("ZenteDex.stopTunnel()", host.call { vpn.stopTunnel(it) })
        host.await { ZenteDexState.current == "disconnected" }

        val tag = host.addRootView()
        host.call { tv.watch(tag) }
        host.activity.findViewById<android.view.View>(tag)!!.apply { isFocusableInTouchMode = true; requestFocus() }
        println("RootTvFocus.watch($tag), then the view takes focus")

        // The device as the share gate wants it: on Wi-Fi, charging, screen off.
        host.device(wifi = true, charging = true, batteryPct = 80, screenOn = false)
        EchoTarget().use { target ->
            Coordinator("peer-token", "127.0.0.1", target.port).use { coordinator ->
                show("RootShare.configure(url, token)", host.call { share.configure(coordinator.url, "peer-token", it) })
                show("RootShare.setConsent(true, \"v1\")", host.call { share.setConsent(true, "v1", it) })
                show("RootShare.setEnabled(true)", host.call { share.setEnabled(true, it) })
                host.await { RootShareBus.peerId != null }
                Socket("127.0.0.1", coordinator.entryPort).use { client ->
                    client.getOutputStream().write("hello through the relay".toByteArray())
                    val reply = ByteArray(23)
                    client.getInputStream().read(reply)
                    println("a coordinator client sent 23 bytes through the device and got back: ${String(reply)}")
                }
                show("RootShare.getState()", host.call { share.getState(it) })
                show("RootShare.setEnabled(false)", host.call { share.setEnabled(false, it) })
            }
        }
        show("ZenteDex.removeProfile()", host.call { vpn.removeProfile(it) })
        host.await { ZenteDexState.current == "disconnected" }
        host.events.forEach { (name, payload) -> println("event $name $payload") }
        host.close()
    }

    companion object {
        const val CONF = """[Interface]
Address = 10.8.0.2/32, fd00::2/128
DNS = 10.8.0.1
[Peer]
PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
AllowedIPs = 0.0.0.0/0, ::/0
Endpoint = 127.0.0.1:51820
"""
    }
}
