package br.com.alvolio.entrega

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import apiserver.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * O comando de início do README: abre o app pela sua entrada de início (o seletor de apps), toca
 * num segmento e, contra o servidor substituto em loopback, vincula o aparelho com um código que o
 * servidor emitiu e segue até a tela principal, imprimindo cada tela a que chega. Depois faz o papel
 * do FCM: entrega o token de push ao serviço do app, que o registra no servidor.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsFromTheLaunchEntryAndReachesTheMainScreen() {
        ApiServer().start().use { server ->
            val code = server.issuePairingCode()
            println("Servidor substituto em ${server.baseUrl}; código de vínculo $code")
            val app = RuntimeEnvironment.getApplication()
            var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val screens = ArrayList<String>()
            var page: Uri? = null
            while (next != null && screens.size < 10) {
                val screen = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                val controller = Robolectric.buildActivity(screen, next)
                // Each screen here starts the next in a fresh task.
                shadowOf(controller.get()).setIsTaskRoot(true)
                val activity = controller.setup().get()
                screens.add(screen.simpleName)
                println("Tela: ${screen.simpleName}")
                if (activity is MainActivity) {
                    page = Uri.parse(shadowOf(activity.webView).lastLoadedUrl)
                    println("Página: $page")
                    break
                }
                if (activity is AppChooserActivity) {
                    activity.appButtons[0].second.performClick()
                    // The tap's animation runs before the launcher opens.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
                if (activity is PairingActivity) {
                    activity.codeInput.setText(code)
                    activity.pairButton.performClick()
                }
                next = nextStarted(activity)
            }
            assertEquals(
                listOf("AppChooserActivity", "OfflineLauncherActivity", "OpeningActivity", "PairingActivity",
                    "OfflineLauncherActivity", "OpeningActivity", "MainActivity"),
                screens,
            )
            assertEquals("https://appassets.androidplatform.net/assets/app/index.html", page.toString().substringBefore('?'))
            assertNotNull(page!!.getQueryParameter("deviceToken"))
            assertNotNull(page.getQueryParameter("installationId"))

            Robolectric.buildService(PushMessagingService::class.java).create().get().onNewToken("token-de-push")
            waitFor { "POST /mobile/actions/register-push" in server.requests }
            println("Push: token registrado no servidor")
        }
    }

    private fun nextStarted(activity: Activity): Intent? {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }
}
