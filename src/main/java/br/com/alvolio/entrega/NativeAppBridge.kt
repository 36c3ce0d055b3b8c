package br.com.alvolio.entrega

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.webkit.JavascriptInterface
import app.dispatch.MultiTask
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Ponte entre a página e o app. A página chama `HBXNativo.mensagem|comando|comprovante|pedido` com
 * `{id, action, payload}`; a resposta volta por `window.HBXNativoResposta({id, ok, result|error})`.
 * Pedido sem JSON válido ou sem id válido não tem ação nem resposta.
 */
class NativeAppBridge(@JvmField val activity: MainActivity) {
    // Disk and network work of the bridge (queue, map) runs here, off the UI thread.
    private val executor = Executors.newSingleThreadExecutor(MapThreadFactory(1))
    val soundPlayer by lazy { SoundPlayer(activity) }
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    // Speech asked for before the engine is ready waits here (runPendingAction).
    private var pendingAction: Runnable? = null
    private var checkoutId: String? = null

    @JavascriptInterface
    fun mensagem(json: String?) = activity.runOnUiThread(NativeActionRunnable(this, json, 0))

    @JavascriptInterface
    fun comando(json: String?) = activity.runOnUiThread(NativeActionRunnable(this, json, 1))

    @JavascriptInterface
    fun comprovante(json: String?) = activity.runOnUiThread(NativeActionRunnable(this, json, 2))

    @JavascriptInterface
    fun pedido(json: String?) = activity.runOnUiThread(NativeActionRunnable(this, json, 3))

    private class Request(val id: String, val action: String, val payload: JSONObject)

    private fun reply(id: String, result: JSONObject) =
        send("window.HBXNativoResposta&&window.HBXNativoResposta(${JSONObject().put("id", id).put("ok", true).put("result", result)})")

    private fun replyError(id: String, message: String, code: String) = send(
        "window.HBXNativoResposta&&window.HBXNativoResposta(${
            JSONObject().put("id", id).put("ok", false).put("error", JSONObject().put("message", message).put("code", code))
        })"
    )

    private fun event(name: String, detail: JSONObject) =
        send("document.dispatchEvent(new CustomEvent('$name',{detail:$detail}));")

    private fun send(script: String) = activity.runOnUiThread {
        if (!activity.isDestroyed) activity.webView.evaluateJavascript(script, null)
    }

    private fun ok() = JSONObject().put("ok", true)

    /** Runs [work] on the bridge thread and answers its result, or its failure, to [id]. */
    private fun answerInBackground(id: String, work: () -> JSONObject) = executor.execute {
        runCatching(work).fold({ reply(id, it) }, { replyError(id, it.message ?: it.javaClass.simpleName, "FAILED") })
    }

    private fun speak(text: String) {
        val say = Runnable {
            // Focus is held while speaking; SpeechProgressListener gives it back at the end.
            activity.getSystemService(AudioManager::class.java)
                ?.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "hbx-fala")
        }
        if (ttsReady) {
            say.run()
        } else {
            pendingAction = say
            if (tts == null) tts = TextToSpeech(activity, TtsInitListener(1, this))
        }
    }

    fun devolverFocoDeAudio() {
        activity.getSystemService(AudioManager::class.java)?.abandonAudioFocus(focusListener)
    }

    fun onCheckoutResult(resultCode: Int, data: Intent?) {
        val id = checkoutId ?: return
        checkoutId = null
        val raw = data?.getStringExtra("hbxRechargeResult")
        if (resultCode == Activity.RESULT_OK && raw != null) {
            reply(id, JSONObject().put("recarga", runCatching { JSONObject(raw) }.getOrDefault(raw)))
        } else {
            replyError(id, "Recarga não concluída.", "CANCELED")
        }
    }

    fun release() {
        tts?.shutdown()
        executor.shutdown()
    }

    companion object {
        const val CHECKOUT_REQUEST = 4002
        private val ID_PATTERN = Regex("^[A-Za-z0-9_.:-]{1,80}$")

        private fun parse(value: String?): Request? {
            val json = value?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
            val id = json.optString("id").trim()
            if (!ID_PATTERN.matches(id)) return null
            return Request(id, json.optString("action").trim(), json.optJSONObject("payload") ?: JSONObject())
        }

        private fun NativeAppBridge.notAllowed(request: Request) =
            replyError(request.id, "Ação não permitida.", "ACTION_NOT_ALLOWED")

        private fun NativeAppBridge.invalid(request: Request, message: String) =
            replyError(request.id, message, "INVALID_PAYLOAD")

        private fun JSONObject.text(name: String): String? = optString(name).trim().ifBlank { null }

        private fun JSONObject.number(name: String): Double? = if (isNull(name)) null else optDouble(name).takeUnless { it.isNaN() }

        @JvmStatic
        fun attach(activity: MainActivity, bridge: NativeAppBridge) {
            activity.webView.addJavascriptInterface(bridge, "HBXNativo")
        }

        /** Hands the page what a new intent brings: a shared destination or a tapped arrival. */
        @JvmStatic
        fun handleIntent(bridge: NativeAppBridge, intent: Intent) {
            intent.getStringExtra("hbxDestinoCompartilhado")
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.let { bridge.event("hbx:destino", it) }
            intent.getStringExtra("paradaId")?.let { bridge.event("hbx:chegada", JSONObject().put("paradaId", it)) }
        }

        /** Screen actions: route, theme, session, speech, sound, notification prompt. */
        @JvmStatic
        fun handleMessage(bridge: NativeAppBridge, value: String?) {
            val request = parse(value) ?: return
            val activity = bridge.activity
            val payload = request.payload
            when (request.action) {
                "iniciarRota" -> {
                    val stops = payload.optJSONArray("stops")
                    val routeId = payload.text("routeId")
                    val radius = payload.number("radiusMeters")
                    if (routeId == null || stops == null || stops.length() == 0 || radius == null) {
                        return bridge.invalid(request, "Rota sem id, paradas ou raio.")
                    }
                    val list = (0 until stops.length()).map { i ->
                        val stop = stops.optJSONObject(i) ?: JSONObject()
                        val lat = stop.number("lat")
                        val lng = stop.number("lng")
                        val id = stop.text("id")
                        if (lat == null || lng == null || id == null) {
                            return bridge.invalid(request, "Parada sem id ou coordenadas.")
                        }
                        Stop(id, stop.optString("name"), lat, lng)
                    }
                    MainRouteHandler(activity).invoke(RouteInfo(routeId = routeId, sessionId = payload.text("sessionId"), stops = list, radiusMeters = radius))
                    bridge.reply(request.id, bridge.ok())
                }
                "aplicarTema" -> {
                    MainUiTask(activity).invoke()
                    bridge.reply(request.id, bridge.ok())
                }
                "encerrarSessao" -> {
                    bridge.reply(request.id, bridge.ok())
                    MultiTask(activity, 14, ClearSessionAction(activity)).run()
                }
                "falar" -> {
                    val text = payload.text("texto") ?: return bridge.invalid(request, "Texto vazio.")
                    bridge.speak(text)
                    bridge.reply(request.id, bridge.ok())
                }
                "tocarSom" -> {
                    val name = payload.text("nome") ?: return bridge.invalid(request, "Som sem nome.")
                    bridge.soundPlayer.play(name)
                    bridge.reply(request.id, bridge.ok())
                }
                "pedirNotificacoes" -> {
                    MultiTask(activity, 15, PendingActivityAction(activity, Intent(activity, NotificationPermissionActivity::class.java))).run()
                    bridge.reply(request.id, bridge.ok())
                }
                else -> bridge.notAllowed(request)
            }
        }

        /** Delivery commands for the operational queue. */
        @JvmStatic
        fun handleCommand(bridge: NativeAppBridge, value: String?) {
            val request = parse(value) ?: return
            val p = request.payload
            if (request.action != "enfileirarComando") return bridge.notAllowed(request)
            val routeId = p.text("routeId")
            val deliveryId = p.text("deliveryId")
            val type = p.text("type")
            val key = p.text("idempotencyKey")
            if (routeId == null || deliveryId == null || type == null || key == null) {
                return bridge.invalid(request, "Comando sem rota, entrega, tipo ou chave.")
            }
            bridge.answerInBackground(request.id) {
                OperationalUploader.enqueueCommand(bridge.activity, routeId, deliveryId, type, key, p.optJSONObject("data") ?: JSONObject())
                bridge.ok()
            }
        }

        /** Delivery proofs: the page sends the file as base64; it is saved and queued. */
        @JvmStatic
        fun handleProof(bridge: NativeAppBridge, value: String?) {
            val request = parse(value) ?: return
            val p = request.payload
            if (request.action != "enfileirarComprovante") return bridge.notAllowed(request)
            val routeId = p.text("routeId")
            val deliveryId = p.text("deliveryId")
            val type = p.text("type")
            val mime = p.text("mime")
            val bytes = p.text("base64")?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
            if (routeId == null || deliveryId == null || type == null || mime == null || bytes == null || bytes.isEmpty()) {
                return bridge.invalid(request, "Comprovante sem rota, entrega, tipo, mime ou arquivo.")
            }
            bridge.answerInBackground(request.id) {
                val dir = File(bridge.activity.filesDir, "comprovantes").apply { mkdirs() }
                val file = File(dir, UUID.randomUUID().toString() + "." + mime.substringAfter('/').lowercase(Locale.ROOT))
                file.writeBytes(bytes)
                OperationalUploader.enqueueProof(bridge.activity, routeId, deliveryId, type, file, mime)
                bridge.ok()
            }
        }

        /** Requests answered later: offline map download and state, recharge checkout. */
        @JvmStatic
        fun handleRequest(bridge: NativeAppBridge, value: String?) {
            val request = parse(value) ?: return
            val activity = bridge.activity
            val p = request.payload
            when (request.action) {
                "baixarMapa" -> {
                    val radius = p.number("raioKm") ?: return bridge.invalid(request, "Raio ausente.")
                    bridge.answerInBackground(request.id) {
                        val status = OfflineMapDownloader.startDownload(activity, p.number("lat"), p.number("lon"), radius) {
                            bridge.event("hbx:mapa", stateJson(it))
                        }
                        JSONObject().put("status", status.chave)
                    }
                }
                "estadoMapa" -> bridge.answerInBackground(request.id) { stateJson(OfflineMapDownloader.currentState(activity)) }
                "recarregar" -> {
                    val packKey = p.text("packKey") ?: return bridge.invalid(request, "Pacote ausente.")
                    bridge.checkoutId = request.id
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(
                        Intent(activity, RechargeCheckoutActivity::class.java).putExtra("packKey", packKey), CHECKOUT_REQUEST
                    )
                }
                else -> bridge.notAllowed(request)
            }
        }

        private fun stateJson(s: DownloadState) = JSONObject()
            .put("guardadoBytes", s.savedBytes).put("guardadoTiles", s.savedTiles).put("baixando", s.downloading)
            .put("bytesFeitos", s.bytesDone).put("bytesTotais", s.bytesTotal).put("atualizadoEm", s.updatedAt)
            .put("baseLat", s.baseLat).put("baseLon", s.baseLon).put("raioKm", s.radiusKm)
            .put("planejadoBytes", s.plannedBytes).put("cobreAqui", s.coversHere)
            .put("distanciaDaBaseKm", s.distanceFromBaseKm).put("wifi", s.wifi).put("online", s.online)
            .put("falhasRede", s.networkFailures).put("falhasDisco", s.diskFailures)
            .put("erroRede", s.networkError).put("erroDisco", s.diskError).put("identidade", s.identity)

        @JvmStatic
        fun runPendingAction(bridge: NativeAppBridge) {
            val action = bridge.pendingAction
            bridge.pendingAction = null
            action?.run()
        }

        @JvmStatic
        fun createBridgeThread(runnable: Runnable): Thread = Thread(runnable, "hbx-ponte").apply { isDaemon = true }

        @JvmStatic
        fun onTextToSpeechInit(bridge: NativeAppBridge, status: Int) {
            val tts = bridge.tts ?: return
            if (status != TextToSpeech.SUCCESS) {
                // No engine: the waiting text is dropped and the next request tries again.
                tts.shutdown()
                bridge.tts = null
                bridge.pendingAction = null
                return
            }
            tts.language = Locale("pt", "BR")
            tts.setOnUtteranceProgressListener(SpeechProgressListener(bridge))
            bridge.ttsReady = true
            bridge.activity.runOnUiThread(BridgeTask(bridge, 0))
        }
    }
}
