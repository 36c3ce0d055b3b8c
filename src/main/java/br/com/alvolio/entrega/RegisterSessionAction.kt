/*
 * Posts the device token and installation id to the session endpoint and returns the JSONObject
 * that postJson gives back.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

class RegisterSessionAction(
    private val activity: PairingActivity,
    private val deviceToken: String,
) : () -> JSONObject {
    override fun invoke(): JSONObject = activity.postJson("/mobile/devices/session", JSONObject()
        .put("deviceToken", deviceToken)
        .put("installationId", activity.credentialStore.installationId())
        .put("platform", "android-logistica"))
}
