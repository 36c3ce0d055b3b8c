package br.com.alvolio.entrega

import java.io.IOException
import java.util.zip.GZIPInputStream

/**
 * Leitor do arquivo PMTiles v3 por Range: o cabeçalho de 127 bytes e o diretório raiz são lidos
 * uma vez; os diretórios-folha ficam em [leafCache], que só se lê e grava segurando [lock].
 */
class TileSource(private val client: RangeFetcher) {
    val lock = Any()
    val leafCache = HashMap<Long, List<DirectoryEntry>>()
    private var header: Header? = null
    private var root: Pair<Header, List<DirectoryEntry>>? = null

    /** O cabeçalho: "PMTiles", versão 3 e os campos little-endian da especificação. */
    fun header(): Header = synchronized(lock) {
        header ?: run {
            val b = fetchRange(0L, 127L, "cabeçalho")
            if (String(b, 0, 7, Charsets.US_ASCII) != "PMTiles") {
                throw PmtilesException("O arquivo não começa com \"PMTiles\" — não é um mapa PMTiles.", null)
            }
            if (b[7].toInt() != 3) throw PmtilesException("PMTiles versão ${b[7]}; só a versão 3 é lida.", null)
            fun n(at: Int) = MissionAnswerStore.readLongLittleEndian(b, at)
            fun u8(at: Int) = b[at].toInt() and 0xff
            // Coordenadas vêm em inteiros de 32 bits, graus × 10 000 000.
            fun deg(at: Int) = MissionAnswerStore.readIntLittleEndian(b, at) / 10_000_000.0
            Header(
                3, n(8), n(16), n(24), n(32), n(40), n(48), n(56), n(64), n(72), n(80), n(88), u8(96) == 1,
                u8(97), u8(98), u8(99), u8(100), u8(101), deg(102), deg(106), deg(110), deg(114), u8(118), deg(119), deg(123),
            ).also { header = it }
        }
    }

    /** Cabeçalho e diretório raiz, baixados só na primeira chamada. */
    fun loadRoot(): Pair<Header, List<DirectoryEntry>> = synchronized(lock) {
        root ?: header().let { h ->
            h to parseDirectory(fetchRange(h.rootOffset, h.rootSize, "diretório raiz"), h.internalCompression, "diretório raiz")
        }.also { root = it }
    }

    /** Baixa [length] bytes a partir de [offset]; [what] diz o que é, pras mensagens de erro. */
    fun fetchRange(offset: Long, length: Long, what: String): ByteArray {
        if (length <= 0L || length > Int.MAX_VALUE) throw PmtilesException("Tamanho $length inválido pro $what.", null)
        val bytes = try {
            client.fetchRange(length.toInt(), offset)
        } catch (e: IOException) {
            throw PmtilesException("Não consegui baixar o $what: ${e.message}", e)
        }
        if (bytes.size.toLong() != length) throw PmtilesException("Pedi $length bytes do $what e vieram ${bytes.size}.", null)
        return bytes
    }

    companion object {
        /**
         * Diretório PMTiles v3: número de entradas, depois em colunas os TileIDs (em delta), as
         * runLengths, os tamanhos e os offsets (0 = logo após a entrada anterior, senão offset + 1),
         * tudo em varint; o conjunto vem em gzip quando a compressão interna é 2.
         */
        @JvmStatic
        fun parseDirectory(bytes: ByteArray, internalCompression: Int, what: String): List<DirectoryEntry> {
            val data = when (internalCompression) {
                0, 1 -> bytes
                2 -> try {
                    GZIPInputStream(bytes.inputStream()).use { it.readBytes() }
                } catch (e: IOException) {
                    throw PmtilesException("O $what não abriu em gzip: ${e.message}", e)
                }
                else -> throw PmtilesException("O $what usa a compressão $internalCompression, que o app não lê.", null)
            }
            var pos = 0
            fun varint(): Long {
                var value = 0L
                var shift = 0
                while (shift < 64) {
                    if (pos >= data.size) break
                    val b = data[pos++].toInt()
                    value = value or ((b and 0x7f).toLong() shl shift)
                    if (b and 0x80 == 0) return value
                    shift += 7
                }
                throw PmtilesException("O $what acaba no meio de um número.", null)
            }
            val count = varint()
            // Cada entrada ocupa ao menos 4 bytes.
            if (count > data.size / 4) throw PmtilesException("O $what diz ter $count entradas em ${data.size} bytes.", null)
            var tileId = 0L
            val ids = LongArray(count.toInt()) { tileId += varint(); tileId }
            val runs = LongArray(ids.size) { varint() }
            val sizes = LongArray(ids.size) { varint() }
            val entries = ArrayList<DirectoryEntry>(ids.size)
            for (i in ids.indices) {
                val v = varint()
                val offset = if (v == 0L && i > 0) entries[i - 1].offset + entries[i - 1].size else v - 1L
                entries.add(DirectoryEntry(ids[i], offset, sizes[i], runs[i]))
            }
            return entries
        }

        /**
         * Fecha uma faixa do arquivo: os offsets dos tiles vêm relativos à seção de dados, a faixa
         * fica com o offset absoluto e cada tile com o offset relativo ao início da faixa.
         */
        @JvmStatic
        fun addRun(runStart: Long, runs: MutableList<TileRun>, header: Header, runEnd: Long, tiles: List<OrderedTarget>) {
            runs.add(
                TileRun(
                    header.dataOffset + runStart,
                    (runEnd - runStart).toInt(),
                    tiles.mapTo(ArrayList()) { TileCandidate(it.z, it.x, it.y, (it.offset - runStart).toInt(), it.size) },
                )
            )
        }
    }
}
