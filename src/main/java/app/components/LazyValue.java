package app.components;

import common.Key;
import com.google.firebase.inject.Provider;

public final class LazyValue implements Provider {

    public static final Key NOOP_HANDLER = new Key(6);
    public static final ValueFactory NOT_STARTED = new ValueFactory(1);

    public Key pendingHandler = NOOP_HANDLER;
    public volatile Provider delegate = NOT_STARTED;

    @Override
    public final Object get() {
        // Reads the volatile delegate on every call; until a source is provided it is NOT_STARTED,
        // which yields null.
        return this.delegate.get();
    }
}
