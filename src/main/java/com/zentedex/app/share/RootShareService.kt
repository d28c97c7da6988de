package com.zentedex.app.share

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.zentedex.app.startForegroundWith
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * The foreground relay service behind RootShareModule.setEnabled. While the consent gate is open
 * it connects to the coordinator with the stored URL and peer token, opens the TCP relays that the
 * coordinator asks for and carries their bytes both ways.
 *
 * Coordinator protocol (WebSocket): the device connects with `Authorization: Bearer <token>`;
 * {"peerId": id} welcomes it; {"open": n, "host": h, "port": p} opens relay n to h:p; binary frames
 * carry a 4-byte relay number and then the bytes, both ways; {"close": n} ends relay n, from
 * either side.
 */
class RootShareService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val relays = ConcurrentHashMap<Int, Socket>()
    @Volatile
    private var link: WebSocket? = null
    /** The current coordinator session; callbacks of an earlier one are ignored. */
    @Volatile
    private var session: Coordinator? = null

    private val signals = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = reevaluateGate()
    }

    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = reevaluateGate()

        override fun onLost(network: Network) = reevaluateGate()

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = reevaluateGate()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                startForegroundWith(NOTIFICATION_ID, "root_share", "Root sharing")
                if (instance !== this) {
                    instance = this
                    val filter = IntentFilter()
                    SIGNALS.forEach(filter::addAction)
                    registerReceiver(signals, filter)
                    (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(network)
                }
                evaluateGate()
            }
            ACTION_STOP -> {
                stopSharing(null)
                ShareConsent.flushUsage(this)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (instance === this) {
            instance = null
            unregisterReceiver(signals)
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(network)
        }
        stopSharing(null)
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Runs on the main thread: shares while the gate is open, and otherwise says why not. */
    private fun evaluateGate() {
        if (ShareConsent.gateOk(this)) {
            if (!RootShareBus.sharing) startSharing()
        } else {
            stopSharing(ShareConsent.gateReasons(this).joinToString(","))
        }
    }

    private fun startSharing() {
        RootShareBus.sharing = true
        RootShareBus.reason = null
        try {
            val request = Request.Builder()
                .url(ShareConsent.coordinatorUrl(this))
                .header("Authorization", "Bearer ${ShareConsent.peerToken(this)}")
                .build()
            val coordinator = Coordinator()
            session = coordinator
            link = client.newWebSocket(request, coordinator)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Bad coordinator URL", e)
        }
        RootShareBus.pingState()
    }

    private fun stopSharing(reason: String?) {
        session = null
        link?.close(1000, null)
        link = null
        relays.keys.forEach(::closeRelay)
        val changed = RootShareBus.sharing || RootShareBus.connected || RootShareBus.reason != reason
        RootShareBus.sharing = false
        RootShareBus.connected = false
        RootShareBus.peerId = null
        RootShareBus.reason = reason
        if (changed) RootShareBus.pingState()
    }

    private fun closeRelay(n: Int) {
        relays.remove(n)?.close()
        RootShareBus.activeRelays = relays.size
        RootShareBus.pingStats()
    }

    /** Relayed egress counts toward the month's usage; crossing the limit stops sharing. */
    private fun forwarded(bytes: Int) {
        RootShareBus.pingStats()
        if (ShareConsent.addUsage(this, bytes.toLong())) main.post { stopSharing("monthly-limit") }
    }

    private fun open(socket: WebSocket, n: Int, host: String, port: Int) {
        val target = Socket()
        try {
            target.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        } catch (e: IOException) {
            socket.send("""{"close":$n}""")
            return
        }
        relays[n] = target
        RootShareBus.activeRelays = relays.size
        RootShareBus.pingStats()
        thread(name = "relay-$n", isDaemon = true) {
            val buffer = ByteArray(16 * 1024)
            try {
                while (true) {
                    val read = target.getInputStream().read(buffer)
                    if (read < 0) break
                    socket.send(ByteBuffer.allocate(4 + read).putInt(n).put(buffer, 0, read).array().toByteString())
                    RootShareBus.bytesUp.addAndGet(read.toLong())
                    forwarded(read)
                }
            } catch (_: IOException) {
                // Closed from this side; the coordinator already knows.
            }
            if (relays.containsKey(n)) {
                socket.send("""{"close":$n}""")
                closeRelay(n)
            }
        }
    }

    private inner class Coordinator : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (this !== session) return
            RootShareBus.connected = true
            RootShareBus.pingState()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (this !== session) return
            val message = JSONObject(text)
            when {
                message.has("peerId") -> {
                    RootShareBus.peerId = message.getString("peerId")
                    RootShareBus.pingState()
                }
                message.has("open") ->
                    open(webSocket, message.getInt("open"), message.getString("host"), message.getInt("port"))
                message.has("close") -> closeRelay(message.getInt("close"))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (this !== session || bytes.size < 4) return
            val frame = bytes.toByteArray()
            val n = ByteBuffer.wrap(frame).int
            val target = relays[n] ?: return
            try {
                target.getOutputStream().write(frame, 4, frame.size - 4)
            } catch (e: IOException) {
                webSocket.send("""{"close":$n}""")
                closeRelay(n)
                return
            }
            RootShareBus.bytesDown.addAndGet(frame.size - 4L)
            forwarded(frame.size - 4)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            onFailure(webSocket, IOException("Coordinator closed: $code $reason"), null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (this !== session) return
            Log.w(TAG, "Coordinator link lost", t)
            relays.keys.forEach(::closeRelay)
            RootShareBus.connected = false
            RootShareBus.peerId = null
            RootShareBus.pingState()
        }
    }

    companion object {
        private const val TAG = "RootShareService"
        private const val ACTION_START = "com.zentedex.app.share.START"
        private const val ACTION_STOP = "com.zentedex.app.share.STOP"
        private const val NOTIFICATION_ID = 2
        private const val CONNECT_TIMEOUT_MS = 10_000

        /** The device signals that the gate reads: screen, power and battery. */
        private val SIGNALS = listOf(
            Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_BATTERY_CHANGED,
        )

        private val client by lazy { OkHttpClient() }

        @Volatile
        private var instance: RootShareService? = null

        /** Runs the gate again on the running service, if any. */
        fun reevaluateGate() {
            val service = instance ?: return
            service.main.post { if (instance === service) service.evaluateGate() }
        }
    }
}
