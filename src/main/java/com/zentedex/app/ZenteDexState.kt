/*
 * Serializes every connection-lifecycle event through one process-wide lock around a single
 * VpnConnectionLifecycle. Each event method delegates to transition, which compares the state
 * string before and after the change and reports any new value to listener. Events that yield a
 * reconnect delay pass it to reconnectListener, while the others return their result straight to
 * the caller.
 */
package com.zentedex.app

object ZenteDexState {
    /**
     * Volatile because transition reads it outside the lock, on whatever thread raised the event.
     */
    @Volatile
    var listener: ((String) -> Unit)? = null

    /**
     * Receives a delay in milliseconds, fed only by onTunnelDown, onNetworkChanged and
     * onReconnectFailed.
     */
    @Volatile
    var reconnectListener: ((Long) -> Unit)? = null

    private val lifecycle = VpnConnectionLifecycle()

    val current: String
        get() = synchronized(this) { lifecycle.current }

    fun onConnectionRequested(): Long = transition { it.onConnectionRequested() }

    fun onTunnelUp(attempt: Long): Boolean = transition { it.onTunnelUp(attempt) }

    /**
     * Reading activeAttempt and applying it in one locked call keeps another transition from
     * changing the attempt in between.
     */
    fun onTunnelUpForActiveAttempt(): Boolean =
        transition { lifecycle -> lifecycle.onTunnelUp(lifecycle.activeAttempt) }

    fun isCurrentAttempt(attempt: Long): Boolean =
        synchronized(this) { lifecycle.activeAttempt == attempt }

    fun onTunnelDown() {
        requestReconnect(transition { it.onTunnelDown() })
    }

    fun onNetworkChanged() {
        requestReconnect(transition { it.onNetworkChanged() })
    }

    fun onReconnectFailed(attempt: Long) {
        requestReconnect(transition { it.onReconnectFailed(attempt) })
    }

    fun onInitialConnectionFailed(attempt: Long): Boolean =
        transition { it.onInitialConnectionFailed(attempt) }

    fun onControllerTimedOut(attempt: Long): Boolean =
        transition { it.onControllerTimedOut(attempt) }

    fun onPermissionDenied() {
        transition { it.onPermissionDenied() }
    }

    fun onDisconnectRequested(): Long = transition { it.onDisconnectRequested() }

    fun onDisconnected(attempt: Long): Boolean = transition { it.onDisconnected(attempt) }

    fun onDisconnectFailed(attempt: Long): Boolean = transition { it.onDisconnectFailed(attempt) }

    fun onCommandDeliveryFailed() {
        transition { it.onCommandDeliveryFailed() }
    }

    fun onVpnRevoked() {
        transition { it.onVpnRevoked() }
    }

    fun onServiceDestroyed() {
        transition { it.onServiceDestroyed() }
    }

    private fun requestReconnect(delayMs: Long?) {
        // A null delay means no reconnect is requested, and the callback runs after the lock is
        // released.
        delayMs?.let { reconnectListener?.invoke(it) }
    }

    // Applies the change under the lock; the listener is notified outside it, only when the state changed.
    private fun <T> transition(change: (VpnConnectionLifecycle) -> T): T {
        val result: T
        val current: String
        val changed: Boolean
        synchronized(this) {
            val previous = lifecycle.current
            result = change(lifecycle)
            current = lifecycle.current
            // Plain string equality decides this, so a change that leaves the same value triggers
            // no notification.
            changed = previous != current
        }
        if (changed) {
            listener?.invoke(current)
        }
        return result
    }
}
