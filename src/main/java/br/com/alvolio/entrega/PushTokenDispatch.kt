/*
 * Passes each non-blank token to the shared AppExecutors executor as a MultiTask. Before queuing
 * the task, it stamps lastDispatchAtMs with the current time.
 */
package br.com.alvolio.entrega

import android.content.Context
import app.dispatch.MultiTask

internal class PushTokenDispatch(
    private val appExecutors: AppExecutors,
    private val context: Context,
) : Function1<String?, Unit> {

    override fun invoke(token: String?) {
        // Null or blank tokens return before lastDispatchAtMs is stamped.
        if (token.isNullOrBlank()) {
            return
        }
        val now = System.currentTimeMillis()
        AppExecutors.lastDispatchAtMs = now
        AppExecutors.executor.execute(MultiTask(context, token))
    }
}
