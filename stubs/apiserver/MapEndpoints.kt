/*
 * Stand-in for the map file server: serves the PMTiles archive a test or run hands it
 * (`server.mapArchive = bytes`) at the file's path, answering Range requests with 206 and
 * Content-Range as a static file host does. `server.mapIgnoresRange = true` makes it answer 200 with
 * the whole file, as a host without Range support would.
 */
package apiserver

import java.util.Collections
import java.util.WeakHashMap

private class MapFile(@Volatile var archive: ByteArray? = null, @Volatile var ignoresRange: Boolean = false)

private val mapFiles: MutableMap<ApiServer, MapFile> = Collections.synchronizedMap(WeakHashMap())

private fun ApiServer.mapFile(): MapFile = mapFiles.getOrPut(this) { MapFile() }

/** The archive served at /brasil-20260804.pmtiles; null answers 404. */
var ApiServer.mapArchive: ByteArray?
    get() = mapFile().archive
    set(value) { mapFile().archive = value }

/** When true, Range is ignored and the whole file comes back with 200. */
var ApiServer.mapIgnoresRange: Boolean
    get() = mapFile().ignoresRange
    set(value) { mapFile().ignoresRange = value }

internal fun installMap(server: ApiServer) {
    server.route("GET", "/brasil-20260804\\.pmtiles") { req ->
        val file = server.mapArchive ?: return@route ApiServer.Response(404, ByteArray(0))
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(req.header("Range").orEmpty().trim())
        if (range == null || server.mapIgnoresRange) return@route ApiServer.Response(200, file)
        val start = range.groupValues[1].toLong()
        val end = minOf(range.groupValues[2].toLongOrNull() ?: (file.size - 1L), file.size - 1L)
        if (start > end) {
            return@route ApiServer.Response(416, ByteArray(0), mapOf("Content-Range" to "bytes */${file.size}"))
        }
        ApiServer.Response(
            206,
            file.copyOfRange(start.toInt(), end.toInt() + 1),
            mapOf("Content-Range" to "bytes $start-$end/${file.size}"),
        )
    }
}
