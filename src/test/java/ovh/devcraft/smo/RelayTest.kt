/*
 * TestRelay starts the stub relay on port 18765 once, when the object first loads. It points
 * smo.server and smo.updateUrl at that relay and initializes ConfigManager. start() does nothing
 * itself and exists only to trigger that setup. RelayTest checks that cursor frames travel both
 * ways through the relay and that updates are reported only for higher versions.
 */
package ovh.devcraft.smo

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ovh.devcraft.smo.stubs.startRelayServer

object TestRelay {
    const val WS_URL = "ws://localhost:18765/ws"
    val updateFile: File = File.createTempFile("update", ".json")

    init {
        startRelayServer(18765, updateFile.path)
        // Set before any connect or update check, since both read these properties at call time.
        System.setProperty("smo.server", WS_URL)
        System.setProperty("smo.updateUrl", "http://localhost:18765/update")
        ConfigManager.initializeConfigManager()
    }

    fun start() = Unit
}

class RelayTest {
    @Test
    fun peersFramesAreRelayedBothWays() = runBlocking {
        TestRelay.start()
        WSClientController.connect()
        // A second raw client plays the other peer.
        val other = HttpClient(CIO) { install(WebSockets) }.webSocketSession(TestRelay.WS_URL)
        withTimeout(5000) {
            other.send("""{"peer":{"username":"zoe","color":-65536},"x":12,"y":34}""")
            // single() also checks that exactly one peer was added.
            val zoe = WSClientController.receivedPeers.first { it.isNotEmpty() }.single()
            assertEquals(Peer("zoe", -65536), zoe.peer)
            assertEquals(12 to 34, zoe.cursorFlow.value.let { it.x to it.y })
            other.send("""{"peer":{"username":"zoe","color":-65536},"x":56,"y":78}""")
            zoe.cursorFlow.first { it.x == 56 && it.y == 78 }
            // A second frame from the same username moves the existing peer instead of adding one.
            assertEquals(1, WSClientController.receivedPeers.value.size)

            // The relay forwards the controller's periodic frames to the other client, so the
            // first one received carries this app's configured peer.
            val frame = Json.decodeFromString<PeerFrame>((other.incoming.receive() as Frame.Text).readText())
            assertEquals(ConfigManager.config().let { Peer(it.username, it.color) }, frame.peer)
        }
        WSClientController.disconnect()
        // disconnect clears the peers at once, with no waiting.
        assertTrue(WSClientController.receivedPeers.value.isEmpty())
    }

    @Test
    fun updateIsAvailableOnlyForANewerVersion() = runBlocking {
        TestRelay.start()
        // "1.10.0" against "1.0.0": the first parts are equal and 10 > 0 at the second, so it is
        // newer.
        TestRelay.updateFile.writeText("""{"version":"1.10.0","downloadUrl":"http://localhost/dl"}""")
        assertEquals(Triple(true, "1.10.0", "http://localhost/dl"), fetchUpdateInfo())
        TestRelay.updateFile.writeText("""{"version":"$APP_VERSION","downloadUrl":"http://localhost/dl"}""")
        // Equal versions give no update.
        assertFalse(fetchUpdateInfo().first)
    }
}
