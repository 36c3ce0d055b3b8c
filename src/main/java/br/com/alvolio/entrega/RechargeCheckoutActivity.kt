package br.com.alvolio.entrega

import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewFeature
import androidx.webkit.internal.WebViewGlueCommunicator
import app.tasks.DispatchTask
import app.bridge.BridgeMessageHandler
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.json.JSONObject
import org.json.JSONTokener
import storage.CredentialStore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Recharge checkout for one credit pack (extra "packKey"). The WebView shows only the bundled
 * checkout page, whose {id, action, payload} messages reach BridgeMessageHandler; replies go back
 * through DispatchTask 5. The approved result returns in the "hbxRechargeResult" extra.
 */
class RechargeCheckoutActivity : ComponentActivity() {

    /** The Veloz API, authorized with this device's token. */
    internal class Api(private val baseUrl: String, private val authorize: (HttpURLConnection) -> Unit) {
        fun request(method: String, path: String, body: String?): HttpResponse {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 15000
                connection.readTimeout = 25000
                connection.setRequestProperty("Accept", "application/json")
                authorize(connection)
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                return HttpResponse(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty(), status)
            } finally {
                connection.disconnect()
            }
        }
    }

    internal val api: Api
        get() = Api(
            ServerAddress.api("https://api.veloz.example"),
            BearerHeaderSetter(CredentialStore(this).storedToken() ?: throw IllegalStateException("Aparelho não vinculado ao Veloz."))
        )

    val packKey: String get() = intent.getStringExtra("packKey").orEmpty()

    /** Body of the approved payment, which "complete" returns and "pay" replays. */
    @Volatile
    var approvedResult: String? = null
    val paymentInFlight = AtomicBoolean(false)
    var autofillCommitted = false

    /** After an approval and before completion, the entered data awaits the autofill commit. */
    val autofillPending: Boolean get() = approvedResult != null && !autofillCommitted
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = CheckoutWebViewClient(
            WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        )
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewGlueCommunicator.getFactory().createWebView(webView).addWebMessageListener(
                "HBXCheckout", arrayOf("https://appassets.androidplatform.net"),
                BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(BridgeMessageHandler(kind = 15, target = this))
            )
        }
        setContentView(webView)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page answers "true" when it handled back itself.
                webView.evaluateJavascript(
                    "window.HBXCheckoutVoltar&&window.HBXCheckoutVoltar()",
                    ScriptResultCallback(this@RechargeCheckoutActivity, 2) as ValueCallback<String>
                )
            }
        })
        webView.loadUrl("https://appassets.androidplatform.net/assets/checkout/index.html")
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    fun replySuccess(peer: JavaScriptReplyProxy, id: String, result: JSONObject) =
        reply(peer, JSONObject().put("id", id).put("ok", true).put("result", result))

    /** A non-2xx answer: the server's message and code, or the HTTP status. */
    internal fun replyFailure(peer: JavaScriptReplyProxy, id: String, response: HttpResponse, code: String?) {
        val body = runCatching { parseJson(response.body) }.getOrNull() as? JSONObject ?: JSONObject()
        val message = (body.opt("userMessage") as? String).orEmpty().ifBlank { (body.opt("message") as? String).orEmpty() }
            .ifBlank { "Falha HTTP ${response.status} no checkout." }
        replyError(peer, id, message, body.optString("code").ifBlank { code ?: "HTTP_ERROR" }, response.status)
    }

    fun replyError(peer: JavaScriptReplyProxy, id: String, message: String, code: String, status: Int) =
        reply(
            peer, JSONObject().put("id", id).put("ok", false)
                .put("error", JSONObject().put("message", message).put("code", code).put("status", status))
        )

    fun replyError(peer: JavaScriptReplyProxy, id: String, error: Throwable) =
        replyError(peer, id, error.message ?: error.toString(), "CHECKOUT_ERROR", 0)

    private fun reply(peer: JavaScriptReplyProxy, message: JSONObject) =
        runOnUiThread(DispatchTask(this, peer, message, functionCode = 5))

    companion object {
        @JvmField
        val REQUEST_ID_PATTERN = Regex("[A-Za-z0-9_-]{1,64}")

        /** A JSON body as its object or array; a blank body is an empty object. */
        @JvmStatic
        fun parseJson(body: String): Any = if (body.isBlank()) JSONObject() else JSONTokener(body).nextValue()
    }
}
