// Stand-in for the minified get-sign-in-intent controller of credentials-play-services-auth (the
// real package GetSignInIntent holds CredentialProviderGetSignInIntentController): j_2 keeps the
// caller's callback, g() hands it back for MultiTask to deliver results and errors to.
package androidx.credentials.playservices.controllers

import androidx.credentials.CredentialManagerCallback

object GetSignInIntent {
    class j_2(private val callback: CredentialManagerCallback<*, *>) {
        fun g(): CredentialManagerCallback<*, *> = callback
    }
}
