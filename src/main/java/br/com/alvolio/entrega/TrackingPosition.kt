package br.com.alvolio.entrega

import org.json.JSONObject

/**
 * Uma posição da rota como a API de rastreamento recebe: o ponto e o id que o servidor devolve ao
 * aceitá-lo. O tipo do evento (ARRIVAL, PERIODIC...) é o SyncTrigger.
 */
class TrackingPosition(val clientPointId: String, val point: JSONObject) {
    fun toJson(): JSONObject = JSONObject(point.toString()).put("clientPointId", clientPointId)
}
