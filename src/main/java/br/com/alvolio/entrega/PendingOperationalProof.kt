/*
 * Describes one queued proof file for a delivery: its local path, MIME type, size, SHA-256 hash
 * and a remote id that may be null.
 */
package br.com.alvolio.entrega

data class PendingOperationalProof(
    val id: String,
    val routeId: String,
    val deliveryId: String,
    val type: String,
    val filePath: String,
    val filename: String,
    val mime: String,
    val byteSize: Long,
    val sha256: String,
    val remoteId: String?,
    val attempts: Int,
)
