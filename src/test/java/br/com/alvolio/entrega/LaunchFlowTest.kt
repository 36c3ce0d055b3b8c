/*
 * Drives the launch screens under Robolectric and checks what each one starts next. launch()
 * builds OfflineLauncherActivity from an intent, asserts that it finishes, and returns the intent
 * it started. destination() then checks that this intent targets OpeningActivity in a cleared task
 * and parses the shared destination JSON it carries. open() builds OpeningActivity and runs the
 * main looper through waitFor until its load finishes, so a test can then read the next started
 * activity. PageScripts replaces Robolectric's WebView shadow where a test needs every script the
 * page ran, not only the last one.
 */
package br.com.alvolio.entrega

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import storage.CredentialStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchFlowTest {

    /**
     * taskRoot sets what isTaskRoot reports for the launcher, and that decides whether it opens
     * the next screen or only closes. The result is null when nothing was started.
     */
    private fun launch(intent: Intent, taskRoot: Boolean = true): Intent? {
        val controller = Robolectric.buildActivity(OfflineLauncherActivity::class.java, intent)
        shadowOf(controller.get()).setIsTaskRoot(taskRoot)
        val activity = controller.setup().get()
        // Every path through the launcher is expected to finish it, whether or not it starts
        // another screen.
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    private fun destination(next: Intent?): JSONObject {
        assertEquals(OpeningActivity::class.java.name, next!!.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // getBooleanExtra defaults to true here, so this passes only when hbxOfflineResume is
        // present and set to false.
        assertFalse(next.getBooleanExtra("hbxOfflineResume", true))
        return JSONObject(next.getStringExtra("hbxDestinoCompartilhado")!!)
    }

    @Test
    fun sharedGeoUriAndMapsLinkReachTheOpeningScreen() {
        // The expected values come from the q part of the geo URI, with the label taken from the
        // parentheses, and not from the 0,0 before it.
        val geo = destination(launch(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=-23.5505,-46.6333(Loja Centro)"))))
        assertEquals(-23.5505, geo.getDouble("lat"), 1e-9)
        assertEquals(-46.6333, geo.getDouble("lng"), 1e-9)
        assertEquals("Loja Centro", geo.getString("rotulo"))

        // A Maps link inside shared text, with the sentence's full stop after it.
        val maps = destination(launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
            "Entrega aqui: https://www.google.com/maps/place/Mercado/@-22.9068,-43.1729,17z.")))
        // The expected coordinates are the pair after @. The ",17z." that follows, with the full
        // stop, must not end up in lng.
        assertEquals(-22.9068, maps.getDouble("lat"), 1e-9)
        assertEquals(-43.1729, maps.getDouble("lng"), 1e-9)
    }

    @Test
    fun unresolvedShareAndOpeningInsideATask() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Te espero na loja amanhã")
        // Text with no coordinates still opens the opening screen, only without the destination
        // extra.
        val next = launch(share)!!
        assertEquals(OpeningActivity::class.java.name, next.component?.className)
        assertFalse(next.hasExtra("hbxDestinoCompartilhado"))

        // Inside an existing task it only closes, unless asked to reopen.
        assertNull(launch(Intent(share), taskRoot = false))
        // hbxReabrir set to true overrides that rule and starts OpeningActivity even when the
        // launcher is not the task root.
        assertEquals(OpeningActivity::class.java.name,
            launch(Intent(share).putExtra("hbxReabrir", true), taskRoot = false)!!.component?.className)
    }

    /**
     * Wraps a destination string, which may be null, under hbxDestinoCompartilhado in an otherwise
     * empty intent.
     */
    private fun open(destination: String?) = open(Intent().putExtra("hbxDestinoCompartilhado", destination))

    private fun open(intent: Intent): OpeningActivity {
        val activity = Robolectric.buildActivity(OpeningActivity::class.java, intent).setup().get()
        // The test polls loadFinished instead of reading it once, because the load may complete
        // after setup returns. waitFor fails after 10 s.
        waitFor { activity.loadFinished }
        return activity
    }

    @Test
    fun openingHandsTheSharedDestinationToTheMainScreen() {
        val store = CredentialStore(RuntimeEnvironment.getApplication())
        // With a saved token, the opening screen goes to MainActivity instead of to pairing.
        store.saveDeviceToken("tok-123")
        val shared = """{"lat":-23.5,"lng":-46.6,"rotulo":"Loja","link":""}"""
        val main = shadowOf(open(shared)).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // The destination JSON is forwarded unchanged as a string. The page address carries the
        // token and the installation id from the same store.
        assertEquals(shared, main.getStringExtra("hbxDestinoCompartilhado"))
        val page = main.data!!
        assertEquals("https://appassets.androidplatform.net/assets/app/index.html", page.toString().substringBefore('?'))
        assertEquals("tok-123", page.getQueryParameter("deviceToken"))
        assertEquals(store.installationId(), page.getQueryParameter("installationId"))
    }

    @Test
    fun aFailedLoadOffersARetry() {
        val app = RuntimeEnvironment.getApplication()
        CredentialStore(app).saveDeviceToken("tok-123")
        // A token that no longer decrypts fails the load.
        app.getSharedPreferences("hbx_mobile_pairing", 0).edit().putString("device_token_cipher", "AAAAAAAAAAAAAAAAAAAAAAAA").commit()
        val activity = open(null)
        // A failed load leaves loadError set, shows the retry button and starts nothing.
        assertTrue(activity.loadError != null)
        assertEquals(View.VISIBLE, activity.retryButton.visibility)
        assertNull(shadowOf(activity).nextStartedActivity)

        // With the pairing cleared, the retry has no token to decrypt, so it lands on
        // PairingActivity.
        CredentialStore(activity).clear()
        activity.retryButton.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(PairingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    @Config(shadows = [PageScripts::class])
    fun arrivalConfirmedWithNoMainScreenOpensThePageAtTheStop() {
        val app = RuntimeEnvironment.getApplication()
        CredentialStore(app).saveDeviceToken("tok-123")
        // Earlier tests leave their main screens undestroyed.
        MainActivity.instances = 0
        // Builds ChegadaActivity for stop p1, confirms the arrival and returns the intent it
        // started.
        fun confirm(): Intent {
            val intent = Intent(app, ChegadaActivity::class.java).putExtra("paradaId", "p1")
            val arrival = Robolectric.buildActivity(ChegadaActivity::class.java, intent).setup().get()
            arrival.confirmArrival()
            return shadowOf(arrival).nextStartedActivity
        }
        // With instances at 0, the arrival goes through OpeningActivity instead of straight to
        // MainActivity.
        val toOpening = confirm()
        assertEquals(OpeningActivity::class.java.name, toOpening.component?.className)
        val opening = Robolectric.buildActivity(OpeningActivity::class.java, toOpening).setup().get()
        waitFor { opening.loadFinished }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(opening).nextStartedActivity).setup().get()
        val web = Shadow.extract<PageScripts>(main.webView)
        assertEquals("https://appassets.androidplatform.net/assets/app/index.html", web.lastLoadedUrl.substringBefore('?'))
        // onPageFinished is called by hand so the page-ready step runs. The arrival event for p1
        // must be among all the scripts run after it, which is why PageScripts keeps every one.
        web.webViewClient.onPageFinished(main.webView, web.lastLoadedUrl)
        assertTrue(web.scripts.any { "'hbx:chegada',{detail:{\"paradaId\":\"p1\"}}" in it })
        // With a main screen alive the arrival goes straight to it.
        assertEquals(MainActivity::class.java.name, confirm().component?.className)
    }

    /** The app's launch entry, a tap on a segment, then the launcher: returns the opening screen's intent. */
    private fun fromTheLaunchEntry(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val entry = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AppChooserActivity::class.java.name, entry.component?.className)
        val activity = Robolectric.buildActivity(AppChooserActivity::class.java, entry).setup().get()
        activity.appButtons[1].second.performClick()
        // Only the first choice counts.
        activity.appButtons[0].second.performClick()
        // Idling one second lets the selection animation end, so the launcher intent gets started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OfflineLauncherActivity::class.java.name, next.component?.className)
        assertEquals("vendas", next.getStringExtra("hbxApp"))
        assertTrue(activity.isFinishing)
        // A null second result confirms that the later tap started nothing more.
        assertNull(shadowOf(activity).nextStartedActivity)
        // The launcher intent is passed through launch() as a task root and must forward to
        // OpeningActivity.
        return launch(next)!!.also { assertEquals(OpeningActivity::class.java.name, it.component?.className) }
    }

    @Test
    fun aSegmentTapLeadsToPairingUntilPairedThenToTheMainScreen() {
        // Without a token the segment path ends at PairingActivity. After a token is saved, the
        // same path reaches MainActivity.
        val unpaired = shadowOf(open(fromTheLaunchEntry())).nextStartedActivity
        assertEquals(PairingActivity::class.java.name, unpaired.component?.className)

        CredentialStore(RuntimeEnvironment.getApplication()).saveDeviceToken("tok-123")
        val paired = shadowOf(open(fromTheLaunchEntry())).nextStartedActivity
        assertEquals(MainActivity::class.java.name, paired.component?.className)
    }
}

/** Runs the main looper until [condition] holds (10 s at most). */
internal fun waitFor(condition: () -> Boolean) {
    // The wait is bounded by wall-clock time, not by the looper's clock. Each pass idles the
    // looper, checks the condition, then sleeps 10 ms so work on background threads can progress.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Robolectric's WebView that keeps every script the app runs in the page, not only the last. */
@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is recorded before delegating, so the base shadow still updates
        // lastEvaluatedJavascript.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
