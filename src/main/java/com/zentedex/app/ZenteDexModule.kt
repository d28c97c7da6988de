package com.zentedex.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class ZenteDexModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * These are set only while the VPN consent dialog is open. They are cleared in
     * onActivityResult, or when launching the dialog fails.
     */
    private var pendingPromise: Promise? = null
    private var pendingConf: String? = null

    init {
        reactContext.addActivityEventListener(this)
        // ZenteDexState holds a single listener, so the newest module instance replaces any earlier
        // one.
        ZenteDexState.listener = { state -> emitState(state) }
    }

    override fun getName(): String = "ZenteDex"

    /**
     * Generate a device keypair, keep the private key on-device, and return
     * only the public key to JS.
     */
    @ReactMethod
    fun generateKeypair(promise: Promise) {
        try {
            val pubKey = WgKeys.generateKeypair(reactContext)
            val result = Arguments.createMap()
            result.putString("publicKey", pubKey)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("keystore_error", "Failed to generate/store keypair", e)
        }
    }

    /**
     * Return stored public key, or null if not yet generated.
     */
    @ReactMethod
    fun getPublicKey(promise: Promise) {
        try {
            val pubKey = WgKeys.storedPublicKey(reactContext)
            if (pubKey == null) {
                promise.resolve(null)
            } else {
                val result = Arguments.createMap()
                result.putString("publicKey", pubKey)
                promise.resolve(result)
            }
        } catch (e: Exception) {
            promise.reject("keystore_error", "Failed to read stored public key", e)
        }
    }

    /**
     * Connect the tunnel using a server-assembled WireGuard config.
     *
     * Configs that carry a private key are rejected; the device key stays
     * on-device. Asks for VPN consent first when the OS requires it.
     */
    @ReactMethod
    fun startTunnel(confText: String?, promise: Promise) {
        if (confText.isNullOrEmpty()) {
            promise.reject("bad_conf", "Empty WireGuard configuration")
            return
        }
        // This runs before the key and consent steps, so a config holding a private key never
        // reaches pendingConf or the service intent.
        if (WireGuardConfigBoundary.containsPrivateKey(confText)) {
            promise.reject("private_key_forbidden", "WireGuard private keys must remain on-device")
            return
        }
        // Verify a device keypair exists before attempting to connect
        val hasKey = try {
            WgKeys.hasKey(reactContext)
        } catch (e: Exception) {
            promise.reject("keystore_error", "Failed to read the device keypair", e)
            return
        }
        if (!hasKey) {
            promise.reject("no_key", "No device keypair — call generateKeypair() first")
            return
        }

        val intent: Intent?
        try {
            // prepare returns null when consent is already granted. Otherwise it returns the
            // consent Intent to launch.
            intent = VpnService.prepare(reactContext)
        } catch (e: Exception) {
            promise.reject("prepare_error", "Failed to prepare VpnService", e)
            return
        }
        if (intent != null) {
            // The OS consent dialog needs a foreground Activity. Without
            // one we cannot prompt the user; surface that clearly instead
            // of failing later inside the service/backend path.
            val activity = currentActivity
            if (activity == null) {
                promise.reject("no_activity", "VPN permission required but no foreground Activity to show the consent dialog")
                return
            }
            pendingPromise = promise
            pendingConf = confText
            try {
                activity.startActivityForResult(intent, VPN_REQUEST_CODE)
            } catch (e: Exception) {
                // Clearing the pending pair means a later result with this request code cannot
                // settle the promise that was just rejected.
                pendingPromise = null
                pendingConf = null
                promise.reject("consent_error", "Failed to launch VPN consent dialog", e)
            }
        } else {
            startAuthorisedService(confText, promise)
        }
    }

    /**
     * Disconnect the tunnel. State changes are pushed via the `ZenteDexStatus`
     * event; here we only confirm the disconnect command was delivered.
     */
    @ReactMethod
    fun stopTunnel(promise: Promise) {
        try {
            val intent = Intent(reactContext, ZenteDexService::class.java)
            intent.action = "com.zentedex.app.action.DISCONNECT"
            reactContext.startService(intent)
            // This resolves with the state at the time of the call, not after the disconnect.
            // Later changes arrive as ZenteDexStatus events.
            promise.resolve(stateMap(ZenteDexState.current))
        } catch (e: Exception) {
            ZenteDexState.onCommandDeliveryFailed()
            promise.reject("stop_error", "Failed to deliver VPN disconnect command", e)
        }
    }

    /**
     * Removal of the local VPN identity.
     *
     * Sends a disconnect service action, then deletes the stored device key.
     */
    @ReactMethod
    fun removeProfile(promise: Promise) {
        try {
            val intent = Intent(reactContext, ZenteDexService::class.java)
            intent.action = "com.zentedex.app.action.DISCONNECT"
            reactContext.startService(intent)
        } catch (e: Exception) {
            ZenteDexState.onCommandDeliveryFailed()
            promise.reject("stop_error", "Failed to deliver VPN disconnect command", e)
            return
        }
        // The key is deleted only after the disconnect command was delivered. If delivery fails,
        // the stored key is kept.
        try {
            WgKeys.deleteKey(reactContext)
            val result = Arguments.createMap()
            result.putInt("removed", 1)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("remove_error", "Could not remove the VPN key", e)
        }
    }

    /**
     * Resolve the current status. The live state is also pushed via the
     * `ZenteDexStatus` event from the listener installed in `init`.
     */
    @ReactMethod
    fun getStatus(promise: Promise) {
        promise.resolve(stateMap(ZenteDexState.current))
    }

    /**
     * Read handshake/traffic telemetry from the live WireGuard backend.
     * Returns zeros when disconnected or when the backend cannot be read.
     */
    @ReactMethod
    fun getTunnelStats(promise: Promise) {
        // This compares against the literal state string. Any other state, including "connecting",
        // queries the backend.
        if (ZenteDexState.current == "disconnected") {
            val zero = Arguments.createMap().apply {
                putDouble("lastHandshakeMs", 0.0)
                putDouble("rxBytes", 0.0)
                putDouble("txBytes", 0.0)
            }
            promise.resolve(zero)
            return
        }

        // The handshake time is the newest across all peers, and byte counts are summed. For
        // example, peers with 1200 and 800 rx bytes give rxBytes 2000.
        var lastHandshakeMs = 0L
        var rxBytes = 0L
        var txBytes = 0L
        try {
            val backend = ZenteDexService.backend(reactContext)
            val stats = backend.getStatistics(ZenteDexService.tunnel)
            for (pk in stats.peers()) {
                // A peer whose entry comes back null is skipped and adds nothing.
                val peer = stats.peer(pk) ?: continue
                if (peer.latestHandshakeEpochMillis() > lastHandshakeMs) {
                    lastHandshakeMs = peer.latestHandshakeEpochMillis()
                }
                rxBytes += peer.rxBytes()
                txBytes += peer.txBytes()
            }
        } catch (e: Exception) {
            // Keep whatever was gathered so far (zeros if nothing).
        }

        val result = Arguments.createMap()
        // Values go out as doubles because the bridge map has no long type. Counts above 2^53 lose
        // precision.
        result.putDouble("lastHandshakeMs", lastHandshakeMs.toDouble())
        result.putDouble("rxBytes", rxBytes.toDouble())
        result.putDouble("txBytes", txBytes.toDouble())
        promise.resolve(result)
    }

    /*
     * NativeEventEmitter requires these for "real" listeners; we just
     * push events from `emitState`. Stubs prevent RN warnings.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    /**
     * This is called directly when consent is already granted, and from onActivityResult after the
     * user grants it.
     */
    private fun startAuthorisedService(confText: String, promise: Promise) {
        val service = Intent(reactContext, ZenteDexService::class.java)
        service.action = "com.zentedex.app.action.CONNECT"
        service.putExtra("com.zentedex.app.extra.CONF", confText)
        try {
            ContextCompat.startForegroundService(reactContext, service)
            // "connecting" means only that the start request was accepted. The tunnel coming up is
            // reported later by event.
            promise.resolve(stateMap("connecting"))
        } catch (e: Exception) {
            ZenteDexState.onCommandDeliveryFailed()
            promise.reject("start_error", "Failed to start VPN service", e)
        }
    }

    private fun stateMap(state: String): WritableMap {
        val map = Arguments.createMap()
        map.putString("state", state)
        return map
    }

    override fun onNewIntent(intent: Intent) {}

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != VPN_REQUEST_CODE) return
        // The pending pair is read and cleared before acting, so each consent result settles its
        // promise at most once.
        val promise = pendingPromise
        val conf = pendingConf
        pendingPromise = null
        pendingConf = null
        // When nothing is pending, for example after a failed dialog launch, the result is
        // ignored.
        if (promise == null || conf == null) return
        if (resultCode == Activity.RESULT_OK) {
            startAuthorisedService(conf, promise)
        } else {
            ZenteDexState.onPermissionDenied()
            promise.reject("permission_denied", "User denied the VPN permission")
        }
    }

    override fun invalidate() {
        // Detach the listener so the singleton no longer holds this module.
        ZenteDexState.listener = null
        reactContext.removeActivityEventListener(this)
        super.invalidate()
    }

    private fun emitState(state: String) {
        // Events are dropped while no React instance is active. getStatus still returns the
        // current state.
        if (!reactContext.hasActiveReactInstance()) return
        val map = Arguments.createMap()
        map.putString("state", state)
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("ZenteDexStatus", map)
    }

    companion object {
        /**
         * onActivityResult handles only results that carry this code.
         */
        private const val VPN_REQUEST_CODE = 28681
    }
}
