package com.zentedex.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import java.util.concurrent.Executors

/**
 * The VPN controller: brings the WireGuard tunnel up and down for ZenteDexModule's commands and
 * reports each event to ZenteDexState. Backend calls run on one worker thread, in order.
 */
class ZenteDexService : VpnService() {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** The attempt and config of the last CONNECT; reconnects bring the tunnel up with them. */
    @Volatile
    private var attempt = 0L
    @Volatile
    private var config: Config? = null

    override fun onCreate() {
        super.onCreate()
        ZenteDexState.reconnectListener = { delayMs -> main.postDelayed({ reconnect() }, delayMs) }
        val connectivity = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            private var network = connectivity.activeNetwork

            override fun onAvailable(available: Network) {
                if (available == network) return
                network = available
                ZenteDexState.onNetworkChanged()
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                startForegroundWith(NOTIFICATION_ID, "zentedex_vpn", "ZenteDex VPN")
                connect(intent.getStringExtra(EXTRA_CONF).orEmpty())
            }
            ACTION_DISCONNECT -> disconnect(startId)
        }
        return START_NOT_STICKY
    }

    private fun connect(conf: String) {
        val attempt = ZenteDexState.onConnectionRequested()
        this.attempt = attempt
        main.postDelayed({
            if (ZenteDexState.current == "connecting") ZenteDexState.onControllerTimedOut(attempt)
        }, CONTROLLER_TIMEOUT_MS)
        worker.execute {
            try {
                TunnelConfigPolicy.validate(conf)
                val key = checkNotNull(WgKeys.privateKeyBase64(this)) { "No device key" }
                val parsed = Config.parse(BufferedReader(StringReader(withPrivateKey(conf, key))))
                if (!ZenteDexState.isCurrentAttempt(attempt)) return@execute
                config = parsed
                // The tunnel's own UP report makes the state connected.
                backend(this).setState(tunnel, Tunnel.State.UP, parsed)
            } catch (e: Exception) {
                Log.w(TAG, "Connect failed", e)
                ZenteDexState.onInitialConnectionFailed(attempt)
            }
        }
    }

    private fun reconnect() {
        val attempt = attempt
        val config = config ?: return
        worker.execute {
            if (!ZenteDexState.isCurrentAttempt(attempt)) return@execute
            try {
                backend(this).setState(tunnel, Tunnel.State.UP, config)
            } catch (e: Exception) {
                Log.w(TAG, "Reconnect failed", e)
                ZenteDexState.onReconnectFailed(attempt)
            }
        }
    }

    private fun disconnect(startId: Int) {
        val attempt = ZenteDexState.onDisconnectRequested()
        config = null
        worker.execute {
            try {
                backend(this).setState(tunnel, Tunnel.State.DOWN, null)
                ZenteDexState.onDisconnected(attempt)
            } catch (e: Exception) {
                Log.w(TAG, "Disconnect failed", e)
                ZenteDexState.onDisconnectFailed(attempt)
            }
            main.post { stopSelf(startId) }
        }
    }

    override fun onRevoke() {
        ZenteDexState.onVpnRevoked()
        config = null
        worker.execute { runCatching { backend(this).setState(tunnel, Tunnel.State.DOWN, null) } }
        stopSelf()
    }

    override fun onDestroy() {
        networkCallback?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        ZenteDexState.reconnectListener = null
        main.removeCallbacksAndMessages(null)
        worker.shutdown()
        ZenteDexState.onServiceDestroyed()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ZenteDexService"
        private const val ACTION_CONNECT = "com.zentedex.app.action.CONNECT"
        private const val ACTION_DISCONNECT = "com.zentedex.app.action.DISCONNECT"
        private const val EXTRA_CONF = "com.zentedex.app.extra.CONF"
        private const val NOTIFICATION_ID = 1
        private const val CONTROLLER_TIMEOUT_MS = 30_000L

        /** The app's one tunnel. */
        val tunnel = RootTunnel()

        @Volatile
        private var backend: Backend? = null

        fun backend(context: Context): Backend = backend ?: synchronized(this) {
            backend ?: GoBackend(context.applicationContext).also { backend = it }
        }

        /** Adds the device's private key under the [Interface] header; the server's lines stay. */
        private fun withPrivateKey(conf: String, key: String): String = conf.lines().joinToString("\n") { line ->
            if (line.substringBefore('#').trim().equals("[Interface]", ignoreCase = true)) "$line\nPrivateKey = $key" else line
        }
    }
}
