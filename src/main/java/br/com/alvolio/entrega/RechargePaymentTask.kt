package br.com.alvolio.entrega

import android.content.Context
import androidx.webkit.JavaScriptReplyProxy
import org.json.JSONObject
import java.util.UUID

/**
 * Runs the checkout page's "pay" on the activity's executor: one payment for the pack, answered
 * to the same request id. An approved payment becomes the activity's approvedResult.
 */
class RechargePaymentTask(
    private val payloadJson: String,
    private val activity: RechargeCheckoutActivity,
    private val peer: JavaScriptReplyProxy,
    private val id: String,
) : Runnable {
    override fun run() {
        try {
            val prefs = activity.getSharedPreferences("hbx_recharge_checkout_v1", Context.MODE_PRIVATE)
            // The same intent id goes with every attempt until "complete" replaces it, so a retried
            // payment is not charged twice.
            val intentId = prefs.getString("intent_" + activity.packKey, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("intent_" + activity.packKey, it).apply() }
            val body = JSONObject()
                .put("packKey", activity.packKey)
                .put("intentId", intentId)
                .put("payment", JSONObject(payloadJson))
            val response = activity.api.request("POST", "/financeiro/payments", body.toString())
            if (!response.isSuccessful) {
                activity.replyFailure(peer, id, response, "PAYMENT_FAILED")
                return
            }
            val result = RechargeCheckoutActivity.parseJson(response.body) as JSONObject
            if (result.optString("status") == "APPROVED") {
                activity.approvedResult = result.toString()
            }
            activity.replySuccess(peer, id, result)
        } catch (t: Throwable) {
            activity.replyError(peer, id, t)
        } finally {
            activity.paymentInFlight.set(false)
        }
    }
}
