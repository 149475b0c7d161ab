/*
 * Stand-in for the analytics collector server that takes the SDK's event uploads. An HTTP server
 * on loopback (port from the system property "collector.port"; 0 picks a free one): POST /event
 * with a well-formed body {"events": [{"event": name, ...}, ...]} is kept and answered 200, a
 * malformed one 400.
 */
package guru.collector

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Collector(port: Int = Integer.getInteger("collector.port", 0)) : AutoCloseable {

    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The events received, in order. */
    val events = CopyOnWriteArrayList<JsonObject>()

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/event") { exchange ->
            val code = try {
                val body = JsonParser.parseString(exchange.requestBody.reader().readText())
                val batch = body.asJsonObject.getAsJsonArray("events").map { it.asJsonObject }
                require(batch.all { it.get("event")?.isJsonPrimitive == true })
                events.addAll(batch)
                200
            } catch (e: Exception) {
                400
            }
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
    }

    fun names(): List<String> = events.map { it.get("event").asString }

    override fun close() = server.stop(0)
}
