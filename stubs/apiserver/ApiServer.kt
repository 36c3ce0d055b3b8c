/*
 * Stand-in for the app's own API server and for the map file server, neither of which can be had
 * here. A small HTTP server on loopback (the JDK's own com.sun.net.httpserver) that implements only
 * the endpoints the app's code calls, keeping its data in memory. Each domain installs its
 * endpoints from its own file (PairingEndpoints.kt, TrackingEndpoints.kt, ...). start() points the
 * app at it through the "hbx.servidor" setting (ServerAddress).
 */
package apiserver

import br.com.alvolio.entrega.ServerAddress
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer : AutoCloseable {

    class Request(
        val method: String,
        val path: String,
        val match: MatchResult,
        val headers: Map<String, String>,
        val bytes: ByteArray,
    ) {
        val body = bytes.toString(Charsets.UTF_8)
        fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
        fun header(name: String): String? = headers[name.lowercase()]
    }

    class Response(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = CopyOnWriteArrayList<Triple<String, Regex, (Request) -> Response>>()

    /** Every request the server answered, as "METHOD /path", in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** Pairing codes issued and not yet used. */
    val pairingCodes: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Device token -> the device's pairing data (installationId, deviceName, platform...). */
    val devices = ConcurrentHashMap<String, JSONObject>()

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange -> handle(exchange) }
        // Each domain's endpoints are installed here.
        installActions(this)
        installOperational(this)
        installPairing(this)
        installMap(this)
        installTracking(this)
        installCheckout(this)
    }

    fun route(method: String, pathPattern: String, handler: (Request) -> Response) {
        routes.add(Triple(method, Regex(pathPattern), handler))
    }

    /** Issues a new pairing code, as the server's admin screen would. */
    fun issuePairingCode(): String {
        val code = (100000..999999).random().toString()
        pairingCodes.add(code)
        return code
    }

    /** Registers a paired device and returns its new token. */
    fun registerDevice(info: JSONObject): String {
        val token = UUID.randomUUID().toString()
        devices[token] = info
        return token
    }

    /** The device token the request carries (body deviceToken or Bearer header), if known. */
    fun deviceOf(request: Request): String? {
        val bearer = request.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val token = bearer ?: runCatching { request.json().optString("deviceToken") }.getOrNull()
        return token?.takeIf { it.isNotBlank() && devices.containsKey(it) }
    }

    fun start(): ApiServer {
        http.start()
        System.setProperty(ServerAddress.PROPERTY, baseUrl)
        return this
    }

    override fun close() {
        System.clearProperty(ServerAddress.PROPERTY)
        http.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        requests.add("$method $path")
        val response = try {
            val found = routes.firstNotNullOfOrNull { (m, pattern, handler) ->
                if (m == method) pattern.matchEntire(path)?.let { it to handler } else null
            }
            if (found == null) {
                json(404, JSONObject().put("message", "Rota não encontrada: $method $path"))
            } else {
                val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
                found.second(Request(method, path, found.first, headers, exchange.requestBody.readBytes()))
            }
        } catch (t: Throwable) {
            json(500, JSONObject().put("message", t.toString()))
        }
        response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) } else exchange.close()
    }

    companion object {
        fun json(status: Int, body: JSONObject): Response =
            Response(status, body.toString().toByteArray(Charsets.UTF_8), mapOf("Content-Type" to "application/json; charset=utf-8"))

        fun unauthorized(): Response = json(401, JSONObject().put("message", "Aparelho não vinculado."))
    }
}
