package br.com.alvolio.entrega

import java.io.File

// O tile conta se qualquer uma das duas variantes existir e não estiver vazia.
class CachedFileCheck(private val raiz: File) : (Int, Int, Int) -> Boolean {
    override fun invoke(z: Int, x: Int, y: Int): Boolean {
        // The true variant is tried first; the false one only if that check fails.
        val file = OfflineMapDownloader.tileFile(raiz, z, x, y, true).takeIf { it.isFile && it.length() > 0L }
            ?: OfflineMapDownloader.tileFile(raiz, z, x, y, false).takeIf { it.isFile && it.length() > 0L }
        return file != null
    }
}
