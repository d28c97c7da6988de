/*
 * Bridges the Root share feature to React Native by turning RootShareBus pings into RootShareState
 * and RootShareStats device events. Each module registers itself as the bus listener when built
 * and unregisters on teardown. The JS calls configure, setConsent and setConditions write through
 * ShareConsent. setConsent and setConditions then ask RootShareService to re-evaluate its gate and
 * push a fresh state event. setEnabled sends a START or STOP intent to the service and flips
 * RootShareBus.enabled only after the intent is handed off. Every state snapshot combines the bus
 * flags with a fresh ShareConsent.evaluate result.
 */
package com.zentedex.app.share

import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject

/**
 * React Native bridge for the Root share feature.
 *
 * The JS layer subscribes to two DeviceEventEmitter events:
 *   - "RootShareState" — { sharing, enabled, connected, consent, peerId, reason,
 *                          conditions, conditionsMet }
 *   - "RootShareStats" — { bytesUp, bytesDown, activeRelays }
 *
 * Consent and conditions are delegated to the ShareConsent helper. The service
 * is controlled with simple start/stop intents.
 */
class RootShareModule(
  private val reactCtx: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactCtx), RootShareBus.Listener {

  /**
   * The bus holds a single listener, so the most recently built module replaces any earlier one
   * and only it receives pings.
   */
  init {
    RootShareBus.listener = this
  }

  override fun getName(): String = "RootShare"

  // Required by NativeEventEmitter.
  @ReactMethod
  fun addListener(eventName: String?) { /* no-op */ }

  @ReactMethod
  fun removeListeners(count: Int) { /* no-op */ }

  // ---------------------------------------------------------------------------
  // RootShareBus.Listener -> JS events
  // ---------------------------------------------------------------------------
  override fun onStateChanged() {
    // The map is rebuilt on every ping, so the conditions are re-evaluated each time the state
    // changes.
    emit("RootShareState", buildStateMap())
  }

  override fun onStatsChanged() {
    val m = Arguments.createMap().apply {
      // Bridge maps have no long type, so byte counters travel as doubles, which stay exact up to
      // 2^53 bytes.
      putDouble("bytesUp", RootShareBus.bytesUp.get().toDouble())
      putDouble("bytesDown", RootShareBus.bytesDown.get().toDouble())
      putInt("activeRelays", RootShareBus.activeRelays)
    }
    emit("RootShareStats", m)
  }

  private fun emit(event: String, payload: WritableMap) {
    // With no active instance there is no JS to receive the event, so it is dropped rather than
    // queued.
    if (!reactCtx.hasActiveCatalystInstance()) return
    try {
      reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(event, payload)
    } catch (_: Throwable) {
      // Catalyst instance may be mid-teardown; safe to drop.
    }
  }

  // ---------------------------------------------------------------------------
  // Coordinator config + lifecycle
  // ---------------------------------------------------------------------------

  /** Stores the coordinator URL + peer token. */
  @ReactMethod
  fun configure(coordinatorUrl: String?, peerToken: String?, promise: Promise) {
    // Unlike the consent and conditions setters, this resolves without re-evaluating the gate or
    // emitting a state event.
    ShareConsent.setConfig(reactCtx, coordinatorUrl, peerToken)
    promise.resolve(okMap())
  }

  /** Returns the full consent + conditions + runtime-status snapshot. */
  @ReactMethod
  fun getState(promise: Promise) {
    promise.resolve(buildStateMap())
  }

  /** Records the user's consent decision. */
  @ReactMethod
  fun setConsent(granted: Boolean, version: String?, promise: Promise) {
    ShareConsent.setConsent(reactCtx, granted, version)
    // Consent changed — let the service re-evaluate the gate.
    RootShareService.reevaluateGate()
    // Pushes the new consent to event subscribers as well as resolving this call's promise.
    onStateChanged()
    promise.resolve(okMap())
  }

  /** Updates one or more share conditions. Accepts a JSON object string. */
  @ReactMethod
  fun setConditions(patchJson: String?, promise: Promise) {
    try {
      // A null or blank patch is treated as an empty JSON object rather than rejected.
      val obj = if (patchJson.isNullOrBlank()) JSONObject() else JSONObject(patchJson)
      ShareConsent.setConditions(reactCtx, obj)
    } catch (e: Throwable) {
      // Any failure, including one thrown by ShareConsent.setConditions, rejects here and returns
      // before the gate is re-evaluated or state is emitted.
      promise.reject("EBADPATCH", "Invalid conditions patch JSON: ${e.message}")
      return
    }
    RootShareService.reevaluateGate()
    onStateChanged()
    promise.resolve(okMap())
  }

  /** Starts/stops the relay foreground service. */
  @ReactMethod
  fun setEnabled(on: Boolean, promise: Promise) {
    val intent = Intent(reactCtx, RootShareService::class.java).apply {
      action = if (on) "com.zentedex.app.share.START" else "com.zentedex.app.share.STOP"
    }
    try {
      // Starting uses startForegroundService on API 26 and later; stopping, and starting on older
      // releases, use startService.
      if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactCtx.startForegroundService(intent)
      } else {
        reactCtx.startService(intent)
      }
    } catch (e: Throwable) {
      promise.reject("ESERVICE", "Failed to ${if (on) "start" else "stop"} share service: ${e.message}")
      return
    }
    // The flag changes only after the intent was handed off without throwing, so a rejected call
    // leaves it as it was.
    RootShareBus.enabled = on
    onStateChanged()
    promise.resolve(okMap())
  }

  // ---------------------------------------------------------------------------
  // Helpers
  // ---------------------------------------------------------------------------

  private fun buildStateMap() = Arguments.createMap().apply {
    // Conditions are evaluated once per snapshot, so every condition field and conditionsMet come
    // from the same result.
    val res = ShareConsent.evaluate(reactCtx)

    putBoolean("sharing", RootShareBus.sharing)
    putBoolean("enabled", RootShareBus.enabled)
    putBoolean("connected", RootShareBus.connected)
    putMap("consent", Arguments.createMap().apply {
      putBoolean("granted", ShareConsent.isConsentGranted(reactCtx))
      putString("version", ShareConsent.consentVersion(reactCtx))
    })
    // A missing peerId or reason is sent as an explicit null, so both keys are always present for
    // JS.
    RootShareBus.peerId?.let { putString("peerId", it) } ?: putNull("peerId")
    RootShareBus.reason?.let { putString("reason", it) } ?: putNull("reason")
    putMap("conditions", Arguments.createMap().apply {
      putBoolean("wifiOnly", res.wifiOnly)
      putBoolean("whileCharging", res.whileCharging)
      putInt("batteryFloorPct", res.batteryFloorPct)
      putBoolean("idleOnly", res.idleOnly)
      // A limit of zero or less is reported as null, for example 0 gives null and 500 gives 500.
      if (res.monthlyLimitMb > 0) putInt("monthlyLimitMb", res.monthlyLimitMb)
      else putNull("monthlyLimitMb")
      putBoolean("onWifi", res.onWifi)
      putBoolean("metered", res.metered)
      putBoolean("charging", res.charging)
      putInt("batteryPct", res.batteryPct)
      putBoolean("idle", res.idle)
      putDouble("monthBytes", res.monthBytes.toDouble())
      putArray("reasons", stringArray(res.reasons))
    })
    putBoolean("conditionsMet", res.met)
  }

  private fun stringArray(items: List<String>) = Arguments.createArray().apply {
    for (s in items) pushString(s)
  }

  private fun okMap() = Arguments.createMap().apply { putBoolean("ok", true) }

  override fun onCatalystInstanceDestroy() {
    // The identity check stops an older module's teardown from clearing a newer module's
    // registration.
    if (RootShareBus.listener === this) RootShareBus.listener = null
    super.onCatalystInstanceDestroy()
  }
}
