// Stand-in for the get-sign-in-intent controller of credentials-play-services-auth (the real
// package GetSignInIntent holds CredentialProviderGetSignInIntentController): it keeps the caller's callback, which
// MultiTask delivers results and errors to.
package androidx.credentials.playservices.controllers

import androidx.credentials.CredentialManagerCallback

object GetSignInIntent {
    class CredentialProviderGetSignInIntentController(@JvmField val callback: CredentialManagerCallback<*, *>)
}
