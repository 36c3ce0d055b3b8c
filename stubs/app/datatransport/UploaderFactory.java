// Stand-in for datatransport's Uploader_Factory with its inputs as fields: context, backend
// registry, event store, work scheduler, executor, guard and client-health store.
package app.datatransport;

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

public final class UploaderFactory implements Provider<Uploader> {
    public Provider<?> context;
    public Provider<?> backendRegistry;
    public Provider<?> eventStore;
    public Provider<?> workScheduler;
    public Provider<?> executor;
    public Provider<?> guard;
    public Provider<?> clientHealthMetricsStore;

    @Override
    public Uploader get() {
        // The event and uptime clocks here come from TimeModule's static eventClock() and
        // uptimeClock(), whereas Uploader_Factory takes both clocks as providers like its other
        // inputs.
        return new Uploader((Context) context.get(), (BackendRegistry) backendRegistry.get(), (EventStore) eventStore.get(),
                (WorkScheduler) workScheduler.get(), (Executor) executor.get(), (SynchronizationGuard) guard.get(),
                TimeModule_EventClockFactory.eventClock(), TimeModule_UptimeClockFactory.uptimeClock(),
                (ClientHealthMetricsStore) clientHealthMetricsStore.get());
    }
}
