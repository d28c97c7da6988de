/*
 * Stand-in for the share coordinator, the outside server that commands the sharing devices. On
 * loopback, over OkHttp's MockWebServer WebSocket, in the protocol that RootShareService speaks: it
 * refuses a wrong bearer token, welcomes a device with {"peerId": ...}, and carries each local
 * client that connects to [entryPort] through the device to the target: {"open": n, "host", "port"},
 * then binary frames of a 4-byte relay number and bytes, both ways, and {"close": n} from either side.
 */
package com.zentedex.host

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class Coordinator(private val token: String, private val targetHost: String, private val targetPort: Int) : Closeable {
    private val server = MockWebServer()
    private val entry = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val clients = ConcurrentHashMap<Int, Socket>()
    private val nextRelay = AtomicInteger()
    @Volatile private var device: WebSocket? = null

    val url: String
    val entryPort: Int get() = entry.localPort

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Authorization") != "Bearer $token") MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(DeviceLink())
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        url = "ws://${server.hostName}:${server.port}/peer"
        thread(name = "coordinator-entry", isDaemon = true) {
            while (!entry.isClosed) {
                val client = try { entry.accept() } catch (_: IOException) { break }
                relay(client)
            }
        }
    }

    private fun relay(client: Socket) {
        val link = device ?: return client.close()
        val n = nextRelay.incrementAndGet()
        clients[n] = client
        link.send(JSONObject().put("open", n).put("host", targetHost).put("port", targetPort).toString())
        thread(name = "coordinator-relay-$n", isDaemon = true) {
            val buffer = ByteArray(16 * 1024)
            try {
                while (true) {
                    val read = client.getInputStream().read(buffer)
                    if (read < 0) break
                    link.send(ByteBuffer.allocate(4 + read).putInt(n).put(buffer, 0, read).array().toByteString())
                }
            } catch (_: IOException) {
            }
            if (clients.remove(n) != null) link.send("""{"close":$n}""")
            client.close()
        }
    }

    private inner class DeviceLink : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            device = webSocket
            webSocket.send(JSONObject().put("peerId", "peer-" + UUID.randomUUID()).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            clients.remove(JSONObject(text).optInt("close", -1))?.close()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val frame = bytes.toByteArray()
            val client = clients[ByteBuffer.wrap(frame).int] ?: return
            runCatching { client.getOutputStream().write(frame, 4, frame.size - 4) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    override fun close() {
        entry.close()
        clients.values.forEach(Socket::close)
        server.shutdown()
    }
}

/** A local target for the relays: echoes back whatever a connection sends it. */
class EchoTarget : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        thread(name = "echo-target", isDaemon = true) {
            while (!server.isClosed) {
                val connection = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { connection.use { runCatching { it.getInputStream().copyTo(it.getOutputStream(), 1024) } } }
            }
        }
    }

    override fun close() = server.close()
}
