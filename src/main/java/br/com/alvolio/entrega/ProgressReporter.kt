package br.com.alvolio.entrega

/**
 * Recebe o progresso do mapa: bytes prontos / total planejado. Também serve de callback do
 * TileDownloadTask, que passa o total gravado (bytes, tiles) ao fim de cada faixa.
 */
abstract class ProgressReporter : (Long, Int) -> Unit {
    abstract fun report(done: Long, total: Long)

    // O total gravado começa no que o círculo já tinha em disco, então ele é o próprio progresso.
    // Faixas terminam fora de ordem: fica o maior valor visto.
    override fun invoke(savedBytes: Long, savedTiles: Int) =
        report(OfflineMapDownloader.bytesDone.accumulateAndGet(savedBytes) { a, b -> maxOf(a, b) }, OfflineMapDownloader.bytesTotal.get())
}
