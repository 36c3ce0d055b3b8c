/*
 * Posts a pairing code with this installation's identifiers as JSON to the device pair endpoint
 * and returns postJson's result.
 */
package br.com.alvolio.entrega

import org.json.JSONObject

class PairDeviceRequest(val activity: PairingActivity, val code: String) : Function0<Any?> {
    override fun invoke(): Any? {
        // putOpt omits hardwareId when it is null.
        val body = JSONObject()
            .put("code", code)
            .put("installationId", activity.credentialStore.installationId())
            .put("deviceName", activity.deviceName())
            .put("platform", "android-vendas")
            .putOpt("hardwareId", activity.credentialStore.hardwareId())
        return activity.postJson("/mobile/devices/pair", body)
    }
}
