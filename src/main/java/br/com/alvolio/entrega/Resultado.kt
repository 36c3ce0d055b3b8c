/*
 * Download outcome: a status plus counts of written tiles and bytes, and separate network and disk
 * failures.
 */
package br.com.alvolio.entrega

data class Resultado(
    val motivo: DownloadStatus,
    val tilesGravados: Int = 0,
    val bytesGravados: Long = 0L,
    val bytesFeitos: Long = 0L,
    val bytesTotais: Long = 0L,
    val falhasRede: Int = 0,
    val falhasDisco: Int = 0,
    val erroRede: String = "",
    val erroDisco: String = "",
)
