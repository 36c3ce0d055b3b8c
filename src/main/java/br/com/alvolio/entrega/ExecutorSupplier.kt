package br.com.alvolio.entrega

import java.util.concurrent.Executors

// kind 0 yields Unit, any other kind a new single-thread executor.
internal class ExecutorSupplier(private val kind: Int) : () -> Any {
    /**
     * Kind 1 creates a new executor on every call, and the caller must shut it down.
     */
    override fun invoke(): Any = when (kind) {
        0 -> Unit
        else -> Executors.newSingleThreadExecutor(MapThreadFactory(2))
    }

    companion object {
        val NO_OP = ExecutorSupplier(0)
        val SINGLE_THREAD_EXECUTOR = ExecutorSupplier(1)
    }
}
