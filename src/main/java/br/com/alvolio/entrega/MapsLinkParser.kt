/*
 * Turns a shared map link into a Destination. A host outside knownHosts gives the empty
 * destination. Otherwise coordinates are sought first in query parameters, then in the !3d…!4d
 * form, then in the @lat,lng form, and each pair must pass isValidCoordinate. The label is the q
 * or destination parameter with any coordinate pair stripped. If no pair is valid, the raw link,
 * capped at 2048 chars, is kept, so isUnresolved stays false.
 */
package br.com.alvolio.entrega

import android.net.Uri

internal object MapsLinkParser {
    private const val MAX_LABEL_LENGTH = 120
    private const val MAX_LINK_LENGTH = 2048

    /**
     * Accepts a comma or a dot as the decimal mark, with 3–8 fractional digits: "-12,345, -45,678"
     * yields groups "-12,345" and "-45,678", which parseCoordinate turns into -12.345 and -45.678.
     */
    val coordinatePattern = Regex("""(-?\d{1,2}(?:[.,]\d{3,8}))\s*,\s*(-?\d{1,3}(?:[.,]\d{3,8}))""")
    val atPattern = Regex("""@(-?\d{1,2}(?:\.\d{3,8})),(-?\d{1,3}(?:\.\d{3,8}))""")
    val bangPattern = Regex("""!3d(-?\d{1,2}(?:\.\d{3,8}))!4d(-?\d{1,3}(?:\.\d{3,8}))""")
    val urlPattern = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
    val knownHosts = setOf(
        "maps.app.goo.gl", "goo.gl", "g.co", "maps.google.com", "maps.google.com.br",
        "www.google.com", "google.com", "www.google.com.br", "google.com.br"
    )
    val empty = Destination(null, null, "", "")
    fun parseDestination(raw: String): Destination {
        val host = runCatching { Uri.parse(raw).host }.getOrNull()?.lowercase().orEmpty()
        if (host.isBlank() || host !in knownHosts) {
            return empty
        }
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return empty
        val queryText = listOf("q", "destination").firstNotNullOfOrNull {
            runCatching { uri.getQueryParameter(it) }.getOrNull()
        }.orEmpty()
        // Stripping the pair from "Loja, -12.345,-45.678" and trimming spaces and commas leaves
        // the label "Loja".
        val label = coordinatePattern.replace(queryText, "").trim(' ', ',', ';').take(MAX_LABEL_LENGTH)
        for (key in listOf("q", "ll", "daddr", "destination", "center", "viewpoint")) {
            val value = runCatching { uri.getQueryParameter(key) }.getOrNull().orEmpty()
            val match = coordinatePattern.find(value) ?: continue
            val lat = parseCoordinate(match.groupValues[1])
            val lng = parseCoordinate(match.groupValues[2])
            if (isValidCoordinate(lat, lng)) return Destination(lat, lng, label, "")
        }
        bangPattern.find(raw)?.let { match ->
            val lat = match.groupValues[1].toDoubleOrNull()
            val lng = match.groupValues[2].toDoubleOrNull()
            if (isValidCoordinate(lat, lng)) return Destination(lat, lng, label, "")
        }
        atPattern.find(raw)?.let { match ->
            val lat = match.groupValues[1].toDoubleOrNull()
            val lng = match.groupValues[2].toDoubleOrNull()
            if (isValidCoordinate(lat, lng)) return Destination(lat, lng, label, "")
        }
        return Destination(null, null, label, raw.take(MAX_LINK_LENGTH))
    }
    fun parseCoordinate(value: String): Double? = value.replace(',', '.').toDoubleOrNull()
    /**
     * Besides the range limits, it rejects the exact pair 0.0, 0.0.
     */
    fun isValidCoordinate(lat: Double?, lng: Double?): Boolean =
        lat != null && lng != null && !lat.isNaN() && !lng.isNaN() && !lat.isInfinite() && !lng.isInfinite() &&
            lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)
}
