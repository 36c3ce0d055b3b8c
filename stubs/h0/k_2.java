// Stand-in for datatransport's Uploader_Factory with its inputs as fields: c context, d backend
// registry, e event store, f work scheduler, g executor, h guard, i client-health store.
package h0;

import android.content.Context;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;
import java.util.concurrent.Executor;
import javax.inject.Provider;

public final class k_2 implements Provider<Uploader> {
    public Provider<?> c;
    public Provider<?> d;
    public Provider<?> e;
    public Provider<?> f;
    public Provider<?> g;
    public Provider<?> h;
    public Provider<?> i;

    @Override
    public Uploader get() {
        return new Uploader((Context) c.get(), (BackendRegistry) d.get(), (EventStore) e.get(), (WorkScheduler) f.get(),
                (Executor) g.get(), (SynchronizationGuard) h.get(), TimeModule_EventClockFactory.eventClock(),
                TimeModule_UptimeClockFactory.uptimeClock(), (ClientHealthMetricsStore) i.get());
    }
}
