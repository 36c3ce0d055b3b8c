/*
 * Holds one queued delivery command with its idempotency key, JSON payload, capture time and
 * attempt count.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

data class PendingOperationalCommand(
    val rowId: Long,
    val commandId: String,
    val routeId: String,
    val deliveryId: String,
    val type: String,
    val idempotencyKey: String,
    val payload: JSONObject,
    val capturedAtMs: Long,
    val attempts: Int,
)
