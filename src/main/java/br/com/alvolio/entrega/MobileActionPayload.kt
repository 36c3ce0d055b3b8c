/*
 * Immutable data for one mobile action: its contact, message and lead id.
 */
package br.com.alvolio.entrega

internal data class MobileActionPayload(
    val id: String, val kind: String, val phone: String, val contactName: String,
    val message: String, val leadId: String
)
