package com.zentedex.app.share

import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide holder for share counters and state.
 *
 * Counters and flags are kept here so they can be read without binding to a
 * service; reads are lock-free.
 */
object RootShareBus {

  /**
   * Atomic so concurrent adds are not lost. The volatile fields below are each read on their own,
   * so readers get no joint snapshot.
   */
  val bytesUp = AtomicLong(0)
  val bytesDown = AtomicLong(0)

  @Volatile var activeRelays: Int = 0
  @Volatile var sharing: Boolean = false
  @Volatile var enabled: Boolean = false
  @Volatile var connected: Boolean = false
  @Volatile var peerId: String? = null
  @Volatile var reason: String? = null

  /** Set by the module so state and stats pings reach JS. */
  @Volatile var listener: Listener? = null

  interface Listener {
    fun onStateChanged()
    fun onStatsChanged()
  }

  fun pingState()   { listener?.onStateChanged() }
  fun pingStats()   { listener?.onStatsChanged() }
}
