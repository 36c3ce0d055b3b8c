// Stand-in for androidx.concurrent.futures' AbstractResolvableFuture: value is set once by
// compare-and-set (FutureSupport), then get() returns it or throws the failure.
package app.concurrent

import app.futures.FutureSupport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

class TaskFuture {
    class Failure(@JvmField val cause: Throwable)

    @Volatile @JvmField var value: Any? = null
    @JvmField val done = CountDownLatch(1)

    fun get(): Any? {
        done.await()
        val v = value
        if (v is Failure) throw ExecutionException(v.cause)
        return if (v === FutureSupport.NULL_VALUE) null else v
    }
}
