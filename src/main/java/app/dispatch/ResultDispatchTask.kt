/*
 * Delivers activity results to callbacks. Kind 0 forwards the payload to a relay's target. Kind 1
 * finds the callback registered for a request code in the registry state and either delivers the
 * result or stores it until a callback appears. Any other kind reports cancellation with the
 * intent-sender exception attached.
 */
package app.dispatch

import android.content.Intent
import android.content.IntentSender
import app.result.ResultRegistryState
import app.support.CallbackHolder
import java.io.Serializable

class ResultDispatchTask(
    val owner: Any,
    val requestCode: Int,
    val payload: Any,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> (owner as ResultRelay).target.deliver(requestCode, payload as Serializable?)
            1 -> {
                val registry = owner as ResultRegistryState
                val holder = payload as CallbackHolder
                val result = holder.value as Serializable?
                val pendingKey = registry.keyByRequestCode[requestCode]
                if (pendingKey != null) {
                    val info = registry.callbacks[pendingKey]
                    val cb = info?.callback
                    if (cb == null) {
                        // No live callback: keep the result until one is registered
                        registry.pendingResults.remove(pendingKey)
                        registry.parsedResults[pendingKey] = result
                    } else if (registry.launchedKeys.remove(pendingKey)) {
                        cb.onActivityResult(result)
                    }
                }
            }
            else -> {
                val registry = owner as ResultRegistryState
                val payloadErr = payload as IntentSender.SendIntentException
                // The cancelled result carries the exception under the intent-sender contract's
                // extra.
                registry.dispatchResult(
                    requestCode,
                    android.app.Activity.RESULT_CANCELED,
                    Intent()
                        .setAction(androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST)
                        .putExtra(
                            androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult.EXTRA_SEND_INTENT_EXCEPTION,
                            payloadErr
                        )
                )
            }
        }
    }
}
