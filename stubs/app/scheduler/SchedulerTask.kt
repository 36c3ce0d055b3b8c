// Stand-in for DefaultScheduler's critical section (kind 0): persists the decorated event and asks
// the work scheduler for one upload attempt.
package app.scheduler

import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

class SchedulerTask(
    private val scheduler: EventScheduler,
    private val destination: TransportContext,
    private val event: EventInternal,
    kind: Int,
) : SynchronizationGuard.CriticalSection<Any?> {
    override fun execute(): Any? {
        scheduler.eventStore.persist(destination, event)
        scheduler.workScheduler.schedule(destination, 1)
        return null
    }
}
