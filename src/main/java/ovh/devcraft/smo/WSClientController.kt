/*
 * Runs the WebSocket connection that shares cursors. connect opens a session to serverUrl and
 * launches two coroutines in the session's scope. One sends the local pointer, with the configured
 * username and color, as a JSON PeerFrame every 50 ms. The other decodes incoming text frames into
 * per-peer position flows. disconnect cancels the session, which ends both loops, and empties
 * receivedPeers.
 */
package ovh.devcraft.smo

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.awt.MouseInfo
import java.time.Instant
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

data class CursorPosition(val x: Int, val y: Int, val timestamp: Instant = Instant.now())

@Serializable
data class Peer(val username: String, val color: Int)

@Serializable
data class PeerFrame(val peer: Peer, val x: Int, val y: Int)

class ReceivedPeer(val peer: Peer, val cursorFlow: MutableStateFlow<CursorPosition>)

object WSClientController {
    /**
     * Read on each access, so changing smo.server takes effect on the next connect.
     */
    val serverUrl: String get() = System.getProperty("smo.server", "ws://localhost:8080/ws")

    private val client = HttpClient(CIO) { install(WebSockets) }
    /**
     * Holds the session from the latest connect so disconnect can cancel it.
     */
    private var session: DefaultClientWebSocketSession? = null

    private val _receivedPeers = MutableStateFlow<List<ReceivedPeer>>(emptyList())
    val receivedPeers = _receivedPeers.asStateFlow()

    suspend fun connect() {
        val connection = client.webSocketSession(serverUrl)
        session = connection
        // Username and color are read once per connect, so config changes apply after
        // reconnecting.
        val me = ConfigManager.config().let { Peer(it.username, it.color) }
        connection.launch {
            while (isActive) {
                val pointer = MouseInfo.getPointerInfo().location
                connection.send(Json.encodeToString(PeerFrame(me, pointer.x, pointer.y)))
                // A 50 ms pause gives about 20 position frames per second.
                delay(50)
            }
        }
        connection.launch {
            for (frame in connection.incoming) {
                if (frame !is Frame.Text) continue
                val received = Json.decodeFromString<PeerFrame>(frame.readText())
                // The timestamp is the time of arrival, from the Instant.now default.
                val position = CursorPosition(received.x, received.y)
                // Peers are matched by username. A known peer only gets a new value in its own
                // flow, so the list is not re-emitted. A new peer is appended and keeps the color
                // from its first frame.
                val known = _receivedPeers.value.find { it.peer.username == received.peer.username }
                if (known != null) known.cursorFlow.value = position
                else _receivedPeers.update { it + ReceivedPeer(received.peer, MutableStateFlow(position)) }
            }
        }
    }

    fun disconnect() {
        session?.cancel()
        session = null
        // Clearing the list lets a later connect start with no stale peers.
        _receivedPeers.value = emptyList()
    }
}
