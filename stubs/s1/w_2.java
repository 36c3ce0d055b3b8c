// Stand-in for datatransport's WorkInitializer_Factory with its inputs as fields: c executor,
// d event store, e work scheduler, f guard.
package s1;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import java.util.concurrent.Executor;
import javax.inject.Provider;

public final class w_2 implements Provider<WorkInitializer> {
    public Provider<?> c;
    public Provider<?> d;
    public Provider<?> e;
    public Provider<?> f;

    @Override
    public WorkInitializer get() {
        return WorkInitializer_Factory.newInstance((Executor) c.get(), (EventStore) d.get(), (WorkScheduler) e.get(), (SynchronizationGuard) f.get());
    }
}
