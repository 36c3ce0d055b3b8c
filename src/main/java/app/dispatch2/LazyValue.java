package app.dispatch2;

import common.Key;
import providers.ValueProvider;

public final class LazyValue implements ValueProvider {

    public static final Key DEFAULT_LIMIT = new Key(6);
    public static final ValueFactory DEFAULT_FACTORY = new ValueFactory(1);

    public Key limit;
    public volatile ValueProvider delegate;

    @Override
    public final Object get() {
        // Reads the volatile delegate on every call, and throws NullPointerException while it is
        // null.
        return this.delegate.get();
    }
}
