/*
 * Stand-in for the server's tracking API (/mobile/logistica/tracking/sessions...): one session per
 * device and route, events and positions kept in memory and acknowledged by id. Unknown devices get
 * 401; `server.tracking.failStatus` makes every tracking call answer that status (5xx in tests).
 */
package apiserver

import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TrackingState {
    /** Session id -> {id, routeId, status, deviceToken}. Tests may set status to CLOSED. */
    val sessions = LinkedHashMap<String, JSONObject>()
    /** Event ids stored, with the event bodies. */
    val events = CopyOnWriteArrayList<JSONObject>()
    val positions = CopyOnWriteArrayList<JSONObject>()
    @Volatile var failStatus: Int? = null
}

private val states: MutableMap<ApiServer, TrackingState> = Collections.synchronizedMap(WeakHashMap())

val ApiServer.tracking: TrackingState get() = states.getOrPut(this) { TrackingState() }

internal fun installTracking(server: ApiServer) {
    val state = server.tracking

    fun guarded(req: ApiServer.Request, block: (String) -> ApiServer.Response): ApiServer.Response {
        state.failStatus?.let { return ApiServer.json(it, JSONObject().put("message", "Falha simulada.")) }
        val device = server.deviceOf(req) ?: return ApiServer.unauthorized()
        return synchronized(state) { block(device) }
    }

    fun sessionJson(session: JSONObject) =
        JSONObject().put("id", session.getString("id")).put("routeId", session.getString("routeId")).put("status", session.getString("status"))

    fun ownSession(req: ApiServer.Request, device: String): JSONObject? =
        state.sessions[req.match.groupValues[1]]?.takeIf { it.getString("deviceToken") == device }

    server.route("POST", "/mobile/logistica/tracking/sessions") { req ->
        guarded(req) { device ->
            val routeId = req.json().optString("routeId").trim()
            if (routeId.isEmpty()) return@guarded ApiServer.json(422, JSONObject().put("message", "routeId é obrigatório.").put("code", "ROUTE_REQUIRED"))
            // The device's latest session for the route is found; a new one is opened only when none exists.
            val session = state.sessions.values.lastOrNull { it.getString("routeId") == routeId && it.getString("deviceToken") == device }
                ?: JSONObject().put("id", UUID.randomUUID().toString()).put("routeId", routeId).put("status", "ACTIVE").put("deviceToken", device)
                    .also { state.sessions[it.getString("id")] = it }
            ApiServer.json(200, JSONObject().put("session", sessionJson(session)))
        }
    }

    server.route("POST", "/mobile/logistica/tracking/sessions/([^/]+)/events") { req ->
        guarded(req) { device ->
            val session = ownSession(req, device) ?: return@guarded ApiServer.json(404, JSONObject().put("message", "Sessão não encontrada."))
            val body = req.json()
            val eventId = body.optString("eventId")
            val point = body.optJSONObject("point")
            if (eventId.isBlank() || body.optString("type").isBlank()) {
                return@guarded ApiServer.json(422, JSONObject().put("message", "Evento inválido.").put("code", "INVALID_EVENT"))
            }
            if (point != null && !validPoint(point)) {
                return@guarded ApiServer.json(422, JSONObject().put("message", "Ponto inválido.").put("code", "INVALID_POINT"))
            }
            // An event id already stored is acknowledged again without a second copy.
            if (state.events.none { it.optString("eventId") == eventId }) state.events.add(body.put("sessionId", session.getString("id")))
            ApiServer.json(200, JSONObject().put("acceptedIds", JSONArray().put(eventId)).put("session", sessionJson(session)))
        }
    }

    server.route("POST", "/mobile/logistica/tracking/sessions/([^/]+)/positions") { req ->
        guarded(req) { device ->
            val session = ownSession(req, device) ?: return@guarded ApiServer.json(404, JSONObject().put("message", "Sessão não encontrada."))
            val points = req.json().optJSONArray("points") ?: JSONArray()
            val accepted = JSONArray()
            for (i in 0 until points.length()) {
                val point = points.optJSONObject(i) ?: continue
                val id = point.optString("clientPointId")
                // Points without an id or with impossible coordinates are left out of acceptedIds.
                if (id.isBlank() || !validPoint(point)) continue
                if (state.positions.none { it.optString("clientPointId") == id }) state.positions.add(point.put("sessionId", session.getString("id")))
                accepted.put(id)
            }
            ApiServer.json(200, JSONObject().put("acceptedIds", accepted).put("session", sessionJson(session)))
        }
    }
}

private fun validPoint(point: JSONObject): Boolean =
    point.optDouble("lat", Double.NaN) in -90.0..90.0 && point.optDouble("lng", Double.NaN) in -180.0..180.0
