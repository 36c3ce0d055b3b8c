// Stand-in for the minified begin-sign-in controller of credentials-play-services-auth (the real
// package BeginSignIn holds CredentialProviderBeginSignInController): k_2 keeps the caller's
// callback, f() hands it back for MultiTask to deliver results and errors to.
package androidx.credentials.playservices.controllers

import androidx.credentials.CredentialManagerCallback

object BeginSignIn {
    class k_2(private val callback: CredentialManagerCallback<*, *>) {
        fun f(): CredentialManagerCallback<*, *> = callback
    }
}
