// Stand-in for datatransport's DefaultScheduler (its fields are private there): schedule() hands the
// event to DispatchTask kind 6 on the executor, which decorates it and stores it under the guard.
package app.scheduler

import app.tasks.DispatchTask
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.TransportRuntime
import com.google.android.datatransport.runtime.backends.BackendRegistry
import com.google.android.datatransport.runtime.scheduling.Scheduler
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import java.util.concurrent.Executor
import java.util.logging.Logger

class EventScheduler(
    @JvmField val executor: Executor,
    @JvmField val backendRegistry: BackendRegistry,
    @JvmField val workScheduler: WorkScheduler,
    @JvmField val eventStore: EventStore,
    @JvmField val guard: SynchronizationGuard,
) : Scheduler {
    override fun schedule(transportContext: TransportContext, event: EventInternal, callback: TransportScheduleCallback) {
        executor.execute(DispatchTask(this, transportContext, callback, event))
    }

    companion object {
        @JvmField val LOGGER: Logger = Logger.getLogger(TransportRuntime::class.java.name)
    }
}
