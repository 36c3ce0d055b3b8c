/*
 * Robolectric tests for the JavaScript interface "HBXNativo" that MainActivity registers on its
 * WebView. Each test passes one entry point (mensagem, pedido, comando or comprovante) an envelope
 * of id, action and payload. It then reads the reply from the last script evaluated in the
 * WebView: the text after "Resposta(" is a JSON object carrying ok and either result or
 * error.code. Some actions reply from another thread, so reply polls the main looper and the
 * script instead of reading it once. Side effects are checked through shadows: started services
 * and activities, preferences, files, speech, audio focus and sounds.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import storage.CredentialStore
import java.io.File

/** Each test calls the interface the page sees ("HBXNativo") and reads the reply the page gets. */
@RunWith(RobolectricTestRunner::class)
class NativeAppBridgeTest {
    /**
     * A getter, so the application is looked up on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Fetched on each use from the current activity's WebView, so it is the instance that activity
     * registered.
     */
    private val bridge get() = shadowOf(activity.webView).getJavascriptInterface("HBXNativo") as NativeAppBridge

    @Before
    fun start() {
        // The data URI carries a deviceToken query parameter.
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .setData(Uri.parse("https://app.veloz.example/?deviceToken=t"))).setup().get()
    }

    /**
     * payload is inserted raw and must already be valid JSON; id and action are not escaped.
     */
    private fun msg(id: String, action: String, payload: String = "{}") = """{"id":"$id","action":"$action","payload":$payload}"""

    /**
     * Checks only the ok flag of the reply.
     */
    private fun ok(id: String) = assertTrue(reply(id).getBoolean("ok"))

    private fun result(id: String) = reply(id).getJSONObject("result")

    /**
     * Returns error.code, the machine-readable reason for a refusal.
     */
    private fun error(id: String) = reply(id).getJSONObject("error").getString("code")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun lastScript(): String? = shadowOf(activity.webView).lastEvaluatedJavascript

    /** The page's reply to [id]; some work runs on the bridge thread. */
    private fun reply(id: String): JSONObject {
        // Up to 250 tries with 20 ms sleeps, about five seconds, each idling the main looper so a
        // posted reply gets evaluated; only the last script is checked, so a later reply to
        // another id hides an earlier one.
        repeat(250) {
            idle()
            val script = lastScript().orEmpty()
            // Example: Resposta({"id":"a","ok":true}) loses its wrapper and parses as
            // {"id":"a","ok":true}.
            if (script.contains("\"id\":\"$id\"")) return JSONObject(script.substringAfter("Resposta(").removeSuffix(")"))
            Thread.sleep(20)
        }
        throw AssertionError("no reply to $id")
    }

    @Test
    fun routeWithAccessStartsTrackingStraightAway() {
        // Both location permissions and the accepted disclosure are what let a route start without
        // any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        app.getSharedPreferences("hbx_tracking_disclosure", 0).edit().putBoolean("accepted_v1", true).commit()
        bridge.mensagem(msg("a", "iniciarRota", """{"routeId":"R","radiusMeters":50,"stops":[{"id":"s","name":"A","lat":-3.1,"lng":-60}]}"""))
        ok("a")
        // The route is tracked by RotaService, started from here.
        assertEquals(RotaService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // A route with an empty stops list is refused as INVALID_PAYLOAD.
        bridge.mensagem(msg("b", "iniciarRota", """{"routeId":"R","radiusMeters":50,"stops":[]}"""))
        assertEquals("INVALID_PAYLOAD", error("b"))
    }

    @Test
    fun themeRepaintsTheScreen() {
        // Applying the theme with an empty payload paints both the root background and the status
        // bar #0B1020.
        bridge.mensagem(msg("t", "aplicarTema"))
        ok("t")
        assertEquals(Color.parseColor("#0B1020"), (activity.root.background as ColorDrawable).color)
        assertEquals(Color.parseColor("#0B1020"), activity.window.statusBarColor)
    }

    @Test
    fun clearSessionForgetsTheDeviceAndHeadsToPairing() {
        CredentialStore(app).saveDeviceToken("tok")
        // Ending the session removes the stored token and starts ClosingActivity with next_pairing
        // set to true.
        bridge.mensagem(msg("c", "encerrarSessao"))
        ok("c")
        assertNull(CredentialStore(app).storedToken())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ClosingActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("next_pairing", false))
    }

    @Test
    fun notificationPromptOpensItsScreen() {
        bridge.mensagem(msg("n", "pedirNotificacoes"))
        ok("n")
        assertEquals(NotificationPermissionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun speechWaitsForTheEngineAndHoldsAudioFocusWhileSpeaking() {
        // The bridge replies ok before the engine is ready and holds the text until onInit reports
        // SUCCESS.
        bridge.mensagem(msg("f", "falar", """{"texto":"Próxima parada"}"""))
        ok("f")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertEquals("Próxima parada", tts.lastSpokenText)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // While speaking, audio focus is held with the transient may-duck hint.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.lastAudioFocusRequest.durationHint)
        // Finishing the utterance "hbx-fala" abandons the audio focus.
        tts.utteranceProgressListener.onDone("hbx-fala")
        idle()
        assertNotNull(audio.lastAbandonedAudioFocusListener)
    }

    @Test
    fun soundPlaysOnceItsSampleLoads() {
        bridge.mensagem(msg("s", "tocarSom", """{"nome":"sucesso"}"""))
        ok("s")
        val pool = shadowOf(bridge.soundPlayer.pool)
        // Playback happens only once the pool reports the sample loaded.
        pool.notifyResourceLoaded(R.raw.sucesso, true)
        assertTrue(pool.wasResourcePlayed(R.raw.sucesso))
    }

    @Test
    fun mapDownloadAnswersItsStatusAndMapStateTheSnapshot() {
        // Null coordinates give the status semCoordenada; with no map stored, estadoMapa reports 0
        // saved bytes.
        bridge.pedido(msg("m", "baixarMapa", """{"lat":null,"lon":null,"raioKm":10}"""))
        assertEquals("semCoordenada", result("m").getString("status"))
        bridge.pedido(msg("e", "estadoMapa"))
        assertEquals(0L, result("e").getLong("guardadoBytes"))
    }

    @Test
    fun rechargeOpensCheckoutAndRelaysItsResult() {
        // The checkout activity is started for a result with the packKey; the JSON in its
        // hbxRechargeResult extra is relayed under result.recarga.
        bridge.pedido(msg("r", "recarregar", """{"packKey":"pack_50"}"""))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("pack_50", started.intent.getStringExtra("packKey"))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("hbxRechargeResult", """{"status":"approved"}"""))
        assertEquals("approved", result("r").getJSONObject("recarga").getString("status"))
    }

    @Test
    fun deliveryCommandAndProofAreQueued() {
        // The command is queued in the "commands" array of the hbx_operational_outbox preferences
        // together with its idempotencyKey.
        bridge.comando(msg("q", "enfileirarComando", """{"routeId":"R","deliveryId":"D","type":"ENTREGUE","idempotencyKey":"k","data":{}}"""))
        ok("q")
        val commands = JSONArray(app.getSharedPreferences("hbx_operational_outbox", 0).getString("commands", "[]"))
        assertEquals("k", commands.getJSONObject(0).getString("idempotencyKey"))
        // The base64 payload is decoded into a file under filesDir/comprovantes, and the queued
        // proof records that file's path.
        bridge.comprovante(msg("p", "enfileirarComprovante", """{"routeId":"R","deliveryId":"D","type":"FOTO","mime":"image/jpeg","base64":"/9j/AAEC"}"""))
        ok("p")
        // single() requires that exactly one proof file was written.
        val saved = File(app.filesDir, "comprovantes").listFiles()!!.single()
        // The bytes are compared as unsigned values with the list the test gives.
        assertEquals(listOf(0xFF, 0xD8, 0xFF, 0, 1, 2), saved.readBytes().map { it.toInt() and 0xFF })
        val proofs = JSONArray(app.getSharedPreferences("hbx_operational_outbox", 0).getString("proofs", "[]"))
        assertEquals(saved.absolutePath, proofs.getJSONObject(0).getString("filePath"))
    }

    @Test
    fun malformedMessagesGetNoActionAndUnknownActionsAreRefused() {
        idle()
        val before = lastScript()
        // A message without an id, a non-JSON text and an id with disallowed characters all leave
        // the last script unchanged and start nothing.
        bridge.mensagem("""{"action":"pedirNotificacoes"}""")
        bridge.mensagem("não é json")
        bridge.pedido(msg("bad id!", "recarregar", """{"packKey":"p"}"""))
        idle()
        assertEquals(before, lastScript())
        assertNull(shadowOf(activity).nextStartedActivity)
        // Well formed, but not an action of this entry point.
        bridge.comando(msg("u", "tocarSom", """{"nome":"sucesso"}"""))
        assertEquals("ACTION_NOT_ALLOWED", error("u"))
    }
}
