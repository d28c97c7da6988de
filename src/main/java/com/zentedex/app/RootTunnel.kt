package com.zentedex.app

import com.wireguard.android.backend.Tunnel

/**
 * WireGuard `Tunnel` with a stable name. It reports the backend `State`
 * into `ZenteDexState`.
 */
class RootTunnel : Tunnel {
    override fun getName(): String = "zentedex"

    override fun onStateChange(newState: Tunnel.State) {
        // Every state other than UP is reported to ZenteDexState as down.
        if (newState == Tunnel.State.UP) {
            ZenteDexState.onTunnelUpForActiveAttempt()
        } else {
            ZenteDexState.onTunnelDown()
        }
    }
}
