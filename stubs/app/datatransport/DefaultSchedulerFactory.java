// Stand-in for datatransport's DefaultScheduler_Factory: makes the scheduler (EventScheduler, the
// stand-in for DefaultScheduler) from the executor, backend registry, work scheduler, store and guard.
package app.datatransport;

import app.scheduler.EventScheduler;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import java.util.concurrent.Executor;
import javax.inject.Provider;

public final class DefaultSchedulerFactory implements Provider<EventScheduler> {
    private final Provider<?> executor;
    private final Provider<?> backends;
    private final Provider<?> workScheduler;
    private final Provider<?> store;
    private final Provider<?> guard;

    public DefaultSchedulerFactory(Provider<?> executor, Provider<?> backends, Provider<?> workScheduler, Provider<?> store, Provider<?> guard) {
        this.executor = executor;
        this.backends = backends;
        this.workScheduler = workScheduler;
        this.store = store;
        this.guard = guard;
    }

    @Override
    public EventScheduler get() {
        return new EventScheduler((Executor) executor.get(), (BackendRegistry) backends.get(), (WorkScheduler) workScheduler.get(),
                (EventStore) store.get(), (SynchronizationGuard) guard.get());
    }
}
