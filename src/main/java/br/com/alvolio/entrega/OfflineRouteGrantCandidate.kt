/*
 * Holds one route's id, date and status, plus an optional grant with its expiry.
 */
package br.com.alvolio.entrega

data class OfflineRouteGrantCandidate(
    val routeId: String,
    val routeDate: String,
    val routeStatus: String,
    val currentGrant: String?,
    val grantExpiresAtMs: Long?,
)
