/*
 * Provides the São Paulo zone and a null-safe strictly-later comparison.
 */
package br.com.alvolio.entrega

import java.time.ZoneId

internal object SaoPauloTime {
    val SAO_PAULO: ZoneId = ZoneId.of("America/Sao_Paulo")

    fun isAfter(minute: Long?, now: Long): Boolean =
        minute != null && minute > now
}
