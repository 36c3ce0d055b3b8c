package br.com.alvolio.entrega

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Fila local de rastreamento: eventos e posições da rota esperando o envio ao servidor. Uma linha
 * sai quando o servidor a confirma; a recusada fica em quarentena e não sobe mais.
 */
class TrackingOutboxDatabase(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
) : SQLiteOpenHelper(context, name, factory, version) {

    companion object {
        @Volatile
        @JvmField
        var instance: TrackingOutboxDatabase? = null
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE tracking_outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, route_id TEXT NOT NULL, " +
                "session_id TEXT, event_id TEXT NOT NULL UNIQUE, type TEXT NOT NULL, delivery_id TEXT, " +
                "captured_at_ms INTEGER NOT NULL, point_json TEXT, quarantined INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Guarda o evento; false quando não entrou (o mesmo eventId já está na fila). */
    fun enqueue(event: OutboxEvent): Boolean {
        val values = ContentValues().apply {
            put("route_id", event.routeId)
            put("session_id", event.sessionId)
            put("event_id", event.eventId)
            put("type", event.type.name)
            put("delivery_id", event.deliveryId)
            put("captured_at_ms", event.capturedAtMs)
            put("point_json", event.position?.toJson()?.toString())
        }
        return writableDatabase.insertWithOnConflict("tracking_outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /** Dá a sessão às linhas da rota que ainda não têm uma; sem sessão, nada muda. */
    fun bindSession(routeId: String, sessionId: String?) {
        if (sessionId.isNullOrBlank()) return
        writableDatabase.execSQL(
            "UPDATE tracking_outbox SET session_id = ? WHERE route_id = ? AND session_id IS NULL",
            arrayOf(sessionId, routeId)
        )
    }

    fun pendingRouteIds(): List<String> =
        readableDatabase.rawQuery("SELECT DISTINCT route_id FROM tracking_outbox WHERE quarantined = 0", null).use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(0) }
        }

    /** As linhas da rota ainda por enviar, na ordem em que entraram. */
    fun pending(routeId: String, limit: Int): List<QueuedTrackingEvent> =
        readableDatabase.rawQuery(
            "SELECT id, route_id, session_id, event_id, type, delivery_id, captured_at_ms, point_json FROM tracking_outbox " +
                "WHERE route_id = ? AND quarantined = 0 ORDER BY id LIMIT ?",
            arrayOf(routeId, limit.toString())
        ).use { c ->
            List(c.count) {
                c.moveToPosition(it)
                QueuedTrackingEvent(
                    c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getLong(6), c.getString(7)?.let(::JSONObject)
                )
            }
        }

    fun delete(rowId: Long) {
        writableDatabase.delete("tracking_outbox", "id = ?", arrayOf(rowId.toString()))
    }

    fun deleteRoute(routeId: String) {
        writableDatabase.delete("tracking_outbox", "route_id = ?", arrayOf(routeId))
    }

    fun quarantine(rowId: Long) {
        writableDatabase.execSQL("UPDATE tracking_outbox SET quarantined = 1 WHERE id = ?", arrayOf<Any>(rowId))
    }

    fun dropPoint(rowId: Long) {
        writableDatabase.execSQL("UPDATE tracking_outbox SET point_json = NULL WHERE id = ?", arrayOf<Any>(rowId))
    }
}
