/*
 * Delivery destination with optional coordinates, a label and a fallback link; toJson writes
 * missing coordinates as JSON null.
 */
package br.com.alvolio.entrega

internal data class Destination(
    val lat: Double?,
    val lng: Double?,
    val label: String,
    val link: String
) {
    /**
     * True only when the coordinates are incomplete and the link is blank too.
     */
    val isUnresolved: Boolean get() = (lat == null || lng == null) && link.isBlank()

    fun toJson(): String =
        org.json.JSONObject()
            .put("lat", lat ?: org.json.JSONObject.NULL)
            .put("lng", lng ?: org.json.JSONObject.NULL)
            .put("rotulo", label)
            .put("link", link)
            .toString()

    override fun toString(): String = "Destino(lat=$lat, lng=$lng, rotulo=$label, link=$link)"
}
