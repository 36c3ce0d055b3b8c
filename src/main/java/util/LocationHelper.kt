package util

import android.content.Context
import android.location.Location
import app.util.RouteSupport
import br.com.alvolio.entrega.TrackingLocationSample

/**
 * Regras de localização da rota: quando um ponto de saúde deve ser emitido, e as preferências de
 * som guardadas com as da rota.
 */
object LocationHelper {
    /** Sem ponto anterior emite; depois, a cada minuto, ou a cada 15 s quando andou 50 m ou mais. */
    private const val HEALTH_INTERVAL_MS = 60_000L
    private const val MOVING_INTERVAL_MS = 15_000L
    private const val MOVING_DISTANCE_M = 50f

    class HealthStep(val shouldEmit: Boolean)

    @JvmStatic
    fun evaluateHealth(point: TrackingLocationSample, lastHealth: TrackingLocationSample?, now: Long): HealthStep {
        if (lastHealth == null) return HealthStep(true)
        val elapsed = now - lastHealth.capturedAtMs
        val distance = FloatArray(1)
        Location.distanceBetween(lastHealth.latitude, lastHealth.longitude, point.latitude, point.longitude, distance)
        return HealthStep(elapsed >= HEALTH_INTERVAL_MS || (elapsed >= MOVING_INTERVAL_MS && distance[0] >= MOVING_DISTANCE_M))
    }

    /** Um som toca a menos que as preferências o desliguem; sem preferências, todos tocam. */
    @JvmStatic
    fun isSoundEnabled(context: Context, name: String): Boolean =
        RouteSupport.loadSettings(context)?.optBoolean(name, true) ?: true
}
