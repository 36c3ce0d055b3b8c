/*
 * Tests RechargeCheckoutActivity's page bridge without a real WebView. send() wraps a {id, action,
 * payload} JSON string in the support library's boundary interfaces and hands it to a
 * BridgeMessageHandler bound to the activity. The activity answers through replyChannel, which
 * parses each reply into replies. Backend calls go to an ApiServer on loopback under a freshly
 * registered device token. Work the activity queues on its executor runs off the test thread, so
 * settle() waits for it and then runs the main looper. Replies checked without settle() are ones
 * the activity sends at once. The static WEB_MESSAGE_LISTENER feature flag is added after setup
 * and removed in stop() so it does not leak into other tests.
 */
package br.com.alvolio.entrega

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.webkit.internal.ApiFeature
import apiserver.ApiServer
import apiserver.approvePayments
import app.bridge.BridgeMessageHandler
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.createInvocationHandlerFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.CredentialStore
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class RechargeCheckoutTest {
    private lateinit var server: ApiServer
    private lateinit var activity: RechargeCheckoutActivity
    /**
     * reply(id) expects exactly one entry here for each id, so a duplicate or missing reply fails
     * the test.
     */
    private val replies = mutableListOf<JSONObject>()
    /**
     * The default origin for send(); otherOriginOrBadIdGetsNoReply shows that messages from any
     * other origin are ignored.
     */
    private val page = "https://appassets.androidplatform.net"

    /** The page's reply channel, as the WebView hands it to the listener. */
    private val replyChannel = object : JsReplyProxyBoundaryInterface {
        var peer: Any? = null
        override fun postMessage(message: String) { replies.add(JSONObject(message)) }
        override fun postMessageWithPayload(payload: InvocationHandler) = Unit
        // The first peer created is cached, so every later call returns that same object.
        override fun getOrCreatePeer(create: Callable<Any>): Any = peer ?: create.call().also { peer = it }
    }

    @Before
    fun start() {
        server = ApiServer().start()
        // The device record is empty, so the wallet starts with a balance of 0, as bootstrap
        // asserts.
        CredentialStore(RuntimeEnvironment.getApplication()).saveDeviceToken(server.registerDevice(JSONObject()))
        // bootstrap echoes packKey "creditos_100", and that key matches the first pack in the
        // server's payment config.
        val intent = Intent(RuntimeEnvironment.getApplication(), RechargeCheckoutActivity::class.java).putExtra("packKey", "creditos_100")
        activity = Robolectric.buildActivity(RechargeCheckoutActivity::class.java, intent).setup().get()
        // Robolectric's WebView has no support library: from here on the reply channel counts as supported.
        ApiFeature.getWebViewApkFeaturesForTesting().add("WEB_MESSAGE_LISTENER")
    }

    @After
    fun stop() {
        ApiFeature.getWebViewApkFeaturesForTesting().remove("WEB_MESSAGE_LISTENER")
        server.close()
    }

    /** Posts a page message to the activity's listener, as the WebView does. */
    private fun send(id: String, action: String, payload: JSONObject = JSONObject(), origin: String = page) {
        // The envelope's id is what reply() matches on; the payload defaults to an empty object.
        val data = JSONObject().put("id", id).put("action", action).put("payload", payload).toString()
        val message = object : WebMessageBoundaryInterface {
            override fun getData() = data
            override fun getMessagePayload(): InvocationHandler? = null
            override fun getPorts() = arrayOf<InvocationHandler>()
            override fun getSupportedFeatures() = arrayOf<String>()
        }
        // The trailing true marks the message as coming from the main frame, and origin is parsed
        // into the Uri the handler checks.
        BridgeMessageHandler(kind = 15, target = activity).onPostMessage(
            activity.webView, createInvocationHandlerFor(message)!!, Uri.parse(origin), true, createInvocationHandlerFor(replyChannel)!!
        )
    }

    /** Waits for the work queued on the activity's executor, then runs the posted replies. */
    private fun settle() {
        // The executor is drained first because the replies to its work are posted to the main
        // looper, and idle() then runs them.
        activity.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun reply(id: String) = replies.single { it.getString("id") == id }

    @Test
    fun bootstrapAnswersWithWalletAndPaymentConfig() {
        send("b1", "bootstrap")
        settle()
        val result = reply("b1").getJSONObject("result")
        assertEquals("creditos_100", result.getString("packKey"))
        assertEquals(0, result.getJSONObject("wallet").getInt("balance"))
        assertEquals("creditos_100", result.getJSONObject("paymentConfig").getJSONArray("packs").getJSONObject(0).getString("key"))
        // containsAll checks only that both calls were made, not their order or how many times
        // each was made.
        assertTrue(server.requests.containsAll(listOf("GET /credits/me", "GET /financeiro/payments-config")))
    }

    @Test
    fun paymentRunsOnceAndCompletesOnlyWhenApproved() {
        val gate = CountDownLatch(1)
        // The latch holds a task on the activity's executor until countDown(), so p1 is still in
        // progress when p2 arrives.
        activity.executor.execute { gate.await() }
        send("p1", "pay", JSONObject().put("method", "PIX"))
        send("p2", "pay", JSONObject().put("method", "PIX"))
        // p2 is rejected at once, before settle(): a second payment cannot start while one is
        // running.
        assertEquals("PAYMENT_IN_PROGRESS", reply("p2").getJSONObject("error").getString("code"))
        gate.countDown()
        settle()
        // The server has not approved yet, so the first payment comes back PENDING.
        assertEquals("PENDING", reply("p1").getJSONObject("result").getString("status"))

        send("c1", "complete")
        // complete answers at once with an error while the payment is not approved, and the screen
        // stays open.
        assertEquals("PAYMENT_NOT_APPROVED", reply("c1").getJSONObject("error").getString("code"))
        assertFalse(activity.isFinishing)

        // With approvePayments on, the server approves the next payment it sees.
        server.approvePayments = true
        send("p3", "pay", JSONObject().put("method", "PIX"))
        settle()
        val approved = reply("p3").getJSONObject("result")
        assertEquals("APPROVED", approved.getString("status"))
        // The retry went with the first attempt's intent: the same payment, credited once.
        assertEquals(100, approved.getInt("balance"))

        send("c2", "complete")
        assertTrue(reply("c2").getJSONObject("result").getBoolean("completed"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The activity's result Intent carries the outcome as a JSON string in
        // "hbxRechargeResult", and its paymentId must match the approved reply.
        val result = JSONObject(shadowOf(activity).resultIntent.getStringExtra("hbxRechargeResult")!!)
        assertEquals(approved.getString("paymentId"), result.getString("paymentId"))
    }

    @Test
    fun otherOriginOrBadIdGetsNoReply() {
        // Three rejected messages: a foreign origin, an id containing path characters, and an
        // empty id on "close". None gets a reply, none reaches the server, and close is not
        // carried out.
        send("b1", "bootstrap", origin = "https://example.com")
        send("../b2", "bootstrap")
        send("", "close")
        settle()
        assertTrue(replies.isEmpty())
        assertTrue(server.requests.isEmpty())
        assertFalse(activity.isFinishing)
    }
}
