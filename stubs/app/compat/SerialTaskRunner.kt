// Stand-in for AppCompat's SerialExecutor: runs submitted tasks one after another on the given
// executor; each task starts the next when it ends (MultiTask kind 28).
package app.compat

import app.dispatch.MultiTask
import java.util.ArrayDeque
import java.util.concurrent.Executor

class SerialTaskRunner(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(MultiTask(this, 28, command))
        if (active == null) runNext()
    }

    @Synchronized
    fun runNext() {
        active = tasks.poll()
        active?.let(executor::execute)
    }
}
