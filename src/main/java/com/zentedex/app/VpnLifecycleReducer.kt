package com.zentedex.app

/** Reduces VPN lifecycle events to a single state string. */
class VpnLifecycleReducer(initialState: String = "disconnected") {
    var current: String = initialState
        private set

    fun onConnectionRequested() {
        // There are no attempt numbers here, so a late callback from an older attempt still
        // changes the state.
        current = "connecting"
    }

    fun onTunnelStateChanged(isUp: Boolean) {
        current = when {
            isUp -> "connected"
            // Tunnel-down keeps "error" rather than overwriting it with "disconnected"; tunnel-up
            // always wins.
            current == "error" -> current
            else -> "disconnected"
        }
    }

    fun onDisconnected() {
        current = "disconnected"
    }

    fun onVpnRevoked() {
        current = "disconnected"
    }

    /** An error state is kept when the service is destroyed. */
    fun onServiceDestroyed() {
        if (current != "error") current = "disconnected"
    }

    fun onCommandDeliveryFailed() {
        current = "error"
    }

    fun onConnectionFailed() {
        current = "error"
    }
}
