// Stand-in for androidx.concurrent.futures' AbstractResolvableFuture: value is set once by
// compare-and-set (FutureSupport), a result or a Failure, and done is released once it is set.
package app.concurrent

import java.util.concurrent.CountDownLatch

class TaskFuture {
    class Failure(@JvmField val cause: Throwable)

    @Volatile @JvmField var value: Any? = null
    @JvmField val done = CountDownLatch(1)
}
