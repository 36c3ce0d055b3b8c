/*
 * An immutable value holding one queued tracking event, whose point JSON and session and delivery
 * ids may be null.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

data class QueuedTrackingEvent(
    val rowId: Long,
    val routeId: String,
    val sessionId: String?,
    val eventId: String,
    val type: String,
    val deliveryId: String?,
    val capturedAtMs: Long,
    val pointJson: JSONObject?,
)
