// Stand-in for AbstractResolvableFuture's statics: the NULL placeholder, the atomic helper that sets
// a future's value once, and complete(), which releases its waiters.
package app.futures

import app.concurrent.TaskFuture
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

object FutureSupport {
    @JvmField val NULL_VALUE = Any()
    @JvmField val ATOMIC = Atomic()

    class Atomic {
        private val updater = AtomicReferenceFieldUpdater.newUpdater(TaskFuture::class.java, Any::class.java, "value")

        fun compareAndSetValue(future: TaskFuture, expect: Any?, update: Any): Boolean = updater.compareAndSet(future, expect, update)
    }

    @JvmStatic
    fun complete(future: TaskFuture) = future.done.countDown()
}
