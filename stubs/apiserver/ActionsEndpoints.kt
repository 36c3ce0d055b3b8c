/*
 * Stand-in server endpoints for push registration, the mobile action reports and the recado answers
 * (see ApiServer.kt). Their state lives in the device's record in server.devices: "pushToken",
 * "actions" (actionId -> first report) and "recados" (answer id -> latest answer). A test disables a
 * device's push by putting "disabled" = true in its record.
 */
package apiserver

import org.json.JSONObject

internal fun installActions(server: ApiServer) {
    server.route("POST", "/mobile/actions/register-push") { req ->
        val token = server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        val device = server.devices.getValue(token)
        if (device.optBoolean("disabled")) {
            return@route ApiServer.json(403, JSONObject().put("message", "Push desativado para este aparelho."))
        }
        val body = req.json()
        val pushToken = body.optString("pushToken").trim()
        if (pushToken.isBlank()) return@route ApiServer.json(400, JSONObject().put("message", "pushToken ausente."))
        device.put("pushToken", pushToken).put("appVersion", body.optString("appVersion"))
        ApiServer.json(200, JSONObject().put("ok", true))
    }
    server.route("POST", "/mobile/actions/status") { req ->
        val token = server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        val body = req.json()
        val actionId = body.optString("actionId").trim()
        val status = body.optString("status")
        if (actionId.isBlank() || status !in setOf("completed", "canceled")) {
            return@route ApiServer.json(400, JSONObject().put("message", "Relato inválido."))
        }
        val actions = server.devices.getValue(token).optJSONObject("actions") ?: JSONObject()
        server.devices.getValue(token).put("actions", actions)
        // The first report of an action stands; a repeat changes nothing.
        val duplicate = actions.has(actionId)
        if (!duplicate) {
            actions.put(actionId, JSONObject().put("status", status)
                .putOpt("elapsedSeconds", body.opt("elapsedSeconds")).putOpt("value", body.opt("value")))
        }
        ApiServer.json(200, JSONObject().put("ok", true).put("duplicate", duplicate))
    }
    server.route("POST", "/mobile/missoes/recados/respostas") { req ->
        val token = server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        val answers = req.json().optJSONArray("respostas")
            ?: return@route ApiServer.json(400, JSONObject().put("message", "respostas ausente."))
        val recados = server.devices.getValue(token).optJSONObject("recados") ?: JSONObject()
        server.devices.getValue(token).put("recados", recados)
        for (i in 0 until answers.length()) {
            val answer = answers.getJSONObject(i)
            recados.put(answer.getString("id"), answer)
        }
        ApiServer.json(200, JSONObject().put("accepted", answers.length()))
    }
}
