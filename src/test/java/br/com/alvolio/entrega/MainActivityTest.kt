/*
 * Exercises MainActivity under Robolectric through its WebView shadow and the fields the activity
 * exposes. start() opens it with the bundled page address carrying a token. idle() and idleFor()
 * advance the main looper so that posted and delayed work runs. Each test plays the page's side by
 * hand: calling onPageFinished, answering evaluateJavascript callbacks, sending bridge messages or
 * broadcasts. It then checks the resulting toasts, dialogs, started activities and services, and
 * stored preferences.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val page = "https://appassets.androidplatform.net/assets/app/index.html?deviceToken=tok"
    /**
     * A bridge message with action iniciarRota, one stop and an 80 m radius. The activity is
     * expected to answer it with the tracking disclosure dialog.
     */
    private val route = """{"id":"r","action":"iniciarRota","payload":{"routeId":"R","radiusMeters":80,"stops":[{"id":"s","name":"A","lat":-23.5,"lng":-46.6}]}}"""
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).setData(Uri.parse(page))).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleFor(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    @Test
    fun startedWithAnAddressLoadsItAndAttachesTheBridge() {
        val activity = start()
        val web = shadowOf(activity.webView)
        assertEquals(page, web.lastLoadedUrl)
        // The bridge must be registered under the name HBXNativo.
        assertTrue(web.getJavascriptInterface("HBXNativo") is NativeAppBridge)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(page)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A hand-built request for the page address checks that the client serves index.html from
        // the app's assets, byte for byte.
        val served = web.webViewClient.shouldInterceptRequest(activity.webView, request)!!
        assertArrayEquals(app.assets.open("app/index.html").readBytes(), served.data.readBytes())

        // As on a device, a network callback reports the current state as soon as it is registered.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Callbacks fire once before and once after onPageFinished, and the page must receive
        // hbx:conexao after the second round.
        fun callbacksReport() = shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        callbacksReport()
        web.webViewClient.onPageFinished(activity.webView, page)
        callbacksReport()
        assertTrue(web.lastEvaluatedJavascript.contains("hbx:conexao"))
    }

    @Test
    fun locationOnlyForTheBundledPageWithThePermission() {
        val chrome = shadowOf(start().webView).webChromeClient
        val answers = mutableListOf<Boolean>()
        // Each prompt records whether its origin was allowed. The four calls cover no permission,
        // the bundled host with permission, another host, and a look-alike host.
        val ask = { origin: String -> chrome.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> answers.add(allow) } }
        ask("https://appassets.androidplatform.net/")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ask("https://appassets.androidplatform.net/")
        ask("https://example.com/")
        // An outside host whose name only begins with the bundled one.
        ask("https://appassets.androidplatform.net.example.com/")
        // Only the bundled host with the permission granted is allowed, giving false, true, false,
        // false.
        assertEquals(listOf(false, true, false, false), answers)
    }

    @Test
    fun backTwiceWithinTwoSecondsExitsIntoTheClosingScreen() {
        val activity = start()
        val web = shadowOf(activity.webView)
        // The page handled this one: no toast.
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, ShadowToast.shownToastCount())
        activity.onBackPressedDispatcher.onBackPressed()
        // A false answer means the page did not consume the back. The first unhandled back only
        // shows the toast; the next one within two seconds exits.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("Toque em voltar de novo para fechar o app", ShadowToast.getTextOfLatestToast())
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.exiting)
        // On exit the page is told first through HBXSaida. ClosingActivity opens after a delay
        // that 2.7 s of looper time is expected to cover.
        assertEquals("window.HBXSaida&&window.HBXSaida()", web.lastEvaluatedJavascript)
        idleFor(Duration.ofMillis(2_700))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ClosingActivity::class.java.name, next.component?.className)

        // After its animation the closing screen closes the app, or opens pairing when asked.
        val closing = Robolectric.buildActivity(ClosingActivity::class.java, next).setup().get()
        // 1.4 s lets the closing animation end.
        idleFor(Duration.ofMillis(1_400))
        assertTrue(closing.isFinishing)
        // With next_pairing set to true, the closing screen opens PairingActivity instead of only
        // finishing.
        val toPairing = Robolectric.buildActivity(ClosingActivity::class.java, Intent(next).putExtra("next_pairing", true)).setup().get()
        idleFor(Duration.ofMillis(1_400))
        assertEquals(PairingActivity::class.java.name, shadowOf(toPairing).nextStartedActivity.component?.className)
    }

    @Test
    fun acceptedDisclosureWithPermissionStartsTracking() {
        // Both location permissions are granted up front, so accepting the disclosure can start
        // RotaService right away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = start()
        activity.bridge.mensagem(route)
        idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Acceptance is stored as accepted_v1 in hbx_tracking_disclosure.
        assertTrue(app.getSharedPreferences("hbx_tracking_disclosure", 0).getBoolean("accepted_v1", false))
        assertEquals(RotaService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun refusedDisclosureIsRecordedAndNotAskedAgain() {
        val activity = start()
        activity.bridge.mensagem(route)
        idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.disclosureAsked)
        assertFalse(app.getSharedPreferences("hbx_tracking_disclosure", 0).getBoolean("accepted_v1", false))
        activity.bridge.mensagem(route)
        idle()
        // The refusal is remembered, so the second route message opens no new dialog. The only one
        // ever shown is the first, and no service is started.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun chooserResultReachesThePageCallback() {
        val activity = start()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val answers = mutableListOf<Array<Uri>?>()
        // Picks a file, then a camera photo (no data back), then cancels.
        val photo = Uri.parse("content://fotos/1.jpg")
        val picked = Uri.parse("content://docs/1.pdf")
        // Each round reopens the chooser and answers it with RESULT_OK and data, then RESULT_OK
        // without data, then 0, which is RESULT_CANCELED.
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_OK to null, 0 to null)) {
            shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, { answers.add(it) }, params)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(4001, request.requestCode)
            // cameraPhotoUri is set before each result because an OK with no data falls back to
            // it, which gives answers[1] the photo. A cancel yields null.
            activity.cameraPhotoUri = photo
            shadowOf(activity).receiveResult(request.intent, code, data)
        }
        assertArrayEquals(arrayOf(picked), answers[0])
        assertArrayEquals(arrayOf(photo), answers[1])
        assertNull(answers[2])
    }

    @Test
    // A sandbox of its own: Play's update manager is one per process, and earlier tests' screens hold it.
    @Config(instrumentedPackages = ["com.google.android.play.core"])
    fun downloadedUpdateShowsTheDialogOnce() {
        val activity = start()
        // What Play broadcasts to the app when the flexible update's download completes (status 11),
        // twice: a repeated "downloaded" while the dialog shows adds no second one.
        repeat(2) {
            app.sendBroadcast(Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                .putExtra("package.name", app.packageName).putExtra("install.status", 11))
            idle()
        }
        // Two broadcasts show a single dialog. Its positive button then dismisses the dialog and
        // clears updateDialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Atualização pronta", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(activity.updateDialog)
    }
}
