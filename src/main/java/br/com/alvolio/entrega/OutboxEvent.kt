package br.com.alvolio.entrega

/**
 * Um evento a guardar na fila de rastreamento; type diz como ele sobe (PERIODIC vai como posição,
 * os outros como evento) e position é o ponto que o acompanha, quando há.
 */
class OutboxEvent(
    val routeId: String,
    val sessionId: String?,
    val eventId: String,
    val type: SyncTrigger,
    val deliveryId: String?,
    val capturedAtMs: Long,
    val position: TrackingPosition?,
)
