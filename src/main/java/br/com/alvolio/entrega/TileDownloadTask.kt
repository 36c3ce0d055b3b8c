package br.com.alvolio.entrega

import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Downloads one TileRun in a single request and slices it into tile files. All tasks share the
 * cancelled flag and the counters.
 */
internal class TileDownloadTask(
  private val cancelled: AtomicBoolean,
  private val fetcher: RangeFetcher,
  private val range: TileRun,
  private val file: File,
  private val gzipped: Boolean,
  private val tilesDone: AtomicInteger,
  private val bytesDone: AtomicLong,
  // Recebe o total gravado (bytes, tiles) ao fim de cada faixa.
  private val progressCallback: (Long, Int) -> Unit,
) : Callable<Unit> {

  override fun call() {
    if (cancelled.get()) return

    // Baixa a faixa inteira; se falhar, tenta mais uma vez antes de registrar
    // a falha de rede.
    var chunk: ByteArray? = null
    // Two attempts. Any Throwable counts, including the size mismatch, and only the final failure
    // is recorded.
    for (tentativa in 1..MAX_TENTATIVAS) {
      if (cancelled.get()) break
      try {
        val bytes = fetcher.fetchRange(range.size, range.offset)
        // Um corpo de tamanho diferente do pedido deslocaria o fatiamento
        // dos tiles.
        if (bytes.size != range.size) throw IOException(
          "Pedi ${range.size} bytes no offset ${range.offset} e vieram ${bytes.size}."
        )
        chunk = bytes
        break
      } catch (t: Throwable) {
        if (tentativa == MAX_TENTATIVAS) {
          synchronized(OfflineMapDownloader) {
            OfflineMapDownloader.networkFailures++
            OfflineMapDownloader.lastNetworkError = OfflineMapDownloader.errorMessage(t)
          }
        }
      }
    }
    // This is null when both attempts failed or cancellation came first. Then no tile is written,
    // but progress is still reported.
    val data = chunk

    if (data != null) {
      for (tile in range.tiles) {
        if (cancelled.get()) break
        // A conta vem em Long para nao estourar o inteiro com um offset/size
        // corrompido.
        val end = tile.relativeOffset.toLong() + tile.size
        // Example: relativeOffset 100 and size 50 give end 150. With 120 bytes of data, the rest
        // of the range is skipped.
        if (tile.relativeOffset < 0 || end > data.size) {
          synchronized(OfflineMapDownloader) {
            OfflineMapDownloader.networkFailures++
            OfflineMapDownloader.lastNetworkError =
              "Faixa em ${range.offset} veio curta pro tile ${tile.z}/${tile.x}/${tile.y}."
          }
          break
        }
        val content = data.copyOfRange(tile.relativeOffset, end.toInt())
        try {
          OfflineMapDownloader.writeTileBytes(
            OfflineMapDownloader.tileFile(file, tile.z, tile.x, tile.y, gzipped),
            content
          )
        } catch (t: Throwable) {
          // Falha de gravacao cancela todos os workers.
          synchronized(OfflineMapDownloader) {
            OfflineMapDownloader.diskFailures++
            OfflineMapDownloader.lastDiskError = OfflineMapDownloader.errorMessage(t)
          }
          cancelled.set(true)
          break
        }
        tilesDone.incrementAndGet()
        bytesDone.addAndGet(tile.size.toLong())
        OfflineMapDownloader.savedBytes.addAndGet(tile.size.toLong())
        OfflineMapDownloader.savedTiles.incrementAndGet()
      }
    }
    // Reports the downloader's global saved totals, not this range's. It runs even after failure
    // or cancellation.
    progressCallback(OfflineMapDownloader.savedBytes.get(), OfflineMapDownloader.savedTiles.get())
  }

  companion object {
    private const val MAX_TENTATIVAS = 2
  }
}
