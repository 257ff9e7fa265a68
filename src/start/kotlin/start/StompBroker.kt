/*
 * Runs a STOMP broker in process for the start and the tests. The constructor blocks until both
 * the TCP server and the WebSocket server listen, so the ports can be read at once. close shuts
 * down Vert.x, which stops both servers.
 */
package start

import io.vertx.core.Vertx
import io.vertx.core.http.HttpServer
import io.vertx.core.http.HttpServerOptions
import io.vertx.ext.stomp.StompServer
import io.vertx.ext.stomp.StompServerHandler
import io.vertx.ext.stomp.StompServerOptions
import java.io.Closeable

/**
 * The STOMP broker for the start and the tests: vertx-stomp on 127.0.0.1, plain STOMP over TCP on [stompPort] and
 * its WebSocket bridge at ws://127.0.0.1:[webSocketPort]/stomp (0 takes a free port).
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=start.StompBroker -Dexec.args="61613 15674"
 */
class StompBroker(stompPort: Int, webSocketPort: Int) : Closeable {
    private val vertx = Vertx.vertx()
    private val stomp: StompServer = StompServer.create(vertx,
        StompServerOptions().setHost("127.0.0.1").setPort(stompPort).setWebsocketBridge(true).setWebsocketPath("/stomp"))
        .handler(StompServerHandler.create(vertx))
    /**
     * The HTTP server only carries the bridge: it accepts STOMP 1.0 to 1.2 as the WebSocket
     * subprotocol and hands each socket to the STOMP server.
     */
    private val http: HttpServer = vertx.createHttpServer(
        HttpServerOptions().setWebSocketSubProtocols(listOf("v10.stomp", "v11.stomp", "v12.stomp")))
        .webSocketHandshakeHandler(stomp.webSocketHandshakeHandler())
        .webSocketHandler(stomp.webSocketHandler())

    init {
        // If a port is already in use, get() throws and the constructor fails.
        stomp.listen().toCompletionStage().toCompletableFuture().get()
        http.listen(webSocketPort, "127.0.0.1").toCompletionStage().toCompletableFuture().get()
    }

    /**
     * With port 0 this reports the port actually bound.
     */
    val stompPort: Int get() = stomp.actualPort()
    val webSocketPort: Int get() = http.actualPort()

    override fun close() {
        vertx.close().toCompletionStage().toCompletableFuture().get()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val broker = StompBroker(args[0].toInt(), args[1].toInt())
            println("STOMP broker: STOMP on 127.0.0.1:${broker.stompPort}, ws://127.0.0.1:${broker.webSocketPort}/stomp")
        }
    }
}
