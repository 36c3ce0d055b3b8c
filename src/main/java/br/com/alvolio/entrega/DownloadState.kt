/*
 * Holds one snapshot of the offline map download: stored byte and tile totals, the current
 * transfer's progress, the base point and radius, network status, failure counts with their last
 * error messages, and an identity string.
 */
package br.com.alvolio.entrega

data class DownloadState(
  val savedBytes: Long,
  val savedTiles: Int,
  val downloading: Boolean,
  val bytesDone: Long,
  val bytesTotal: Long,
  val updatedAt: Long,
  val baseLat: Double,
  val baseLon: Double,
  val radiusKm: Double,
  val plannedBytes: Long,
  val coversHere: Boolean,
  val distanceFromBaseKm: Double,
  val wifi: Boolean,
  val online: Boolean,
  val networkFailures: Int,
  val diskFailures: Int,
  val networkError: String,
  val diskError: String,
  val identity: String,
) {
  /**
   * Replaces the data-class default so that every field prints under a Portuguese label, which
   * keeps log lines in one language.
   */
  override fun toString(): String =
    "Estado(guardadoBytes=$savedBytes, guardadoTiles=$savedTiles, baixando=$downloading, " +
      "bytesFeitos=$bytesDone, bytesTotais=$bytesTotal, atualizadoEm=$updatedAt, " +
      "baseLat=$baseLat, baseLon=$baseLon, raioKm=$radiusKm, planejadoBytes=$plannedBytes, " +
      "cobreAqui=$coversHere, distanciaDaBaseKm=$distanceFromBaseKm, wifi=$wifi, " +
      "online=$online, falhasRede=$networkFailures, falhasDisco=$diskFailures, " +
      "erroRede=$networkError, erroDisco=$diskError, identidade=$identity)"
}
