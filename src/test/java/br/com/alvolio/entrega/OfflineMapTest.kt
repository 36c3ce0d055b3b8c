/*
 * Tests for the offline map download, which reads a PMTiles v3 archive through HTTP range requests
 * and writes the tiles around a point as tiles/z/x/y.pbf.gz. sampleArchive builds a small archive
 * by hand: a 127-byte header, a gzip root holding one leaf pointer, a gzip leaf listing the seven
 * tiles at the point plus one far tile, and the tile bodies. Each test serves it from ApiServer.
 * OfflineMapTest calls syncMap directly, with a ProgressReporter that keeps the last (done, total)
 * pair. OfflineMapStartTest goes through startDownload, which checks coordinates, network and size
 * before downloading in the background. guardado.txt records the planned totals and the archive
 * identity.
 */
package br.com.alvolio.entrega

import android.net.ConnectivityManager
import android.net.NetworkInfo
import apiserver.ApiServer
import apiserver.mapArchive
import apiserver.mapIgnoresRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

/** The point: centre of tile 14/13693/7053. */
private const val LAT = 24.256981315882484
private const val LON = 120.882568359375

/**
 * TileID, z, x, y of the tile holding the point at z8..z14; 12/3423/1763 = 19078479 is the value the
 * PMTiles reference tests give. The z14 entry has run 2: TileID + 1 is its west neighbour 14/13692/7053.
 */
private val HERE = listOf(
    longArrayOf(74524, 8, 213, 110), longArrayOf(298100, 9, 427, 220), longArrayOf(1192404, 10, 855, 440),
    longArrayOf(4769619, 11, 1711, 881), longArrayOf(19078479, 12, 3423, 1763),
    longArrayOf(76313917, 13, 6846, 3526), longArrayOf(305255671, 14, 13693, 7053),
)
/**
 * Listed in the archive but outside a 2 km radius of the point, so it must never be written.
 */
private const val FAR = 349525L // 10/0/0, far from the point

/**
 * Repeats "tile <id>;" (id mod 7 + 1) times so that tiles differ in size and content; for example
 * 74524 mod 7 = 2 gives three repeats.
 */
private fun body(id: Long) = "tile $id;".repeat((id % 7 + 1).toInt()).toByteArray()

/**
 * use closes the GZIPOutputStream, which writes the gzip trailer before the bytes are read.
 */
private fun gzip(b: ByteArray) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(b) } }.toByteArray()

/**
 * Varint with 7 bits per byte, lowest first and the high bit set on every byte but the last; 300
 * becomes 0xAC then 0x02.
 */
private fun ByteArrayOutputStream.varint(v: Long) {
    var x = v
    while (x >= 0x80) { write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
    write(x.toInt())
}

/** PMTiles v3 directory of (tileId, offset, size, run) entries, uncompressed. */
private fun directory(es: List<LongArray>) = ByteArrayOutputStream().apply {
    // Entry count first, then one column at a time: id deltas, runs, sizes, offsets.
    varint(es.size.toLong())
    // Each id is written as its difference from the previous id, and the first as its difference
    // from 0.
    es.forEachIndexed { i, e -> varint(e[0] - (es.getOrNull(i - 1)?.get(0) ?: 0)) }
    es.forEach { varint(it[3]) }
    es.forEach { varint(it[2]) }
    // An entry that starts where the previous one ended (previous offset + size) is written as 0;
    // any other is written as offset + 1, so the first entry's offset 0 becomes 1.
    es.forEachIndexed { i, e -> val p = es.getOrNull(i - 1); varint(if (p != null && p[1] + p[2] == e[1]) 0 else e[1] + 1) }
}.toByteArray()

/** A small archive: header, a gzip root holding one leaf pointer, the gzip leaf, the tiles (gzip). */
private fun sampleArchive(): ByteArray {
    // Eight ids in ascending order, as the delta encoding requires; FAR sorts in among them.
    val ids = (HERE.map { it[0] } + FAR).sorted()
    val data = ByteArrayOutputStream()
    // Bodies are appended back to back, so each offset equals the data size before it; only the
    // z14 entry gets run 2.
    val entries = ids.map { id ->
        longArrayOf(id, data.size().toLong(), body(id).size.toLong(), if (id == 305255671L) 2 else 1).also { data.write(body(id)) }
    }
    val leaf = gzip(directory(entries))
    // Run 0 marks a PMTiles leaf pointer: offset 0 and the leaf's length within the leaf section,
    // keyed by the first tile id.
    val root = gzip(directory(listOf(longArrayOf(ids[0], 0, leaf.size.toLong(), 0))))
    // The PMTiles v3 header is 127 bytes, little-endian.
    val h = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN)
    // Magic "PMTiles", version 3, then root offset 127 and root length.
    h.put("PMTiles".toByteArray()).put(3).putLong(127).putLong(root.size.toLong())
    // Metadata offset with length 0, then the leaf section, which follows the root.
    h.putLong(127L + root.size).putLong(0).putLong(127L + root.size).putLong(leaf.size.toLong())
    // Tile data offset and length, then 9 addressed tiles (eight entries, one with run 2), 8 tile
    // entries and 8 tile contents.
    h.putLong(127L + root.size + leaf.size).putLong(data.size().toLong()).putLong(9).putLong(8).putLong(8)
    // Clustered, internal and tile compression 2 (gzip), tile type 1 (MVT), min zoom 8, max zoom
    // 14.
    h.put(1).put(2).put(2).put(1).put(8).put(14)
    // Bounds in E7 units, -180/-85 to 180/85, then centre zoom 12 and centre 0, 0.
    h.putInt(-1800000000).putInt(-850000000).putInt(1800000000).putInt(850000000).put(12).putInt(0).putInt(0)
    // Concatenated in the order the header offsets assume.
    return h.array() + root + leaf + data.toByteArray()
}

class OfflineMapTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: ApiServer
    /**
     * Last (done, total) pair the downloader reported.
     */
    private var reported = 0L to 0L
    private val reporter = object : ProgressReporter() {
        override fun report(done: Long, total: Long) { reported = done to total }
    }

    /**
     * Each test gets a fresh server serving the sample archive.
     */
    @Before fun start() { server = ApiServer().start().apply { mapArchive = sampleArchive() } }

    @After fun stop() = server.close()

    /**
     * A 2 km radius around the point, under the newer identity unless a test passes another.
     */
    private fun sync(dir: File, identity: String = "brasil-20260804.pmtiles") =
        OfflineMapDownloader.syncMap(RangeFetcher(), dir, identity, LAT, LON, 2.0, reporter)

    private fun tile(dir: File, z: Long, x: Long, y: Long) = File(dir, "tiles/$z/$x/$y.pbf.gz")

    private fun assertPlannedTilesOnDisk(dir: File) {
        HERE.forEach { assertEquals(String(body(it[0])), tile(dir, it[1], it[2], it[3]).readText()) }
        // Run 2 makes the z14 body stand also for TileID + 1, so the same bytes are written under
        // its west neighbour.
        assertEquals(String(body(305255671)), tile(dir, 14, 13692, 7053).readText())
    }

    @Test
    fun firstSyncWritesThePlannedTilesInOneRunAndTheSecondDownloadsNothing() {
        val dir = tmp.newFolder("mapa")
        val first = sync(dir)
        assertEquals(DownloadStatus.OK, first.motivo)
        // Seven tiles at the point plus the run's neighbour make 8; FAR is skipped.
        assertEquals(8, first.tilesGravados)
        assertPlannedTilesOnDisk(dir)
        assertFalse(tile(dir, 10, 0, 0).exists())
        // The z14 body is counted twice, once for each tile it is written as.
        val total = HERE.sumOf { body(it[0]).size.toLong() } + body(305255671).size
        assertEquals(total, first.bytesGravados)
        assertEquals(total to total, reported)
        // Header, root, leaf, then every tile in one merged range.
        assertEquals(4, server.requests.size)
        val stamp = File(dir, "guardado.txt").readText()
        assertTrue(stamp, "tilesPlanejados=8\n" in stamp && "bytesPlanejados=$total\n" in stamp)
        assertTrue(stamp, "identidade=brasil-20260804.pmtiles\n" in stamp)

        // Same identity again: nothing is written, bytesFeitos counts the tiles already on disk,
        // and the run adds only three requests to the first four.
        val second = sync(dir)
        assertEquals(DownloadStatus.OK, second.motivo)
        assertEquals(0, second.tilesGravados)
        assertEquals(total, second.bytesFeitos)
        assertEquals(7, server.requests.size)
    }

    @Test
    fun aNewArchiveIdentityWipesTheOldTiles() {
        val dir = tmp.newFolder("mapa")
        sync(dir, "brasil-20260701.pmtiles")
        // A file no sync wrote; a sync under the same identity leaves it alone.
        val stray = tile(dir, 9, 1, 1).apply { parentFile!!.mkdirs(); writeText("velho") }
        assertEquals(0, sync(dir, "brasil-20260701.pmtiles").tilesGravados)
        assertTrue(stray.exists())

        // A different identity clears the old tiles before writing the new ones.
        val renewed = sync(dir)
        assertEquals(DownloadStatus.OK, renewed.motivo)
        assertFalse(stray.exists())
        assertEquals(8, renewed.tilesGravados)
        assertPlannedTilesOnDisk(dir)
    }

    @Test
    fun serverWithoutRangeOrABadHeaderEndsInNetworkFailure() {
        val dir = tmp.newFolder("mapa")
        // A server that ignores Range and sends the whole file is refused with an error naming
        // "INTEIRO", and no tiles folder is created.
        server.mapIgnoresRange = true
        val whole = sync(dir)
        assertEquals(DownloadStatus.FALHA_REDE, whole.motivo)
        assertTrue(whole.erroRede, "INTEIRO" in whole.erroRede)
        assertFalse(File(dir, "tiles").exists())

        server.mapIgnoresRange = false
        val good = sampleArchive()
        // Two broken headers, a wrong first magic byte and version byte 2 at index 7; each is
        // reported as a network failure naming PMTiles.
        for (bad in listOf(good.copyOf().also { it[0] = 'X'.code.toByte() }, good.copyOf().also { it[7] = 2 })) {
            server.mapArchive = bad
            val r = sync(dir)
            assertEquals(DownloadStatus.FALHA_REDE, r.motivo)
            assertTrue(r.erroRede, "PMTiles" in r.erroRede)
        }
        // No stamp is written after any of these failures.
        assertFalse(File(dir, "guardado.txt").exists())
    }

    @Test
    fun aTileThatCannotBeWrittenEndsInDiskFailure() {
        val dir = tmp.newFolder("mapa")
        File(dir, "tiles").mkdirs()
        // A plain file at tiles/14 makes creating the z14 folders fail.
        File(dir, "tiles/14").writeText("not a folder")
        val r = sync(dir)
        assertEquals(DownloadStatus.FALHA_DISCO, r.motivo)
        // Exactly one disk failure is counted.
        assertEquals(1, r.falhasDisco)
        assertTrue(r.erroDisco, r.erroDisco.startsWith("Não consegui criar a pasta"))
        // Tiles at lower zooms are still written after the z14 failure.
        assertTrue(tile(dir, 8, 213, 110).exists())
    }

    @Test
    fun directoryParsesDeltaIdsContiguousOffsetsAndGzip() {
        // Entries (5, 0, 300, 1), (6, 300, 50, 3), (20, 7, 9, 1): ids in deltas, then runs, sizes, offsets
        // (offset 0 = right after the previous entry, otherwise offset + 1).
        val raw = byteArrayOf(3, 5, 1, 14, 1, 3, 1, 0xAC.toByte(), 2, 50, 9, 1, 0, 8)
        // Offsets decode as 1 - 1 = 0, 0 → 0 + 300 = 300, and 8 - 1 = 7; the size bytes 0xAC, 2
        // make 300.
        val expected = listOf(DirectoryEntry(5, 0, 300, 1), DirectoryEntry(6, 300, 50, 3), DirectoryEntry(20, 7, 9, 1))
        // The middle argument is the compression code from the header: 1 reads the bytes as they
        // are, 2 gunzips them first.
        assertEquals(expected, TileSource.parseDirectory(raw, 1, "teste"))
        assertEquals(expected, TileSource.parseDirectory(gzip(raw), 2, "teste"))
        // Truncating to 12 bytes cuts off the last two offsets, which must raise PmtilesException.
        assertTrue(runCatching { TileSource.parseDirectory(raw.copyOf(12), 1, "teste") }.exceptionOrNull() is PmtilesException)
    }
}

@RunWith(RobolectricTestRunner::class)
class OfflineMapStartTest {
    @Test
    fun startChecksItsPreconditionsThenDownloadsAroundThePoint() {
        val server = ApiServer().start().apply { mapArchive = sampleArchive() }
        try {
            val context = RuntimeEnvironment.getApplication()
            val network = shadowOf(context.getSystemService(ConnectivityManager::class.java))
            val states = LinkedBlockingQueue<DownloadState>()
            // Each state the download reports lands in states for the loop below.
            fun start(lat: Double?, radiusKm: Double = 2.0) =
                OfflineMapDownloader.startDownload(context, lat, LON, radiusKm) { states.add(it) }

            // A missing latitude is refused before any network check.
            assertEquals(DownloadStatus.SEM_COORDENADA, start(null))
            // Robolectric's default network is mobile data.
            assertEquals(DownloadStatus.PRECISA_WIFI, start(LAT))
            // No active network gives SEM_REDE.
            network.setActiveNetworkInfo(null)
            assertEquals(DownloadStatus.SEM_REDE, start(LAT))
            network.setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
            )
            // A 150 km radius is refused as too large even on Wi-Fi.
            assertEquals(DownloadStatus.GRANDE_DEMAIS, start(LAT, 150.0))
            assertEquals(DownloadStatus.OK, start(LAT))
            // A second start while the first is running is refused with JA_BAIXANDO.
            assertEquals(DownloadStatus.JA_BAIXANDO, start(LAT))

            var last: DownloadState
            // Polls until a state reports downloading false; !! fails the test if no state arrives
            // within 30 seconds.
            do last = states.poll(30, TimeUnit.SECONDS)!! while (last.downloading)
            assertEquals(8, last.savedTiles)
            assertEquals("brasil-20260804.pmtiles", last.identity)
            assertTrue(last.coversHere && last.wifi && last.online)
            assertEquals(0, last.networkFailures + last.diskFailures)
            // Started downloads write under filesDir/mapa_offline.
            assertTrue(File(context.filesDir, "mapa_offline/tiles/12/3423/1763.pbf.gz").isFile)
            // currentState reads back the same saved count the last callback reported.
            assertEquals(last.savedTiles, OfflineMapDownloader.currentState(context).savedTiles)
        } finally {
            server.close()
        }
    }
}
