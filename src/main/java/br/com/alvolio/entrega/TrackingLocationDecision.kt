/*
 * Result of judging a tracking location; moving and rejectionCode default to false and null.
 */
package br.com.alvolio.entrega

data class TrackingLocationDecision(
    val accepted: Boolean,
    val moving: Boolean = false,
    val rejectionCode: String? = null,
)
