package br.com.alvolio.entrega

import android.content.Context
import app.dispatch.MultiTask

internal class TrackingDispatchLambda(
    private val appExecutors: AppExecutors,
    private val context: Context,
) : Function1<String?, Unit> {

    override fun invoke(queueId: String?) {
        // Null or blank ids return before lastDispatchAtMs is stamped.
        if (queueId.isNullOrBlank()) {
            return
        }
        val now = System.currentTimeMillis()
        // Stamped at submission, not when MultiTask finishes.
        AppExecutors.lastDispatchAtMs = now
        AppExecutors.executor.execute(MultiTask(context, queueId))
    }
}
