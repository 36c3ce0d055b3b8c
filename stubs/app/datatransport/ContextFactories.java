// Stand-in for two minified Dagger factories of datatransport, picked by kind: 0 the backends'
// creation-context factory, 1 the event store's schema manager; both built from the context.
package app.datatransport;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;
import javax.inject.Provider;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class ContextFactories implements Provider<Object> {
    private final Provider context;
    private final int kind;

    public ContextFactories(Provider<?> context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public Object get() {
        if (kind == 0) {
            return ((Provider) CreationContextFactory_Factory.create(context, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create())).get();
        }
        return ((Provider) SchemaManager_Factory.create(context, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create())).get();
    }
}
