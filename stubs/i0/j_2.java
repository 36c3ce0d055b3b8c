// Stand-in for datatransport's DaggerTransportRuntimeComponent: the providers BridgeMessageHandler's
// build() wires (c executor, d context, e backend registry, f schema manager, g event store,
// h transport runtime).
package i0;

import android.content.Context;
import javax.inject.Provider;

public final class j_2 {
    public Provider<?> c;
    public Provider<Context> d;
    public Provider<?> e;
    public Provider<?> f;
    public Provider<?> g;
    public Provider<?> h;
}
