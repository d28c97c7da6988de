/*
 * Stand-in for the WireGuard Android library's GoBackend. The real one runs wireguard-go on a TUN
 * interface (native code for Android that cannot run here). This one keeps each tunnel's state
 * and config, reports every new state to the tunnel, and lists the config's peers in its
 * statistics; no packets flow, so their counters stay at zero. Like a device, it cannot bring a
 * tunnel up while VpnService.prepare says that VPN consent is missing.
 */
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config

class GoBackend(private val context: Context) : Backend {
    private val states = HashMap<String, Tunnel.State>()
    private val configs = HashMap<String, Config>()

    @Synchronized
    override fun getStatistics(tunnel: Tunnel): Statistics {
        val statistics = Statistics()
        if (states[tunnel.getName()] == Tunnel.State.UP) {
            configs[tunnel.getName()]?.peers?.forEach { statistics.add(it.publicKey, 0L, 0L, 0L) }
        }
        return statistics
    }

    @Synchronized
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            checkNotNull(config) { "No config for tunnel ${tunnel.getName()}" }
            check(VpnService.prepare(context) == null) { "VPN permission not granted" }
            configs[tunnel.getName()] = config
        }
        // Each tunnel name keeps its own state, so several tunnels can be UP at once, unlike the
        // library's GoBackend, which runs one tunnel and brings the previous one down.
        states[tunnel.getName()] = state
        tunnel.onStateChange(state)
        return state
    }
}
