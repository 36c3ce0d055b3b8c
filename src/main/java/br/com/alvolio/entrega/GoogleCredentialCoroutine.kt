/*
 * Asks the Credential Manager for a Google ID token, offering every account on the device, and
 * hands the token to the activity's pairWithGoogle. Each failure clears the busy state and shows a
 * message, but a dismissed picker only clears it.
 */
package br.com.alvolio.entrega

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlin.coroutines.cancellation.CancellationException

// Seletor nativo do Google (Credential Manager) -> ID token.
suspend fun googleCredentialCoroutine(activity: PairingActivity) {
    try {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(PairingActivity.GOOGLE_WEB_CLIENT_ID)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val response = CredentialManager.create(activity).getCredential(activity, request)
        val credential = response.credential
        // Any other credential type becomes an error, and the generic catch shows it.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw IllegalStateException("O Google não devolveu uma conta válida.")
        }
        val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
        activity.pairWithGoogle(token)
    } catch (e: GetCredentialCancellationException) {
        // Closing the picker is not treated as an error, so no message is shown.
        activity.setBusy(false)
    } catch (e: GoogleIdTokenParsingException) {
        activity.setBusy(false)
        activity.showError("Não foi possível ler a conta Google. Tente novamente.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        activity.setBusy(false)
        activity.showError(e.message ?: "Não foi possível conectar com Google Play.")
    }
}
