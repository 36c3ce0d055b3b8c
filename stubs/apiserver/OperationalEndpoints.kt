/*
 * Stand-in server endpoints for the delivery commands and proof files OperationalUploader sends (see
 * ApiServer.kt). A command is accepted once per idempotency key; a proof is registered once per
 * proofId (its remote id is returned again on a repeat), then its content is taken once and checked
 * against the registered size and sha256 on the request's raw bytes. State lives in the device's
 * record: "commands" and "proofs".
 */
package apiserver

import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

internal fun installOperational(server: ApiServer) {
    fun records(token: String, name: String): JSONObject {
        val device = server.devices.getValue(token)
        return device.optJSONObject(name) ?: JSONObject().also { device.put(name, it) }
    }

    server.route("POST", "/mobile/logistica/operational/commands") { req ->
        val token = server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        val body = req.json()
        val key = body.optString("idempotencyKey").trim()
        if (key.isBlank() || body.optString("type").isBlank()) {
            return@route ApiServer.json(400, JSONObject().put("message", "Comando inválido."))
        }
        val commands = records(token, "commands")
        val duplicate = commands.has(key)
        if (!duplicate) {
            body.remove("deviceToken")
            commands.put(key, body)
        }
        ApiServer.json(200, JSONObject().put("accepted", true).put("duplicate", duplicate))
    }
    server.route("POST", "/mobile/logistica/operational/proofs") { req ->
        val token = server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        val body = req.json()
        val proofId = body.optString("proofId").trim()
        if (proofId.isBlank() || body.optString("sha256").length != 64 || body.optLong("byteSize", -1) < 0) {
            return@route ApiServer.json(400, JSONObject().put("message", "Prova inválida."))
        }
        val proofs = records(token, "proofs")
        val proof = proofs.optJSONObject(proofId) ?: JSONObject()
            .put("id", UUID.randomUUID().toString()).put("deliveryId", body.optString("deliveryId"))
            .put("type", body.optString("type")).put("filename", body.optString("filename"))
            .put("mime", body.optString("mime")).put("byteSize", body.getLong("byteSize"))
            .put("sha256", body.getString("sha256")).put("uploaded", false)
            .also { proofs.put(proofId, it) }
        ApiServer.json(200, JSONObject().put("proof", JSONObject().put("id", proof.getString("id"))))
    }
    server.route("PUT", "/mobile/logistica/operational/proofs/([^/]+)/content") { req ->
        val token = server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        val proofs = records(token, "proofs")
        val proof = proofs.keys().asSequence().map { proofs.getJSONObject(it) }
            .firstOrNull { it.getString("id") == req.match.groupValues[1] }
            ?: return@route ApiServer.json(404, JSONObject().put("message", "Prova não encontrada."))
        if (proof.getBoolean("uploaded")) return@route ApiServer.json(200, JSONObject().put("duplicate", true))
        val bytes = req.bytes
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (bytes.size.toLong() != proof.getLong("byteSize") || sha256 != proof.getString("sha256")) {
            return@route ApiServer.json(422, JSONObject().put("message", "Arquivo diferente do registrado."))
        }
        proof.put("uploaded", true)
        ApiServer.json(200, JSONObject().put("duplicate", false))
    }
}
