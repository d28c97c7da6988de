/* Stand-in for the WireGuard Android library's com.wireguard.android.backend.Tunnel. */
package com.wireguard.android.backend

interface Tunnel {
    /**
     * There is no TOGGLE state, which the library's Tunnel.State has.
     */
    enum class State { DOWN, UP }

    fun getName(): String

    fun onStateChange(newState: State)
}
