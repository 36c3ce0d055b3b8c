package br.com.alvolio.entrega

/**
 * Sessão de rastreamento de uma rota no servidor; status é ACTIVE, SUSPENDED ou CLOSED.
 */
data class TrackingSession(val id: String, val routeId: String, val status: String)
