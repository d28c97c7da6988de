/* Stand-in for the WireGuard Android library's com.wireguard.android.backend.Statistics. */
package com.wireguard.android.backend

import com.wireguard.crypto.Key

class Statistics {
    class PeerStats(private val rx: Long, private val tx: Long, private val handshakeMillis: Long) {
        fun rxBytes(): Long = rx

        fun txBytes(): Long = tx

        fun latestHandshakeEpochMillis(): Long = handshakeMillis
    }

    private val stats = LinkedHashMap<Key, PeerStats>()

    fun add(key: Key, rxBytes: Long, txBytes: Long, latestHandshakeEpochMillis: Long) {
        stats[key] = PeerStats(rxBytes, txBytes, latestHandshakeEpochMillis)
    }

    fun peers(): Array<Key> = stats.keys.toTypedArray()

    fun peer(key: Key): PeerStats? = stats[key]
}
