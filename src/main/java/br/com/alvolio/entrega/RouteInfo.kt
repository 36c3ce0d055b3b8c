package br.com.alvolio.entrega

/**
 * Rota que a página pede para acompanhar: as paradas, o raio de chegada e a sessão de
 * rastreamento, quando já existe.
 */
data class RouteInfo(
    val routeId: String,
    val sessionId: String?,
    val stops: List<Stop>,
    val radiusMeters: Double,
)

typealias Route = RouteInfo
