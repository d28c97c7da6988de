/*
 * Tracks VPN state as a string plus a generation number that acts as an attempt id. Connect
 * requests, disconnects and failures bump the generation, so callbacks carrying an older number
 * are ignored. Callers keep the Long returned by onConnectionRequested or onDisconnectRequested
 * and pass it back into the matching callbacks. Tunnel drops and network changes return a delay
 * before reconnecting. onReconnectFailed then hands out backoff delays until the retries run out,
 * and the state becomes "error".
 */
package com.zentedex.app

/**
 * Serializes controller commands against asynchronous tunnel callbacks.
 * A newer connect request or disconnect invalidates any older completion.
 */
class VpnConnectionLifecycle(initialState: String = "disconnected") {
    /**
     * Starts at 0, so the first connect request returns attempt 1.
     */
    private var generation = 0L
    private var reconnectFailures = 0
    /**
     * Set between onDisconnectRequested and its outcome. While it is set, tunnel-up, tunnel-down,
     * network and failure callbacks are ignored.
     */
    private var disconnectRequested = false

    var current: String = initialState
        private set

    val activeAttempt: Long
        get() = generation

    fun onConnectionRequested(): Long {
        generation++
        reconnectFailures = 0
        disconnectRequested = false
        current = "connecting"
        return generation
    }

    fun onTunnelUp(attempt: Long): Boolean {
        if (attempt != generation || disconnectRequested) return false
        // A repeated tunnel-up for the same attempt succeeds and changes nothing.
        if (current == "connected") return true
        if (current !in CONNECTING_STATES) return false
        reconnectFailures = 0
        current = "connected"
        return true
    }

    /**
     * Takes no attempt number. Only a connected tunnel starts reassertion, and a drop while still
     * connecting is ignored.
     */
    fun onTunnelDown(): Long? {
        if (disconnectRequested) return null
        return when (current) {
            "connecting" -> null
            "connected" -> beginReassertion()
            else -> null
        }
    }

    fun onNetworkChanged(): Long? {
        if (current != "connected" || disconnectRequested) return null
        return beginReassertion()
    }

    /** Returns the next backoff delay, or null once the retries are exhausted. */
    fun onReconnectFailed(attempt: Long): Long? {
        // Reassertion does not change the generation, so the original connect attempt number stays
        // valid. Failures then return 1000, 2000 and 4000 ms. The fourth failure finds
        // reconnectFailures at 3, sets "error" and returns null.
        if (attempt != generation || current != "reasserting" || disconnectRequested) return null
        return if (reconnectFailures >= MAX_RECONNECT_FAILURES) {
            failActiveAttempt()
            null
        } else {
            // The index is read before the increment. MAX_RECONNECT_FAILURES equals the array
            // size, so the index stays within 0..2.
            RECONNECT_DELAYS_MS[reconnectFailures++]
        }
    }

    fun onInitialConnectionFailed(attempt: Long): Boolean = failIfActive(attempt)

    fun onControllerTimedOut(attempt: Long): Boolean = failIfActive(attempt)

    fun onPermissionDenied() {
        invalidateAttempt()
        current = "disconnected"
    }

    /**
     * The returned number must be passed to onDisconnected or onDisconnectFailed for them to act.
     */
    fun onDisconnectRequested(): Long {
        invalidateAttempt()
        disconnectRequested = true
        return generation
    }

    fun onDisconnected(attempt: Long): Boolean {
        if (attempt != generation || !disconnectRequested) return false
        invalidateAttempt()
        disconnectRequested = false
        current = "disconnected"
        return true
    }

    fun onDisconnectFailed(attempt: Long): Boolean {
        if (attempt != generation || !disconnectRequested) return false
        invalidateAttempt()
        disconnectRequested = false
        current = "error"
        return true
    }

    fun onCommandDeliveryFailed() {
        invalidateAttempt()
        disconnectRequested = false
        current = "error"
    }

    fun onVpnRevoked() {
        invalidateAttempt()
        disconnectRequested = false
        current = "disconnected"
    }

    fun onServiceDestroyed() {
        invalidateAttempt()
        disconnectRequested = false
        // An "error" state survives service destruction.
        if (current != "error") current = "disconnected"
    }

    private fun failIfActive(attempt: Long): Boolean {
        if (attempt != generation || disconnectRequested) return false
        failActiveAttempt()
        return true
    }

    private fun failActiveAttempt() {
        invalidateAttempt()
        current = "error"
    }

    private fun beginReassertion(): Long {
        reconnectFailures = 0
        current = "reasserting"
        // A 0 ms first delay means the first reconnect is not postponed.
        return INITIAL_RECONNECT_DELAY_MS
    }

    private fun invalidateAttempt() {
        // Bumping the generation makes every callback still holding the previous number fail its
        // attempt check.
        generation++
        reconnectFailures = 0
    }

    private companion object {
        const val MAX_RECONNECT_FAILURES = 3
        val RECONNECT_DELAYS_MS = longArrayOf(1_000L, 2_000L, 4_000L)
        const val INITIAL_RECONNECT_DELAY_MS = 0L
        val CONNECTING_STATES = setOf("connecting", "reasserting")
    }
}
