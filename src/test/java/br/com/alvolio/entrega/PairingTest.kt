/*
 * Robolectric tests for PairingActivity, which links the device to the server either from a code
 * typed by the driver or by continuing with a stored token. A code goes to POST
 * /mobile/devices/pair. The returned token is saved through credentialStore and confirmed with
 * POST /mobile/devices/session before the app restarts into OfflineLauncherActivity. The message
 * view reports each failure. Requests run off the main thread, so tests use waitFor until a
 * started activity or an expected message appears.
 */
package br.com.alvolio.entrega

import android.view.View
import android.view.inputmethod.EditorInfo
import apiserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import storage.CredentialStore
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private lateinit var server: ApiServer

    @Before
    fun start() {
        server = ApiServer().start()
    }

    @After
    fun stop() = server.close()

    /**
     * Fills in the code and presses the pair button.
     */
    private fun submit(activity: PairingActivity, code: String) {
        activity.codeInput.setText(code)
        activity.pairButton.performClick()
    }

    /**
     * Waits until the message equals the text exactly.
     */
    private fun waitForMessage(activity: PairingActivity, message: String) =
        waitFor { activity.messageView.text.toString() == message }

    @Test
    fun acceptedCodeStoresTheTokenRegistersTheSessionAndRestarts() {
        // A code the server will accept once.
        val code = server.issuePairingCode()
        val activity = Robolectric.setupActivity(PairingActivity::class.java)
        activity.codeInput.setText(code)
        // The IME "done" action submits the code just as the button does.
        activity.codeInput.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(OfflineLauncherActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        // Exactly these two requests, pair then session.
        assertEquals(listOf("POST /mobile/devices/pair", "POST /mobile/devices/session"), server.requests)
        // The code is used up after pairing.
        assertFalse(code in server.pairingCodes)
        val token = activity.credentialStore.storedToken()!!
        assertEquals(setOf(token), server.devices.keys)
        // The session call sends the installation id the store holds.
        assertEquals(activity.credentialStore.installationId(), server.devices.getValue(token).getString("installationId"))
        // The token is kept only in encrypted form.
        val stored = activity.getSharedPreferences("hbx_mobile_pairing", 0).all.values.joinToString()
        // Every stored preference value is joined into one string, which must not contain the
        // token's text.
        assertFalse(token in stored)
    }

    @Test
    fun aRejectedSessionClearsThePairingButARefusedCodeKeepsIt() {
        CredentialStore(RuntimeEnvironment.getApplication()).saveDeviceToken("token-revogado")
        val activity = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        // With a stored token, the continue button is shown.
        assertEquals(View.VISIBLE, activity.continueButton.visibility)

        // The stored token is unknown to the server: the session call answers 401.
        activity.continueButton.performClick()
        waitForMessage(activity, "Este aparelho foi desconectado. Vincule novamente este aparelho.")
        // A 401 on the session clears the token and hides the continue button.
        assertNull(activity.credentialStore.storedToken())
        assertEquals(View.GONE, activity.continueButton.visibility)

        // A new token is saved, then a code the server refuses; the token survives and continue
        // stays visible.
        activity.credentialStore.saveDeviceToken("token-antigo")
        submit(activity, "000000")
        waitForMessage(activity, "Código de vínculo inválido ou já usado.")
        assertEquals("token-antigo", activity.credentialStore.storedToken())
        assertEquals(View.VISIBLE, activity.continueButton.visibility)
        assertTrue(activity.pairButton.isEnabled)
        // Only the session call and then the pair call reached the server.
        assertEquals(listOf("POST /mobile/devices/session", "POST /mobile/devices/pair"), server.requests)
    }

    @Test
    fun networkFailureShowsTheNetworkMessage() {
        // Opens and closes a socket on a free port so nothing listens there.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:$closedPort")
        val activity = Robolectric.setupActivity(PairingActivity::class.java)
        submit(activity, "123456")
        waitForMessage(activity, "Não deu pra falar com o HBX agora. Confira sua internet e tente de novo.")
        assertTrue(activity.pairButton.isEnabled)
        // The typed code is kept so the driver can try again.
        assertEquals("123456", activity.codeInput.text.toString())
    }

    @Test
    fun googleSignInWithoutAProviderEndsInItsMessage() {
        // Robolectric's system credential service never answers: this device has none.
        ShadowServiceManager.setServiceAvailability("credential", false)
        val activity = Robolectric.setupActivity(PairingActivity::class.java)
        // The Google button is disabled while sign-in runs; waiting for it to re-enable waits for
        // the end.
        activity.googleButton.performClick()
        waitFor { activity.googleButton.isEnabled }
        assertTrue(activity.messageView.text.contains("no provider"))
        assertTrue(activity.pairButton.isEnabled)
        // The failed sign-in makes no server request.
        assertTrue(server.requests.isEmpty())
    }
}
