// Stand-in for Firebase's EnhancedIntentService: each intent is handled on the executor (DispatchTask's
// intent branch) and the returned task completes once handling ends.
package app.messaging

import android.content.Intent
import app.tasks.DispatchTask
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executor

abstract class IntentProcessor(private val executor: Executor) {
    abstract fun handleIntent(intent: Intent)

    fun process(intent: Intent): Task<Any?> {
        val sink = TaskCompletionSource<Any?>()
        executor.execute(DispatchTask(this, intent, sink, 7))
        return sink.task
    }
}
