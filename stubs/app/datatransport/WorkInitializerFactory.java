// Stand-in for datatransport's WorkInitializer_Factory with its inputs as fields: executor, event
// store, work scheduler and guard.
package app.datatransport;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import java.util.concurrent.Executor;
import javax.inject.Provider;

public final class WorkInitializerFactory implements Provider<WorkInitializer> {
    /**
     * Unlike Dagger's factory, these providers are assigned after construction; get() throws
     * NullPointerException while any of them is unset.
     */
    public Provider<?> executor;
    public Provider<?> eventStore;
    public Provider<?> workScheduler;
    public Provider<?> guard;

    @Override
    public WorkInitializer get() {
        return WorkInitializer_Factory.newInstance((Executor) executor.get(), (EventStore) eventStore.get(),
                (WorkScheduler) workScheduler.get(), (SynchronizationGuard) guard.get());
    }
}
