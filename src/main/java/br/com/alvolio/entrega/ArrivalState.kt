package br.com.alvolio.entrega

import java.util.concurrent.ConcurrentHashMap

/**
 * A rota que o RotaService acompanha: as paradas, o raio de chegada e as paradas já alcançadas e
 * avisadas.
 */
object ArrivalState {
    @Volatile
    private var route: RouteInfo? = null

    val stops: List<Stop> get() = route?.stops.orEmpty()
    val radiusMeters: Double get() = route?.radiusMeters ?: 0.0
    val arrivedStopIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val notifiedStopIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun currentRoute(): RouteInfo? = route

    /** Começa a acompanhar a rota; uma rota nova esquece as chegadas da anterior. */
    fun begin(next: RouteInfo) {
        if (route?.routeId != next.routeId) {
            arrivedStopIds.clear()
            notifiedStopIds.clear()
        }
        route = next
    }

    fun end() {
        route = null
        arrivedStopIds.clear()
        notifiedStopIds.clear()
    }

    /** Atualiza a notificação fixa com quantas paradas já foram alcançadas. */
    fun onStopReached(service: RotaService) {
        service.updateForeground("Chegadas: ${arrivedStopIds.size} de ${stops.size} paradas")
    }
}
