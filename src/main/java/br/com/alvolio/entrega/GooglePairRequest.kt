/*
 * Builds the Google pairing POST from the ID token and the device's identifiers. putOpt leaves
 * hardwareId out when it is null.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

class GooglePairRequest(private val activity: PairingActivity, private val idToken: String) : () -> JSONObject {
    override fun invoke(): JSONObject = activity.postJson("/mobile/devices/google-pair", JSONObject()
        .put("idToken", idToken)
        .put("installationId", activity.credentialStore.installationId())
        .put("deviceName", activity.deviceName())
        .put("platform", "android-vendas")
        .putOpt("hardwareId", activity.credentialStore.hardwareId()))
}
