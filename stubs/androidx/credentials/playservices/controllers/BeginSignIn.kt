// Stand-in for the begin-sign-in controller of credentials-play-services-auth (the real
// package BeginSignIn holds CredentialProviderBeginSignInController): it keeps the caller's callback, which
// MultiTask delivers results and errors to.
package androidx.credentials.playservices.controllers

import androidx.credentials.CredentialManagerCallback

object BeginSignIn {
    class CredentialProviderBeginSignInController(@JvmField val callback: CredentialManagerCallback<*, *>)
}
