/*
 * Plans and downloads the vector tiles of a PMTiles archive that fall within a radius of a point,
 * storing each as a file under tiles/z/x/y. startDownload checks the coordinates, the network and
 * the started flag, then runs syncMap on a background thread. syncMap clears tiles left by a
 * different archive identity, calls planDownload, hands the planned runs to parallel
 * TileDownloadTask workers and writes the guardado.txt stamp. planDownload turns the radius into a
 * bounding box, maps each z/x/y to a Hilbert TileID, resolves it through the root and leaf
 * directories, merges byte ranges into runs, then keeps only the tiles that touch the circle and
 * that the cache check reports missing. Progress and failure counters are shared fields, reset at
 * the start of each syncMap and read by currentState.
 */
package br.com.alvolio.entrega

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sinh

/**
 * Baixador offline do mapa: um arquivo PMTiles, tiles vetoriais de z8 a z14 dentro de
 * um raio. Baixa só o que ainda não está em disco; gravação atômica (tmp + rename).
 */
object OfflineMapDownloader {
    /**
     * Failure counters and their last messages are cleared by resetCounters, raised by syncMap,
     * and returned in the Resultado as well as read by currentState.
     */
    @Volatile var networkFailures: Int = 0
    @Volatile var diskFailures: Int = 0
    @Volatile var lastTriple: Triple<*, *, *>? = null

    /** Nome do arquivo PMTiles (última parte da URL). */
    val archiveName: String =
        "https://tiles.example/brasil-20260804.pmtiles".substringAfterLast('/', "https://tiles.example/brasil-20260804.pmtiles")

    /**
     * True while a download thread is running; startDownload sets it with compareAndSet so only
     * one caller wins, and the thread's finally block clears it.
     */
    val started = AtomicBoolean(false)

    // Progresso (bytes prontos / total planejado).
    @Volatile var lastNetworkError: String = ""
    @Volatile var lastDiskError: String = ""
    /**
     * bytesTotal is the size of every tile in the circle; bytesDone starts at the part already on
     * disk and is what the reporter's progress is measured against.
     */
    val bytesDone = AtomicLong(0)
    val bytesTotal = AtomicLong(0)
    // Gravado do círculo pedido: o que já estava em disco mais o que o TileDownloadTask grava.
    val savedBytes = AtomicLong(0)
    val savedTiles = AtomicInteger(0)

    /**
     * Builds root/tiles/z/x/y plus the extension, for example z=14, x=6000, y=9000, gzipped →
     * tiles/14/6000/9000.pbf.gz.
     */
    fun tileFile(root: File, z: Int, x: Int, y: Int, gzipped: Boolean): File {
        val ext = if (gzipped) ".pbf.gz" else ".pbf"
        return File(File(root, "tiles"), "$z/$x/$y$ext")
    }

    /**
     * Worker count of the fixed pool that downloads runs in parallel.
     */
    private const val NET_THREADS = 5

    /** Gravação atômica: tmp + rename. Conta como commit. */
    internal fun writeTileBytes(file: File, bytes: ByteArray) {
        val parent = file.parentFile
            ?: throw IOException("Tile sem pasta pai: ${file.path}")
        // isDirectory is checked again after a failed mkdirs because another worker may have
        // created the same folder in the meantime.
        if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
            throw IOException("Não consegui criar a pasta ${parent.path} — ela já existe como ARQUIVO, ou o disco está cheio.")
        }
        // The thread id in the temp name keeps two workers writing the same tile from sharing one
        // temp file; readers only ever see a complete file after the rename.
        val tmp = File(parent, "${file.name}.${Thread.currentThread().id}.tmp")
        tmp.outputStream().use { it.write(bytes) }
        // On a failed rename the temp file is removed so no partial .tmp is left behind;
        // currentState ignores .tmp files anyway.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IOException("Não consegui renomear ${tmp.name} para ${file.name} em ${parent.path}.")
        }
        // Counted only after the rename succeeds.
        commitCount.incrementAndGet()
    }

    /**
     * Raised by every committed tile write and by each deletion of an old tiles folder;
     * resetCounters leaves it untouched.
     */
    val commitCount: AtomicLong = AtomicLong(0)

    val currentRef = AtomicReference<Any?>(null)

    /** Latitude da borda norte da linha `y` de tiles numa grade de `n` tiles. */
    private fun tileYToLat(y: Int, n: Int): Double =
        atan(sinh((1.0 - y * 2.0 / n) * PI)) * 180.0 / PI

    /**
     * Returns tile counts and bytes for the whole circle, plus the missing tiles grouped into runs
     * with absolute offsets.
     */
    private fun planDownload(
        source: TileSource,
        lat: Double,
        lon: Double,
        radiusKm: Double,
        cache: CachedFileCheck,
    ): DownloadPlan {
        // One degree of latitude is taken as 111 km, and longitude degrees shrink by cos(lat),
        // floored at 0.05 so the box stays finite near the poles. Example: 111 km at the equator
        // gives ±1° on both axes; at 60° latitude, where cos is 0.5, it gives ±2° of longitude.
        val latRad = lat * PI / 180.0
        val deltaLat = radiusKm / 111.0
        val b = TileBounds((lon - radiusKm / (111.0 * max(0.05, cos(latRad)))).coerceIn(-180.0, 180.0), (lat - deltaLat).coerceIn(-85.0511287798066, 85.0511287798066), (lon + radiusKm / (111.0 * max(0.05, cos(latRad)))).coerceIn(-180.0, 180.0), (lat + deltaLat).coerceIn(-85.0511287798066, 85.0511287798066))
        // Only the header from the root is used here, to intersect its zoom range with z8..z14; if
        // the two do not overlap, no tiles are planned.
        val h = synchronized(source.lock) { source.loadRoot() }.first
        val zMin = max(8, h.zoomMin)
        val zMax = min(14, h.zoomMax)

        var candidateRuns: List<TileRun> = emptyList()
        if (zMin <= zMax) {
            val tileIds = ArrayList<Long>()
            for (z in zMin..zMax) {
                // n is the tile count per axis at zoom z; tiles outside 0..n-1 are skipped below.
                val n = 1 shl z
                val x1 = MissionAnswerStore.lonToTileX(b.lonMin, z)
                val x2 = MissionAnswerStore.lonToTileX(b.lonMax, z)
                // Tile y grows southward, so the north edge (latMax) gives the smaller y.
                val y1 = MissionAnswerStore.latToTileY(b.latMax, z)
                val y2 = MissionAnswerStore.latToTileY(b.latMin, z)
                for (x in min(x1, x2)..max(x1, x2)) {
                    for (y in min(y1, y2)..max(y1, y2)) {
                        if (x < 0 || x >= n || y < 0 || y >= n) continue
                        // The limit is checked before each add, so the error comes as soon as the
                        // 500000th id is already held.
                        if (tileIds.size >= 500000) {
                            throw PmtilesException("Área grande demais: passou de 500000 tiles entre z$zMin e z$zMax. Peça em pedaços menores — um pedido desse tamanho estouraria a memória do aparelho.", null)
                        }
                        // z/x/y → TileID do PMTiles (curva de Hilbert).
                        if (z < 0 || z > 26) {
                            throw IllegalArgumentException("Zoom $z fora do que o PMTiles endereça (0 a 26).")
                        }
                        val side = 1L shl z
                        if (x < 0 || y < 0 || x >= side || y >= side) {
                            throw IllegalArgumentException("Tile $z/$x/$y não existe: no zoom $z o eixo vai de 0 a ${side - 1L}.")
                        }
                        // Hilbert encoding starts from the count of all tiles at lower zooms, (4^z
                        // − 1)/3. Example: z=1, x=1, y=0 gives base 1; at s=1, rx=1 and ry=0 add
                        // (3 xor 0)·1=3, so the TileID is 4, while x=0, y=0 stays at 1.
                        var tileId = (side * side - 1L) / 3L
                        var hx = x.toLong()
                        var hy = y.toLong()
                        var s = if (z == 0) 0L else 1L shl (z - 1)
                        while (s > 0L) {
                            val rx = hx and s
                            val ry = hy and s
                            tileId += ((rx * 3L) xor ry) * s
                            if (ry == 0L) {
                                if (rx != 0L) {
                                    val last = s - 1L
                                    val newY = last - hx
                                    hx = last - hy
                                    hy = newY
                                } else {
                                    val tmp = hy
                                    hy = hx
                                    hx = tmp
                                }
                            }
                            s = s shr 1
                        }
                        tileIds.add(tileId)
                    }
                }
            }

            if (tileIds.isNotEmpty()) {
                // Sorted ids let the directory walk visit entries in order; this list may hold
                // duplicates only if the grid yields the same tile twice.
                tileIds.sort()
                val found = ArrayList<OrderedTarget>(tileIds.size)
                tiles@ for (tileId in tileIds) {
                    // The root is read under source.lock because the source and its leaf cache are
                    // shared with other threads.
                    val (rootHeader, rootDir) = synchronized(source.lock) { source.loadRoot() }
                    var dir: List<DirectoryEntry> = rootDir
                    var depth = 0
                    while (true) {
                        // Busca no diretório: entrada exata, ou a anterior se a runLength cobrir o tile.
                        var lo = 0
                        // After the loop, hi points to the last entry whose tileId is below the
                        // target, or is -1 when none is.
                        var hi = dir.size - 1
                        var entry: DirectoryEntry? = null
                        while (lo <= hi) {
                            val mid = (lo + hi) ushr 1
                            val diff = tileId - dir[mid].tileId
                            if (diff > 0L) {
                                lo = mid + 1
                            } else if (diff < 0L) {
                                hi = mid - 1
                            } else {
                                entry = dir[mid]
                                break
                            }
                        }
                        // A preceding entry covers the tile only if its run reaches it, e.g. entry
                        // at 100 with run 5 covers 100..104; run 0 is kept here because it marks a
                        // leaf pointer.
                        if (entry == null && hi >= 0) {
                            entry = dir[hi]
                            val runLength = entry.run
                            if (runLength != 0L && tileId - entry.tileId >= runLength) {
                                entry = null
                            }
                        }

                        // runLength 0 = ponteiro pra diretório-folha.
                        if (entry != null && entry.run <= 0L) {
                            // Following a leaf pointer restarts the search inside the leaf
                            // directory, at most 4 levels deep.
                            val length = entry.size
                            if (length <= 0L) {
                                throw PmtilesException("Ponteiro pra diretório-folha com tamanho ${entry.size}.", null)
                            }
                            depth++
                            if (depth > 4) {
                                throw PmtilesException("Diretórios-folha aninhados além de 4 níveis — arquivo corrompido ou ponteiro circular. Parando antes de girar em falso.", null)
                            }
                            // Leaf offsets are relative to the leaf section given in the root
                            // header.
                            val leafOffset = rootHeader.leafOffset + entry.offset
                            // Parsed leaves are cached by absolute offset, so ids in the same leaf
                            // fetch it once; the fetch and parse happen outside the lock.
                            val cached = synchronized(source.lock) { source.leafCache[leafOffset] }
                            if (cached != null) {
                                dir = cached
                            } else {
                                val parsed = TileSource.parseDirectory(
                                    source.fetchRange(leafOffset, length, "diretório-folha em $leafOffset"),
                                    source.header().internalCompression,
                                    "diretório-folha em $leafOffset",
                                )
                                if (parsed.isEmpty()) {
                                    throw PmtilesException("Diretório-folha vazio em $leafOffset — arquivo corrompido.", null)
                                }
                                synchronized(source.lock) {
                                    source.leafCache[leafOffset] = parsed
                                    dir = parsed
                                }
                            }
                            continue
                        }
                        // A missing entry or a zero-size entry means the archive has no data for
                        // this tile, so it is skipped.
                        if (entry == null || entry.size <= 0L) continue@tiles

                        // TileID → z/x/y.
                        if (tileId < 0L) {
                            throw IllegalArgumentException("TileID negativo ($tileId) não existe.")
                        }
                        // The zoom comes from the highest set bit of 3·id + 1. Example: id 4 gives
                        // 13 (binary 1101), whose top bit is 3, so z = 3/2 = 1.
                        val z = (63 - java.lang.Long.numberOfLeadingZeros(tileId * 3L + 1L)) / 2
                        if (z > 26) {
                            throw IllegalArgumentException("TileID $tileId cairia no zoom $z, além do máximo (26).")
                        }
                        val side = 1L shl z
                        // The inverse of the encoding above: with z=1, id 4 gives t=3; at s=1,
                        // rx=1 and ry=0, so the swap and shift yield x=1, y=0, which matches the
                        // forward example.
                        var t = tileId - (side * side - 1L) / 3L
                        var tx = 0L
                        var ty = 0L
                        var s = 1L
                        while (s < side) {
                            val half = t shr 1
                            val rx = s and half
                            val ry = (t xor rx) and s
                            if (ry == 0L) {
                                if (rx != 0L) {
                                    val last = s - 1L
                                    ty = last - ty
                                    tx = last - tx
                                }
                                val tmp = tx
                                tx = ty
                                ty = tmp
                            }
                            tx += rx
                            ty += ry
                            s = s shl 1
                            t = half
                        }
                        // Offsets here are relative to the tile-data section; addRun makes them absolute.
                        found.add(OrderedTarget(entry.offset, entry.size.toInt(), z, tx.toInt(), ty.toInt()))
                        continue@tiles
                    }
                }

                if (found.isNotEmpty()) {
                    // Sorting by offset is required by the merge below, which only extends the
                    // current run forward.
                    found.sortWith(compareBy({ it.offset }, { it.z }, { it.x }, { it.y }))
                    // Junta em runs: buracos de até 64 KiB, run de até 8 MiB.
                    val archiveRuns = ArrayList<TileRun>()
                    var runStart = found[0].offset
                    var runEnd = found[0].offset + found[0].size
                    var current = arrayListOf(found[0])
                    for (k in 1 until found.size) {
                        val tile = found[k]
                        val start = tile.offset
                        val end = runEnd
                        val newEnd = max(end, start + tile.size)
                        // A tile joins the current run if the gap before it is at most 64 KiB and
                        // the run would span at most 8 MiB. Example: a run ending at 100 followed
                        // by a tile at 70000 has a 69900-byte gap, so a new run starts.
                        if (start - end <= 65536L && newEnd - runStart <= 8388608L) {
                            current.add(tile)
                            runEnd = newEnd
                        } else {
                            // addRun receives the run start and end together with its tiles and
                            // appends the run to archiveRuns.
                            TileSource.addRun(runStart, archiveRuns, h, runEnd, current)
                            runStart = tile.offset
                            runEnd = runStart + tile.size
                            current = arrayListOf(tile)
                        }
                    }
                    TileSource.addRun(runStart, archiveRuns, h, runEnd, current)
                    candidateRuns = archiveRuns
                }
            }
        }

        // Casa os candidatos com o círculo e com o cache.
        var inside = 0
        // insideBytes counts every tile in the circle; bytesToDownload counts only the tiles the
        // cache check reports missing.
        var insideBytes = 0L
        var bytesToDownload = 0L
        val targets = ArrayList<Target>()
        for (r in candidateRuns) {
            for (t in r.tiles) {
                // Each tile's bounds in degrees; tLat1 is the north edge from tileYToLat(y) and
                // tLat2 the south edge from y+1.
                val n = 1 shl t.z
                val tLon1 = t.x / n.toDouble() * 360.0 - 180.0
                val tLon2 = (t.x + 1) / n.toDouble() * 360.0 - 180.0
                val tLat1 = tileYToLat(t.y, n)
                val tLat2 = tileYToLat(t.y + 1, n)
                // Clamping the center into the tile rectangle gives the tile's closest point; the
                // center itself when inside. Distance uses the same 111 km and cos(lat) scaling as
                // the bounding box.
                val nearLon = lon.coerceIn(tLon1, tLon2)
                val nearLat = lat.coerceIn(tLat2, tLat1)
                val dLat = (nearLat - lat) * 111.0
                val dLon = (nearLon - lon) * 111.0 * max(0.05, cos(latRad))
                val distKm = hypot(dLon, dLat)
                if (distKm <= radiusKm) {
                    inside++
                    insideBytes += t.size.toLong()
                    // Only tiles for which the cache check returns false are queued; the rest
                    // already count as saved.
                    if (!cache(t.z, t.x, t.y)) {
                        bytesToDownload += t.size.toLong()
                        targets.add(Target(r.offset + t.relativeOffset, t.size, t.z, t.x, t.y))
                    }
                }
            }
        }

        var plannedRuns: List<TileRun> = emptyList()
        if (targets.isNotEmpty()) {
            // Targets are regrouped because dropping cached or out-of-circle tiles leaves new
            // gaps; the offsets here are absolute archive offsets.
            val sorted = targets.sortedWith(compareBy({ it.offset }, { it.zLevel }, { it.xPos }, { it.yPos }))
            val grouped = ArrayList<TileRun>()
            var runStart = sorted[0].offset
            var runEnd = sorted[0].offset + sorted[0].size
            var current = arrayListOf(sorted[0])

            // Tile offsets are stored relative to the run start so a task can slice its tile out
            // of one ranged fetch.
            fun flush() {
                grouped.add(
                    TileRun(
                        runStart,
                        (runEnd - runStart).toInt(),
                        current.mapTo(ArrayList()) { TileCandidate(it.zLevel, it.xPos, it.yPos, (it.offset - runStart).toInt(), it.size) },
                    )
                )
            }

            for (k in 1 until sorted.size) {
                val tile = sorted[k]
                val start = tile.offset
                val end = runEnd
                val size = tile.size.toLong()
                val newEnd = max(end, start + size)
                // Same 64 KiB gap and 8 MiB span limits as the first grouping.
                if (start - end <= 65536L && newEnd - runStart <= 8388608L) {
                    current.add(tile)
                    runEnd = newEnd
                } else {
                    flush()
                    runStart = tile.offset
                    runEnd = runStart + size
                    current = arrayListOf(tile)
                }
            }
            flush()
            plannedRuns = grouped
        }
        // With no zoom overlap, no archive entries or everything cached, the plan has zero runs
        // but still reports the circle totals.
        return DownloadPlan(inside, insideBytes, targets.size, bytesToDownload, plannedRuns)
    }

    /**
     * Runs one full sync on the calling thread and blocks until every run is done or the wait is
     * interrupted.
     */
    fun syncMap(
        client: RangeFetcher,
        file: File,
        identity: String,
        lat: Double,
        lon: Double,
        radiusKm: Double,
        reporter: ProgressReporter,
    ): Resultado {
        // Radii are clamped to 2–120 km, so 0.5 plans 2 km and 200 plans 120 km.
        val radius = radiusKm.coerceIn(2.0, 120.0)
        // Counters are cleared before anything else, so an early return reports only this
        // attempt's failure.
        resetCounters()

        // A stamp without identity is treated as matching, so its tiles are kept.
        val stamp = readStamp(file)
        if (stamp != null && stamp.identity.isNotEmpty() && stamp.identity != identity) {
            // Arquivo novo chegou: os tiles do antigo não valem mais.
            val old = File(file, "tiles")
            if (old.exists() && !old.deleteRecursively()) {
                val why = "Mapa novo ($identity) chegou e não consegui apagar o antigo em ${old.path}."
                diskFailures++
                lastDiskError = why
                return Resultado(DownloadStatus.FALHA_DISCO, falhasDisco = diskFailures, erroDisco = lastDiskError)
            }
            commitCount.incrementAndGet()
        }

        // Any planning error, including an area that is too large or a corrupt directory, is
        // reported as a network failure.
        val source = TileSource(client)
        val plan = try {
            planDownload(source, lat, lon, radius, CachedFileCheck(file))
        } catch (t: Throwable) {
            networkFailures++
            lastNetworkError = errorMessage(t)
            return Resultado(DownloadStatus.FALHA_REDE, falhasRede = networkFailures, erroRede = lastNetworkError)
        }
        // A tile compression value of 2 sets the gzipped flag that each download task receives.
        val gzipped = try {
            source.header().tileCompression == 2
        } catch (t: Throwable) {
            networkFailures++
            lastNetworkError = errorMessage(t)
            return Resultado(DownloadStatus.FALHA_REDE, falhasRede = networkFailures, erroRede = lastNetworkError)
        }

        // Example: 10 MB in the circle with 4 MB missing starts progress at 6 of 10 MB, with saved
        // counts matching.
        bytesTotal.set(plan.bytesInCircle)
        bytesDone.set(plan.bytesInCircle - plan.bytesMissing)
        savedBytes.set(bytesDone.get())
        savedTiles.set(plan.tilesInCircle - plan.tilesMissing)
        reporter.report(bytesDone.get(), bytesTotal.get())

        val tileCount = AtomicInteger(0)
        val byteCount = AtomicLong(0)
        @Suppress("UNCHECKED_CAST")
        val runs = plan.bands as List<TileRun>
        if (runs.isNotEmpty()) {
            val cancelled = AtomicBoolean(false)
            // Daemon threads keep a stuck download from holding the process open.
            val pool = Executors.newFixedThreadPool(NET_THREADS) { r -> Thread(r).apply { isDaemon = true } }
            try {
                // invokeAll waits for every task, so the counters read after it are final unless
                // the wait is interrupted.
                pool.invokeAll(runs.map { TileDownloadTask(cancelled, client, it, file, gzipped, tileCount, byteCount, reporter) })
            } catch (e: InterruptedException) {
                // The flag tells running tasks to stop, and the unfinished runs count as a network
                // failure. The interrupt status is restored for the caller.
                cancelled.set(true)
                networkFailures++
                lastNetworkError = errorMessage(e)
                Thread.currentThread().interrupt()
            } finally {
                // shutdownNow interrupts any task still running after an interrupt.
                pool.shutdownNow()
            }
        }

        // The stamp is written even after failures, so the circle and identity are recorded on
        // every run.
        val stampError = runCatching {
            writeStamp(file, Stamp(System.currentTimeMillis(), lat, lon, radius, plan.tilesInCircle, plan.bytesInCircle, identity))
        }.exceptionOrNull()
        if (stampError != null) {
            diskFailures++
            lastDiskError = errorMessage(stampError)
        }

        // A disk failure takes precedence over a network failure in the final status.
        val status = if (diskFailures > 0) {
            DownloadStatus.FALHA_DISCO
        } else if (networkFailures > 0) {
            DownloadStatus.FALHA_REDE
        } else {
            DownloadStatus.OK
        }
        return Resultado(
            status,
            tileCount.get(), byteCount.get(),
            bytesDone.get(),
            bytesTotal.get(),
            networkFailures,
            diskFailures,
            lastNetworkError,
            lastDiskError,
        )
    }

    /** Pasta do mapa offline, dentro dos arquivos do app. */
    private fun mapDir(context: Context) = File(context.filesDir, "mapa_offline")

    /** (online, wifi): wifi é uma rede conectada que não cobra por dado. */
    @Suppress("DEPRECATION")
    private fun connectivity(context: Context): Pair<Boolean, Boolean> {
        // A missing ConnectivityManager counts as offline, and the !! is reached only when online
        // is true.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val online = cm?.activeNetworkInfo?.isConnected == true
        return online to (online && !cm!!.isActiveNetworkMetered)
    }

    /**
     * A ponte da página chama isto: confere as pré-condições e baixa o mapa em volta de (lat, lon)
     * numa thread "hbx-mapa". Os retratos saem em [onState], em ordem, pela thread "hbx-mapa-ponte":
     * um após o plano, um por faixa baixada e um no fim.
     */
    fun startDownload(context: Context, lat: Double?, lon: Double?, radiusKm: Double, onState: (DownloadState) -> Unit): DownloadStatus {
        // Checks run in a fixed order, and each one returns its own status before any thread is
        // started.
        if (lat == null || lon == null) return DownloadStatus.SEM_COORDENADA
        // Recorded even when the request is refused, so currentState measures distance from the
        // latest point the page sent.
        lastTriple = Triple(lat, lon, radiusKm)
        // A quick early check; the compareAndSet below is the check that actually prevents two
        // concurrent downloads.
        if (started.get()) return DownloadStatus.JA_BAIXANDO
        val (online, wifi) = connectivity(context)
        if (!online) return DownloadStatus.SEM_REDE
        if (!wifi) return DownloadStatus.PRECISA_WIFI
        // O download vai até 120 km de raio.
        if (radiusKm > 120.0) return DownloadStatus.GRANDE_DEMAIS
        // Radii below 2 km pass here and are clamped up in syncMap.
        if (!started.compareAndSet(false, true)) return DownloadStatus.JA_BAIXANDO
        val app = context.applicationContext
        val bridge = ExecutorSupplier.SINGLE_THREAD_EXECUTOR() as ExecutorService
        // Each progress report is turned into a full currentState snapshot posted to the bridge
        // executor, so onState never runs on the download thread.
        val reporter = object : ProgressReporter() {
            override fun report(done: Long, total: Long) = bridge.execute { onState(currentState(app)) }
        }
        MapThreadFactory(0).newThread {
            try {
                syncMap(RangeFetcher(), mapDir(app), archiveName, lat, lon, radiusKm, reporter)
            } finally {
                // started is cleared before the final snapshot is queued, so that snapshot shows
                // the download as stopped; shutdown still lets the queued snapshots run.
                started.set(false)
                bridge.execute { onState(currentState(app)) }
                bridge.shutdown()
            }
        }.start()
        return DownloadStatus.OK
    }

    /** O retrato que a página lê: o guardado, o carimbo, a rede e as falhas da última vez. */
    fun currentState(context: Context): DownloadState {
        // Reads disk, stamp, network and shared counters on each call; nothing is cached between
        // calls.
        val dir = mapDir(context)
        val stamp = readStamp(dir)
        val downloading = started.get()
        // Baixando, o guardado é o do círculo em curso; parado, é o que está em disco.
        val saved = if (downloading) SavedBytes(savedTiles.get(), savedBytes.get()) else
            File(dir, "tiles").walk().filter { it.isFile && !it.name.endsWith(".tmp") }.toList()
                .let { files -> SavedBytes(files.size, files.sumOf { it.length() }) }
        val (online, wifi) = connectivity(context)
        // Distância do último ponto que a página mandou até a base do mapa guardado; -1 sem um dos dois.
        val here = lastTriple
        // With -1 for a missing stamp or point, the in-area flag is false because -1 lies outside
        // 0..radius.
        val distanceKm = if (stamp == null || here == null) -1.0 else hypot(
            ((here.first as Double) - stamp.lat) * 111.0,
            ((here.second as Double) - stamp.lon) * 111.0 * max(0.05, cos(stamp.lat * PI / 180.0)),
        )
        return DownloadState(
            saved.bytes, saved.tiles, downloading, bytesDone.get(), bytesTotal.get(),
            stamp?.updatedAt ?: 0L, stamp?.lat ?: 0.0, stamp?.lon ?: 0.0, stamp?.radiusKm ?: 0.0, stamp?.plannedBytes ?: 0L,
            stamp != null && distanceKm in 0.0..stamp.radiusKm, distanceKm, wifi, online,
            networkFailures, diskFailures, lastNetworkError, lastDiskError, stamp?.identity.orEmpty(),
        )
    }

    /**
     * Writes one key=value per line; readStamp parses the same keys.
     */
    private fun writeStamp(file: File, stamp: Stamp) {
        val stampOnDisk = "atualizadoEm=${stamp.updatedAt}\n" +
            "lat=${stamp.lat}\nlon=${stamp.lon}\nraioKm=${stamp.radiusKm}\n" +
            "tilesPlanejados=${stamp.plannedTiles}\nbytesPlanejados=${stamp.plannedBytes}\n" +
            "identidade=${stamp.identity}\n"

        // The map folder may not exist yet when every tile was already cached or none was planned.
        if (!file.isDirectory && !file.mkdirs() && !file.isDirectory) {
            throw IOException("Não consegui criar ${file.path} pro carimbo do mapa.")
        }
        File(file, "guardado.txt").writeText(stampOnDisk)
    }

    /**
     * Returns null when the file is absent, unreadable or lacks a numeric atualizadoEm; other
     * missing fields default to zero or empty.
     */
    private fun readStamp(file: File): Stamp? {
        val f = File(file, "guardado.txt")
        if (!f.isFile) return null
        // Each line is split at its first '=', so values may contain '='; lines without a key are
        // dropped, and a repeated key keeps its last value.
        val m = runCatching {
            f.readLines().mapNotNull {
                val i = it.indexOf('=')
                if (i > 0) it.substring(0, i) to it.substring(i + 1) else null
            }.toMap()
        }.getOrNull() ?: return null
        val at = m["atualizadoEm"]?.toLongOrNull() ?: return null
        return Stamp(
            updatedAt = at,
            lat = m["lat"]?.toDoubleOrNull() ?: 0.0,
            lon = m["lon"]?.toDoubleOrNull() ?: 0.0,
            radiusKm = m["raioKm"]?.toDoubleOrNull() ?: 0.0,
            plannedTiles = m["tilesPlanejados"]?.toIntOrNull() ?: 0,
            plannedBytes = m["bytesPlanejados"]?.toLongOrNull() ?: 0L,
            identity = m["identidade"].orEmpty(),
        )
    }

    /**
     * Messages are cut to 160 characters; a null message falls back to the exception's class name.
     */
    internal fun errorMessage(t: Throwable): String =
        (t.message ?: t::class.java.simpleName).take(160)

    /**
     * Clears failures and progress at the start of each syncMap; commitCount is not reset.
     */
    fun resetCounters() {
        networkFailures = 0
        diskFailures = 0
        lastNetworkError = ""
        lastDiskError = ""
        bytesDone.set(0L)
        bytesTotal.set(0L)
        savedBytes.set(0L)
        savedTiles.set(0)
    }
}
