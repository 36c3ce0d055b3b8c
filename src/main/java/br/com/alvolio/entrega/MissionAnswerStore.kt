/*
 * Groups small helpers and two shared stores. The byte readers decode little-endian integers, and
 * the tile helpers map a coordinate to a Web Mercator tile index that is always clamped into
 * range. getOutboxDatabase lazily builds one TrackingOutboxDatabase and caches it in its instance
 * field. saveRecadoAnswer rewrites a JSON array of pending answers in SharedPreferences while
 * holding this object's lock.
 */
package br.com.alvolio.entrega

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.floor
import kotlin.math.tan

internal object MissionAnswerStore {

    private const val KEY_RECADO_RESPOSTAS_PENDENTES = "recado_respostas_pendentes"
    private const val MAX_RECADO_PENDENTES = 20

    /**
     * Lê um inteiro de 32 bits em little-endian a partir de [offset].
     */
    @JvmStatic
    fun readIntLittleEndian(bytes: ByteArray, offset: Int): Int {
        var value = 0
        for (index in 3 downTo 0) {
            // Walking from the highest offset down shifts the last byte to the top, so bytes 01 00
            // 00 00 give 1.
            value = (value shl 8) or (bytes[offset + index].toInt() and 0xff)
        }
        return value
    }

    /**
     * Lê um inteiro de 64 bits em little-endian a partir de [offset]; valores negativos são rejeitados.
     */
    @JvmStatic
    @Throws(PmtilesException::class)
    fun readLongLittleEndian(bytes: ByteArray, offset: Int): Long {
        var value = 0L
        for (index in 7 downTo 0) {
            value = (value shl 8) or (bytes[offset + index].toLong() and 0xffL)
        }
        if (value < 0L) {
            throw PmtilesException("Cabe\u00e7alho traz um n\u00famero de 64 bits maior que o endere\u00e7\u00e1vel.", null)
        }
        return value
    }

    /**
     * Coluna do tile (Web Mercator) que contém a longitude no zoom dado.
     */
    @JvmStatic
    fun lonToTileX(lon: Double, zoom: Int): Int {
        val clampedLon = lon.coerceIn(-180.0, 180.0)
        val tiles = 1 shl zoom
        // At zoom 1 there are 2 columns: longitude 0 gives floor(0.5 * 2) = 1, and longitude 180
        // gives 2, which the final clamp pulls back to column 1.
        return floor((clampedLon + 180.0) / 360.0 * tiles).toInt().coerceIn(0, tiles - 1)
    }

    /**
     * Linha do tile (Web Mercator) que contém a latitude no zoom dado.
     */
    @JvmStatic
    fun latToTileY(lat: Double, zoom: Int): Int {
        // Clamping keeps tan finite, because tan grows without bound as the latitude nears 90
        // degrees.
        val clampedLat = lat.coerceIn(-85.0511287798066, 85.0511287798066)
        val tiles = 1 shl zoom
        // Latitude 0 gives asinh(0) = 0, so the row is floor(tiles / 2); higher latitudes give
        // smaller rows.
        return floor((1.0 - asinh(tan(clampedLat * PI / 180.0)) / PI) / 2.0 * tiles)
            .toInt()
            .coerceIn(0, tiles - 1)
    }

    fun getOutboxDatabase(context: Context): TrackingOutboxDatabase {
        // The fast path reads the cached instance without locking. The synchronized block checks
        // again, so concurrent first calls create only one database.
        TrackingOutboxDatabase.instance?.let { return it }
        return synchronized(this) {
            TrackingOutboxDatabase.instance ?: run {
                val applicationContext = context.applicationContext
                TrackingOutboxDatabase(
                    applicationContext.applicationContext,
                    "hbx_tracking_outbox.db",
                    null,
                    2,
                ).also { TrackingOutboxDatabase.instance = it }
            }
        }
    }

    /**
     * Guarda a resposta de um recado na fila de pendentes, substituindo a de mesmo id
     * e mantendo apenas as mais recentes.
     */
    @Synchronized
    fun saveRecadoAnswer(
        activity: MissaoAlarmeActivity,
        answerJson: String,
    ) {
        val jsonObjectResult = runCatching { JSONObject(answerJson) }
        val jsonObject = jsonObjectResult.getOrNull() ?: return
        val id = jsonObject.optString("id").trim()
        // The prefix alone is 7 characters, so this requires at least one character after it.
        if (!id.startsWith("recado_") || id.length <= 7) return

        val prefs: SharedPreferences = activity.applicationContext.getSharedPreferences(
            "hbx_missoes",
            Context.MODE_PRIVATE,
        )
        val current = prefs.getString(KEY_RECADO_RESPOSTAS_PENDENTES, "[]") ?: "[]"
        val arrayResult = runCatching { JSONArray(current) }
        // A stored value that is missing or cannot be parsed falls back to an empty queue instead
        // of failing.
        val array = arrayResult.getOrElse { JSONArray() }
        val next = buildList {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // The old entry with the same id is skipped and the new one is added last, so a
                // replaced answer moves to the newest position.
                if (obj.optString("id") == id) continue
                add(JSONObject(obj.toString()))
            }
            add(jsonObject)
        }
        // Keeps the newest MAX_RECADO_PENDENTES entries, so a 21st distinct answer drops the
        // oldest one.
        val limited = next.takeLast(MAX_RECADO_PENDENTES)
        val out = JSONArray()
        limited.forEach { out.put(it) }
        // commit writes synchronously, so the queue is stored before the method returns.
        prefs.edit().putString(KEY_RECADO_RESPOSTAS_PENDENTES, out.toString()).commit()
    }
}
