/*
 * Drives the app's push registration and mobile-action screens under Robolectric against an
 * ApiServer on loopback. Each test starts a fresh server, registers a device with it and saves
 * that token through CredentialStore, so the app's calls are made as that device; tearDown closes
 * the server, which also clears the address setting. Work the app hands to AppExecutors.executor
 * is awaited with drain(). Assertions then read server.requests, which logs one "METHOD /path"
 * entry per request, and the device's JSON record. push() hands a data message to
 * PushMessagingService and returns the single notification it posted, whose content intent opens
 * MobileActionActivity.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import apiserver.ApiServer
import app.dispatch.StartupTask
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import storage.CredentialStore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushAndActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var token: String

    @Before
    fun setUp() {
        // AppExecutors holds static state that outlives a test, so both fields are reset here;
        // otherwise pushDisabled, which the 403 test sets, would block registration in later
        // tests.
        AppExecutors.pushDisabled = false
        AppExecutors.lastDispatchAtMs = 0L
        server = ApiServer().start()
        // The token is a random UUID that keys this record in server.devices, and tests later
        // change that same JSONObject in place by adding "disabled" or removing it.
        token = server.registerDevice(JSONObject().put("installationId", "inst-1"))
        CredentialStore(app).saveDeviceToken(token)
    }

    @After
    fun tearDown() = server.close()

    /** Waits twice: a startup task on AppExecutors queues the registration behind itself. */
    private fun drain() = repeat(2) { AppExecutors.executor.submit {}.get(20, TimeUnit.SECONDS) }

    /**
     * The server logs a request before routing it, so a call answered with 403 or 400 is still
     * counted here.
     */
    private fun registrations() = server.requests.count { it == "POST /mobile/actions/register-push" }

    /**
     * findViewsWithText does a case-insensitive substring match on view text, and single() fails
     * the test when zero views match or more than one does.
     */
    private fun Activity.click(label: String) {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    private fun openAction(id: String): MobileActionActivity {
        // The "phone" value is what the completed report must carry as "value", as checked later
        // in aCompletedAndACancelledActionEachReportOnce.
        val posted = push("id" to id, "kind" to "ligacao", "phone" to "+55 11 98888-7777", "contactName" to "Ana", "message" to "Retornar proposta", "leadId" to "L9")
        // The activity is built from the Intent saved inside the notification's content
        // PendingIntent, as if the user had tapped the notification.
        return Robolectric.buildActivity(MobileActionActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
    }

    /**
     * Each call creates a new service instance, so a test that needs one receiver for several
     * tokens keeps the result.
     */
    private fun service() = Robolectric.buildService(PushMessagingService::class.java).create().get()

    @Test
    fun aGrantedPermissionClosesThePromptAndANewTokenReachesTheServerOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val prompt = Robolectric.setupActivity(NotificationPermissionActivity::class.java)
        // No FirebaseApp is configured here: the forced refresh gets no token and must not throw.
        StartupTask(app, 6).run()
        // The token arrives after the prompt has closed, and drain() waits for the registration
        // the service queued.
        service().onNewToken("push-1")
        drain()

        assertTrue(prompt.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).resultCode)
        // Exactly one register-push request: the forced refresh at startup had no token and sent
        // nothing.
        assertEquals(1, registrations())
        assertEquals("push-1", server.devices.getValue(token).getString("pushToken"))
    }

    @Test
    fun a403DisablesPushAndA401ClearsTheStoredToken() {
        // A record with "disabled" = true makes register-push answer 403.
        server.devices.getValue(token).put("disabled", true)
        val receiver = service()
        receiver.onNewToken("push-1")
        drain()
        // After the 403, push-2 must not be sent at all, so the count below stays at 1.
        receiver.onNewToken("push-2")
        drain()
        assertTrue(AppExecutors.pushDisabled)
        assertEquals(1, registrations())

        AppExecutors.pushDisabled = false
        // With the record gone, deviceOf finds no device and the server answers 401, which makes
        // the app drop its stored token.
        server.devices.remove(token)
        receiver.onNewToken("push-3")
        drain()
        assertNull(CredentialStore(app).storedToken())
    }

    @Test
    fun aCompletedAndACancelledActionEachReportOnce() {
        val done = openAction("a1")
        done.click("Concluído")
        // The second tap must send nothing: the assertion below expects exactly two status
        // requests, one for each action.
        done.click("Concluído")
        val dropped = openAction("a2")
        dropped.click("Cancelar")
        drain()

        assertTrue(done.isFinishing && dropped.isFinishing)
        val actions = server.devices.getValue(token).getJSONObject("actions")
        assertEquals("completed", actions.getJSONObject("a1").getString("status"))
        assertEquals("+55 11 98888-7777", actions.getJSONObject("a1").getString("value"))
        // elapsedSeconds is only stored when the app sends it, since the server writes it with
        // putOpt.
        assertTrue(actions.getJSONObject("a1").has("elapsedSeconds"))
        assertEquals("canceled", actions.getJSONObject("a2").getString("status"))
        assertEquals(2, server.requests.count { it == "POST /mobile/actions/status" })
    }

    @Test
    fun aCancelledPromptClosesTheScreen() {
        // No permission is granted in this test, so the prompt shows a dialog.
        val prompt = Robolectric.setupActivity(NotificationPermissionActivity::class.java)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        // Dialog.cancel runs its callbacks through the main looper's handler, so idle() runs them
        // before the activity's result is checked.
        shadowOf(Looper.getMainLooper()).idle()
        drain()

        assertTrue(prompt.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).resultCode)
        assertEquals(0, registrations())
    }
}

/** Hands [data] to the app's push service as FCM does; returns the one notification it posted. */
internal fun push(vararg data: Pair<String, String>): Notification {
    val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
    // The manager is cleared first so that single() sees only the notification for this message,
    // and fails if the service posted none or several.
    manager.cancelAll()
    Robolectric.buildService(PushMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundleOf(*data)))
    return shadowOf(manager).allNotifications.single()
}
