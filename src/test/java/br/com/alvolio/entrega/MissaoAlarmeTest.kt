/*
 * Robolectric tests for the full-screen alarm that shows a "recado" push and keeps the driver's
 * answer until the server has it. Each test posts a push through push() and opens the activity
 * from the Intent stored in the notification's full-screen PendingIntent, then clicks answer
 * buttons found by their label. Answers are kept as a JSON array in the "hbx_missoes" preferences
 * under "recado_respostas_pendentes" and are sent from AppExecutors.executor. Tests therefore call
 * drain before reading that list or the server.
 */
package br.com.alvolio.entrega

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.View
import apiserver.ApiServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.CredentialStore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MissaoAlarmeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Launching from the Intent saved in the full-screen PendingIntent gives the activity the same
     * extras a real full-screen launch would carry.
     */
    private fun open(missaoId: String, texto: String = "Passe no depósito"): MissaoAlarmeActivity {
        val posted = push("tipo" to "recado", "missaoId" to missaoId, "titulo" to "Atenção", "texto" to texto)
        return Robolectric.buildActivity(MissaoAlarmeActivity::class.java, shadowOf(posted.fullScreenIntent).savedIntent).setup().get()
    }

    /**
     * Collects every view whose text matches label the way findViewsWithText matches it; callers
     * use single() to require exactly one match.
     */
    private fun Activity.views(label: String) = ArrayList<View>().also {
        window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT)
    }

    /**
     * Queues an empty task behind the answer work and waits up to 20 seconds for it, so the reads
     * that follow see what that work stored.
     */
    private fun drain() = AppExecutors.executor.submit {}.get(20, TimeUnit.SECONDS)

    /**
     * Reads the pending answers straight from preferences; a missing key yields "[]" and so an
     * empty list.
     */
    private fun pending() = JSONArray(
        app.getSharedPreferences("hbx_missoes", Context.MODE_PRIVATE).getString("recado_respostas_pendentes", "[]"),
    ).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    @Test
    fun openedWithExtrasItShowsThemAndSpeaksOnce() {
        val alarm = open("m1")
        val tts = shadowOf(alarm.textToSpeech)
        // Fires the engine's init callback by hand, because nothing is spoken until it reports
        // SUCCESS.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        assertEquals(1, alarm.views("Atenção").size)
        assertEquals(1, alarm.views("Passe no depósito").size)
        // Exactly one utterance, made of the fixed prefix and the texto; the title "Atenção" is
        // not spoken.
        assertEquals(listOf("Recado da central. Passe no depósito"), tts.spokenTextList)
    }

    @Test
    fun eachAnswerIsKeptUnderItsRecadoIdARepeatReplacesItAndThe21stDropsTheOldest() {
        // Twenty-one distinct recados m1..m21 are answered; with room for 20, m1 is the one
        // dropped, so m2 becomes the head.
        for (i in 1..21) open("m$i").views("Entendi").single().performClick()
        // Answering m5 again must replace its earlier entry rather than add a second one, and the
        // replaced entry is expected at the end of the list.
        val again = open("m5")
        again.views("Responder").single().performClick()
        drain()

        val answers = pending()
        // m2..m21 make 20 entries, with m5 counted once.
        assertEquals(20, answers.size)
        assertEquals("recado_m2", answers.first().getString("id"))
        assertEquals(listOf("responder"), answers.filter { it.getString("id") == "recado_m5" }.map { it.getString("resposta") })
        assertEquals("recado_m5", answers.last().getString("id"))
        // Answering also closes the alarm screen.
        assertTrue(again.isFinishing)
    }

    @Test
    fun pendingAnswersReachTheServerAndLeaveTheList() {
        // use closes the server even when an assertion fails.
        ApiServer().start().use { server ->
            val token = server.registerDevice(JSONObject().put("installationId", "inst-1"))
            CredentialStore(app).saveDeviceToken(token)
            open("m3").views("Entendi").single().performClick()
            drain()

            // The server keeps answers in the device's "recados" object, keyed by "recado_" plus
            // the missaoId.
            val answer = server.devices.getValue(token).getJSONObject("recados").getJSONObject("recado_m3")
            assertEquals("entendi", answer.getString("resposta"))
            // An answer the server accepted is removed from the pending list.
            assertTrue(pending().isEmpty())
            // The answered recado's notification is the one the screen closes.
            assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        }
    }

    @Test
    fun anAnswerKeptWhileTheServerWasDownGoesOutWhenTheAppComesUpAgain() {
        // Starting and then closing a server leaves an address that refuses connections; the
        // property points the app there, so the send fails.
        val down = ApiServer().start()
        val address = down.baseUrl
        down.close()
        System.setProperty(ServerAddress.PROPERTY, address)
        CredentialStore(app).saveDeviceToken("tok-1")
        open("m7").views("Entendi").single().performClick()
        drain()
        // The failed send leaves the answer pending.
        assertEquals(1, pending().size)

        ApiServer().start().use { server ->
            server.devices["tok-1"] = JSONObject()
            // Launching MainActivity is expected to resend the kept answers; drain waits for that
            // send.
            Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
            drain()
            assertEquals("entendi", server.devices.getValue("tok-1").getJSONObject("recados").getJSONObject("recado_m7").getString("resposta"))
            assertTrue(pending().isEmpty())
        }
    }

    @Test
    fun cancellingTheKeyguardClosesTheScreen() {
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // With the keyguard locked, "Responder" first asks for an unlock instead of closing the
        // screen.
        keyguard.setKeyguardLocked(true)
        val alarm = open("m1")
        alarm.views("Responder").single().performClick()
        // The screen stays open while the unlock request is pending.
        assertFalse(alarm.isFinishing)

        // The driver backs out of the unlock: the shadow reports the dismissal as cancelled.
        keyguard.setKeyguardLocked(true)
        // A cancelled unlock closes the screen and starts no other activity.
        assertTrue(alarm.isFinishing)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
