/*
 * Stand-in for the API server's device pairing: pairing by a code the server issued, pairing with
 * a Google ID token the server accepts, and the session registration for a device token.
 */
package apiserver

import org.json.JSONObject
import java.util.Base64
import java.util.UUID

internal fun installPairing(server: ApiServer) {
    // A code is used once: it leaves pairingCodes as the device is registered.
    server.route("POST", "/mobile/devices/pair") { req ->
        val body = req.json()
        if (!server.pairingCodes.remove(body.optString("code"))) {
            ApiServer.json(401, JSONObject().put("message", "Código de vínculo inválido ou já usado."))
        } else {
            body.remove("code")
            ApiServer.json(200, JSONObject().put("deviceToken", server.registerDevice(body)))
        }
    }
    // Google's keys are not here to check the ID token's signature: the account is the e-mail in
    // the token's payload (a JWT).
    server.route("POST", "/mobile/devices/google-pair") { req ->
        val body = req.json()
        val email = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(body.optString("idToken").split('.')[1]))).optString("email")
        }.getOrNull()
        if (email.isNullOrBlank()) {
            ApiServer.json(401, JSONObject().put("message", "Conta Google não autorizada."))
        } else {
            body.remove("idToken")
            ApiServer.json(200, JSONObject().put("deviceToken", server.registerDevice(body.put("email", email))))
        }
    }
    server.route("POST", "/mobile/devices/session") { req ->
        val token = server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        val device = server.devices.getValue(token)
        val session = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("installationId", req.json().optString("installationId"))
            .put("platform", req.json().optString("platform"))
            .put("settings", JSONObject().put("voz", device.optBoolean("voz", true)))
        device.put("session", session)
        ApiServer.json(200, JSONObject().put("session", session))
    }
}
