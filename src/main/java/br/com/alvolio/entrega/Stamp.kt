/*
 * Records one download plan: when it ran, the base coordinates and radius, the planned tile and
 * byte counts, and an identity string.
 */
package br.com.alvolio.entrega

data class Stamp(
  val updatedAt: Long,
  val lat: Double,
  val lon: Double,
  val radiusKm: Double,
  val plannedTiles: Int,
  val plannedBytes: Long,
  val identity: String,
) {
  override fun toString(): String =
    "Carimbo(atualizadoEm=$updatedAt, lat=$lat, lon=$lon, raioKm=$radiusKm, " +
      "tilesPlanejados=$plannedTiles, bytesPlanejados=$plannedBytes, identidade=$identity)"
}
