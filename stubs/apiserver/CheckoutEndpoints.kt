/*
 * Stand-in for the server's credit wallet, its payment config and the payment provider behind a
 * recharge (a billing service that cannot be had here). Payments stay unpaid (PENDING) unless a
 * test's own call sets `server.approvePayments = true`; an approved payment credits the wallet.
 */
package apiserver

import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

private class CheckoutState {
    @Volatile var approve = false
    val balances = ConcurrentHashMap<String, Int>()
    val payments = ConcurrentHashMap<String, JSONObject>()
}

private val checkoutStates: MutableMap<ApiServer, CheckoutState> = Collections.synchronizedMap(WeakHashMap())

private val ApiServer.checkout: CheckoutState get() = checkoutStates.getOrPut(this) { CheckoutState() }

/** Whether the payment provider approves payments (a test's own switch; off = unpaid). */
var ApiServer.approvePayments: Boolean
    get() = checkout.approve
    set(value) { checkout.approve = value }

/** Credits in a device's wallet. */
fun ApiServer.creditsOf(deviceToken: String): Int = checkout.balances[deviceToken] ?: 0

/** Credit packs on sale: key -> (credits, price in cents). */
private val PACKS = mapOf("creditos_100" to (100 to 1990), "creditos_500" to (500 to 8990))

internal fun installCheckout(server: ApiServer) {
    server.route("GET", "/credits/me") { req ->
        val device = server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        ApiServer.json(200, JSONObject().put("balance", server.creditsOf(device)))
    }
    server.route("GET", "/financeiro/payments-config") { req ->
        server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        val packs = JSONArray()
        PACKS.forEach { (key, pack) -> packs.put(JSONObject().put("key", key).put("credits", pack.first).put("priceCents", pack.second)) }
        ApiServer.json(200, JSONObject().put("currency", "BRL").put("methods", JSONArray().put("PIX").put("CARTAO")).put("packs", packs))
    }
    server.route("POST", "/financeiro/payments") { req ->
        val device = server.deviceOf(req) ?: return@route ApiServer.unauthorized()
        val body = req.json()
        val pack = PACKS[body.optString("packKey")]
            ?: return@route ApiServer.json(422, JSONObject().put("message", "Pacote de créditos desconhecido.").put("code", "UNKNOWN_PACK"))
        val intentId = body.optString("intentId").ifBlank {
            return@route ApiServer.json(422, JSONObject().put("message", "Pagamento sem intentId.").put("code", "MISSING_INTENT"))
        }
        val state = server.checkout
        synchronized(state) {
            // One payment per intent: a retry asks the provider again about the same payment.
            val payment = state.payments.getOrPut("$device/$intentId") {
                JSONObject().put("paymentId", UUID.randomUUID().toString()).put("intentId", intentId)
                    .put("packKey", body.optString("packKey")).put("credits", pack.first)
                    .put("amountCents", pack.second).put("status", "PENDING")
            }
            if (payment.optString("status") == "PENDING" && state.approve) {
                payment.put("status", "APPROVED")
                state.balances.merge(device, pack.first, Int::plus)
            }
            ApiServer.json(200, JSONObject(payment.toString()).put("balance", server.creditsOf(device)))
        }
    }
}
