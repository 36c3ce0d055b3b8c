/*
 * Stand-in for the API server's device pairing: pairing by a code the server issued, pairing with
 * a Google ID token the server accepts, and the session registration for a device token.
 */
package apiserver

import org.json.JSONObject
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

private val googleAccountsByServer = Collections.synchronizedMap(WeakHashMap<ApiServer, MutableMap<String, String>>())

/** Google ID tokens this server accepts, each with its account's e-mail. */
internal val ApiServer.googleAccounts: MutableMap<String, String>
    get() = googleAccountsByServer.getOrPut(this) { ConcurrentHashMap() }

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
    server.route("POST", "/mobile/devices/google-pair") { req ->
        val body = req.json()
        val email = server.googleAccounts[body.optString("idToken")]
        if (email == null) {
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
