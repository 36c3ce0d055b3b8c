// Stand-in for a minified multi-role class: with an EditText (kind 6) it holds that editor; with
// providers it is one of datatransport's Dagger factories, 12 the backend registry (context,
// creation-context factory), 17 the SQLite event store (schema manager, package name).
package app.datatransport;

import android.widget.EditText;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;
import javax.inject.Provider;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class RegistryStoreFactories implements Provider<Object> {
    public final EditText editor;
    private final Provider a;
    private final Provider b;
    private final int kind;

    public RegistryStoreFactories(EditText editor) {
        this.editor = editor;
        this.a = null;
        this.b = null;
        this.kind = 6;
    }

    public RegistryStoreFactories(Provider<?> a, int kind, Provider<?> b) {
        this.editor = null;
        this.a = a;
        this.b = b;
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 6:
                return editor;
            case 12:
                return ((Provider) MetadataBackendRegistry_Factory.create(a, b)).get();
            default:
                return ((Provider) SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), a, b)).get();
        }
    }
}
