package br.com.alvolio.entrega

import android.content.Context
import org.json.JSONObject

/**
 * O que o rastreamento guarda por rota entre execuções: a sessão do servidor e seu estado
 * (encerrada, suspensa) e o último ponto de saúde salvo.
 */
class TrackingStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("hbx_tracking_state", Context.MODE_PRIVATE)

    fun isRouteClosed(routeId: String): Boolean = prefs.getString("status_$routeId", null) == "CLOSED"

    fun isRouteSuspended(routeId: String): Boolean = prefs.getString("status_$routeId", null) == "SUSPENDED"

    fun sessionIdFor(routeId: String): String? = prefs.getString("session_$routeId", null)

    /** Guarda a sessão que o servidor informou para a rota, com seu estado. */
    fun saveSession(session: TrackingSession) {
        prefs.edit()
            .putString("session_${session.routeId}", session.id)
            .putString("status_${session.routeId}", session.status)
            .apply()
    }

    fun lastSavedPoint(routeId: String): TrackingLocationSample? {
        val json = prefs.getString("point_$routeId", null)?.let(::JSONObject) ?: return null
        return TrackingLocationSample(
            json.getDouble("lat"), json.getDouble("lng"), json.getDouble("accuracyM"),
            json.optDouble("speedMps").takeUnless { it.isNaN() }, json.optDouble("bearingDeg").takeUnless { it.isNaN() },
            json.getLong("capturedAtMs"), json.getBoolean("mock")
        )
    }

    fun saveLastPoint(routeId: String, point: TrackingLocationSample) {
        val json = JSONObject()
            .put("lat", point.latitude).put("lng", point.longitude).put("accuracyM", point.accuracyM)
            .putOpt("speedMps", point.speedMps).putOpt("bearingDeg", point.bearingDeg)
            .put("capturedAtMs", point.capturedAtMs).put("mock", point.mock)
        prefs.edit().putString("point_$routeId", json.toString()).apply()
    }
}
