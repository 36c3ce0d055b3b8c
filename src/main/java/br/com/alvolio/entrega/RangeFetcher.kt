/*
 * Reads one byte span of the remote map file with an HTTP Range request and returns the body. Only
 * a 206 reply is accepted; a 200 or any other status raises IOException. The first accepted reply
 * also stores the whole file's size, taken from Content-Range, in a volatile field that later
 * calls reuse.
 */
package br.com.alvolio.entrega

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class RangeFetcher {
  /**
   * Zero or less means the size is still unknown; it is set from the first Content-Range total
   * that is seen.
   */
  @Volatile
  var totalLength = 0L

  @Throws(IOException::class)
  fun fetchRange(length: Int, offset: Long): ByteArray {
    if (length <= 0) return ByteArray(0)
    // The Range end is inclusive, so 100 bytes at offset 500 request bytes=500-599.
    val end = offset + length - 1
    val connection =
      (URL(ServerAddress.map("https://mapa.example/brasil-20260804.pmtiles")).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20000
        readTimeout = 20000
        requestMethod = "GET"
        // Pede o corpo sem compressão, byte a byte como está no arquivo.
        setRequestProperty("Accept-Encoding", "identity")
        setRequestProperty("User-Agent", "Frota-logistica")
        setRequestProperty("Range", "bytes=$offset-$end")
        instanceFollowRedirects = true
      }
    val code = connection.responseCode
    // Resposta 200 significa que o servidor ignorou o Range e mandou o
    // arquivo INTEIRO.
    if (code == HttpURLConnection.HTTP_OK) {
      connection.inputStream.use { }
      throw IOException(
        "O servidor devolveu o arquivo INTEIRO (HTTP 200) em vez do trecho " +
          "pedido — sem Range request não dá pra ler o mapa. Endereço: " +
          ServerAddress.map("https://mapa.example/brasil-20260804.pmtiles")
      )
    }
    if (code != HttpURLConnection.HTTP_PARTIAL) {
      connection.errorStream?.close()
      connection.disconnect()
      throw IOException(
        "HTTP $code ao pedir os bytes $offset-$end de ${ServerAddress.map("https://mapa.example/brasil-20260804.pmtiles")}."
      )
    }
    if (totalLength <= 0L) {
      val rangeHeader = connection.getHeaderField("Content-Range").orEmpty()
      val slash = rangeHeader.indexOf('/')
      if (slash >= 0) {
        // For "bytes 500-599/123456" this takes 123456; a "*" or a missing total leaves the field
        // unchanged.
        rangeHeader.substring(slash + 1).trim().toLongOrNull()?.let {
          totalLength = it
        }
      }
    }
    return connection.inputStream.use { input ->
      val bytes = ByteArrayOutputStream(maxOf(8192, input.available()))
      input.copyTo(bytes)
      bytes.toByteArray()
    }
  }
}
