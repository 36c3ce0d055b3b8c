// Stand-in for the minified box the libraries pass results through: a credential callback that keeps
// what is delivered to it, and a future's completer (value holds the TaskFuture, fail() ends it).
package app.support

import androidx.credentials.CredentialManagerCallback
import app.concurrent.TaskFuture
import app.futures.FutureSupport

class CallbackHolder(@JvmField var value: Any? = null) : CredentialManagerCallback<Any?, Any> {
    @JvmField var error: Any? = null

    fun deliverResult(result: Any?) {
        value = result
    }

    fun deliverError(error: Any?) {
        this.error = error
    }

    // Completes the held future with the failure, once; without a future the failure is kept.
    fun fail(e: Exception) {
        val future = value as? TaskFuture ?: return deliverError(e)
        if (FutureSupport.ATOMIC.compareAndSetValue(future, null, TaskFuture.Failure(e))) {
            FutureSupport.complete(future)
        }
    }

    override fun onResult(result: Any?) = deliverResult(result)

    override fun onError(e: Any) = deliverError(e)
}
