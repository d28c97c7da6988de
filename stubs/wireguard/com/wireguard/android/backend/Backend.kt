/* Stand-in for the WireGuard Android library's com.wireguard.android.backend.Backend. */
package com.wireguard.android.backend

import com.wireguard.config.Config

interface Backend {
    fun getStatistics(tunnel: Tunnel): Statistics

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State
}
