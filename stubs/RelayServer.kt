// Stand-in for the SharedMouseOverlay server, which is not part of this code: it relays each text
// frame a client sends on /ws to every other connected client, and answers the update check on
// /update with the JSON file it was started with.
package ovh.devcraft.smo.stubs

import io.ktor.http.ContentType
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.io.File
import java.util.concurrent.ConcurrentHashMap

fun startRelayServer(port: Int, updateFile: String, wait: Boolean = false) = embeddedServer(CIO, port) {
    install(WebSockets)
    val clients = ConcurrentHashMap.newKeySet<DefaultWebSocketServerSession>()
    routing {
        get("/update") { call.respondText(File(updateFile).readText(), ContentType.Application.Json) }
        webSocket("/ws") {
            clients += this
            try {
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    val text = frame.readText()
                    clients.filter { it !== this }.forEach { it.send(text) }
                }
            } finally {
                clients -= this
            }
        }
    }
}.start(wait)

fun main(args: Array<String>) {
    startRelayServer(args.getOrElse(0) { "8080" }.toInt(), args.getOrElse(1) { "stubs/update.json" }, wait = true)
}
