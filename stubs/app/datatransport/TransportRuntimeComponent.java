// Stand-in for datatransport's DaggerTransportRuntimeComponent: the providers BridgeMessageHandler's
// build() wires (executor, context, backend registry, schema manager, event store, transport
// runtime).
package app.datatransport;

import android.content.Context;
import javax.inject.Provider;

public final class TransportRuntimeComponent {
    public Provider<?> executor;
    public Provider<Context> context;
    public Provider<?> backendRegistry;
    public Provider<?> schemaManager;
    public Provider<?> eventStore;
    public Provider<?> transportRuntime;
}
