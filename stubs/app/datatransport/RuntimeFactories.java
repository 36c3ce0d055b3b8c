// Stand-in for two minified Dagger factories of datatransport's runtime component, picked by kind:
// 15 makes the WorkScheduler (context, event store, scheduler config), 12 the TransportRuntime
// (scheduler, uploader, work initializer). Both delegate to the library's own factories.
package app.datatransport;

import com.google.android.datatransport.runtime.TransportRuntime_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;
import javax.inject.Provider;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class RuntimeFactories implements Provider<Object> {
    private final Provider a;
    private final Provider b;
    private final Provider c;
    private final int kind;

    public RuntimeFactories(Provider<?> a, Provider<?> b, Provider<?> c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public Object get() {
        if (kind == 15) {
            return SchedulingModule_WorkSchedulerFactory.create(a, b, c, TimeModule_UptimeClockFactory.create()).get();
        }
        return TransportRuntime_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), a, b, c).get();
    }
}
